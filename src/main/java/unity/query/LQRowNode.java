package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.operators.OneRow;
import unity.operators.Operator;

/**
 * LQRowNode produces a single row with no attributes, shown as EMPTY ROW
 */

public class LQRowNode extends LQNode {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Creates a new LQRowNode node
     */
    public LQRowNode() {
        // The output has no attributes, yet exactly one row is produced.
        this.outputRelation = new Relation(); // empty
    }
    
    public String generateSQL() {
        return "";
    }
    
    public String toString() {
        return "EMPTY ROW";
    }
    
    public Operator buildOperator(Operator[] in, GlobalQuery q, SubQuery sq) throws SQLException {
        Operator op = new OneRow();
        
        return op;
    }
    
    public void computeCost() {
        // These values are fixed because the output is always exactly one row.
        this.cost = 1.0;
        this.rows = 1;
    }
}
