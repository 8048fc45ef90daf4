package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Calculates the tangent
 *
 */
public class F_Tan extends Function {
    private static final long serialVersionUID = 1L;

    private Expression expr;

    /**
     * Initialize the container in the proper nesting order.
     *
     * @param expr
     */
    public F_Tan(Expression expr) {
        this.expr = expr;
        // Stores the declared type in the inherited returnType field when the object is built.
        this.returnType = getReturnType();
    }

    /**
     * Null or non-numeric input yields null. Any Number is widened to double and treated as
     * radians, as Math.tan expects.
     */
    public Object evaluate(Tuple tuple)
            throws SQLException {
        Object obj = expr.evaluate(tuple);

        if (obj == null)
            return null;

        if (obj instanceof Number) {
            double dVal = ((Number) obj).doubleValue();
            return new Double(Math.tan(dVal));
        }
        else
            return null;
    }

    public int getReturnType() {
        return Types.DOUBLE;
    }

    public static int[] getParamListTypes() {
        return new int[] { Attribute.TYPE_ANY };
    }

    public static String getFunctionName() {
        return "TAN";
    }

    /**
     * Represent this expression with ids as attribute names.
     *
     * @return a SQL style function name represented expression
     */
    public String toString(Relation rel) {
        return "TAN(" + expr.toString(rel) + ")";
    }
}
