/*
 * Returns the second argument when the first evaluates to null or to an object whose text is
 * empty, and otherwise returns the first value. The declared return type is VARCHAR.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Nvl extends Function {

    private static final long serialVersionUID = 1L;
    private Expression expr1;
    private Expression expr2;
    
    public F_Nvl(Expression expr1, Expression expr2) {
	this.expr1 = expr1;
	this.expr2 = expr2;
    }
    
    public Object evaluate(Tuple tuple) throws SQLException {
	Object o = expr1.evaluate(tuple);
	// Every object is tested through toString, so "" falls back to the second argument while 0 or
	// a single space is kept.
	if (o == null || o.toString().equals(""))
	    return expr2.evaluate(tuple);
	else 
	    return o;
    }

    public int getReturnType() {
	return Types.VARCHAR;
    }
    
    public static int[] getParamListTypes() {
	return new int[] {Types.VARCHAR, Types.VARCHAR};
    }

    public static String getFunctionName() {
	return "NVL";
    }
    
    public String toString(Relation parentRelation) {
	return "NVL(" + expr1.toString(parentRelation) + ", " + expr2.toString(parentRelation) + ")";
    }
}
