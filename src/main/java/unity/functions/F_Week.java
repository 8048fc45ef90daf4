/*
 * Returns the week-of-year number of a date-valued child expression as an Integer, for the SQL
 * function WEEK. Null and non-date values give null.
 */
package unity.functions;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Week extends Expression
{
  private static final long serialVersionUID = 1L;
  private Expression date = null;
  
  public F_Week(Expression date)
  {
	this.date = date;
	returnType = getReturnType();
  }

  public Object evaluate(Tuple tuple) throws SQLException
  {
	Object retval = date.evaluate(tuple);
	if (retval == null)
	  return null;
	
	if(!(retval instanceof Date) && !(retval instanceof java.util.Date))
	  return null;
	
	java.util.Date date = (java.util.Date)retval;
	Calendar cal = new GregorianCalendar();
	cal.setTime(date);
	// GregorianCalendar counts weeks from the default locale's first day of the week and its
	// minimal days in the first week. The result therefore runs from 1 to 53, and a late-December
	// day can fall in week 1.
	return cal.get(Calendar.WEEK_OF_YEAR);
  }
  
  public int getReturnType()  { return Types.INTEGER; }
  public static int[] getParamListTypes() { return new int[] {Types.DATE}; }
  public static String getFunctionName()  { return "WEEK";  }
  public String toString(Relation rel) { return "WEEK(" + date.toString(rel) + ")"; }
}
