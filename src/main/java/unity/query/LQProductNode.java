package unity.query;

import java.util.BitSet;
import java.util.HashSet;

import unity.engine.Relation;
import unity.mapping.DatabaseMapping;
import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.predicates.JoinPredicate;

/**
 * LQProductNode represents a Local Query Node for CROSS PRODUCT conditions.
 * It is used by the evaluator to determine where a CROSS PRODUCT should
 * be executed (Unity, or pushed to a database).
 */

public class LQProductNode extends LQNode {
    
    private static final long serialVersionUID = 1L;
    private boolean isReplaced;
    
    private BitSet leftTables;
    private BitSet rightTables;
    
    /**
     * Creates a new LQProductNode
     */
    
    public LQProductNode() {
        this.type = LQ_PRODUCT;
        // Only replace() changes this flag, and it only sets it to true.
        this.isReplaced = false;
    }
    
    public String generateSQL() {
        
        return null;
    }
    
    public String toString() {
        return "CROSS-PRODUCT: ";
    }
    
    public Operator buildOperator(Operator[] in, GlobalQuery q, SubQuery sq) {
        // setup the output relation from both children
        
        this.outputRelation = new Relation(children.get(0).getOutputRelation());
        this.outputRelation.mergeRelation((children.get(1).getOutputRelation()));
        
        // The JoinPredicate has no conditions, so every left row is paired with every right row.
        Operator op = new NestedLoopJoin(in, new JoinPredicate(), 50001, this);
        
        return op;
    }
    
    public int numTuples() {
        
        // This is the product of both children's counts, e.g. 20 × 30 = 600.
        return (int)Math.min(Integer.MAX_VALUE, (long)children.get(0).numTuples() * children.get(1).numTuples());
    }
    
    public int tupleSize() {
        return children.get(0).tupleSize()+ children.get(1).tupleSize();
    }
    
    public void setLeftTables(BitSet leftTables) {
        this.leftTables = leftTables;
    }
    
    public void setRightTables(BitSet rightTables) {
        this.rightTables = rightTables;
    }
    
    public BitSet getLeftTables() {
        return this.leftTables;
    }
    
    public BitSet getRightTables() {
        return this.rightTables;
    }
    
    public boolean isReplaced() {
        return isReplaced;
    }
    
    
    public void replace() {
        this.isReplaced = true;
    }
    
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef d, boolean includeSubQuery) {
        HashSet<GQDatabaseRef> s = new HashSet<GQDatabaseRef>(2);
        // On the supported path the empty set is returned and this.database is left alone. Only
        // the fallback path below reassigns this.database.
        if (DatabaseMapping.isSupported("#CROSSJOIN#",this.database,null) == 1) return s;
        this.database = GQDatabaseRef.PELVELIN_DBREF;
        // if connection supports CROSSJOIN operation then keep its GQDatabaseRef else
        // set as UNITYDBREF;
        
        s.add(this.database);
        return s;
    }
    
    public void computeCost() {
        long tRows1 = getChild(0).getRows();
        long tRows2 = getChild(1).getRows();
        // Example: 100 and 200 rows with tuple sizes 40 and 60 give a cost of 3 × 300 × (1 + 0.005
        // × 100) = 1350 and an estimate of 20000 rows.
        this.cost = 3 * (tRows1 + tRows2) * (1 + 0.005 * (getChild(0).tupleSize() + getChild(1).tupleSize()));
        this.rows = tRows1 * tRows2;
    }
}
