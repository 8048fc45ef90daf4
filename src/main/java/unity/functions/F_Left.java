/*
 * Returns the leftmost characters of an argument's string form, taking the count from a second
 * expression evaluated for each tuple; null in either argument gives null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * F_Left Expression
 */
public class F_Left extends Function 
{

	private static final long serialVersionUID = 1L;
	private Expression expr;
    private Expression length;

    public F_Left(Expression expr, Expression length) {
        this.expr = expr;
        this.length = length;
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object o = this.expr.evaluate(t);
        if(o == null) return null;
       
        String str = o.toString();
        int strLength = str.length();
        
        // The string is evaluated and checked first, so a null string returns null without
        // evaluating the length. The length value is cast to Integer, so it must evaluate to one.
        Object val = length.evaluate(t);
        if(val == null) return null;
        
        int l = ((Integer)val).intValue();
        // A count beyond the length returns the whole string: LEFT('abc', 5) gives abc, while
        // LEFT('abcdef', 2) gives ab.
        if(l > strLength)
        {
        	return str;
        }
        
        return str.substring(0, l);
    }

    public int getReturnType() {
        return Types.VARCHAR;
    }

    public static int[] getParamListTypes()
    {
        return new int[]{Types.VARCHAR, Types.INTEGER};
    }

    public static String getFunctionName()
    {
        return "LEFT";
    }

    public String toString(Relation r)
    {
        return "LEFT(" + expr.toString(r) + ", " + length.toString(r) + ")";
    }
}
