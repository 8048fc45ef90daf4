/*
 * Returns the first argument's value when it is not null and otherwise evaluates and returns the
 * second, so the second expression is evaluated only when needed.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * If the first argument is not null, return first argument, otherwise return second argument.
 *
 */
public class F_Ifnull extends Function
{
	
	private static final long serialVersionUID = 1L;
	private Expression expr1;
	private Expression expr2;
	
	
	public F_Ifnull(Expression expr1, Expression expr2)
	{
		this.expr1 = expr1;
		this.expr2 = expr2;
	}
	
	
	public Object evaluate(Tuple t) throws SQLException
	{

		Object o1 = this.expr1.evaluate(t);
		if (o1 != null)
		{
			return o1;
		}
		else
		{
			// If both arguments are null the result is null.
			return this.expr2.evaluate(t);
		}
	}

	
	public int getReturnType()
	{
		// Without a first expression the type falls back to VARCHAR; otherwise it follows the
		// first argument, even for rows where the second supplies the value.
		if (expr1 == null)
		{
			return Types.VARCHAR;
		}
		else
		{
			return expr1.getReturnType();
		}
	}

	
	public static int[] getParamListTypes()
	{
		return new int[]{Attribute.TYPE_SUPER, Attribute.TYPE_SUPER};
	}

	public static String getFunctionName()
	{
		return "IFNULL";
	}

	
	public String toString(Relation r)
	{
		return "IFNULL(" + this.expr1.toString(r) + ", " + this.expr2.toString(r) + ")";
	}

}
