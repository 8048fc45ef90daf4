/*
 * Formats a date-valued child expression as text for the SQL function TO_CHAR, using a Java
 * SimpleDateFormat pattern taken from a second expression. The pattern is evaluated and compiled
 * on the first call that sees a non-null date, then cached in the formatter field and reused for
 * every later tuple.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_To_char extends Expression
{
  private static final long serialVersionUID = 1L;
  private Expression date = null;
  private Expression format = null;
  private SimpleDateFormat formatter = null;
  
  public F_To_char(Expression date, Expression format)
  {
	this.date = date;
	this.format = format;
  }

  public Object evaluate(Tuple tuple) throws SQLException
  {
	Object obj = date.evaluate(tuple);

	if (obj == null)
	  return null;
	
	// Because the formatter is kept, a pattern that differs between rows is read only once; an
	// invalid pattern makes SimpleDateFormat throw, which is reported as an SQLException.
	if(formatter == null) {
	  String lformat = format.evaluate(tuple).toString();
	  try
		{ formatter = new SimpleDateFormat(lformat);	}
	  catch (Exception e)
		{ throw new SQLException("Invalid date format: " + lformat + " Note: Use Java date formatting.  See: http://docs.oracle.com/javase/6/docs/api/java/text/SimpleDateFormat.html");}
	}

	try
	{
	  // With pattern "HH:mm", a date at 2:05 pm yields "14:05", but a string value yields null.
	  if(!(obj instanceof java.util.Date) )
		return null;

	  java.util.Date date = (java.util.Date)obj;
	  return formatter.format(date);
	}
	catch(Exception e)
	{
	  // Value could not be formatted as a date
	  return null;
	}
  }
  
  public int getReturnType()  { return Types.VARCHAR; }
  public static int[] getParamListTypes() { return new int[] {Types.TIMESTAMP, Types.VARCHAR}; }
  public static String getFunctionName()  { return "TO_CHAR";  }
  public String toString(Relation rel) { return "TO_CHAR(" + date.toString(rel) + ", " + format.toString(rel) + ")"; }
}
