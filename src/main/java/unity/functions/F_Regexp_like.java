/*
 * Tests whether a regular expression occurs anywhere in a string for each tuple. When the pattern
 * argument is a ConstantValue, the constructor compiles it once and evaluate reuses it; otherwise
 * the pattern text is compiled on every call. Null text or a null pattern gives false rather than
 * null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * REGEXP_LIKE(srcstr, pattern)
 * 
 */
public class F_Regexp_like extends Expression {
    
    private static final long serialVersionUID = 1L;

    private Expression targetStrExpr;
    private Expression searchStrExpr;
    
    // optimization
    private Pattern regexPattern;
    
    
    public F_Regexp_like(Expression targetStrExpr, Expression searchStrExpr) {
	this.targetStrExpr = targetStrExpr;
	this.searchStrExpr = searchStrExpr;
	if (searchStrExpr instanceof ConstantValue && this.searchStrExpr != null) {
	    Object so = ((ConstantValue)searchStrExpr).evaluate(null);
	    // A malformed constant pattern makes Pattern.compile throw PatternSyntaxException already
	    // at construction.
	    if (so != null)
		regexPattern = Pattern.compile(so.toString());
	}	
    }
    
    public Object evaluate(Tuple tuple) throws SQLException {
	// A compare with null using all two place functions return false
	String s = (String)targetStrExpr.evaluate(tuple);
	if (s == null)
	    return false;
	// Both arguments must evaluate to String, because any other type makes the cast throw
	// ClassCastException. When a compiled pattern is cached, this value is only checked for null.
	String pattern = (String)searchStrExpr.evaluate(tuple);
	if (pattern == null)
	    return false;
	Pattern p = regexPattern;
	// if this is compile for every value, it is very slow!
	if (regexPattern == null)
	    p = Pattern.compile(pattern);
	Matcher m = p.matcher(s);
	// find looks for a match anywhere in the text, so "abc" with the pattern "b" gives true,
	// whereas matches would need the whole string to fit.
	return m.find();
    }

    public int getReturnType() {
	return Types.BOOLEAN;
    }
    
    public static int[] getParamListTypes() {
	return new int[] {Types.VARCHAR, Types.VARCHAR};
    }

    public static int getMinParameters() {
	return 2;
    }

    public static int getMaxParameters() {
	return 2;
    }

    public static String getFunctionName() {
	return "REGEXP_LIKE";
    }
    
    public String toString(Relation parentRelation) {
	return "REGEXP_LIKE(" + targetStrExpr.toString(parentRelation) + ", " + searchStrExpr.toString(parentRelation) + ")";
    }
}
