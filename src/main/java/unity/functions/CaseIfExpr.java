/*
 * Evaluates a searched CASE. The WHEN predicates are tried in list order, and the THEN value
 * paired by index with the first true one is evaluated; if none is true, the ELSE value or null is
 * returned. cases and values must have the same length and be aligned. The constructor fixes the
 * result type once, and toString rebuilds the SQL text.
 */
package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.SelectionPredicate;

public class CaseIfExpr extends Expression {

	private static final long serialVersionUID = 1L;

    private ArrayList<SelectionPredicate> cases;
    private ArrayList<Expression> values;
    private Expression elseExpr;

    public CaseIfExpr(ArrayList<SelectionPredicate> c, ArrayList<Expression> v, Expression e) {
    	cases = c;
    	values = v;
    	elseExpr = e;
    	// The result type is the type shared by all THEN and ELSE values (NULLs, type 0, aside),
    	// the wider number for numbers of several types, else VARCHAR.
    	ArrayList<Expression> all = new ArrayList<Expression>(v);
    	if (e != null)
    		all.add(e);
    	for (Expression x : all) {
    		int t = x.getReturnType();
    		// Example: INTEGER then DOUBLE gives whichever type Attribute.widerNumber picks, and
    		// INTEGER then VARCHAR gives VARCHAR. A NULL value of type 0 leaves the type
    		// unchanged, and all-NULL values leave it 0.
    		if (returnType == 0)
    			returnType = t;
    		else if (t != 0 && t != returnType && Attribute.isNumberType(t) && Attribute.isNumberType(returnType))
    			returnType = Attribute.widerNumber(returnType, t);
    		else if (t != 0 && t != returnType)
    			returnType = java.sql.Types.VARCHAR;
    	}
    }
    
    public Object evaluate(Tuple t) throws SQLException{
    	for(int i=0; i<cases.size(); i++) {
    		// Later WHENs are not evaluated once one matches, so list order decides between
    		// overlapping conditions.
    		if(cases.get(i).evaluate(t)) {
    			return values.get(i).evaluate(t);
    		}
    	}
    	
    	if(elseExpr != null) {
    		return elseExpr.evaluate(t);
    	}
    	
    	return null;
    }
    
    public String toString(Relation curRelation) {
    	StringBuffer str = new StringBuffer(100);
    	str.append("CASE");
    	for(int i=0; i<cases.size(); i++) {
    		str.append(" WHEN ");
    		str.append(cases.get(i).toString(curRelation));
    		str.append(" THEN ");
    		str.append(values.get(i).toString(curRelation));
    	}
    	if(elseExpr != null) {
    		str.append(" ELSE ");
    		str.append(elseExpr.toString(curRelation));
    	}
    	str.append(" END");
    	
    	return str.toString();
    }
}
