/*
 * Converts a numeric argument from radians to degrees as a Double, mapping null or non-numeric
 * input to null.
 */
package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Degrees extends Function
{
	
	private static final long serialVersionUID = 1L;
	private Expression expr;
	
	public F_Degrees(Expression expr)
	{
		this.expr = expr;
		// Copied from the argument's type, though getReturnType here always answers DOUBLE.
		returnType = this.expr.getReturnType();
	}
	
	
	public Object evaluate(Tuple t) throws SQLException
	{
		Object o = this.expr.evaluate(t);
		
		if(o == null)
		{
			return null;
		}
		
		if(o instanceof Number)
		{
			// Any Number subtype is widened to double first, so an Integer 1 gives about 57.2958.
			return new Double(Math.toDegrees(((Number) o).doubleValue()));
		}
		else
		{
			return null;
		}
	}

	
	public int getReturnType()
	{
		return java.sql.Types.DOUBLE;
	}

	
	public static int[] getParamListTypes()
	{
		return new int[]{Attribute.TYPE_ANY};
	}

	public static String getFunctionName()
	{
		return "DEGREES";
	}

	
	public String toString(Relation r)
	{
		return "DEGREES(" + this.expr.toString(r) + ")";
	}

}
