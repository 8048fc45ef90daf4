/*
 * Tests a tuple by evaluating two expressions on it and passing both results to a binary
 * Predicate, such as Like or NotEqual, which decides the outcome.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;

public class SelectionExprPredicate extends SelectionPredicate {

	private static final long serialVersionUID = 1L;

	public Expression expr1;

	public Expression expr2;

	private Predicate predicate;

	public SelectionExprPredicate( Expression left, Expression right, Predicate predicate ) {
		expr1 = left;
		expr2 = right;
		this.predicate = predicate;
	}

	public boolean evaluate(Tuple tuple) throws SQLException {
		// The left expression is evaluated before the right, and both results are passed even when
		// null, which leaves null handling to the predicate.
		return predicate.evaluate( expr1.evaluate( tuple ), expr2.evaluate( tuple ) );
	}

	public String toString( Relation rel ) {
		return expr1.toString(rel) + ' ' + predicate.toString() + ' ' + expr2.toString(rel);
	}

	public Expression getLeftExpr() {
		return expr1;
	}

	public Expression getRightExpr() {
		return expr2;
	}

	public Predicate getPredicate() {
		return predicate;
	}
	public void setLeftExpr(Expression expr)   {
		expr1 = expr;
	}
	public void setRightExpr(Expression expr) {
		expr2 = expr;		
	}

	public void setPredicate( Predicate predicate )   {
		this.predicate = predicate;
	}
}
