package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * AVG(DISTINCT expr): each distinct non-null value is added once.
 */
public class D_Avg extends Aggregate_Function {
	private static final long serialVersionUID = 1L;
	
	protected double currentTotal;
    protected long currentTotalLong;
    protected long currentCount;

    protected boolean isIntType;
    
    protected HashSet<Object> values;

    public D_Avg(Expression ce) {
        super();
        children = new ArrayList<Expression>(1);
        children.add(ce);

        computedExpr = ce;
        returnType = ce.getReturnType();

        // Integer inputs are summed in a long and their average truncated, as AVG of integers
        // (A_Avg); any other average is a Double.
        isIntType = (returnType == Types.INTEGER || returnType == Types.BIGINT
                     || returnType == Types.SMALLINT || returnType == Types.TINYINT);
        returnType = isIntType ? Types.BIGINT : Types.DOUBLE;
        
        values = new HashSet<Object>();
    }

    /**
     * Reset the total.
     */
    public void reset() {
        currentTotal = 0;
        currentTotalLong = 0;
        currentCount = 0;
        values = new HashSet<Object>();
    }

    /**
     *Returns the average of the distinct values so far
     */
    public Object compute() {
        // No non-null values gives null, as in SQL.
        if (currentCount == 0) {
            return null;
        }
        else if (isIntType) {
            /* we use the long total */
            return new Long(currentTotalLong / currentCount);
        }
        else {
            return new Double(currentTotal / currentCount);
        }
    }

    /**
     * Adds the next tuple into the total
     */
    public void add(Tuple t) throws SQLException {
        Object o = computedExpr.evaluate(t);

        if (o != null) {
            // if value is already in set, then do not add
            // to current count or total
            if (values.contains(o))
                return;
            if (isIntType) 
                /* we use the long current total */
                currentTotalLong += ((Number) o).longValue();
            else 
                /* we use the double current total */
                currentTotal += ((Number) o).doubleValue();
            ++currentCount;
            values.add(o);
        }
    }
   
    public String toString(Relation r, Attribute answer) {
        return "AVG(DISTINCT " + computedExpr.toString(r) + ") AS " +
            answer.getName();
    }
}
