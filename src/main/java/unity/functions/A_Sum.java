/*
 * Sums the non-null values of one expression over the tuples given to add and returns the total
 * from compute, or null if no non-null value arrived since reset. Integer-typed arguments
 * accumulate in a long and return a Long. Otherwise a String or BigDecimal value switches the
 * result to an exact BigDecimal total, and other numbers go into a double.
 */
package unity.functions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Handles the SUM function.
 */

public class A_Sum extends Aggregate_Function {
    private static final long serialVersionUID = 1L;

    protected double currentTotalDouble;
    protected long currentTotalInt;
    /**
     * Records whether any non-null value was seen, so an empty group returns null instead of zero.
     */
    protected boolean hasData = false;
    protected boolean isIntType;
    protected BigDecimal totalDecimal;
    protected boolean isBigDecimal;

    /**
     * Constructor.
     */

    public A_Sum(Expression computedExpr) {
        children = new ArrayList<>(1);
        children.add(computedExpr);

        this.computedExpr = computedExpr;
        this.returnType = computedExpr.getReturnType();
        // INTEGER, SMALLINT and TINYINT are widened to BIGINT so that integer sums accumulate in a
        // long and are returned as a Long.
        if (this.returnType == Types.INTEGER || this.returnType == Types.SMALLINT || this.returnType == Types.TINYINT)
            this.returnType = Types.BIGINT;
        this.isIntType = (this.returnType == Types.BIGINT);
        this.isBigDecimal = false;
        this.totalDecimal = new BigDecimal(0);
    }

    @Override
    public void reset() {
        this.currentTotalDouble = 0;
        this.currentTotalInt = 0;
        this.totalDecimal = new BigDecimal(0);
        hasData = false;
    }

    @Override
    public Object compute() {
        if (hasData) {
            if (this.isIntType) {
                return new Long(this.currentTotalInt);
            } else if (this.isBigDecimal) {
                // A new BigDecimal is built from the total's string form, so the returned object
                // is separate from the running total.
                return new BigDecimal(this.totalDecimal.toString());
            } else {
                return new Double(this.currentTotalDouble);
            }
        } else
            return null;
    }

    @Override
    public void add(Tuple tuple) throws SQLException {
        Object obj = this.computedExpr.evaluate(tuple);

        if (obj != null) {
            if (this.isIntType) {
                if (obj instanceof Number) {
                    this.currentTotalInt += ((Number) obj).longValue();
                } else {
                    // A non-Number value is parsed as a long; one that fails to parse adds nothing
                    // but still sets hasData.
                    try {
                        this.currentTotalInt += Long.parseLong(obj.toString());
                    } catch (Exception e) {
                    }
                }
            } else if ((obj instanceof String) || (obj instanceof BigDecimal)) {
                // A String such as "0.1" is parsed exactly, so 0.1 + 0.2 totals 0.3 here rather
                // than the double 0.30000000000000004.
                this.totalDecimal = this.totalDecimal.add(new BigDecimal(obj.toString()));
                this.isBigDecimal = true;
            } else
                this.currentTotalDouble += ((Number) obj).doubleValue();

            hasData = true;
        }
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "SUM(" + this.computedExpr.toString(relation) + ") AS "
                + attr.getName();
    }

    @Override
    public String toString(Relation relation) {
        return "SUM(" + this.computedExpr.toString(relation) + ")";
    }
}
