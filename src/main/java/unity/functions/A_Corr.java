/*
 * Computes the Pearson correlation of two expressions, keeping running sums of each side, of their
 * squares and of their products, which compute combines in one step. A tuple counts only when both
 * values are non-null Numbers that convert to Double; otherwise it is skipped entirely, so the
 * count and all five sums always advance together.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

/**
 * Handles the correlation function.
 */

public class A_Corr extends Aggregate_Function {
    private static final long serialVersionUID = 1L;

    protected double sum1 = 0;
    protected double sum2 = 0;
    protected double powersum1 = 0;
    protected double powersum2 = 0;
    protected double productsum = 0;
    protected long count = 0;
    protected Expression expr1;
    protected Expression expr2;

    /**
     * Constructor.
     */

    public A_Corr(Expression expr1, Expression expr2) {
        this.expr1 = expr1;
        this.expr2 = expr2;
        this.returnType = Types.DOUBLE;
    }

    @Override
    public void reset() {
        this.sum1 = 0;
        this.sum2 = 0;
        this.count = 0;
        this.powersum1 = 0;
        this.powersum2 = 0;
        this.productsum = 0;
    }

    @Override
    public Object compute() {
        if (this.count > 0) {
            // With pairs (1,2) and (2,4): a1 = 2*10 - 3*6 = 2, a2 = 2*5 - 9 = 1, a3 = 2*20 - 36 =
            // 4, so the result is 2 / (1 * 2) = 1.
            double a1 = this.count * this.productsum - this.sum1 * this.sum2;
            double a2 = this.count * this.powersum1 - this.sum1 * this.sum1;
            double a3 = this.count * this.powersum2 - this.sum2 * this.sum2;

            // If either side is constant, its term and a1 are both zero, and the double division
            // gives NaN rather than an exception.
            return new Double(a1 / (Math.sqrt(a2) * Math.sqrt(a3)));
        } else
            return null;
    }

    @Override
    public void add(Tuple tuple) throws SQLException {
        Object o1 = this.expr1.evaluate(tuple);

        if (o1 == null)
            return;

        // The second expression is evaluated only when the first is non-null.
        Object o2 = this.expr2.evaluate(tuple);

        if (o2 == null)
            return;

        if (o1 instanceof Number && o2 instanceof Number) {
            Double dval1 = Convert.convertObjectToDouble(o1);
            Double dval2 = Convert.convertObjectToDouble(o2);

            if (dval1 == null || dval2 == null)
                return;

            this.count++;
            this.sum1 += dval1.doubleValue();
            this.sum2 += dval2.doubleValue();
            this.powersum1 += dval1.doubleValue() * dval1.doubleValue();
            this.powersum2 += dval2.doubleValue() * dval2.doubleValue();
            this.productsum += dval1.doubleValue() * dval2.doubleValue();
        } else
            return;
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "CORR(" + this.expr1.toString(relation) + ", " + this.expr2.toString(relation)
                + ") AS " + attr.getName();
    }
}
