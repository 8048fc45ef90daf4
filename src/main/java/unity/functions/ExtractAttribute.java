package unity.functions;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Reads one column of the current tuple.
 */
public class ExtractAttribute extends Expression {

	private static final long serialVersionUID = 1L;

	/** Index of the column in the tuple */
	private int attrLoc;

	/**
	 * @param attrLoc index of the column; the return type is unknown (0) until set
	 */
	public ExtractAttribute(int attrLoc) {
		this.attrLoc = attrLoc;
	}

	/**
	 * @param attrLoc index of the column
	 * @param type java.sql.Types code of the column
	 */
	public ExtractAttribute(int attrLoc, int type) {
		this.attrLoc = attrLoc;
		this.returnType = type;
	}

	public Object evaluate(Tuple t) throws SQLException {
		// No bounds check here; attrLoc must be a valid index in every tuple this expression sees.
		return t.getObject(attrLoc);
	}

	public int getAttributeLoc() {
		return attrLoc;
	}

	/**
	 * Returns the name of the column in the given relation (its position if there is none).
	 */
	public String toString(Relation r) {
		// Falls back to the positional form when there is no relation, the index is past its
		// columns, or the slot is empty.
		if (r != null && attrLoc < r.getNumAttributes() && r.getAttribute(attrLoc) != null)
			return r.getAttribute(attrLoc).getName();
		return toString();
	}

	public String toString() {
		// For example, column 3 prints as $3.
		return "$" + attrLoc;
	}
}
