/*
 * Provides STD as another name for the sample standard deviation, inheriting all accumulation and
 * computation and changing only the name printed by toString.
 */
package unity.functions;

import unity.engine.Attribute;
import unity.engine.Relation;

/**
 * STD(): An alias for STDDEV_SAMP.
 */

public class A_Std extends A_Stddev_samp {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */

    public A_Std(Expression expr) {
        super(expr);
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "STD(" + this.computedExpr.toString(relation)
                + ") AS " + attr.getName();
    }
}
