/*
 * Computes the English weekday name of a date-valued argument as a VARCHAR. evaluate runs the
 * wrapped expression on the tuple, turns a null or non-Date result into null, and otherwise reads
 * DAY_OF_WEEK from a GregorianCalendar in the default time zone.
 */
package unity.functions;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Dayname extends Expression
{
	private static final long serialVersionUID = 1L;

	// expression for the date we are extracting dayname from
	private Expression dateExpr;

	public F_Dayname(Expression expr)
	{
		dateExpr = expr;
		this.returnType = this.getReturnType();
	}

	
	public Object evaluate(Tuple t) throws SQLException
	{
		Object date = dateExpr.evaluate(t);
		if (date == null) return null;                  // null in =>   null out.

		if(!(date instanceof Date) && !(date instanceof java.util.Date))
		{
			return null;
		}

		java.util.Date tempDate = (java.util.Date)date;
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(tempDate);
		// Locale.US keeps the result in English, such as Tuesday, whatever the JVM's default
		// locale; LONG asks for the full name rather than a short form like Tue.
		String dayname = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);	

		return dayname;  
	}

	
	public int getReturnType()
	{
		return java.sql.Types.VARCHAR;
	}	

	
	public static int[] getParamListTypes()
	{
		return new int[]{java.sql.Types.DATE};
	}

	public static String getFunctionName()
	{
		return "DAYNAME";
	}

	/**
	 * Generate String representation of this function.
	 * Example:  DAYNAME(datecolumn)
	 */
	public String toString(Relation r)
	{
		return "DAYNAME(" + dateExpr.toString(r) + ")";
	}
}
