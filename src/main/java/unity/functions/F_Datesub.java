package unity.functions;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * T-SQL built-in DATESUB function.
 * For SQL String representation, see toString(Relation r) function.
 */
public class F_Datesub extends Expression
{
	private static final long serialVersionUID = 1L;
	private Expression expr1;
	private Expression expr2;
	
	public F_Datesub(Expression expr1, Expression expr2)
	{
		this.expr1 = expr1;
		this.expr2 = expr2;
	}
	
	public Object evaluate(Tuple t) throws SQLException
	{
		// A null first argument gives null; a null second argument returns the first unchanged.
		Object expr1 = this.expr1.evaluate(t);
		if(expr1 == null) return null;
		
		Object expr2 = this.expr2.evaluate(t);
		if(expr2 == null) return expr1;
		
		
		if(expr1 instanceof Date && expr2 instanceof Interval)
		{
			Date date = (Date) expr1;
			
			Interval subFromDate = (Interval) expr2;
			
			// false runs Interval.add in the opposite direction from F_Dateadd, which passes true.
			return subFromDate.add(date, false);
		}
		else if(expr1 instanceof Timestamp && expr2 instanceof Interval)
		{
			Date date = (Date) expr1;
			
			Interval subFromDate = (Interval) expr2;
			
			return subFromDate.add(date, false);
		}
		else if(expr1 instanceof Interval && expr2 instanceof Date)
		{
			//subtracting a date from an interval is not supported, so return expression
			return expr1;
		}
		else if(expr1 instanceof Interval && expr2 instanceof Interval)
		{
			return expr1; //cannot perform operation on two intervals, so return expression
		}
		
		// Any other combination, including values that are neither dates nor intervals, returns
		// the first argument unchanged instead of failing.
		return expr1;
	}

	
	public int getReturnType()
	{
		return Types.DATE;
	}

	
	public static int[] getParamListTypes()
	{
		return new int[]{Types.DATE, Types.DATE};
	}

	public static String getFunctionName()
	{
		return "DATESUB";
	}

	/**
	 * Generate String representation of this function.
	 */
	public String toString(Relation r)
	{
		return "DATESUB(" + expr1.toString(r) + ", " + expr2.toString(r) + ")";
	}

}
