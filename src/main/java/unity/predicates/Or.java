/*
 * Combines two selection predicates with OR for tuple tests and text rendering.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

public class Or extends SelectionPredicate {
	private static final long serialVersionUID = 1L;
	private SelectionPredicate predicate1;
	private SelectionPredicate predicate2;

	public Or( SelectionPredicate left, SelectionPredicate right ){
		predicate1 = left;
		predicate2 = right;
	}

	public boolean evaluate(Tuple tuple) throws SQLException {
		// This short-circuits: when the first predicate is true, the second is never evaluated, so
		// its exceptions cannot surface.
		if( predicate1.evaluate( tuple ) == true )
			return true;
		else
			return predicate2.evaluate( tuple );
	}
	public String toString( Relation rel ) {
		return predicate1.toString(rel) + " OR " + predicate2.toString(rel); 
	}
}
