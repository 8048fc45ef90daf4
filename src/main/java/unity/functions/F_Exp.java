/*
 * Computes e raised to a numeric argument as a Double, returning null for null or non-numeric
 * input.
 */
package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Exp extends Function
{
	
	private static final long serialVersionUID = 1L;
	private Expression expr;
	
	public F_Exp(Expression expr)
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
			// The value is widened to double, so Integer 1 gives about 2.71828, and very large
			// inputs overflow to Infinity.
			return new Double(Math.exp(((Number) o).doubleValue()));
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
		return "EXP";
	}

	
	public String toString(Relation r)
	{
		return "EXP(" + this.expr.toString(r) + ")";
	}

}
