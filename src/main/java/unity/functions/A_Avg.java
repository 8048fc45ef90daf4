/*
 * Averages the non-null values of one expression over the tuples passed to add, keeping a running
 * total and count that reset clears and compute divides. The total is held in one of three forms
 * chosen per value: a long for integer-typed arguments, a BigDecimal once a String or BigDecimal
 * value arrives, otherwise a double. compute divides whichever form applies by the count.
 */
package unity.functions;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Handles the average function.
 */

public class A_Avg extends Aggregate_Function {
    private static final long serialVersionUID = 1L;

    protected double currentTotal;
    protected long currentTotalLong;
    protected long currentCount;
    protected boolean isIntType;    // when arguments are integer types, then
    // rounds result off to int
    protected BigDecimal totalDecimal;
    protected boolean isBigDecimal;

    /**
     * Constructor.
     */

    public A_Avg(Expression computedExpr) {
        children = new ArrayList<>(1);
        children.add(computedExpr);

        this.computedExpr = computedExpr;
        this.returnType = computedExpr.getReturnType();
        this.isIntType = (this.returnType == Types.INTEGER) | (this.returnType == Types.BIGINT)
                | (this.returnType == Types.SMALLINT) | (this.returnType == Types.TINYINT);
        this.isBigDecimal = false;
        this.totalDecimal = new BigDecimal(0);
    }

    @Override
    public void reset() {
        this.currentTotal = 0;
        this.currentTotalLong = 0;
        this.currentCount = 0;
        this.totalDecimal = new BigDecimal(0);
    }

    @Override
    public Object compute() {
        // No non-null value since the last reset gives SQL NULL rather than a division by zero.
        if (this.currentCount == 0)
            return null;

        // Integer averages use long division, so they truncate: values 3 and 4 give 7 / 2 = 3.
        if (this.isIntType) {
            // An INTEGER, SMALLINT or TINYINT argument yields an Integer only while the quotient is
            // below Integer.MAX_VALUE; otherwise a Long.
            if ((this.returnType != Types.BIGINT) &&
                    (this.currentTotalLong / this.currentCount < Integer.MAX_VALUE))
                return new Integer((int) (this.currentTotalLong / this.currentCount));
            else
                return new Long(this.currentTotalLong / this.currentCount);
        } else if (this.isBigDecimal) {
            // The decimal total is divided to 34 significant digits (DECIMAL128); totals 1 and 2
            // over a count of 2 give 1.5.
            return new BigDecimal(this.totalDecimal.divide(new BigDecimal(this.currentCount), MathContext.DECIMAL128).toString());
        } else {
            return new Double(this.currentTotal / this.currentCount);
        }
    }

    @Override
    public void add(Tuple tuple) throws SQLException {
        Object o = this.computedExpr.evaluate(tuple);
        if (o != null) {
            if (this.isIntType)
                this.currentTotalLong += ((Number) o).longValue();
            else if ((o instanceof String) || (o instanceof BigDecimal)) {
                // String values are parsed as BigDecimal, so a non-numeric string makes the
                // BigDecimal constructor throw NumberFormatException.
                this.totalDecimal = this.totalDecimal.add(new BigDecimal(o.toString()));
                this.isBigDecimal = true;
            } else
                this.currentTotal += ((Number) o).doubleValue();

            // Only non-null values are counted, so nulls affect neither the total nor the divisor.
            this.currentCount++;
        }
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "AVG(" + this.computedExpr.toString(relation)
                + ") AS " + attr.getName();
    }
}
