/*
 * Implements SQL SIGN by evaluating one child expression and comparing any Number's double value
 * with zero to give the Integer -1, 0 or 1. Null and non-numeric values both give null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Datatype anytype (numbers) returns an INTEGER (-1, 0, 1)
 *
 */
public class F_Sign extends Function
{
  private static final long serialVersionUID = 1L;
  private Expression key0 = null;
  
  public F_Sign(Expression key0)
  {
	this.key0 = key0;
	returnType = Types.INTEGER;
  }

  public Object evaluate(Tuple tuple) throws SQLException
  {
	Object obj = key0.evaluate(tuple);
	if(obj == null)
	  return null;
	
	if(obj instanceof Number)
	{	
	  // Fractions keep their sign, so 0.7 gives 1 and -0.7 gives -1.
	  double i = ((Number)obj).doubleValue();
	  // Both 0.0 and -0.0 compare equal to zero here and return 0, while NaN fails both
	  // comparisons and falls through to -1.
	  if(i == 0)
		return 0;
	  if(i > 0)
		return 1;
	  else	
	    return -1;
	}
	else
      return null;
  }
  
  public int getReturnType() { return Types.INTEGER; }
  public static int[] getParamListTypes() { return new int[] {Attribute.TYPE_ANY}; }
  public static String getFunctionName()  { return "SIGN";  }
  public String toString(Relation rel) { return "SIGN(" + key0.toString(rel) + ")"; }
}
