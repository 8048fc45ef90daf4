/*
 * Produces a running counter: each evaluate on the same instance returns the next integer,
 * starting at 1, and ignores the tuple.
 */
package unity.functions;

import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Inc extends Function
{

	private static final long serialVersionUID = 1L;
	private int currentValue;
	
	public F_Inc()
	{
		this.currentValue = 1;
	}
	
	public Object evaluate(Tuple t)
	{

	  // Post-increment hands back the current value first, so calls give 1, 2, 3.
	  return new Integer(currentValue++);
	}

	
	public int getReturnType()
	{
		return Types.INTEGER;
	}

	public static int[] getParamListTypes()
	{
		return null;
	}

	public static String getFunctionName()
	{
		return "INC";
	}

	public String toString(Relation r)
	{
		return "INC()";
	}

}
