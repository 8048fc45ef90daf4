/*
 * Combines two selection predicates with exclusive OR.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

public class XOr extends SelectionPredicate {
	private static final long serialVersionUID = 1L;
	private SelectionPredicate predicate1;
	private SelectionPredicate predicate2;

	public XOr( SelectionPredicate pred1, SelectionPredicate pred2 ) {
		predicate1 = pred1;
		predicate2 = pred2;
	}

	public boolean evaluate(Tuple tuple) throws SQLException {
		// The non-short-circuit ^ always evaluates both predicates, so either may throw; the
		// result is true only when exactly one is true.
		return predicate1.evaluate( tuple ) ^ predicate2.evaluate( tuple );
	}

	public String toString( Relation rel ) {
		return predicate1.toString(rel) + " XOR " + predicate2.toString(rel);
	}
}
