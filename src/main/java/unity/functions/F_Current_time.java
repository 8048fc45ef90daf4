package unity.functions;

import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * MySQL built-in CURRENT_TIME function.
 * For SQL String representation, see toString(Relation r) function.
 */
public class F_Current_time extends Expression
{


	private static final long serialVersionUID = 1L;
	private Calendar currentDate;
	
	public F_Current_time()
	{
		// The current time is captured once, at construction, so every evaluate call on this
		// instance returns the same instant for every tuple.
		this.currentDate = Calendar.getInstance(TimeZone.getDefault());
	}
	
	public Object evaluate(Tuple t)
	{

		// getTime builds a new Date on each call, but always from the instant captured in the
		// constructor.
		return currentDate.getTime();
	}

	public int getReturnType()
	{
		return Types.TIME;
	}

	
	public static int[] getParamListTypes()
	{
		return null;
	}

	public static String getFunctionName()
	{
		return "CURRENT_TIME";
	}

	/**
	 * Generate String representation of this function.
	 */
	public String toString(Relation r)
	{
		return "CURRENT_TIME";
		
		
	}

}
