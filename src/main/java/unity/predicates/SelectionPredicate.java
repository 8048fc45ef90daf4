package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Base class of the predicates (conditions) evaluated on one tuple: comparisons, AND, OR, XOR,
 * NOT, EXISTS and constants. Unlike an Expression, a predicate gives a boolean.
 */
public abstract class SelectionPredicate implements Serializable {
	/**
	 * Subclasses are Serializable through this class, so changing this value stops predicates
	 * serialized under the old value from being read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Returns true if the tuple satisfies this predicate.
	 */
	public abstract boolean evaluate(Tuple t) throws SQLException;

	/**
	 * Represents this predicate with column references written as the attribute names of the
	 * given relation.
	 */
	public abstract String toString(Relation r);
}
