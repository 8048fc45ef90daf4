/*
 * Computes the sample covariance of two expressions with the same running sums as the population
 * form, but divides by n - 1, so at least two pairs are needed for a result. Only pairs where both
 * values are non-null Numbers that convert to Double are added, keeping the sums and the count
 * aligned.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

/**
 * Handles the sample covariance function.
 */

public class A_Covar_samp extends Aggregate_Function {
    private static final long serialVersionUID = 1L;

    protected double sum1 = 0;
    protected double sum2 = 0;
    protected double productsum = 0;
    protected long count = 0;
    protected Expression expr1;
    protected Expression expr2;

    /**
     * Constructor.
     */

    public A_Covar_samp(Expression expr1, Expression expr2) {
        this.expr1 = expr1;
        this.expr2 = expr2;
        this.returnType = Types.DOUBLE;
    }

    @Override
    public void reset() {
        this.sum1 = 0;
        this.sum2 = 0;
        this.count = 0;
        this.productsum = 0;
    }

    @Override
    public Object compute() {
        if (this.count > 1) {
            // Pairs (1,2) and (2,4) give a1 = 10 - 3*6/2 = 1.
            double a1 = this.productsum - this.sum1 * this.sum2 / this.count;

            // Sample form divides by n - 1, giving 1 / 1 = 1 for the pairs above; a single pair
            // gives null, as VAR_SAMP does.
            return new Double(a1 / (this.count - 1));
        } else
            return null;
    }

    @Override
    public void add(Tuple tuple) throws SQLException {
        // The second expression is evaluated only when the first is non-null.
        Object o1 = this.expr1.evaluate(tuple);

        if (o1 == null)
            return;

        Object o2 = this.expr2.evaluate(tuple);

        if (o2 == null)
            return;

        // A pair with any non-numeric value is dropped whole, so the sums and the count stay
        // aligned.
        if (o1 instanceof Number && o2 instanceof Number) {
            Double dval1 = Convert.convertObjectToDouble(o1);
            Double dval2 = Convert.convertObjectToDouble(o2);

            if (dval1 == null || dval2 == null)
                return;

            this.count++;
            this.sum1 += dval1.doubleValue();
            this.sum2 += dval2.doubleValue();
            this.productsum += dval1.doubleValue() * dval2.doubleValue();
        } else
            return;
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "COVAR_SAMP(" + this.expr1.toString(relation) + ", " + this.expr2.toString(relation)
                + ") AS " + attr.getName();
    }
}
