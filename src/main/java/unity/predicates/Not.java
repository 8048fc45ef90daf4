/*
 * Negates a wrapped selection predicate, both when testing a tuple and when rendering it as text
 * against a relation.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

public class Not extends SelectionPredicate {
	private static final long serialVersionUID = 1L;
	private SelectionPredicate predicate1;
	public Not( SelectionPredicate left ) {
		predicate1 = left;
	}

	public boolean evaluate(Tuple tuple)throws SQLException  {
		// Exceptions from the inner predicate pass through unchanged.
		return ( !predicate1.evaluate( tuple ) );
	}
	public String toString( Relation rel ) {
		return "NOT (" + predicate1.toString(rel) + ')';
	}
}
