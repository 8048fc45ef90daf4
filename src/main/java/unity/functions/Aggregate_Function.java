/*
 * Base for aggregates: reset starts a group, add feeds each row, and compute gives the group's
 * result. evaluate returns null because the result comes only from compute.
 */
package unity.functions;

import java.sql.SQLException;

import unity.engine.Tuple;

public abstract class Aggregate_Function extends Expression {
	private static final long serialVersionUID = 1L;
	
    protected Expression computedExpr;

    /**
     *Resets the aggregation function
     */
    public abstract void reset();


    public abstract void add(Tuple t) throws SQLException;

    /**
     *Aggregate functions should override this method
     */
    public abstract Object compute();


    public Object evaluate(Tuple t) {
        return null;
    }
}
