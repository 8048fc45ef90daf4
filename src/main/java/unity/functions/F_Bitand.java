/*
 * Computes the bitwise AND of two Integer operands and returns null when either operand is null or
 * is not an Integer, so Long or text values never give a number. The constructor fixes the return
 * type to INTEGER, and getReturnType reports it.
 */
package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Bitand extends Function {
    
    private static final long serialVersionUID = 1L;
    private Expression expr1;
    private Expression expr2;
    
    public F_Bitand(Expression expr1, Expression expr2) {
	this.expr1 = expr1;
	this.expr2 = expr2;
	returnType = java.sql.Types.INTEGER;
    }

    public Object evaluate(Tuple tuple) throws SQLException {
	Object o1 = expr1.evaluate(tuple);
	if (o1 == null)
	    return null;
	// The second operand is evaluated only when the first is non-null.
	Object o2 = expr2.evaluate(tuple);
	if (o2 == null)
	    return null;
	// For example, 12 & 10 gives 8 (1100 & 1010 = 1000).
	if ((o1 instanceof Integer) && (o2 instanceof Integer))
	    return ((Integer)o1).intValue() & ((Integer)o2).intValue();
	else
	    return null;	
    }

    public int getReturnType() {
	return returnType;
    }

    public static int[] getParamListTypes() {
	return new int[] {Attribute.TYPE_ANY, Attribute.TYPE_ANY};
    }

    public static String getFunctionName() {
	return "BITAND";
    }
    
    public String toString(Relation parentRelation) {
	return expr1.toString(parentRelation) + " & " + expr2.toString(parentRelation);
    }
}
