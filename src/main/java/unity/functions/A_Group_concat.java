/*
 * Joins the text of an expression's non-null values in a group with commas into a VARCHAR, and
 * returns null when there were none. reset clears both the counter and the buffer, so each group
 * starts empty.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

public class A_Group_concat extends Aggregate_Function {
	private static final long serialVersionUID = 1L;
	protected int counter;
    protected StringBuilder buf;
    
    public A_Group_concat(Expression ce) {
        super();
        children = new ArrayList<Expression>(1);
        children.add(ce);

        computedExpr = ce;
        returnType = Types.VARCHAR;
        buf = new StringBuilder();
    }


    /**
     * Resets the count and the concatenated text.
     */
    public void reset() {
        counter = 0;
        buf = new StringBuilder();
    }
    
    /**
     * Appends the next value, comma separated.
     */
    public void add(Tuple t) throws SQLException {
        Object v = computedExpr.evaluate(t);

        if (v != null) {
			// counter shows whether a value is already in the buffer, so commas go only between
			// values: a, b, c gives a,b,c. Nulls are skipped and add no separator.
			if (counter != 0)
				buf.append(',');

			buf.append(v.toString());
			++counter;
        }
    }

    /**
     * Returns the concatenated values so far.
     */
    public Object compute() {
        if (counter == 0)
            return null;
        return buf.toString();
    }

   
    public String toString(Relation r, Attribute answer) {
        return "GROUP_CONCAT(" + computedExpr.toString(r) + ") AS " +
            answer.getName();
    }
}
