/*
 * Wraps an existing ResultSetScan operator as a plan node with a given output relation, so the
 * plan hands back that same operator instead of building a new one or sending SQL to a source.
 */
package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.operators.Operator;
import unity.operators.ResultSetScan;

/**
 * Represents stored query node
 */
public class LQResultScanNode extends LQNode{

    private static final long serialVersionUID = 1L;
    private ResultSetScan rs;

    // Creates a new stored query node
    public LQResultScanNode(ResultSetScan rs, Relation outRel) {
        this.rs = rs;
        this.type = 24;
        this.outputRelation = outRel;
    }

    public String generateSQL() {
        
        return "";
    }

    public Operator buildOperator(Operator[] in, GlobalQuery q, SubQuery sq) throws SQLException {
        
        return rs;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder(50);

        buf.append("ResultSet Scan");
        return buf.toString();
    }
    
    /**
     * Cost is one unit per row taken from the first child, so a child with 500 rows gives cost
     * 500.0 and 500 rows.
     */
    public void computeCost() {
        long tRows = getChild(0).getRows();
        this.cost = tRows * 1.0;
        this.rows = tRows;
    }

}
