/*
 * Evaluates a simple CASE: the switch expression is evaluated once per tuple and compared with
 * each WHEN value in order, and the THEN value paired with the first match is evaluated and
 * returned, otherwise the ELSE value or null. The cases and values lists are parallel, index by
 * index, and the constructor fixes the result type from the THEN and ELSE types.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.Equal;

/**
 * Represents a single CASE expression.
 */

public class CaseExpr extends Expression {
    private static final long serialVersionUID = 1L;

    private Expression switchExpr;
    private ArrayList<Expression> cases;
    private ArrayList<Expression> values;
    private Expression elseExpr;

    /**
     * Constructor.
     */

    public CaseExpr(Expression switchExpr, ArrayList<Expression> cases,
                    ArrayList<Expression> values, Expression elseExpr) {
        this.switchExpr = switchExpr;
        this.cases = cases;
        this.values = values;
        this.elseExpr = elseExpr;
        setReturnType();
    }

    @Override
    public Object evaluate(Tuple tuple) throws SQLException {
        Object val = this.switchExpr.evaluate(tuple);
        // WHEN expressions are evaluated lazily, so those after the first match are never
        // evaluated for that tuple.
        for (int i = 0; i < this.cases.size(); i++) {
            Object caseVal = this.cases.get(i).evaluate(tuple);
            if (Equal.isEqual(caseVal, val))
                return this.values.get(i).evaluate(tuple);
        }

        if (this.elseExpr != null)
            return this.elseExpr.evaluate(tuple);
        else
            return null;
    }

    @Override
    public String toString(Relation relation) {
        StringBuffer buf = new StringBuffer(100);
        buf.append("CASE");
        // switchExpr is printed unconditionally, giving output such as CASE x WHEN 1 THEN 'a' ELSE
        // 'b' END.
        buf.append(" " + this.switchExpr.toString(relation));
        for (int i = 0; i < this.cases.size(); i++) {
            buf.append(" WHEN ");
            buf.append(this.cases.get(i).toString(relation));
            buf.append(" THEN ");
            buf.append(this.values.get(i).toString(relation));
        }
        if (this.elseExpr != null) {
            buf.append(" ELSE ");
            buf.append(this.elseExpr.toString(relation));
        }
        buf.append(" END");
        return buf.toString();
    }

    public void setReturnType() {
        // Needs at least one THEN value. All THEN and ELSE types must agree, or be numbers (the
        // wider number: INTEGER with DOUBLE gives DOUBLE), or the result is VARCHAR.
        this.returnType = values.get(0).getReturnType();
        for (int i = 1; i < values.size(); i++) {
            int t = values.get(i).getReturnType();
            if (this.returnType != t && Attribute.isNumberType(this.returnType) && Attribute.isNumberType(t))
                this.returnType = Attribute.widerNumber(this.returnType, t);
            else if (this.returnType != t) {
                this.returnType = Types.VARCHAR;
                // Once the type falls to VARCHAR, the remaining THEN types are not examined; the
                // ELSE check below still runs.
                break;
            }
        }
        // The ELSE type is merged by the same rule as each THEN type, so it can still widen the
        // number type or turn the result into VARCHAR.
        if (this.elseExpr != null) {
            int t = this.elseExpr.getReturnType();
            if (this.returnType != t && Attribute.isNumberType(this.returnType) && Attribute.isNumberType(t))
                this.returnType = Attribute.widerNumber(this.returnType, t);
            else if (this.returnType != t)
                this.returnType = Types.VARCHAR;
        }
    }
}
