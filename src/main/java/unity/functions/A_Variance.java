package unity.functions;

import unity.engine.Attribute;
import unity.engine.Relation;

/**
 * VARIANCE(): An alias for A_Var_samp.
 */

public class A_Variance extends A_Var_samp {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */

    public A_Variance(Expression expr) {
        // Computation is inherited from the sample variance; only the SQL text differs.
        super(expr);
    }

    @Override
    public Object compute() {
        // Unlike VAR_SAMP, a single value gives 0, as in HSQLDB and Oracle.
        if (this.count == 1)
            return new Double(0);
        return super.compute();
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "VARIANCE(" + this.computedExpr.toString(relation)
                + ") AS " + attr.getName();
    }
}
