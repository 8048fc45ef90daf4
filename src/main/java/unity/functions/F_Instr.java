package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Simplied version of T-SQL CHARINDEX function.
 * Returns position of 2nd string within first string, indexed from 1.
 * Returns 0 if no substring found.
 */
public class F_Instr extends Expression 
{

	private static final long serialVersionUID = 1L;
	
	
	private Expression targetStrExpr;
	private Expression searchStrExpr;
	private Expression startExpr;
	
	/**
	 * Creates a Instr function with the specified expressions as targetString 
	 * and searchString.
	 */
	public F_Instr(Expression targetStrExpr, Expression searchStrExpr)
	{
		this.targetStrExpr = targetStrExpr;
		this.searchStrExpr = searchStrExpr;		
		
		startExpr = null;
	}
	
	/**
	 * Creates a Instr function with the specified expressions as targetString, 
	 * searchString, and start position.
	 */
	public F_Instr(Expression targetStrExpr, Expression searchStrExpr, Expression startExpr)
	{
		this.targetStrExpr = targetStrExpr;
		this.searchStrExpr = searchStrExpr;
		this.startExpr = startExpr;
	}
	
	public Object evaluate(Tuple t) throws SQLException
	{
		// Both values are cast to String, so a non-string argument throws ClassCastException.
		String targetStr = (String)targetStrExpr.evaluate(t);
		if (targetStr == null)
		{
			return null;
		}
			
		String searchStr = (String)searchStrExpr.evaluate(t);
		if (searchStr == null)
		{
			return null;
		}
		
		if(startExpr != null)
		{
			Object start = startExpr.evaluate(t);
			if (start == null) return null;                  // null in =>   null out.
			
			// The start position is 1-based and must be an Integer; a start below 1 gives 0.
			int s = ((Integer)start).intValue();
			if(s < 1) return 0;
			
			// indexOf returns -1 when the string is not found, so adding 1 gives 0. For example,
			// INSTR("hello", "l", 4) searches from index 3 and returns 4.
			return (targetStr.indexOf(searchStr, s-1) + 1);
		}
		else
		{
			// This returns the 1-based position of the first match; for example, INSTR("hello",
			// "l") gives 3.
			return (targetStr.indexOf(searchStr) + 1);
		}		
	}
	
	public int getReturnType()
	{
		return Types.INTEGER;
	}
	
	public static int[] getParamListTypes()
	{
		return new int[]{Types.VARCHAR, Types.VARCHAR, Types.INTEGER};
	}
	
	/**
	 * INSTR takes two or three arguments, matching the two constructors.
	 */
	public static int getMinParameters(){
		return 2; 
	}
	
	public static int getMaxParameters(){
		return 3; 
	}
	
	public static String getFunctionName()
	{
		return "INSTR";
	}
	
	public String toString(Relation r)
	{
		if(startExpr == null)
		{
			return "INSTR(" + this.targetStrExpr.toString(r) + ", " + this.searchStrExpr.toString(r) + ")";
		}
		else
		{
			return "INSTR(" + this.targetStrExpr.toString(r) + ", " + this.searchStrExpr.toString(r) + ", " + this.startExpr.toString(r) + ")";
		}
	}

}
