/*
 * Extracts the hour of day, 0 to 23, from a date or timestamp argument and returns it as an
 * Integer. Null or non-Date values give null; otherwise the instant is placed in a
 * GregorianCalendar in the default time zone before HOUR_OF_DAY is read.
 */
package unity.functions;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Hour extends Expression 
{

private static final long serialVersionUID = 1L;
	
	// expression for the date we are extracting Hour from
	private Expression dateExpr;
	
	public F_Hour(Expression expr)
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
		
		// HOUR_OF_DAY is the 24-hour field, so 3:15 PM yields 15 rather than the 3 that HOUR would
		// give.
		int Hour = calendar.get(Calendar.HOUR_OF_DAY);
		
		return Hour;
	}

	
	public int getReturnType()
	{
		return Types.INTEGER;
	}	

	
	public static int[] getParamListTypes()
	{
		return new int[]{Types.TIMESTAMP};
	}

	public static String getFunctionName()
	{
		return "HOUR";
	}

	/**
	 * Generate String representation of this function.
	 * Will look like:  HOUR(datecolumn)
	 */
	public String toString(Relation r)
	{
		return "HOUR(" + dateExpr.toString(r) + ")";
	}
}
