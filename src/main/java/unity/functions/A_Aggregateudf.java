/*
 * Test aggregate that counts the non-null values of its expression in a group and, on compute,
 * returns the Fibonacci number at that count as an INTEGER. reset must be called between groups,
 * since add only increments.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

public class A_Aggregateudf extends Aggregate_Function {
	private static final long serialVersionUID = 1L;
	
    /** The number of non-null values seen so far */
    protected int counter;
    
    protected int[] fibMemo;

    public A_Aggregateudf(Expression ce) {
        super();
        children = new ArrayList<Expression>(1);
        children.add(ce);

        computedExpr = ce;
        returnType = Types.INTEGER;
    }
    
    /**
     * Resets the counter
     */
    public void reset() {
        counter = 0;
    }


    public void add(Tuple t) throws SQLException {
        Object v = computedExpr.evaluate(t);

        if (v != null)
            ++counter;
    }

    /**
     * Returns the n-th Fibonacci number, memoized in fibMemo
     */
    private int fib(int n) {
    	if(n == 0) {
    		return 0;
    	}
    	else if (n == 1) {
    		return 1;
    	}
    	else {
    		// fibMemo[0] is already 0 in the fresh array made by compute. For example, counter 5
    		// fills 1, 1, 2, 3, 5 and returns 5.
    		fibMemo[1] = 1;
    		for (int i = 2; i <= n; i++) {
    			fibMemo[i] = fibMemo[i-1] + fibMemo[i-2];
    		}
    		return fibMemo[n];
    	}
    }// end fib()
    
    public Object compute() {
    	// The table is sized counter+1 so that fib can index up to counter, and it is rebuilt on
    	// each call.
    	fibMemo = new int[counter+1];
    	return new Integer(fib(counter));
    }// end compute()

    
    public String toString(Relation r, Attribute answer) {
        return "UDF_AggTest(" + computedExpr.toString(r) + ") AS " +
            answer.getName();
    }
}
