package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

public class A_Min extends Aggregate_Function {
	private static final long serialVersionUID = 1L;
	protected Object currentMin;

    public A_Min(Expression ce) {
        super();
        children = new ArrayList<Expression>(1);
        children.add(ce);

        computedExpr = ce;
        // The result has the same type as the input expression.
        returnType = ce.getReturnType();
    }

    /**
     * Resets the min.
     */
    public void reset() {
        currentMin = null;
    }

    /**
     * Returns the min so far.
     */
    public Object compute() {
        return currentMin;
    }

    /**
     * Adds the next tuple to the current group and checks if it is
     * the minimum
     */
    public void add(Tuple t) throws SQLException {
        Object v = computedExpr.evaluate(t);

        if (v != null) {
            // Values must be Comparable with each other, or the cast or compareTo throws; on ties
            // the earlier value is kept.
            if (currentMin == null 
                    || ((Comparable) v).compareTo(currentMin) < 0)
                currentMin = v;
        }
    }


    public String toString(Relation r, Attribute answer) {
        return "MIN(" + computedExpr.toString(r) + ") AS " +
            answer.getName();
    }
}
