/*
 * Evaluates SQL TRIM on each tuple. The constructor turns the direction keyword into a code,
 * evaluate strips characters from the front, back or both ends of the operand's string form, and
 * toString writes the call back as SQL text. The default case, BOTH with no trim characters, takes
 * a shortcut through String.trim in both evaluate and toString.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Implements TRIM( direction FROM trimChars trimExpr )
 *
 *
 */
public class F_Trim extends Expression {
    private static final long serialVersionUID = 1L;

    private Expression expr;
    private int direction;
    private Expression trimChars;

    public static final String LEADING = "LEADING";
    public static final String TRAILING = "TRAILING";
    public static final String BOTH = "BOTH";
    public static final int LEADING_VAL = 1;
    public static final int TRAILING_VAL = 2;
    public static final int BOTH_VAL = 3;

    /**
     * Construct a trim function with trim chars. If, the direction is BOTH,
     * and trimChars == null, then defaults to multi-chars trim.
     *
     * @param expr
     * @param direction trim type: LEADING,TRAILING,BOTH. Default: BOTH
     * @param trimChars Default is ' '
     */
    public F_Trim(Expression expr, String direction, Expression trimChars) {
        this.expr = expr;
        // Any direction other than LEADING or TRAILING, including an unknown word, becomes
        // BOTH_VAL.
        if (direction.equals(LEADING))
            this.direction = LEADING_VAL;
        else if (direction.equals(TRAILING))
            this.direction = TRAILING_VAL;
        else
            this.direction = BOTH_VAL;

        this.trimChars = trimChars;
    }

    public Object evaluate(Tuple tuple)
            throws SQLException {
        Object obj = expr.evaluate(tuple);

        if (obj == null)
            return null;

        String val = obj.toString();
        // String.trim removes every character at or below U+0020 at both ends, not just spaces, so
        // this shortcut also strips tabs and newlines.
        if (direction == BOTH_VAL && trimChars == null)
            return val.trim();

        String trims;
        // Each character of trims counts on its own; the set is not matched as a whole substring.
        if (trimChars == null)
            trims = " ";
        else
            trims = (String) trimChars.evaluate(tuple);

        int start = 0;
        int end = val.length() - 1;

        if (direction == BOTH_VAL || direction == LEADING_VAL) {
            for (start = 0; start < val.length()
                    && trims.indexOf(val.charAt(start)) != -1; start++)
                ;
        }
        if (direction == BOTH_VAL || direction == TRAILING_VAL) {
            // Stopping at start keeps the trailing scan from crossing the leading one. If every
            // character was trimmed, start equals the length and end is start - 1, so substring
            // gives "". Example: "xxabx" with trims "x" and BOTH gives start 2, end 3 and the
            // result "ab".
            for (end = val.length() - 1; end >= start
                    && trims.indexOf(val.charAt(end)) != -1; end--)
                ;
        }
        return val.substring(start, end + 1);
    }

    public int getReturnType() {
        return Types.VARCHAR;
    }

    public static int[] getParamListTypes() {
        return new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
    }

    public static String getFunctionName() {
        return "TRIM";
    }

    /**
     * Represent this expression with ids as attribute names.
     *
     * @return a SQL style function name represented expression
     */
    public String toString(Relation rel) {
        // handle default cases: space trimming
        if (direction == BOTH_VAL && trimChars == null)
            return "TRIM(" + expr.toString(rel) + ")";

        StringBuffer sbuf = new StringBuffer(100);
        sbuf.append("TRIM(");

        // BOTH is written with no keyword, so BOTH with trim characters comes out as, for example,
        // TRIM('x' FROM col).
        if (direction == TRAILING_VAL)
            sbuf.append("TRAILING ");
        else if (direction == LEADING_VAL)
            sbuf.append("LEADING ");

        if (trimChars != null)
            sbuf.append(trimChars.toString(rel) + " ");

        sbuf.append("FROM " + expr.toString(rel) + ")");

        return sbuf.toString();
    }
}
