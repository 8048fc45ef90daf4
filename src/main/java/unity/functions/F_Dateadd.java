package unity.functions;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * T-SQL built-in DATEADD function.
 * For SQL String representation, see toString(Relation r) function.
 */
public class F_Dateadd extends Expression
{


	private static final long serialVersionUID = 1L;
	private Expression datepart;
	private Expression number;
	private Expression date;
	
	public F_Dateadd(Expression datepart, Expression number, Expression date)
	{
		this.datepart = datepart;
		this.number = number;
		this.date = date;
	}
	
	public Object evaluate(Tuple t) throws SQLException
	{
		// The date is evaluated first, so a null date gives null; a null datepart or number leaves
		// the date unchanged.
		Object date = this.date.evaluate(t);
		if(date == null) return null; //null in -> null out.
		
		Object datepart = this.datepart.evaluate(t);
		if(datepart == null) return date; //cannot add null, so return date
		
		Object number = this.number.evaluate(t);
		if(number == null) return date; //cannot add null, so return date
		
		// Timestamp is a subclass of Date, so any Date value passes; any other type gives null.
		if(!(date instanceof Date || date instanceof Timestamp))
		{
			return null;
		}
		
		java.util.Date d = (java.util.Date) date;
		
		// Datepart matching is exact and case sensitive, so "YEAR" or "Year" matches nothing and
		// the date is returned unchanged.
		String part = datepart.toString(); //get string value from datepart object
		Interval addToDate = null;
		
		// second argument of Interval is the interval unit code
		if(part.equals("year") || part.equals("yy"))
		{
			addToDate = new Interval(number, 10000);
		}
		else if(part.equals("quarter") || part.equals("qq"))
		{
			addToDate = new Interval(number, 10001);
		}
		else if(part.equals("month") || part.equals("mm"))
		{
			addToDate = new Interval(number, 10002);
		}
		else if(part.equals("dayofyear") ||
				part.equals("dy") ||
				part.equals("day") ||
				part.equals("dd") ||
				part.equals("dayofweek") ||
				part.equals("dw"))
		{
			// Day of year, day and weekday all add whole days.
			addToDate = new Interval(number, 10004);
		}
		else if(part.equals("week") || part.equals("ww"))
		{
			addToDate = new Interval(number, 10003);
		}
		else if(part.equals("hour") || part.equals("hh"))
		{
			addToDate = new Interval(number, 10005);
		}
		else if(part.equals("minute") || part.equals("mi"))
		{
			addToDate = new Interval(number, 10006);
		}
		else if(part.equals("second") || part.equals("ss"))
		{
			addToDate = new Interval(number, 10007);
		}
		else if(part.equals("millisecond") || part.equals("ms"))
		{
			// Only this branch casts number to Integer, so any other number type throws
			// ClassCastException here; for example, 5 is passed on as 5000.
			addToDate = new Interval(new Integer(((Integer) number).intValue() * 1000), 10008);
		}

		if(addToDate == null) return date; //unknown datepart, so return date
		
		// true is the direction used for adding; F_Datesub passes false to the same call.
		return addToDate.add(d, true);
	}

	
	public int getReturnType()
	{
		return Types.DATE;
	}

	
	public static int[] getParamListTypes()
	{
		return new int[]{Types.VARCHAR, Types.INTEGER, Types.TIMESTAMP};
	}

	public static String getFunctionName()
	{
		return "DATEADD";
	}

	/**
	 * Generate String representation of this function.
	 */
	public String toString(Relation r)
	{
		return "DATEADD(" + datepart.toString(r) + ", " + number.toString(r) + ", " + date.toString(r) + ")";
	}

}
