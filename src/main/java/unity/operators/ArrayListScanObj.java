package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Scans an in-memory list of value arrays, returning each one as a tuple of the given relation.
 */
public class ArrayListScanObj extends Operator {
	private static final long serialVersionUID = 1L;
	
	protected ArrayList<Object[]> rows;  // Rows to be scanned, as list of object[] values
	protected int pos;  // Current position in the tuple list
	protected Relation relation;
	
	public ArrayListScanObj(ArrayList<Object[]> rows, Relation relation) {
		this.rows = rows;
		this.relation = relation;
		setOutputRelation(relation);
	}
	
	/**
	 * Only rewinds to the first row, so the same list can be scanned again after another init.
	 */
	public void init() throws SQLException {
		pos = 0;
	}
	
	public boolean next(Tuple tuple) throws SQLException {
		// If no more rows to read then end
		if (pos >= rows.size())
			return false;
		
		// Set the values of the tuple and return it
		tuple.setValues(rows.get(pos));
		// Sets the relation on every call because the caller's tuple may have been used with
		// another relation.
		tuple.setRelation(relation);
		pos++;
		incrementRowsOut();
		return true;
	}
	
	/**
	 * Closes all input streams used for reading input
	 */
	public void close() throws SQLException {
	}
	
	/**
	 * Returns description of this table scan
	 */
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
