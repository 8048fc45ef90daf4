/*
 * Extracts the seconds field of a date-valued child expression as an Integer from 0 to 59, for the
 * SQL function SECOND. The child is evaluated for each tuple and read through a GregorianCalendar,
 * and a null or non-date value gives null.
 */
package unity.functions;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Second extends Expression
{
  private static final long serialVersionUID = 1L;
  private Expression date = null;
  
  public F_Second(Expression date)
  {
	this.date = date;
	returnType = getReturnType();
  }

  public Object evaluate(Tuple tuple) throws SQLException
  {
	Object retval = date.evaluate(tuple);
	if (retval == null)
	  return null;
	
	// java.sql.Date extends java.util.Date, so both pass this check; any other type, such as a
	// string, yields null rather than an error.
	if(!(retval instanceof Date) && !(retval instanceof java.util.Date))
	  return null;
	
	java.util.Date date = (java.util.Date)retval;
	Calendar cal = new GregorianCalendar();
	cal.setTime(date);
	// The calendar uses the default time zone, so a time of 12:34:56 yields 56.
	return cal.get(Calendar.SECOND);
  }
  
  public int getReturnType()  { return Types.INTEGER; }
  public static int[] getParamListTypes() { return new int[] {Types.TIMESTAMP}; }
  public static String getFunctionName()  { return "SECOND";  }
  public String toString(Relation rel) { return "SECOND(" + date.toString(rel) + ")"; }
}
