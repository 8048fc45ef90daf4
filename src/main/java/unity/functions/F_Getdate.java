/*
 * Implements GETDATE with no arguments. The constructor captures the current moment in the default
 * time zone, and every evaluate returns that same instant as a Date, so all tuples see one time no
 * matter when they are processed.
 */
package unity.functions;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * T-SQL built-in GETDATE function.
 * For SQL String representation, see toString(Relation r) function.
 */
public class F_Getdate extends Expression
{


	private static final long serialVersionUID = 1L;
	private Calendar currentDate;
	
	public F_Getdate()
	{
		this.currentDate = Calendar.getInstance(TimeZone.getDefault());
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").setTimeZone(TimeZone.getDefault());
	}
	
	public Object evaluate(Tuple t)
	{

		// getTime builds a Date from the stored Calendar on each call, but the instant itself does
		// not advance.
		return currentDate.getTime();
	}

	public int getReturnType()
	{
		return Types.DATE;
	}

	
	public static int[] getParamListTypes()
	{
		return null;
	}

	public static String getFunctionName()
	{
		return "GETDATE";
	}

	/**
	 * Generate String representation of this function.
	 */
	public String toString(Relation r)
	{
		return "GETDATE()";
		
		
	}


	
}
