/*
 * Aggregates the bitwise XOR of an expression's non-null values in a group, parsing each value's
 * text as a long. compute returns null when no non-null value was seen since the last reset.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

public class A_Bit_xor extends Aggregate_Function {
	private static final long serialVersionUID = 1L;
	protected long current;
    protected int count;

    public A_Bit_xor(Expression ce) {
        super();
        children = new ArrayList<Expression>(1);
        children.add(ce);

        computedExpr = ce;
        returnType = Types.INTEGER;
    }

    /**
     * Resets the count.
     */
    public void reset() {
        count = 0;
    }


    /**
     * Adds the next tuple to the current group by XOR-ing its value
     * into the current result
     */
    public void add(Tuple t) throws SQLException {
        Object v = computedExpr.evaluate(t);

        if (v != null) {
            // Text that is not a whole number makes Long.parseLong throw NumberFormatException.
            long current_long = Long.parseLong(v.toString());
            // The first value replaces current instead of being XOR-ed in, so a result from the
            // previous group does not leak in; reset only clears count. Example: 6 then 3 gives 5.
            if (count == 0)
                current = current_long;
            else 
                current ^= current_long;
            ++count;
        }
    }

    /**
     * Returns the result so far.
     */
    public Object compute() {
        if (count == 0)
            return null;
        return new Long(current);
    }

   
    public String toString(Relation r, Attribute answer) {
        return "BIT_XOR(" + computedExpr.toString(r) + ") AS " +
            answer.getName();
    }
}
