package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * SUBSTRING( fromExpr [FOR forExpr] ). Returns a substring of the string
 * 'fromExpr' beginning at 'startLoc' of the length 'endIndex' if it
 * is not null.
 *
 *
 */
public class F_Substring extends Function {
    private static final long serialVersionUID = 1L;

    private Expression expr;
    private Expression startLoc;
    private Expression endIndex;

    /**
     * Construker for SUBSTRING. If endIndex == null, then ignore it.
     * These should all be type checked before.
     *
     * @param expr
     * @param startLoc
     * @param endIndex the length of the substring if not null. otherwise
     *  to the end.
     */
    public F_Substring(Expression expr, Expression startLoc,
            Expression endIndex) {
        this.expr = expr;
        this.startLoc = startLoc;
        this.endIndex = endIndex;
    }

    /**
     * A null string, start or end yields null. A start past the string's end, or an end before the
     * start, yields "".
     */
    public Object evaluate(Tuple tuple)
            throws SQLException {
        String val = (String) expr.evaluate(tuple);

        if (val == null)
            return null;

        Object sObj = startLoc.evaluate(tuple);
        int startIndex = 0;
        int len = 0;

        if (sObj == null)
            return null;

        // A non-numeric start stays 0 and is then raised to 1, so reading begins at the first
        // character.
        if (sObj instanceof Number)
            startIndex = ((Number) sObj).intValue();
        // start index in SQL starts with unit indexing; the positions before 1 still count toward
        // the length: SUBSTRING('abc', 0, 2) is 'a'.
        int skipped = startIndex < 1 ? 1 - startIndex : 0;
        if (startIndex < 1)
            startIndex = 1;

        int valLen = val.length();
        // This keeps substring(startIndex - 1) in range. startIndex is at least 1 here.
        if (startIndex > valLen)
            return "";

        if (endIndex == null)
            return val.substring(startIndex - 1);
        else {
            Object eObj = endIndex.evaluate(tuple);

            if (eObj == null)
                return null;

            // The third argument is a length, as in SQL and in the text toString sends to a
            // source: "abcdef" with start 2 and length 3 gives "bcd". A non-numeric length leaves
            // len at 0, which returns "".
            if (eObj instanceof Number)
                len = ((Number) eObj).intValue() - skipped;

            if (len <= 0)
                return "";

            // An end past the string is clipped to the string's end instead of throwing.
            if (startIndex + len - 1 > valLen)
                return val.substring(startIndex - 1);
            else
                return val.substring(startIndex - 1, startIndex + len - 1);
        }
    }

    public int getReturnType() {
        return Types.VARCHAR;
    }

    public static int[] getParamListTypes() {
        return new int[] { Types.VARCHAR, Types.INTEGER, Types.INTEGER };
    }

    public static String getFunctionName() {
        return "SUBSTRING";
    }

    /**
     * Represent this expression with ids as attribute names.
     * If the 'endIndex' is null, then it is not output.
     *
     * @return a SQL style function name represented expression
     */
    public String toString(Relation rel) {
        if (endIndex != null)
            return "SUBSTRING(" + expr.toString(rel) + ", " +
                    startLoc.toString(rel) + ", " + endIndex.toString(rel) + ")";
        else
            return "SUBSTRING(" + expr.toString(rel) + ", " +
                    startLoc.toString(rel) + ")";
    }
}
