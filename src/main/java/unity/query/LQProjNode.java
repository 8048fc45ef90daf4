package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.operators.BufferedProjection;
import unity.operators.Operator;
import unity.operators.Projection;

/**
 * Stores and builds the operator for a relational algebra
 * projection operator.  LQProjNode stores the list of field
 * names that are required as output from this node.
 */
public class LQProjNode extends LQNode {
	
	private static final long serialVersionUID = 1L;
	
	private ArrayList<LQExprNode> selList;
    private boolean selectAll;
    private boolean tableFunction;//the projection contains a table function
	
	public LQProjNode()	{
	    super();
	    selList = new ArrayList<LQExprNode>();
		type = LQ_PROJ;
        selectAll = false;
	}
	
	public void addExpression(LQExprNode expr) {
	    selList.add(expr);
	    // The table-function flag is sticky. Adding an expression can set it but never clears it.
	    this.tableFunction = this.tableFunction || expr.hasTableFunction();
	}
    
    /**
     * Use this to set the list of projection expressions.
     * Only a limited number of routines will work properly
     * when the list is set in this way.
     */
	public void setProjectionExpressions(ArrayList<LQExprNode> newSelList) {
	    selList = newSelList;
	}
	
	public int getNumColumns() { return selList.size();	}
    
    public boolean isSelectAll() {
        return selectAll;   
    }

    /**
     * True only when there is exactly one child and its text, upper-cased, contains COUNT(*).
     */
    public boolean isSelectCountStar()
    {
    	if(this.children != null && this.children.size() == 1 
    			&& this.children.get(0).toString().toUpperCase().contains("COUNT(*)"))
    		return true;
    	else
    		return false;
    }
    
    public void setSelectAll(boolean select) {
        selectAll = select;   
    }
	
	
	/**
	 * Adds the expression to the list of expressions that this projection
	 * must output, unless an equivalent expression is already in the list.
	 */
	public void addNoDupExpression(LQExprNode expr) {
	    for(int i=0; i<selList.size(); i++) {
	        LQExprNode nde = selList.get(i);
            if(nde == expr ||
                    (nde.getContent() != null && nde.getContent() == expr.getContent()))
            {
                return;	
            }
            // are both fields ?
            if ((nde.getType() == LQ_FIELD) && (expr.getType() == LQ_FIELD))
            {
            	Object fieldcontent1 = nde.getContent();
            	Object fieldcontent2 = expr.getContent();
            	
            	if ((fieldcontent1 == null) || (fieldcontent2 == null)) 
            		continue;
            	
            	if ((fieldcontent1 instanceof GQFieldRef) && (fieldcontent2 instanceof GQFieldRef))
            	{
            		if (((GQFieldRef)fieldcontent1).getTable() != ((GQFieldRef)fieldcontent2).getTable())
                		continue;
            	}
	    		
            	if (fieldcontent1.toString().equals(fieldcontent2.toString()))
            		return;
            	
            	if ((fieldcontent1 instanceof GQFieldRef) && (fieldcontent2 instanceof GQFieldRef))
            	{
            		if (((GQFieldRef)fieldcontent1).getField() == ((GQFieldRef)fieldcontent2).getField())
            			return;
            	}
            }
	    }
	    selList.add(expr);
	}
    	
	public void clearExpressions() {
		selList.clear();
	}
	
	/**
	 * Checks whether the expression is in the projection list, also matching aliases.
	 */
	public boolean hasExpression(String expr) {
		for(int i=0; i<selList.size(); i++) {
			LQExprNode nde = selList.get(i);
			if(nde.getType() == LQ_ALIAS) {
			    String lhsCmp = ((LQExprNode)(nde.getChild(0))).generateSQL();
			    if(nde.getChild(0).getType() == LQ_FIELD) {
			        if(lhsCmp.equalsIgnoreCase(expr)) {
			            return true;	
			        }
			    }
			    
			    if(nde.getChild(1).getType() == LQ_FIELD) {
			        if(lhsCmp.equalsIgnoreCase(expr)) {
			            return true;	
			        }
			    }
			    
			    String right = nde.getChild(1).toString();
			    if(right.startsWith("`")) {
			        right = right.replaceAll("`","\"");	
			    }
			    if(expr.equalsIgnoreCase(right)) {
			        return true;	
			    }
			}
			else {
			    if(expr.indexOf(nde.generateSQL()) >= 0) {
			        return true;	
			    }
			}
		}
		return false;
	}
	
	/**
	 * Returns the expression that represents the same expression if it exists.
	 * Basically this function tries to not handle aliases differently than their
	 * absence.
	 * 
	 * @param original the original node to find
	 * @return the expression node within the projection that is the same as the 
	 *         original node.
	 */
	public LQExprNode findExpression(LQExprNode original) {
		for(int i=0; i<selList.size(); i++) {
			LQExprNode nde = selList.get(i);
			//		If either expression is equal to the node passed in as an alias,
			//		return this expression.
			if(nde == original) {
				return nde;
			}
			else if(nde.getType() == LQ_ALIAS &&
					(nde.getChild(0) == original ||
							nde.getChild(0).generateSQL().equals(original.generateSQL())))
			{
				return nde;
			}
		}
		return null;
	}
	
	/**
	 * Returns "" for an empty list. Otherwise the expressions are comma-separated, e.g. "a, b +
	 * 1".
	 */
	public String generateSQL() {
		StringBuffer sql = new StringBuffer(100);
		if(selList == null || selList.size() == 0) {
			return "";
		}
		sql.append(selList.get(0).generateSQL());
		for(int i=1; i<selList.size(); i++) {//starting at position 1 since we already printed one
		    LQExprNode nde = selList.get(i);
			sql.append(", ");
			sql.append(nde.generateSQL());	
		}
		return sql.toString();
	}
	
	public String toString() {
		StringBuffer sql = new StringBuffer(100);
		sql.append("PROJECT: ");
		if(selList != null && selList.size() > 0) {
			sql.append(selList.get(0).toString());
			for(int i=1; i<selList.size(); i++) {//starting at position 1 since we already printed one
			    LQExprNode nde = selList.get(i);
				sql.append(", ");
				sql.append(nde.toString());	
			}
		}
		sql.append(super.toString());	
		return sql.toString();
	}

	public Relation buildOutputRelation(GlobalQuery query) throws SQLException {
	    Attribute[] outputAttributes = new Attribute[selList.size()];
	    for(int i=0; i<selList.size(); i++) {
	        outputAttributes[i] = selList.get(i).buildAttribute(query);
	    }
	    outputRelation = new Relation(outputAttributes);
	    return outputRelation;
	}
    
    
    /**
     * The operator is created before the expressions are built because buildExpression receives
     * projOp. The elements of outputAttributes and expr are assigned only after the Relation and
     * the operator are constructed. The input schema comes from the child's output relation, or
     * else from the child's operator. If neither has one, an SQLException is thrown.
     */
    public Operator buildOperator(Operator[] inputs, GlobalQuery globalQuery, SubQuery enclosingQuery) throws SQLException {
        Attribute[] outputAttributes = new Attribute[selList.size()];
        LQNode child = this.children.get(0);
        Relation inputRelation = child.getOutputRelation();
        if(inputRelation == null) {
            //fall back to the output relation of the child's operator, if there is one
            if(child.op != null){
            	if(child.op.getOutputRelation() != null)
            		inputRelation = child.op.getOutputRelation();
            	else
            		throw new SQLException(UnityDriver.i18n.getString("LQProjNode.NoInputRelation") + this);
            }
            else
                throw new SQLException(UnityDriver.i18n.getString("LQProjNode.NoInputRelation") + this);
        }
        Expression[] expr = new Expression[selList.size()];
        outputRelation = new Relation(outputAttributes);
	    Operator projOp;
	    if (tableFunction){
	    	projOp = new BufferedProjection(inputs[0], expr, outputRelation, this);
	    }
	    else{
	    	projOp = new Projection(inputs[0], expr, outputRelation, this);
	    }
        // Each expression fills in its own fresh Attribute while it is built against the input
        // relation.
        for(int i=0; i<selList.size(); i++) {
            outputAttributes[i] = new Attribute();
            expr[i] = selList.get(i).buildExpression(inputRelation, outputAttributes[i], globalQuery, enclosingQuery, projOp);
        }
        setOperator(projOp);
        return projOp;
    }
    
	/**
	 * Field references are added as their content. Other expressions contribute the required
	 * fields of every node inside them.
	 */
	public ArrayList<Object> getProjectedFields(ArrayList<Object> list) {
		for (int i=0; i<selList.size(); i++)
		{
			LQExprNode expr = selList.get(i);
			if ((expr.getType()) == 100)
			{
				list.add(expr.getContent());
			}
			else
				CollectIdentifierExpression(expr, list);
		}
		return list;
	}
	
	/**
	 * A subquery expression (type 17) adds its required fields but is not descended into.
	 */
	public void CollectIdentifierExpression(LQExprNode expr, ArrayList<Object> list)
	{
		if ((expr.getType()) == 100)
			list.add(expr.getContent());
		else
		{
			// do not go deeper for subquery nodes
			if (expr.getType() == LQ_SUBQUERY)
			{
					list.addAll(expr.getRequiredFields());
					return;
			}
			else
				list.addAll(expr.getRequiredFields());
		}
		
		for (int i=0; i<expr.getNumChildren(); i++)
		{
			LQNode node = expr.getChild(i);
			if (node instanceof LQExprNode)
				CollectIdentifierExpression((LQExprNode)node, list);
		}
		return;
	}
	
	public ArrayList<LQExprNode> getExpressions()
	{
		return selList;
	}
	
	@Override
	public ArrayList<Object> getRequiredFields() 
	{
		return getProjectedFields(new ArrayList<Object>());
	}
	
	/**
	 * Returns the estimated number of rows produced according
	 * to this query node in the absence of optimization.
	 */
	public int numTuples() {
		//a projection does not change the number of rows of the child but might reduce the number of columns
		if(this.getNumChildren() == 1)
			return this.children.get(0).numTuples();
		// a table leaf: the table's row count statistic
		else if(content instanceof GQTableRef && ((GQTableRef)content).getTable() != null)
			return ((GQTableRef)content).getTable().getNumTuples();
		else 
			return 0;
	}
	
	/**
	 * This is an estimate. A field reference counts its field's byte size, and any other
	 * expression counts 10. For example, a 4-byte field plus an expression gives 14.
	 */
	public int tupleSize() {
		int size = 0;
		for(int i=0; i<selList.size(); i++) {
			LQExprNode expr = selList.get(i);
            LQExprNode child = expr;
			if(expr.getType() == LQ_ALIAS) {
			    // size an aliased expression by the expression itself
			    child = (LQExprNode)expr.getChild(0);
			    child.getType();
			}
            
            if(child.getType() == LQ_FIELD) {
                Object content = child.getContent();
                if(content != null&& content instanceof GQFieldRef)
                    size+=((GQFieldRef)child.getContent()).getField().getByteSize();
                else 
                   size+=10;
            }
			else {
				size += 10;
			}
		}
		return size;
	}
	@Override
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef previous, boolean reset) 
	{
		HashSet<GQDatabaseRef> dbList = new HashSet<GQDatabaseRef>(5);
		
		// If the source cannot take a field list, the projection must run in the local engine.
		if (DatabaseMapping.isSupported("#FIELD_LIST#", database, null) != 1)
		{
			database = GQDatabaseRef.PELVELIN_DBREF;
			dbList.add(database);
			return dbList;
		}
		
		boolean hasDuplicate = false;
		HashMap<String, SourceField> testField = new HashMap<String, SourceField>();
		
		for(int i=0; i < selList.size(); i++) {
			LQExprNode expr = selList.get(i);
			
			// Get all the dbrefs out of this expression and put them in the list
			GQDatabaseRef db = expr.setDatabase(this.getDatabase(), reset);

			if (db != null)
				dbList.add(db);
			// Testing all the duplicates in this expression
			
			 if (expr.type == LQ_ALIAS) //get the ALIAS child
				 expr = (LQExprNode)expr.getChild(0);
			 
			if(expr.type == LQ_FIELD){	// if field reference , check duplicate
				if (expr.content instanceof GQFieldRef ){
					SourceField sf = ((GQFieldRef)expr.content).getField();
					if (sf != null){
						String fieldName = sf.getColumnName();
						// Duplicates are keyed by column name alone. For example, T.id and S.id
						// both give "id" and count as a duplicate.
						if (testField.containsKey(fieldName))
							hasDuplicate = true;
						else
							testField.put(fieldName, sf);
					}
				}			
			}
		}
		// now if there are duplicate and database doesnt support duplicate , this subquery must be execute local
		if ( hasDuplicate && DatabaseMapping.isSupported("#DUPLICATE_FIELD#", database, null) != 1){
			database = GQDatabaseRef.PELVELIN_DBREF;
			dbList.add(database);
			return dbList;
		}
		
		return dbList;
	}
	
    @Override
 	public void computeCost() 
    {
        if(!this.hasChildren()) {
        	// a table leaf outputs the table's rows
        	this.rows = numTuples();
        	return;
        }
        
        long nrows; 
        
        nrows = this.getChild(0).getRows();
        
        // Cost is the child's cost plus one unit per input row. For example, a child cost of 50
        // with 200 rows gives 250, and the row count stays 200.
        cost = getChild(0).getCost() + (nrows * 1.0);//Proportional to the size of the table
        this.rows = nrows;        
 	}
    
    public boolean hasTableExpression(){
    	if (selList != null && selList.size() > 0){
	    	for (int i = 0; i < selList.size(); ++i){
	    		LQExprNode node = selList.get(i);
	    		if (node.hasTableFunction())
	    			return true;
	    	}
    	}
    	return false;
    }

	public void setTableExpression(boolean tableFunction) {
		this.tableFunction = tableFunction;
		
	}

}
