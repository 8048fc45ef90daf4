/*
 * Compares two attributes of one tuple, chosen by index, with a binary Predicate, and prints them
 * by name.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

public class SimpleSelectionPredicate extends SelectionPredicate {
	private static final long serialVersionUID = 1L;
	/**
	 * Index into the tuple for the left operand; toString assumes the same index in the relation
	 * passed to it.
	 */
	private int attr1Index;

	private int attr2Index;

	private Predicate predicate;

	public SimpleSelectionPredicate( int attr1Index, int attr2Index, Predicate predicate ) {
		this.attr1Index = attr1Index;
		this.attr2Index = attr2Index;
		this.predicate = predicate;
	}

	public boolean evaluate(Tuple tuple) throws SQLException {
		return predicate.evaluate( tuple.getObject( attr1Index ), tuple.getObject( attr2Index ) );
	}
	public String toString( Relation rel ) {
		return rel.getAttribute( attr1Index ).getName() + ' ' + predicate.toString() + ' ' + rel.getAttribute( attr2Index ).getName();
	}
}
