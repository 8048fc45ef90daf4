package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Scans an in-memory list of tuples, returning the values of each one as a tuple of the given
 * relation. The list and the relation may still be filled after construction, so the list is read
 * in init.
 */
public class ArrayListScan extends ArrayListScanObj {
	private static final long serialVersionUID = 1L;

	private ArrayList<Tuple> tuples;	// Rows to be scanned

	public ArrayListScan(ArrayList<Tuple> rows, Relation relation) {
		super(new ArrayList<Object[]>(), relation);
		this.tuples = rows;
	}

	/**
	 * Takes the values of the tuples in the list and rewinds to the first row, so the same list can
	 * be scanned again after another init.
	 */
	public void init() throws SQLException {
		rows.clear();
		for (int i = 0; tuples != null && i < tuples.size(); i++)
			rows.add(tuples.get(i).getValues());
		super.init();
	}
}
