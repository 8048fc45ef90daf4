/*
 * Returns the largest of a list of argument values for each tuple by walking the list and keeping
 * a current best, which a Greater predicate checks each candidate against. The constructor works
 * out the declared return type from the arguments' types before any evaluation. Any null
 * expression or null value in the list makes the result null, and toString writes a null
 * expression as the word null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.Greater;

/**
 * GREATEST(expr1, expr2, expr3, ...)
 * 
 */
public class F_Greatest extends Expression {
    
    private static final long serialVersionUID = 1L;
    
    private ArrayList<Expression> values;
    private Greater comparePredicate;
    
    public F_Greatest(ArrayList<Expression> values) {
	this.values = values;
	// setReturnType reads values.get(0) without a size check, so an empty list throws here even
	// though evaluate handles an empty list.
	setReturnType();
	comparePredicate = new Greater();
    }

    public Object evaluate(Tuple tuple) throws SQLException {
	if (values == null || values.size() == 0)
	    return null;
	Expression e = values.get(0);
	if (e == null)
	    return null;
	// With a single element the loop never runs, so that value is returned even when it is null.
	Object greatestValue = e.evaluate(tuple);
	for (int i=1;i<values.size();i++) {
	    Expression valueExpr = values.get(i);
	    if (valueExpr == null)
		return null;
	    Object value = values.get(i).evaluate(tuple);
	    // a null value makes the result null, wherever it is in the list
	    if (value == null || greatestValue == null)
		return null;
	    // The predicate gets the candidate first and the current best second; the candidate
	    // replaces the best only when the result is true.
	    if (comparePredicate.evaluate(value, greatestValue))
		greatestValue = value;
	}	
	return greatestValue;
    }
    
    public String toString(Relation parentRelation) {
	StringBuffer b = new StringBuffer(100);
	b.append("GREATEST(");
	if (values != null && values.size() != 0) {
	    Expression o = values.get(0);
	    if (o == null)
		b.append("null");
	    else
		b.append(o.toString(parentRelation));	    
	    for (int i=1;i<values.size();i++) {
		b.append(", ");
		Expression o2 = values.get(i);
		if (o2 == null)
		    b.append("null");
		else
		    b.append(o2.toString(parentRelation));
	    }
	}
	b.append(")");
	return b.toString();
    }
    
    /**
     * All arguments of one type keep that type; numbers of several types give the wider number
     * type (types {4, 4, 8} give 8); any other mismatch gives 12.
     */
    public void setReturnType() {
	// When the first expression is null, returnType keeps its previous value and the loop compares
	// against that.
	if (values.get(0) != null)
		returnType = values.get(0).getReturnType();
	for (int i=1;i<values.size();i++) {
	    int t = values.get(i).getReturnType();
	    if (returnType != t && Attribute.isNumberType(returnType) && Attribute.isNumberType(t))
		returnType = Attribute.widerNumber(returnType, t);
	    else if (returnType != t) {
		returnType = Types.VARCHAR;
		break;
	    }
	}
    }
}
