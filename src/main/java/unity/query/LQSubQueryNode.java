package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;
import unity.operators.Scan;

/**
 * LQSubQueryNode represents a subquery.  Subqueries are represented by
 * a single node on a linear tree; the operations that would be 
 * generated to process this query node are therefore hidden from
 * plan exploration algorithms.  
 */
public class LQSubQueryNode extends LQNode {

	private static final long serialVersionUID = 1L;
    
    private SubQuery sq;
	
	/**
	 * Creates this node to have no children
	 */
	public LQSubQueryNode() {
	    super();
		type = LQ_SUBQUERY;
	}

	/**
	 * Returns the subquery that this node represents.
	 */
	public SubQuery getSq() { return sq; }
    
	/**
	 * Sets the subquery that should be represented by this node.
	 */
	public void setSq(SubQuery newSq) { sq = newSq; }
    
    /**
     * Builds the SQL from the subquery's own logical tree root, without the surrounding
     * parentheses or alias.
     */
    public String generateSQLNoAlias() {
        return Optimizer.buildSQL(sq.getLogicalQueryTree().getRoot());
    }
	
	/**
	 * Returns the SQL statement that represents this subquery.
	 */
	public String generateSQL() {
		StringBuffer subQuery = new StringBuffer(100);
		subQuery.append('(');
		subQuery.append(Optimizer.buildSQL(this.getChild()));
		subQuery.append(") ");
        GQTableRef alias = (GQTableRef)getContent();
        subQuery.append(alias.getAliasName());
		return subQuery.toString();
	}
	
	public String toString() {
		StringBuilder temp = new StringBuilder(100);
		temp.append("SUBQUERY");
		temp.append(super.toString());
        temp.append(" (size: ");
        temp.append(numTuples());
        temp.append(")");
		return temp.toString();
	}
    
    
    /**
     * The subquery's operator tree is hidden behind one Scan over inputs[0], using the output
     * relation built here.
     */
    public Operator buildOperator(Operator[] inputs, GlobalQuery globalQuery, SubQuery enclosingQuery) throws SQLException {
        //Build the relation to save the subquery state
        buildOutputRelation(globalQuery, inputs[0]);
        Scan top;
        top = new Scan(inputs[0], outputRelation); 
        this.setOperator(top);
        top.setQueryNode(this);
        return top;
    }
    
    /**
     * Builds the list of attributes to be output from this scan block.
     * The input schema is taken from the given operator, or from the
     * projection child when no operator is given.  Each output attribute
     * copies the input attribute and gets the matching output field
     * reference of the subquery.
     */
    public Relation buildOutputRelation(GlobalQuery query, Operator operator) throws SQLException {
        // If operator is null, the first child must be an LQProjNode, otherwise input stays null.
        // Attributes at positions beyond the subquery's output field references get no reference.
        int i;
        Relation input = null;
        
        if(operator == null) {
            LQNode expr = this.getChild(0);
            if(expr instanceof LQProjNode) {
                LQProjNode projChild = (LQProjNode)this.getChild(0);
                input = projChild.buildOutputRelation(query);   
            }   
        }
        else {
            input = operator.getOutputRelation();   
        }
        
        int numAttributes = input.getNumAttributes();
        Attribute[] attr = new Attribute[numAttributes];
        Expression[] expr = new Expression[attr.length];
        
        ArrayList refs = sq.getOutputFieldReferences();
        
        for(i=0; i<numAttributes; i++) {
            attr[i] = new Attribute();
            expr[i] = (Expression)new ExtractAttribute(i);
            Attribute nextAttr = input.getAttribute(i);
            expr[i].setReturnType(nextAttr.getType());
            attr[i].setType(nextAttr.getType());
            attr[i].setName(nextAttr.getName());
            attr[i].setLength(nextAttr.getLength());
            if(i < refs.size()) {
                attr[i].setReference(refs.get(i));   
            }
        }
        
        outputRelation = new Relation(attr);
        return outputRelation;
    }

	@Override
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef previous, boolean reset) 
	{
		HashSet<GQDatabaseRef> dbList = new HashSet<GQDatabaseRef>(5);
		
		if (DatabaseMapping.isSupported("#SUBQUERY#", database, null) != 1)
		{
			database = GQDatabaseRef.PELVELIN_DBREF;
			dbList.add(database);
			return dbList;
		}
		
		// Every database ref of the subquery is collected. With exactly one entry, that entry is
		// the only one added. An empty map gives an empty set.
		HashMap<String, GQDatabaseRef> dbSet = getSq().getDBRefs();
		
		if (dbSet.size() > 1)
		{
			for (Map.Entry<String, GQDatabaseRef> entity : dbSet.entrySet())
			{
				dbList.add(entity.getValue());
			}
		}
		else
		{
			if (dbSet.size()>0)
			{
				for (Map.Entry<String, GQDatabaseRef> entity : dbSet.entrySet())
				{
					dbList.add(entity.getValue());
					break;
				}	
			}
		}
		
		return dbList;
	}
	
    @Override
    public void computeCost() 
    {
    	if (this.getNumChildren() == 0)
    		return;
    	
        // Row count comes from the child's numTuples estimate, not getRows. Cost is rounded to a
        // whole number.
        long nrows = this.getChild(0).numTuples();
        cost = Math.round(this.getChild(0).getCost() + (nrows * 1.0));//Proportional to the size of the table
        this.rows = nrows;
    }

	@Override
	public int numTuples() 
	{
		if (this.children != null)
		{
			if (this.getChild(0)!= null)
				return this.getChild(0).numTuples();
		}

		return 0;
	}

	@Override
	public int tupleSize() 
	{
		if (this.children != null)
			if (this.getChild(0) != null)
				return this.getChild(0).tupleSize();
		
		return 0;
	}
	
	public GQTableRef getTableReference()
	{
		if (content != null && content instanceof GQTableRef)
			return (GQTableRef)content;
		else
			return null;
	}

	@Override
	public ArrayList<Object> getRequiredFields() 
	{
		// A subquery node asks for no fields from the query around it, so the list is always
		// empty.
		return new ArrayList<Object>(1);
	}

}
