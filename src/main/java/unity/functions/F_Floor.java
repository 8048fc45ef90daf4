/*
 * Rounds a numeric argument down to the nearest whole value while keeping its boxed type where it
 * can. Double and Float stay as they are, Integer passes through because it is already whole, and
 * any other Number becomes a Double.
 */
package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Floor extends Function
{



	private static final long serialVersionUID = 1L;
	private Expression expr;
	

	public F_Floor(Expression expr)
	{
		this.expr = expr;
		// The reported type follows the argument, matching the mostly type-preserving results of
		// evaluate.
		returnType = expr.getReturnType();
	}

	public Object evaluate(Tuple t) throws SQLException
	{
		Object val = expr.evaluate(t);
		if (val == null) return null; // null in =>   null out.

		if (val instanceof Double)
		{
			return new Double(Math.floor(((Double)val).doubleValue()));
		}
		else if (val instanceof Float)
		{
			// Math.floor works on double, so the float is widened and the result narrowed back;
			// -1.5f gives -2.0f.
			return new Float(Math.floor(((Float)val).floatValue()));
		}
		else if (val instanceof Integer)
		{
			return val;
		}
		else if (val instanceof Number)
		{
			return new Double(Math.floor(((Number)val).doubleValue()));
		}
		else
		{
			return null;
		}

	}
	public int getReturnType()
	{
		return returnType;
	}
	public static int[] getParamListTypes()
	{
		return new int[]{Attribute.TYPE_ANY};
	}

	public static String getFunctionName()
	{
		return "FLOOR";
	}

	public String toString(Relation r)
	{
		return "FLOOR(" + expr.toString(r) + ")";
	}

}
