/*
 * Computes the sample standard deviation from the accumulators inherited from the population form,
 * dividing by n - 1 instead of n.
 */
package unity.functions;

import unity.engine.Attribute;
import unity.engine.Relation;

/**
 * STDDEV_SAMP(): Computes the sample standard deviation.
 */

public class A_Stddev_samp extends A_Stddev_pop {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */

    public A_Stddev_samp(Expression expr) {
        super(expr);
    }

    @Override
    public Object compute() {
        if (this.count > 1) {
            // Values 2 and 4 give x = 2, then sqrt((2/2) * (2/1)) = sqrt(2); a single value
            // returns Integer 0, not null.
            double x = Math.sqrt((this.count * this.powerSum2)
                    - Math.pow(this.powerSum1, 2.0));

            return new Double(
                    Math.sqrt(((x / this.count) * (x / (this.count - 1)))));
        } else if (this.count == 0)
            return null;
        else
            return new Integer(0);
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "STDDEV_SAMP(" + this.computedExpr.toString(relation)
                + ") AS " + attr.getName();
    }
}
