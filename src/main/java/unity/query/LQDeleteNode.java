/*
 * Represents a DELETE statement in the logical query tree as a source table reference plus an
 * optional WHERE condition, both set after construction. generateSQL renders them as text,
 * buildOperator yields no operator, and computeCost fixes the cost at zero.
 */
package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;

/**
 * Logical Query DELETE node
 * 
 *
 */

public class LQDeleteNode extends LQNode implements Cloneable
{
	private static final long serialVersionUID = 1L;
	private LQCondNode condition;
	private GQTableRef source;
	
	public LQDeleteNode()
	{
		super();
		// Type code 20 tags this node as a delete; a null condition means no WHERE clause is
		// rendered.
		type = 20;
		condition = null;
	}
	
	public LQCondNode getCondition()
	{
		return condition;
	}

	public void setCondition(LQCondNode pCondition)
	{
		condition = pCondition;
	}
	
    public String generateSQL(){
    	// With no source set, the table text stays empty and the result is just "DELETE FROM "
    	// plus any WHERE. With a source, the alias follows the schema-qualified table name after
    	// one space when an alias exists.
    	String sourceTableText = "";
    	if(source != null)
    	{
    		sourceTableText = source.getTable().getSQLTableNameWithSchema();
    		if( source.getAliasName() != null)
    		{
    			sourceTableText += " "+ source.getAliasName();
    		}
    	}
    	
		StringBuffer result = new StringBuffer(100) ;
		result.append("DELETE FROM " + sourceTableText);
		if(condition != null)
		{
			result.append(" WHERE " + condition.generateSQL());
		}
		return  result.toString();
    	
    }
    
    public String toString() 
    {
    	StringBuffer result = new StringBuffer(100) ;
    	result.append(this.generateSQL()) ;
    	result.append('\n') ;
		if(condition != null)
		{
			result.append(" WHERE " + condition.generateSQL());
		}
		
        return result.toString() ;
    }
    
    public Operator buildOperator(Operator[] children, GlobalQuery query, SubQuery subq) throws SQLException
    {
    	return null;
    }

    public void setSourceTable(GQTableRef  pSource)
    {
    	this.source = pSource;
    }
    
    public GQTableRef getSourceTable()
    {
    	return this.source;
    }
    public void computeCost()
	{
		cost = 0.0;
	}
}
