/*
 * Provides STDDEV as another name for the sample standard deviation; only the function name
 * printed by toString differs from its parent.
 */
package unity.functions;

import unity.engine.Attribute;
import unity.engine.Relation;

/**
 * STDDEV(): An alias for A_Stddev_samp.
 */

public class A_Stddev extends A_Stddev_samp {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */

    public A_Stddev(Expression expr) {
        super(expr);
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "STDDEV(" + this.computedExpr.toString(relation)
                + ") AS " + attr.getName();
    }
}
