package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

public class A_Max extends Aggregate_Function {
	private static final long serialVersionUID = 1L;
	protected Object currentMax;

    public A_Max(Expression ce) {
        super();
        children = new ArrayList<Expression>(1);
        children.add(ce);

        computedExpr = ce;
        // The result has the same type as the input expression.
        returnType = ce.getReturnType();
    }

    /**
     * Resets the max.
     */
    public void reset() {
        currentMax = null;
    }

    /**
     *Returns the max so far.
     */
    public Object compute() {
        return currentMax;
    }

    /**
     * Adds the next tuple to the current group and checks if it is
     * the maximum
     */
    public void add(Tuple t) throws SQLException {
        Object v = computedExpr.evaluate(t);

        if (v != null) {
            // Values must be Comparable with each other, or the cast or compareTo throws; on ties
            // the earlier value is kept.
            if (currentMax == null 
                    || ((Comparable) v).compareTo(currentMax) > 0)
                currentMax = v;
        }
    }


    public String toString(Relation r, Attribute answer) {
        return "MAX(" + computedExpr.toString(r) + ") AS " +
            answer.getName();
    }
}
