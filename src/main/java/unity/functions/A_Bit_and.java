/*
 * ANDs together the bits of every non-null value of one expression, reading each value through its
 * string form as a long, and returns the result as a Long, or null if no value was seen since
 * reset.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Computes the bitwise AND of all non-null values.
 */

public class A_Bit_and extends Aggregate_Function {
    private static final long serialVersionUID = 1L;

    protected long current;
    protected int count;

    /**
     * Constructor.
     */

    public A_Bit_and(Expression computedExpr) {
        children = new ArrayList<>(1);
        children.add(computedExpr);

        this.computedExpr = computedExpr;
        this.returnType = Types.INTEGER;
    }

    @Override
    public void reset() {
        this.count = 0;
    }

    @Override
    public void add(Tuple tuple) throws SQLException {
        Object o = this.computedExpr.evaluate(tuple);
        if (o != null) {
            // Parsing the string form means a non-integer value such as 2.5 throws
            // NumberFormatException.
            long val = Long.parseLong(o.toString());

            // The first value seeds current, so reset need only clear count; 12 then 10 gives 1100
            // & 1010 = 1000, which is 8.
            if (this.count == 0)
                this.current = val;
            else
                this.current &= val;

            this.count++;
        }
    }

    @Override
    public Object compute() {
        if (this.count == 0)
            return null;
        return new Long(this.current);
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "BIT_AND(" + this.computedExpr.toString(relation)
                + ") AS " + attr.getName();
    }
}
