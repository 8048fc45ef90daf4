/*
 * Collects every non-null value of one expression in a list and, on compute, sorts it and takes
 * the middle value, or the mean of the two middle values for an even count. The list is emptied
 * after compute, so a second compute without new adds returns null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * MEDIAN: Computes the median of an expression (only non-nulls)
 */

public class A_Median extends Aggregate_Function {
    private static final long serialVersionUID = 1L;

    protected ArrayList<Comparable<Object>> values;
    protected boolean isIntType;

    /**
     * Constructor.
     */

    public A_Median(Expression computedExpr) {
        this.computedExpr = computedExpr;
        this.returnType = computedExpr.getReturnType();
        this.isIntType = (this.returnType == Types.INTEGER)
                | (this.returnType == Types.BIGINT);
        this.values = new ArrayList<>();
    }

    @Override
    public void reset() {
        this.values.clear();
    }

    @Override
    public Object compute() {
        int size = this.values.size();

        if (size == 0)
            return null;

        // Sorting uses the values' natural order, so all collected values must be mutually
        // Comparable; mixed types throw ClassCastException.
        Collections.sort(this.values);

        Object o = null;

        if ((size & 1) == 1) {    // odd
            // An odd count returns the middle object itself in its original type; for 5 values
            // this is index 2.
            o = this.values.get(size / 2);
        } else {
            // an even count always yields a Double

            Number n1 = (Number) this.values.get((size / 2) - 1);
            // For 4 sorted values the middle pair is indexes 1 and 2; values 1, 2, 4, 9 give (2 +
            // 4) / 2.0 = 3.0.
            Number n2 = (Number) this.values.get(size / 2);

            if (this.isIntType) {
                o = new Double(
                        (n1.longValue() + n2.longValue()) / 2.0);
            } else
                o = new Double(
                        (n1.doubleValue() + n2.doubleValue()) / 2.0);
        }

        this.values.clear();

        return o;
    }

    @Override
    public void add(Tuple tuple) throws SQLException {
        Object o = this.computedExpr.evaluate(tuple);

        if (o != null)
            this.values.add((Comparable<Object>) o);
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "MEDIAN(" + this.computedExpr.toString(relation)
                + ") AS " + attr.getName();
    }
}
