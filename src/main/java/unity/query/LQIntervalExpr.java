/*
 * Models an SQL INTERVAL made of a value expression and a unit string. getTypeCode maps the unit
 * to a numeric code, which both buildExpression and toTimestampString pass to the Interval
 * function class together with the value. generateSQL instead hands the value's SQL and the raw
 * unit text to DatabaseMapping. getDatabaseRefs decides whether the interval can stay on the task
 * database or needs PelveLin, and it also collects the value expression's own database.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.Interval;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;

/**
 * The node that represents an SQL interval expression, which will
 * have the following form "INTERVAL <number_expr> <datetime_type>"  
 * (NOTE: datetime_type is a constant string).
 * 
 *
 */

public class LQIntervalExpr extends LQExprNode implements Cloneable{
    private static final long serialVersionUID = 1L;
    
	/**
	 * The number expression of the interval.
	 */
	private LQExprNode valueExpr;

	/**
	 * Unit text as written in the query, such as "DAY" or "days"; it must be set before
	 * generateSQL, toTimestampString or buildExpression is called.
	 */
	private String intervalType;
    
	public LQIntervalExpr()
	{
		super();
		type = LQ_INTERVAL;
	}
	
	/**
	 * Spit out some sql from this.
	 */
	public String generateSQL()
	{
		// content is overwritten on each call so that DatabaseMapping sees "INTERVAL" as the
		// operation name; args hold the value's SQL first, then the unit.
		content = "INTERVAL";
		ArrayList<String> args = new ArrayList<String>(2) ;
		args.add(valueExpr.generateSQL());
		args.add(intervalType);
		
		return DatabaseMapping.convertUnity((String) content, this, args, this);
	}

	public String toString() 
	{
		return this.generateSQL() ;
	}

	/**
	 * Spit out the interval as a timestamp string.
	 */
	public String toTimestampString() 
	{
		if(valueExpr == null)
		{
			// With no value expression, a fixed two-quote literal is returned and Interval is not
			// called.
			return "''";
		}
		else
		{
			return Interval.outputTimestamp(valueExpr.generateSQL(), getTypeCode(intervalType));
		}
	}

	/**
	 * Get the constant numeric code (10000...10019) for the type string, or 0 if unknown.
	 */
	public static int getTypeCode(String interval)
	{
		int code = 0;
	
		// Matching ignores case and one trailing S, so "days" becomes "DAYS", then "DAY", giving
		// 10004; an unknown unit falls through to 0. The string must be non-null and non-empty.
		interval = interval.toUpperCase();
		
		if(interval.charAt(interval.length()-1)=='S')
		{
			interval = interval.substring(0, interval.length()-1);
		}
	
		if(interval.equals("YEAR"))
		{
			code = 10000;
		}
		else if(interval.equals("QUARTER"))
		{
			code = 10001;
		}
		else if(interval.equals("MONTH"))
		{
			code = 10002;
		}
		else if(interval.equals("WEEK"))
		{
			code = 10003;
		}
		else if(interval.equals("DAY"))
		{
			code = 10004;
		}
		else if(interval.equals("HOUR"))
		{
			code = 10005;
		}
		else if(interval.equals("MINUTE"))
		{
			code = 10006;
		}
		else if(interval.equals("SECOND"))
		{
			code = 10007;
		}
		else if(interval.equals("MICROSECOND"))
		{
			code = 10008;
		}
		else if(interval.equals("YEAR_MONTH"))
		{
			code = 10009;
		}
		else if(interval.equals("DAY_HOUR"))
		{
			code = 10010;
		}
		else if(interval.equals("DAY_MINUTE"))
		{
			code = 10011;
		}
		else if(interval.equals("DAY_SECOND"))
		{
			code = 10012;
		}
		else if(interval.equals("DAY_MICROSECOND"))
		{
			code = 10013;
		}
		else if(interval.equals("HOUR_MINUTE"))
		{
			code = 10014;
		}
		else if(interval.equals("HOUR_SECOND"))
		{
			code = 10015;
		}
		else if(interval.equals("HOUR_MICROSECOND"))
		{
			code = 10016;
		}
		else if(interval.equals("MINUTE_SECOND"))
		{
			code = 10017;
		}
		else if(interval.equals("MINUTE_MICROSECOND"))
		{
			code = 10018;
		}
		else if(interval.equals("SECOND_MICROSECOND"))
		{
			code = 10019;
		}
	
		return code;
	}

	public Expression buildExpression(
			Relation rin, Attribute temp,
			GlobalQuery query, SubQuery subq, Operator op)
			throws SQLException
	{
		Expression valueExp = valueExpr.buildExpression(rin, temp, query, subq, op);
		// Unlike generateSQL, the runtime expression gets the numeric unit code rather than the
		// unit text, with 0 for an unrecognised unit.
		int typeCode = getTypeCode(intervalType);
						
		return new Interval(valueExp, typeCode);
	}

	public Object clone()
	{
		try
		{
			// super.clone gives a shallow copy, so children and the value expression are then
			// cloned one by one, while intervalType, an immutable String, is shared. Any exception
			// makes this return null.
			LQExprNode newNode = (LQExprNode) super.clone();
			/* Clone children */
			if (children != null)
			{
				newNode.children = new ArrayList<LQNode>(children.size());
				for (int i = 0; i < children.size(); ++i)
				{
					LQNode child = children.get(i);
					newNode.children.add((LQNode) child.clone());				
				}
			}
			else
				newNode.children = null;
			if (valueExpr != null)
				((LQIntervalExpr) newNode).valueExpr = (LQExprNode) valueExpr.clone();
			return newNode;
		}
		catch (Exception e)
		{
			return null;
		}
	}	
	
	public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef taskDatabase, boolean forceJDBCTask)
	{
		HashSet<GQDatabaseRef> dbSet = new HashSet<GQDatabaseRef>(5);
		int code = 0;
		
		// Checks support against the task database; codes 0 and 1 add nothing here. Any other code
		// adds PelveLin, but unlike CASE the value expression is still visited.
		if((code = DatabaseMapping.isSupported("INTERVAL", taskDatabase, this)) == 0 || code == 1)
		{
		}
		else
		{
			dbSet.add(GQDatabaseRef.PELVELIN_DBREF);
		}
		// This runs whether or not INTERVAL is supported; forceJDBCTask is only passed on to the
		// value expression, and a null database from it is dropped.
		if (valueExpr != null) {
		    GQDatabaseRef thisQ = valueExpr.setDatabase(taskDatabase, forceJDBCTask);
		    if(thisQ != null)
			dbSet.add(thisQ);
		}

		return dbSet;
    }

	public LQExprNode getValueExpr() {
		return valueExpr;
	}

	public void setValueExpr(LQExprNode valueExpr) {
		this.valueExpr = valueExpr;
	}

	public String getIntervalType() {
		return intervalType;
	}

	public void setIntervalType(String type) {
		this.intervalType = type;
	}
}
