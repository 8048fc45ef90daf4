/*
 * Doubles a numeric argument under the SQL name UDF_TEST. Double, Float and Integer results keep
 * their own boxed type, any other Number becomes a Double, and null or non-numeric input gives
 * null.
 */
package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Test Udf for unity engine.
 *
 */
public class F_Functionudf extends Function
{



	private static final long serialVersionUID = 1L;
	private Expression expr;
	

	public F_Functionudf(Expression expr)
	{
		this.expr = expr;
		// The declared return type follows the argument, which evaluate keeps for Double, Float
		// and Integer.
		returnType = expr.getReturnType();
	}

	public Object evaluate(Tuple t) throws SQLException
	{

		Object val = expr.evaluate(t);
		if (val == null) return null; // null in =>   null out.

		if (val instanceof Double)
		{
			Double d = (Double)val;
			return new Double(d.doubleValue() * 2);
		}
		else if (val instanceof Float)
		{
			Float f = (Float)val;
			return new Float(f.floatValue() * 2);
		}
		else if (val instanceof Integer)
		{
			Integer i = (Integer)val;
			// Integer doubling wraps on overflow, so 1500000000 becomes -1294967296.
			return new Integer(i.intValue() * 2);
		}
		else if (val instanceof Number)
		{
			Number n = (Number)val;
			return new Double(n.doubleValue() * 2);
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
		return "UDF_TEST";
	}

	public String toString(Relation r)
	{
		return "UDF_TEST(" + expr.toString(r) + ")";
	}

}
