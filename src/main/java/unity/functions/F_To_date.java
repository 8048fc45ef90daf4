/*
 * Converts a child value to a date for the SQL function TO_DATE, using a SimpleDateFormat pattern
 * from a second expression. The pattern is evaluated and compiled once, on the first non-null
 * input, and the cached formatter then serves every later tuple, so a pattern that changes between
 * rows is not picked up.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_To_date extends Expression
{
  private static final long serialVersionUID = 1L;
  private Expression date = null;
  private Expression format = null;
  private SimpleDateFormat formatter = null;
  
  public F_To_date(Expression date, Expression format)
  {
	this.date = date;
	this.format = format;
  }

  public Object evaluate(Tuple tuple) throws SQLException
  {
	Object obj = date.evaluate(tuple);

	if (obj == null)
	  return null;
	
	if(formatter == null) {
	  String lformat = format.evaluate(tuple).toString();
	  try
		{ formatter = new SimpleDateFormat(lformat);	}
	  catch (Exception e)
		{ throw new SQLException("Invalid date format: " + lformat + " Note: Use Java date formatting.  See: http://docs.oracle.com/javase/6/docs/api/java/text/SimpleDateFormat.html");}
	}

	try
	{
	  // A value that is already a java.util.Date is returned unchanged. Anything else is parsed
	  // from its toString text, so "14:05" with pattern "HH:mm" gives a Date at that time, and
	  // text that does not match gives null rather than an error.
	  if(obj instanceof java.util.Date )
        return obj;   // Already in correct format
      else
	    return formatter.parse(obj.toString());
	}
	catch(Exception e)
	{
	  // Datatype must be a java date (or have a .toString() that matches the SimpleDateFormat
	  return null;
	}
  }
  
  public int getReturnType()  { return Types.TIMESTAMP; }
  public static int[] getParamListTypes() { return new int[] {Types.DATE, Types.VARCHAR}; }
  public static String getFunctionName()  { return "TO_DATE";  }
  public String toString(Relation rel) { return "TO_DATE(" + date.toString(rel) + ", " + format.toString(rel) + ")"; }
}
