/*
 * Computes the sample variance from the inherited population accumulators, dividing by n - 1 and
 * returning null for fewer than two values.
 */
package unity.functions;

import unity.engine.Attribute;
import unity.engine.Relation;

/**
 * VAR_SAMP(): Computes the sample variance.
 */

public class A_Var_samp extends A_Var_pop {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */

    public A_Var_samp(Expression expr) {
        super(expr);
    }

    @Override
    public Object compute() {
        if (this.count > 1) {
            double x = Math.sqrt((this.count * this.powerSum2)
                    - Math.pow(this.powerSum1, 2.0));
            // x is sqrt(n * sum of squares - sum^2); values 2 and 4 give x = 2 and (2/2) * (2/1) =
            // 2.
            return new Double(((x / this.count) * (x / (this.count - 1))));
        } else
            return null;
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "VAR_SAMP(" + this.computedExpr.toString(relation)
                + ") AS " + attr.getName();
    }
}
