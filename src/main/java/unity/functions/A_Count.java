/*
 * Counts the non-null values of an expression in a group as a BIGINT, starting from zero after
 * reset, and renders itself back as COUNT SQL text.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

public class A_Count extends Aggregate_Function {
	private static final long serialVersionUID = 1L;
	protected long counter;

    
    public A_Count(Expression ce) {
        super();
        children = new ArrayList<Expression>(1);
        children.add(ce);

        computedExpr = ce;
        returnType = Types.BIGINT;
    }


    /**
     * Resets the count.
     */
    public void reset() {
        counter = 0;
    }


    /**
     * Adds into count.
     */
    public void add(Tuple t) throws SQLException {
        Object v = computedExpr.evaluate(t);

        if (v != null)
            ++counter;
    }

    /**
     * Returns the count so far.
     */
    public Object compute() {
        return new Long(counter);
    }

   
    public String toString(Relation r, Attribute answer) {
        String s_ans = computedExpr.toString(r);
        // An argument that prints as the quoted star '*' is written back as a bare *, so the text
        // reads COUNT(*).
        if (s_ans != null && s_ans.equals("'*'"))
            s_ans = "*";
        return "COUNT(" + s_ans + ") AS " +
            answer.getName();
    }

    /**
     * Same as the form with an alias, minus the AS part.
     */
    public String toString(Relation r) {
        String s_ans = computedExpr.toString(r);
        if (s_ans != null && s_ans.equals("'*'"))
            s_ans = "*";
        return "COUNT(" + s_ans + ")";
    }
}
