/*
 * Upper-cases the string form of one operand for each tuple, passing null through, and writes the
 * call back as UPPER(...).
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Implements UPPER( string ).
 *
 *
 */
public class F_Upper extends Expression {
    private static final long serialVersionUID = 1L;

    private Expression expr;

    public F_Upper(Expression expr) {
        this.expr = expr;
    }

    public Object evaluate(Tuple tuple)
            throws SQLException {
        Object obj = expr.evaluate(tuple);
        if (obj == null)
            return null;

        // Any non-null value is converted with toString first, so numbers or dates come back as
        // upper-cased text; toUpperCase uses the default locale.
        return obj.toString().toUpperCase();
    }

    public int getReturnType() {
        return Types.VARCHAR;
    }

    public static int[] getParamListTypes() {
        return new int[] { Types.VARCHAR };
    }

    public static String getFunctionName() {
        return "UPPER";
    }

    /**
     * Represent this expression with ids as attribute names.
     *
     * @return a SQL style function name represented expression
     */
    public String toString(Relation rel) {
        return "UPPER(" + expr.toString(rel) + ")";
    }
}
