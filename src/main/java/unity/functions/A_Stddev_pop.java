/*
 * Computes the population standard deviation of one expression from a running count, sum and sum
 * of squares of its non-null values that convert to Double. Subclasses reuse these protected
 * accumulators and override compute for the sample form.
 */
package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

/**
 * STDDEV_POP(): Computes the population standard deviation.
 */

public class A_Stddev_pop extends Aggregate_Function {
    private static final long serialVersionUID = 1L;

    protected double powerSum1;
    protected double powerSum2;
    protected long count;

    /**
     * Constructor.
     */

    public A_Stddev_pop(Expression computedExpr) {
        this.computedExpr = computedExpr;
        // The result is always a Double.
        this.returnType = java.sql.Types.DOUBLE;

        this.powerSum1 = 0;
        this.powerSum2 = 0;
        this.count = 0;
    }

    @Override
    public void reset() {
        this.powerSum1 = 0;
        this.powerSum2 = 0;
        this.count = 0;
    }

    @Override
    public Object compute() {
        if (this.count > 0) {
            // Uses sqrt(n * sum of squares - sum^2) / n; values 2 and 4 give sqrt(2*20 - 36) / 2 =
            // 2 / 2 = 1.
            return new Double(Math.sqrt((this.count * this.powerSum2)
                    - (this.powerSum1 * this.powerSum1)) / this.count);
        } else
            return null;
    }

    @Override
    public void add(Tuple tuple) throws SQLException {
        Object o = this.computedExpr.evaluate(tuple);
        if (o == null)
            return;

        Double dval = Convert.convertObjectToDouble(o);

        // Values that do not convert to Double are skipped and not counted.
        if (dval == null)
            return;

        this.powerSum1 += dval.doubleValue();
        this.powerSum2 += Math.pow(dval.doubleValue(), 2.0);
        this.count++;
    }

    @Override
    public String toString(Relation relation, Attribute attr) {
        return "STDDEV_POP(" + this.computedExpr.toString(relation)
                + ") AS " + attr.getName();
    }
}
