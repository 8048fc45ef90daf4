/*
 * Divides one expression by another per tuple, fixing the result type in the constructor from the
 * operand types and converting both operands to that type in evaluate. String operands are
 * rejected when the expression is built, a null on either side gives null, and exact result types
 * treat a zero divisor as an SQLException.
 */
package unity.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;

/**
 * Handles the divide operation.
 */

public class Divide extends Expression {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor. The children array will always contain two entries, the
     * left and right expressions.
     */

    public Divide(Expression left, Expression right) throws SQLException {
        children = new ArrayList<>(2);
        children.add(left);
        children.add(right);

        int type1 = left.getReturnType();
        int type2 = right.getReturnType();

        boolean isFloat1 = Attribute.isDoubleType(type1);
        boolean isFloat2 = Attribute.isDoubleType(type2);

        boolean isString1 = Attribute.isStringType(type1);
        boolean isString2 = Attribute.isStringType(type2);

        // Rejecting string types here is what lets evaluate cast both operands to Number.
        if (isString1 || isString2) {
            throw new SQLException(UnityDriver.i18n.getString(
                    "Divide.StringDivideError") + left.toString() + ", " + right.toString());
        }

        // Precedence: any floating operand gives DOUBLE, otherwise any DECIMAL gives DECIMAL,
        // otherwise any BIGINT gives BIGINT, otherwise INTEGER. For example, INTEGER / DECIMAL is DECIMAL.
        if (isFloat1 || isFloat2)
            this.returnType = Types.DOUBLE;
        else if (type1 == Types.DECIMAL || type2 == Types.DECIMAL || type1 == Types.NUMERIC || type2 == Types.NUMERIC)
            this.returnType = Types.DECIMAL;
        else if (type1 == Types.BIGINT || type2 == Types.BIGINT)
            this.returnType = Types.BIGINT;
        else
            this.returnType = Types.INTEGER;
    }

    @Override
    public Object evaluate(Tuple tuple) throws SQLException {
        Expression left = children.get(0);
        Expression right = children.get(1);

        Object obj1 = left.evaluate(tuple);

        if (obj1 == null)
            return null;

        // The right side is evaluated only when the left is non-null.
        Object obj2 = right.evaluate(tuple);

        if (obj2 == null)
            return null;
        // An exact division by zero is an SQL error, not an ArithmeticException from next().
        if (this.returnType != Types.DOUBLE && ((Number) obj2).doubleValue() == 0)
            throw new SQLException("Division by zero");

        Number result = null;

        if (this.returnType == Types.INTEGER) {
            int dval1 = ((Number) obj1).intValue();
            int dval2 = ((Number) obj2).intValue();

            // Integer division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
            result = new Integer(dval1 / dval2);
        } else if (this.returnType == Types.BIGINT) {
            // The long quotient is autoboxed to a Long.
            result = ((Number) obj1).longValue() / ((Number) obj2).longValue();
        } else if (this.returnType == Types.DOUBLE) {
            double dval1;
            if (left.getReturnType() == Types.INTEGER)
                dval1 = ((Number) obj1).intValue();
            else
                dval1 = ((Number) obj1).doubleValue();

            double dval2;
            if (right.getReturnType() == Types.INTEGER)
                dval2 = ((Number) obj2).intValue();
            else
                dval2 = ((Number) obj2).doubleValue();

            // A zero divisor reaches this line and follows IEEE rules: 1.0 / 0 is Infinity and 0.0
            // / 0 is NaN.
            result = new Double(dval1 / dval2);
        } else if (this.returnType == Types.DECIMAL) {
            // Both operands pass through their string forms, and the quotient is rounded half-up
            // to 8 decimal places, so 1 / 3 gives 0.33333333 and 2 / 3 gives 0.66666667.
            result = new BigDecimal(obj1.toString()).divide(
                    new BigDecimal(obj2.toString()), 8, RoundingMode.HALF_UP);
        }

        // The constructor sets returnType to one of the four types tested above.
        return result;
    }

    @Override
    public String toString(Relation relation) {
        return children.get(0).toString(relation) + " / "
                + children.get(1).toString(relation);
    }
}
