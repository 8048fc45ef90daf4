package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;

import unity.engine.Relation;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;
import unity.operators.Selection;

/**
 * Stores the conditions of a relational algebra selection.  The
 * expressions contained in the condition are stored in a parse tree
 * that is processed to handle the optimizations.
 */
public class LQSelNode extends LQNode implements Cloneable {

	private static final long serialVersionUID = 1L;

	private LQCondNode conditionRoot;
	
	public boolean bHavingCondition = false;
	
	private LQJoinNode complexJoin;
    private BitSet leftTables;
    private BitSet rightTables;

	public LQSelNode() {
		type = LQ_SEL;
	}

	public LQCondNode getCondition() { return conditionRoot; }
	public void setCondition(LQCondNode root) { conditionRoot = root; }
	
	
	/**
	 * The condition tree is required here and in toString, hasOR, numTuples and computeCost. A
	 * null condition throws NullPointerException.
	 */
	public String generateSQL() {
		return genCondition(conditionRoot);
	}
	
	public boolean hasOR()
	{
		return conditionRoot.hasOR();
	}
	
	// generates the condition string
	private static String genCondition(LQNode node) { 
		return ((LQCondNode)node).generateSQL();
	}
	
	public String toString() {
		if (!bHavingCondition)
			return "SELECT:  " + genCondition(conditionRoot) + super.toString();
		else 
			return "HAVING:  " + genCondition(conditionRoot) + super.toString();
		}

    public Operator buildOperator(Operator[] inputs, GlobalQuery query, SubQuery enclosingQuery) throws SQLException {
        // The selection is created without a predicate because, with no enclosing query, selOp
        // itself is the outer operator the predicate is built against. The predicate is built once
        // here, not once per tuple.
        Selection selOp = new Selection(inputs[0], null, this);
        Operator outer = null;
        if(enclosingQuery != null) {
            outer = enclosingQuery.getOperator();   
        }
        else {
            outer = selOp;   
        }
        //We don't know if a SubQuery will be used, But if it is, that's where we want it to be built
        //(since this statement applies only to the LQCondNodes, which could contain subqueries)
        //But only build it this once, not with every tuple.
        selOp.setPredicate(conditionRoot.buildSelectionPredicate(inputs[0].getOutputRelation(), query, enclosingQuery, outer));
        // A selection keeps the input schema, so the output relation is built from the input
        // relation.
        outputRelation = new Relation(inputs[0].getOutputRelation());
        setOperator(selOp);
        return selOp;
    }

	public ArrayList<Object> getRequiredFields() 
	{
		return this.conditionRoot.getRequiredFields();
	}
	
	/**
	 * Returns the estimated number of rows produced according
	 * to this query node in the absence of optimization.
	 */
	public int numTuples() {
		//Just reduce the size of input according to the selectivity of the condition
		double cond = conditionRoot.getSelectivity();
		// The result is truncated by the int cast. For example, 1000 rows at selectivity 0.15 give
		// 150.
		return (int) (children.get(0).numTuples()*cond);
	}
	
	public int tupleSize() {
		if(this.getNumChildren() == 1) {
			return this.children.get(0).tupleSize();
		}
		else return 0;
	}
	
	public void setHavingCondition(boolean bHaving)
	{
		this.bHavingCondition = bHaving;
	}

    public LQJoinNode getComplexJoin() {
        return complexJoin;
    }

    /**
     * A non-null join is linked back to this selection; null clears the link.
     */
    public void setComplexJoin(LQJoinNode complexJoin) {
        this.complexJoin = complexJoin;
        if (complexJoin != null)
            complexJoin.setSelNode(this);
    }

    public BitSet getLeftTables() {
        return leftTables;
    }

    public BitSet getRightTables() {
        return rightTables;
    }

    public void setLeftTables(BitSet leftTables) {
        this.leftTables = leftTables;
    }

    public void setRightTables(BitSet rightTables) {
        this.rightTables = rightTables;
    }

	@Override
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef previous, boolean reset) 
	{
		HashSet<GQDatabaseRef> dbList = new HashSet<GQDatabaseRef> (5);
		
		// A source that cannot evaluate WHERE forces this selection into the local engine.
		if (DatabaseMapping.isSupported("#WHERE#", database, null) != 1)
		{
			database = GQDatabaseRef.PELVELIN_DBREF;
			dbList.add(database);
			return dbList;
		}
		
		GQDatabaseRef db = conditionRoot.setDatabase(this.getDatabase(), reset);
		
		if (db != null)
			dbList.add(db);
		
		return dbList;
	}
	
    @Override
 	public void computeCost() 
    {
        long nrows; 
        
        nrows = this.getChild(0).getRows(); 
        
        // Every input row is examined, so cost grows with input rows, not output rows. Output rows
        // are input rows times selectivity, truncated. For example, 200 rows at 0.5 give 100.
        cost = getChild(0).getCost() + (nrows * 1.0);//Proportional to the size of the table
        this.rows = (long) (nrows * conditionRoot.getSelectivity());       
 	}
}
