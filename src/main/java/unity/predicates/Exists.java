/*
 * Implements an EXISTS test: a subquery expression is evaluated for each tuple, and the test
 * passes when that evaluation yields a non-null value.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.functions.SubqueryValue;
import unity.util.StringFunc;

public class Exists extends SelectionPredicate
{
	private static final long serialVersionUID = 1L;
	private Expression query;
	
	public Exists(Expression query) throws SQLException
	{
		this.query = query;
		
		// A SubqueryValue is given setNumber(1) here, before it is ever evaluated.
		if (this.query instanceof SubqueryValue)
			((SubqueryValue)this.query).setNumber(1);
	}
	
	/**
	 * Evaluates true if the subquery returns a single value and false 
	 * otherwise.
	 */
	public boolean evaluate(Tuple tuple1) throws SQLException
	{
		// Only a null result fails the test.
		if (query.evaluate(tuple1) != null)
			return true;
		else
			return false;
	}

        public String toString(Relation relation)
        {
                return "EXISTS (" + StringFunc.oneLineSQL(query.toString()) + ")";
        }
}
