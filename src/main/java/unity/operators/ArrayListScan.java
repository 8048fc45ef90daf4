package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Scans an in-memory list of tuples, returning the values of each one as a tuple of the given
 * relation. The list and the relation may still be filled after construction, so both are read
 * only in init and next.
 */
public class ArrayListScan extends Operator {
    private static final long serialVersionUID = 1L;

    protected ArrayList<Tuple> rows;    // Rows to be scanned
    protected int pos;                  // Current position in the tuple list
    protected Relation relation;

    public ArrayListScan(ArrayList<Tuple> rows, Relation relation) {
        this.rows = rows;
        this.relation = relation;
        setOutputRelation(relation);
    }

    /**
     * Rewinds to the first row, so the same list can be scanned again after another init.
     */
    public void init() throws SQLException {
        pos = 0;
    }

    public boolean next(Tuple tuple) throws SQLException {
        if (rows == null || pos >= rows.size())
            return false;

        Tuple row = rows.get(pos++);
        tuple.setValues(row.getValues());
        tuple.setRelation(relation);
        incrementRowsOut();
        return true;
    }

    /**
     * A leaf with nothing to release.
     */
    public void close() throws SQLException {
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(250);
        sb.append("TUPLE LIST SCAN: ");
        sb.append(outputRelation);
        return sb.toString();
    }

    public String getName() {
        return "TUPLE LIST SCAN";
    }

    public String getDescription() {
        return "TUPLE LIST SCAN";
    }
}
