/*
 * Counts the distinct non-null values of an expression in a group as a BIGINT, keeping each seen
 * value in a set that reset replaces. Distinctness follows the values' equals and hashCode, so
 * values equal under those methods count once.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

public class D_Count extends Aggregate_Function {
		private static final long serialVersionUID = 1L;
	
    protected long counter;
    protected HashSet<Object> values;
    
    public D_Count(Expression ce) {
        super();
        children = new ArrayList<Expression>(1);
        children.add(ce);

        computedExpr = ce;
        returnType = Types.BIGINT;
        values = new HashSet<Object>();
    }


    /**
     * Resets the count.
     */
    public void reset() {
        counter = 0;
        values = new HashSet<Object>();
    }


    /**
     * Adds into count.
     */
    public void add(Tuple t) throws SQLException {
        Object v = computedExpr.evaluate(t);

        // Example: the values 3, null, 3, 4 give a count of 2. The null is skipped, and the second
        // 3 is already in the set.
        if (v != null)
            if (!values.contains(v)) {
                values.add(v);
                ++counter;
            }
    }

    /**
     * Returns the count so far.
     */
    public Object compute() {
        return new Long(counter);
    }

   
    public String toString(Relation r, Attribute answer) {
        return "COUNT(DISTINCT " + computedExpr.toString(r) + ") AS " +
            answer.getName();
    }
}
