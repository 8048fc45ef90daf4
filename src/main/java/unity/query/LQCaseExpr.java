package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.CaseExpr;
import unity.functions.CaseIfExpr;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;
import unity.predicates.SelectionPredicate;

/**
 * The node that represents an SQL CASE expression.
 * 
 *
 */

public class LQCaseExpr extends LQExprNode implements Cloneable{
    private static final long serialVersionUID = 1L;
    
    /**
     * Only used in the case of the SIMPLE type "CASE x when 1 ...".
     */
    private LQExprNode switchExpr;
    /**
     * The list of "when" conditions - either bool expr. (multicase) or
     * simple expressions (simplecase).
     */
    private ArrayList<LQNode> cases;
    /**
     * This list and the above list makeup the tuples of "when/then"
     * expressions.
     */
    private ArrayList<LQExprNode> values;
    /**
     * Otherwise, if supported.
     */
    private LQExprNode elseExpr;
    
    /**
     * Set the switch thing in the case of a singlecase expr.
     */
    public void setSwitchExpr(LQExprNode switchExpr)
    {
        this.switchExpr = switchExpr; 
    }
    
    /**
     * Set the cases - "multicase".
     */
    public void setCases(ArrayList<LQNode> cases)
    {
        this.cases = cases; 
    }
    
    /**
     * Set the values - "when/then".
     */
    public void setValues(ArrayList<LQExprNode> values)
    {
        this.values = values; 
    }
    
    /**
     * Set the ELSE.
     */
    public void setElseExpr(LQExprNode elseExpr) 
    {
        this.elseExpr = elseExpr; 
    }
    
    /**
     * Spit out some sql from this.
     */
    public String generateSQL()
    {
        // The name chooses the simple-case mapping when a switch expression exists.
        String caseName = "CASE (simple)";
        if(switchExpr == null)
            caseName = "CASE";
        
        // Argument order is switch expression, then alternating when/then pairs, then else last;
        // the mapping reads them in that order.
        ArrayList<String> args = new ArrayList<String>(); 
        
        if(switchExpr != null)
            args.add(switchExpr.generateSQL());
        
        // cases must be set; a null list throws here.
        for(int x = 0; x < cases.size(); x++)
        {
            args.add(cases.get(x).generateSQL());
            args.add(((LQNode)values.get(x)).generateSQL());
        }
        if(elseExpr != null)
            args.add(elseExpr.generateSQL());
        
        return DatabaseMapping.convertUnity(caseName, this, args, this);
    }
    
    
    public String toString()
    {
        return this.generateSQL();
    }
    
    public Expression buildExpression(Relation rin, Attribute temp, GlobalQuery query,
            SubQuery subq, Operator op) throws SQLException
    {
        Expression caseElse = null;
        Expression sw = null;
        
        // If the input relation already holds this expression as an attribute, read it by index
        // and copy its attribute into temp instead of rebuilding.
        int mapIndex = rin.getAttributeIndexByContents(this);
        if(mapIndex != -1)
        {
        	Expression e = new ExtractAttribute(mapIndex);
            Attribute attr = rin.getAttribute(mapIndex);
            temp.copy(attr);
            return e;
        }
        ArrayList<Expression> valueList = new ArrayList<Expression>();
        
        // temp is handed to every sub-build and overwritten each time; only the name and type set after
        // building the whole expression fix the result.
        for(int x = 0 ; x < values.size(); x++)
        {
            LQExprNode e = values.get(x);
            valueList.add(e.buildExpression(rin, temp, query, subq, op));
        }
        
        
        if(elseExpr != null)
        {
            caseElse = elseExpr.buildExpression(rin, temp, query, subq, op);
        }
        
        if(switchExpr != null)
        {
            sw = switchExpr.buildExpression(rin, temp, query, subq, op);
            ArrayList<Expression> caseList = new ArrayList<Expression>();
            // Simple form: each when is an expression compared against the switch value.
            for(int x = 0 ; x < cases.size(); x++)
            {
                LQExprNode e = (LQExprNode)cases.get(x);
                caseList.add(e.buildExpression(rin, temp, query, subq, op));
            }
            
            Expression caseExpr = new CaseExpr(sw, caseList,valueList,caseElse);
            temp.setName(toString());
            temp.setType(caseExpr.getReturnType());
            temp.setReference(this);
            return caseExpr;
        }
        else
        {
            ArrayList<SelectionPredicate> caseList = new ArrayList<SelectionPredicate>();
            for(int x = 0 ; x < cases.size(); x++)
            {
                // Searched form: every when must be an LQCondNode, otherwise this cast throws.
                LQCondNode e = (LQCondNode)cases.get(x);
                caseList.add(e.buildSelectionPredicate(rin, query, subq, op));
            }
            Expression caseExpr = new CaseIfExpr(caseList,valueList,caseElse);
            temp.setName(toString());
            temp.setType(caseExpr.getReturnType());
            temp.setReference(this);
            return caseExpr;
        }
    }
    
    // the type of its first THEN value, as far as it is known before execution
    int guessType(GlobalQuery q) throws SQLException
    {
        return values.get(0).guessType(q);
    }
    
	public Object clone()
	{
		try
		{
			// Children are deep-copied; any failure while cloning returns null instead of
			// throwing.
			LQCaseExpr newNode = (LQCaseExpr) super.clone();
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
			/* Clone the switch, WHEN, THEN and ELSE parts */
			if (switchExpr != null)
				newNode.switchExpr = (LQExprNode) switchExpr.clone();
			if (cases != null)
			{
				newNode.cases = new ArrayList<LQNode>(cases.size());
				for (int i = 0; i < cases.size(); ++i)
					newNode.cases.add((LQNode) cases.get(i).clone());
			}
			if (values != null)
			{
				newNode.values = new ArrayList<LQExprNode>(values.size());
				for (int i = 0; i < values.size(); ++i)
					newNode.values.add((LQExprNode) values.get(i).clone());
			}
			if (elseExpr != null)
				newNode.elseExpr = (LQExprNode) elseExpr.clone();
			return newNode;
		}
		catch (Exception e)
		{
			return null;
		}
	}	
	
	/**
	 * The switch, WHEN, THEN and ELSE parts, those present.
	 */
	public ArrayList<LQNode> getParts()
	{
		ArrayList<LQNode> parts = new ArrayList<LQNode>(cases);
		parts.addAll(values);
		if (switchExpr != null)
			parts.add(switchExpr);
		if (elseExpr != null)
			parts.add(elseExpr);
		return parts;
	}
	
	public ArrayList<Object> getRequiredFields() 
	{
		ArrayList<Object> fields = new ArrayList<Object>();
		GQFieldRef ref = null;
		if (switchExpr != null)
		{
			fields.addAll(switchExpr.getRequiredFields());
		}
		if (cases != null)	
		{
			for (int i = 0; i < cases.size(); ++i)
			{
				LQNode exprNode = cases.get(i);
				fields.addAll(exprNode.getRequiredFields());				
			}
		}
		if (values != null)	
		{
			for (int i = 0; i < values.size(); ++i)
			{
				LQNode exprNode = (LQNode)values.get(i);
				fields.addAll(exprNode.getRequiredFields());				
			}
		}
		if(elseExpr != null)
		{
			fields.addAll(elseExpr.getRequiredFields());
		}
		return fields;
	}	
	
	public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef taskDatabase, boolean forceJDBCTask)
	{
		HashSet<GQDatabaseRef> dbSet = new HashSet<GQDatabaseRef>(5);
		
		/* if we want to force this task to go to PelveLin */
		if(forceJDBCTask)
        {
        	// Forcing pins the whole expression to PelveLin and skips the children.
        	database = GQDatabaseRef.PELVELIN_DBREF;
        	dbSet.add(database);
        	return dbSet;
        }
		/* if no database is set yet, use the taskDatabase */
		if(database == null)
		{
			// The assignment stays on the node, so later calls keep the first task database.
			database = taskDatabase;
		}
		
		int code = 0;
		String caseName = "CASE (simple)";
		if (switchExpr == null)
		    caseName = "CASE";
		
		// Codes 0 and 1 mean the database accepts CASE; then each part picks its own database and
		// every non-null result is collected. Otherwise the whole expression goes to PelveLin and
		// no part is visited.
		if((code = DatabaseMapping.isSupported(caseName, database, this)) == 0 || code == 1)
		{	
		    if (switchExpr != null) {
			// Parts receive the task database, not this node's database.
			GQDatabaseRef db = switchExpr.setDatabase(taskDatabase,forceJDBCTask);
			if(db != null)
			    dbSet.add(db);
		    }
		    if (elseExpr != null) {
			GQDatabaseRef db = elseExpr.setDatabase(taskDatabase,forceJDBCTask);
			if (db != null)
			    dbSet.add(db);
		    }
		    for (int x = 0; x < cases.size(); x++) {
			GQDatabaseRef db = cases.get(x).setDatabase(taskDatabase,forceJDBCTask);
			if(db != null)
			    dbSet.add(db);
			db = ((LQNode)values.get(x)).setDatabase(taskDatabase,forceJDBCTask);
			if(db != null)
			    dbSet.add(db);
		    }
		}
		else
		{
		    database = GQDatabaseRef.PELVELIN_DBREF;
		    dbSet.add(database);
		}
		
		return dbSet;
    }
}
