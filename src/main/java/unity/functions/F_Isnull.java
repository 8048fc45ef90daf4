/*
 * Returns the first argument's value when it is non-null, otherwise the second argument's value.
 * The second expression is evaluated only in that fallback case.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Isnull extends Function {

    private static final long serialVersionUID = 1L;
    private Expression expr1;
    private Expression expr2;
    
    public F_Isnull(Expression expr1, Expression expr2) {
	this.expr1 = expr1;
	this.expr2 = expr2;
    }
    
    public Object evaluate(Tuple tuple) throws SQLException {
	Object o = expr1.evaluate(tuple);
	// An empty string counts as a value and is returned as is. The reported VARCHAR type does not
	// depend on what either argument produces.
	if (o != null)
	    return o;
	return expr2.evaluate(tuple);
    }

    public int getReturnType() {
	return Types.VARCHAR;
    }
    
    public static int[] getParamListTypes() {
	return new int[] {Types.VARCHAR, Types.VARCHAR};
    }

    public static String getFunctionName() {
	return "ISNULL";
    }
    
    public String toString(Relation parentRelation) {
	return "ISNULL(" + expr1.toString(parentRelation) + ", " + expr2.toString(parentRelation) + ")";
    }
}
