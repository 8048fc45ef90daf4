package unity.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import unity.engine.TypeValue;

/**
 * String helpers: identifier delimiting and lookup keys, SQL literals and patterns.
 * Unity's own identifier delimiter is the double quote.
 */
public class StringFunc {

    /** Words that must be delimited to be used as identifiers. */
    private static final HashSet<String> RESERVED = new HashSet<String>(Arrays.asList(
            "all", "and", "any", "as", "asc", "between", "by", "case", "cast", "create", "cross",
            "delete", "desc", "distinct", "drop", "else", "end", "except", "exists", "false", "from",
            "full", "group", "having", "in", "index", "inner", "insert", "intersect", "into", "is",
            "join", "left", "like", "limit", "natural", "not", "null", "offset", "on", "or", "order",
            "outer", "right", "select", "set", "table", "then", "top", "true", "union", "update",
            "user", "using", "values", "view", "when", "where"));

    /**
     * Returns the closing delimiter for an opening one ('[' closes with ']').
     */
    private static char closing(char q) {
        return q == '[' ? ']' : q;
    }

    /**
     * Delimits a name with double quotes. See delimitName(String,char).
     */
    public static String delimitName(String s) {
        return delimitName(s, '"');
    }

    /**
     * Wraps a name in the delimiter q. A name already delimited with double quotes or with q is
     * re-delimited with q, so calling this again gives the same result. Null gives null.
     */
    public static String delimitName(String s, char q) {
        if (s == null)
            return null;
        // Double quotes are stripped whatever q is, so "a" with q = '[' gives [a], not ["a"].
        if (isDelimited(s, '"'))
            s = undelimitName(s, '"');
        else if (isDelimited(s, q))
            s = undelimitName(s, q);
        // For example, abc with q = '`' gives `abc`, and [x] with q = '[' stays [x].
        return q + s + closing(q);
    }

    /**
     * Removes one enclosing pair of the delimiter q; other names are returned unchanged.
     */
    public static String undelimitName(String s, char q) {
        if (isDelimited(s, q))
            return s.substring(1, s.length() - 1);
        return s;
    }

    /**
     * Returns true if s starts and ends with the delimiter q. Null gives false.
     */
    public static boolean isDelimited(String s, char q) {
        // At least two characters are needed, so a lone delimiter character is not taken as
        // delimited. An empty pair such as "" is delimited and undelimits to the empty string.
        return s != null && s.length() >= 2 && s.charAt(0) == q && s.charAt(s.length() - 1) == closing(q);
    }

    /**
     * Returns true if the (undelimited, lower case) name cannot be written without delimiters:
     * it is empty, has characters other than letters, digits, '_' and '$', starts with a digit or
     * '$', or is a reserved word.
     */
    public static boolean delimitedIdentifier(String s) {
        if (s == null || s.length() == 0)
            return true;
        // The first character must be a letter or '_'. Digits and '$' are allowed only after it.
        if (!(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_'))
            return true;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            // Any upper-case letter needs delimiting so the name keeps its case: Abc is delimited,
            // abc is not.
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$') || Character.isUpperCase(c))
                return true;
        }
        // RESERVED holds lower-case words, and upper-case names were already sent to delimiting.
        return Character.isUpperCase(s.charAt(0)) || RESERVED.contains(s);
    }

    /**
     * Splits an identifier on the dots outside double quotes, back quotes and brackets. The
     * components keep their delimiters: a."b.c" gives {a, "b.c"}.
     */
    public static String[] divideId(String id) {
        ArrayList<String> parts = new ArrayList<String>(3);
        char inQuote = 0;
        int start = 0;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (inQuote != 0) {
                // Only the matching delimiter ends a delimited part, so dots inside it are not
                // split points. For '[' the stored closer is ']'.
                if (c == inQuote)
                    inQuote = 0;
            } else if (c == '"' || c == '`') {
                inQuote = c;
            } else if (c == '[') {
                inQuote = ']';
            } else if (c == '.') {
                parts.add(id.substring(start, i));
                start = i + 1;
            }
        }
        // The last component is always added. An id without dots gives one element, and a trailing
        // dot gives an empty last element.
        parts.add(id.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Returns the lookup key of one identifier; the same as idHashKey(new String[]{id}).
     */
    public static String idHashKey(String id) {
        return id == null ? null : id.toLowerCase();
    }

    /**
     * Returns the lookup key of identifier components: lower case, joined with dots, delimiters
     * kept. Applying it to a key gives the same key.
     */
    public static String idHashKey(String[] comps) {
        return idHashKey(comps, 0, comps.length);
    }

    /**
     * Returns the lookup key of components start (inclusive) to end (exclusive).
     */
    public static String idHashKey(String[] comps, int start, int end) {
        StringBuilder buf = new StringBuilder(40);
        for (int i = start; i < end; i++) {
            if (i > start)
                buf.append('.');
            // Delimiters are kept, so "A" gives the key "a" while A gives a; the two keys differ.
            buf.append(comps[i].toLowerCase());
        }
        return buf.toString();
    }

    /**
     * Returns the lookup keys of every variant of components start to end (exclusive) in which
     * some components are delimited with double quotes, in idHashKey form. The undelimited
     * variant comes first.
     */
    public static String[] generateDelimitedNames(String[] comps, int start, int end) {
        int n = end - start;
        // One key per subset of delimited components, so 3 components give 8 keys.
        String[] result = new String[1 << n];
        String[] variant = new String[n];
        for (int mask = 0; mask < result.length; mask++) {
            for (int i = 0; i < n; i++) {
                // Each component is undelimited first so that one already quoted is not quoted
                // twice.
                String c = undelimitName(comps[start + i], '"');
                // Bit i of mask delimits component i. Mask 0 gives the undelimited variant, and
                // mask 1 delimits only the first component.
                variant[i] = ((mask >> i) & 1) != 0 ? delimitName(c) : c;
            }
            // variant is reused for every mask, which works because idHashKey builds a new string
            // from it.
            result[mask] = idHashKey(variant);
        }
        return result;
    }

    /**
     * Compares identifiers ignoring case and enclosing double quotes. A null first id equals only
     * a null second id.
     */
    public static boolean equalIds(String a, String b) {
        if (a == null || b == null)
            return a == b;
        return undelimitName(a, '"').equalsIgnoreCase(undelimitName(b, '"'));
    }

    /**
     * Strips the enclosing single quotes of a literal. Doubled quotes inside are kept.
     */
    public static String removeQuotes(String s) {
        return undelimitName(s, '\'');
    }

    /**
     * Formats a value as an SQL literal: NULL, bare numbers and booleans, typed DATE, TIME and
     * TIMESTAMP literals, and quoted strings with single quotes doubled.
     */
    public static String formatSQLValue(Object v) {
        if (v == null)
            return "NULL";
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).toPlainString();
        if (v instanceof Number || v instanceof Boolean)
            return v.toString();
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Time) && !(v instanceof Timestamp))
            v = new Timestamp(((Date) v).getTime());
        if (v instanceof Date)
            return (v instanceof java.sql.Date ? "DATE '" : v instanceof Time ? "TIME '" : "TIMESTAMP '") + v + "'";
        // Embedded quotes are doubled: it's becomes 'it''s'.
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /**
     * Puts SQL on one line: line breaks and runs of white space become one space.
     */
    public static String oneLineSQL(String sql) {
        if (sql == null)
            return null;
        // \s+ also matches tabs and line breaks. The trim removes the single space left at either
        // end.
        return sql.replaceAll("\\s+", " ").trim();
    }

    /**
     * Escapes a value for use inside a double-quoted JSON string.
     */
    public static String safeMongo(String s) {
        if (s == null)
            return null;
        // Backslashes are escaped first. Doing it later would double the backslashes added for
        // quotes and control characters.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Returns n spaces (none for n below 1).
     */
    public static String spaces(int n) {
        // Math.max keeps a negative n from giving a negative capacity, which would throw.
        StringBuilder buf = new StringBuilder(Math.max(n, 0));
        for (int i = 0; i < n; i++)
            buf.append(' ');
        return buf.toString();
    }

    /**
     * Returns the printed stack trace of an exception.
     */
    public static String stackTrace(Exception e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /**
     * Makes sure the statement ends with the ';' terminator.
     */
    public static String verifyTerminator(String sql) {
        String s = sql.trim();
        // The result is trimmed even when the text already ends with ';'.
        return s.endsWith(";") ? s : s + ";";
    }

    /**
     * Converts an SQL LIKE pattern to a regular expression matching the whole string: '%' gives
     * ".*", '_' gives "." and everything else is matched literally.
     */
    public static String convertSQLPatternToJavaPattern(String likePattern) {
        StringBuilder buf = new StringBuilder(likePattern.length() + 10);
        StringBuilder lit = new StringBuilder();
        for (int i = 0; i < likePattern.length(); i++) {
            char c = likePattern.charAt(i);
            if (c == '%' || c == '_') {
                if (lit.length() > 0) {
                    // Literal runs are quoted as one block, so regex characters in the pattern
                    // match themselves: "a.b%" gives \Qa.b\E.*.
                    buf.append(java.util.regex.Pattern.quote(lit.toString()));
                    lit.setLength(0);
                }
                buf.append(c == '%' ? ".*" : ".");
            } else
                lit.append(c);
        }
        if (lit.length() > 0)
            buf.append(java.util.regex.Pattern.quote(lit.toString()));
        // (?s) lets "." and ".*" match line breaks too, as '_' and '%' do in SQL.
        return "(?s)" + buf.toString();
    }

    /**
     * Compares strings as ANSI SQL does: the shorter string is padded with blanks, so the result
     * is 0 exactly when the strings differ only in trailing blanks.
     */
    public static int compareStringsANSI(String a, String b) {
        // Positions past the end of the shorter string read as blanks. "ab" and "ab  " compare
        // equal, while "ab" against "ab\t" returns ' ' - '\t' = 23.
        int len = Math.max(a.length(), b.length());
        for (int i = 0; i < len; i++) {
            char c1 = i < a.length() ? a.charAt(i) : ' ';
            char c2 = i < b.length() ? b.charAt(i) : ' ';
            if (c1 != c2)
                return c1 - c2;
        }
        return 0;
    }

    /**
     * Converts text to a date value: "yyyy-MM-dd HH:mm:ss[.f]" gives a TIMESTAMP Timestamp,
     * "yyyy-MM-dd" a DATE java.sql.Date and "HH:mm:ss" a TIME Time. Other text gives a value of
     * null and type VARCHAR.
     */
    public static TypeValue convertStringToDate(String s) {
        TypeValue tv = new TypeValue();
        tv.type = Types.VARCHAR;
        if (s == null)
            return tv;
        String t = s.trim();
        try {
            if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2}[ T]\\d{1,2}:\\d{2}(:\\d{2}(\\.\\d{1,9})?)?")) {
                // The 'T' separator becomes a space, the form Timestamp.valueOf needs.
                t = t.replace('T', ' ');
                // Timestamp.valueOf needs seconds. If the part from the space is 6 characters or
                // fewer, as in " 09:30", only hours and minutes were given, so ":00" is appended.
                if (t.length() - t.indexOf(' ') <= 6)
                    t = t + ":00";
                tv.value = Timestamp.valueOf(t);
                tv.type = Types.TIMESTAMP;
            } else if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                // Not lenient, so an impossible day of the month throws and the result falls back
                // to VARCHAR.
                f.setLenient(false);
                tv.value = new java.sql.Date(f.parse(t).getTime());
                tv.type = Types.DATE;
            } else if (t.matches("\\d{1,2}:\\d{2}:\\d{2}")) {
                tv.value = Time.valueOf(t);
                tv.type = Types.TIME;
            }
        } catch (Exception e) {
            // A parse failure gives the same result as text of no date form: a null value typed
            // VARCHAR.
            tv.value = null;
            tv.type = Types.VARCHAR;
        }
        return tv;
    }

    /**
     * Decodes "key=value" pairs separated by ';' or line breaks (as in a DefaultProperties
     * element). Keys and values are trimmed; a pair without '=' gets the value "".
     */
    public static LinkedHashMap<String, Object> decodeProperties(String s) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        if (s == null)
            return map;
        // Each of ';', '\n' and '\r' ends a pair, and StringTokenizer skips empty tokens, so CRLF
        // endings add no blank pairs. A value cannot contain ';'.
        StringTokenizer tok = new StringTokenizer(s, ";\n\r");
        while (tok.hasMoreTokens()) {
            String pair = tok.nextToken().trim();
            if (pair.length() == 0)
                continue;
            // Only the first '=' splits, so a=b=c gives key a and value b=c. A repeated key keeps
            // the last value at the position where it first appeared.
            int eq = pair.indexOf('=');
            if (eq < 0)
                map.put(pair, "");
            else
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return map;
    }
}
