/*
 * Adds a number of months to a date value for each tuple. evaluate computes the date and the count
 * from their child expressions, then passes both to an Interval whose add produces the shifted
 * date. A null date gives null, a null count returns the date unchanged, and a value that is not a
 * Date gives null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.sql.Timestamp;
import java.util.Date;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * ADD_MONTHS(date,periods)
 * 
 */
public class F_Add_months extends Expression {
    
    private static final long serialVersionUID = 1L;

    private Expression number;
    private Expression date;
    
    /**
     * @param number number of months to add to a date, integer
     * @param date should be date or timestamp type
     */
    public F_Add_months(Expression date, Expression number) {
	this.number = number;
	this.date = date;
    }

    public Object evaluate(Tuple tuple) throws SQLException {
	Object o = date.evaluate(tuple);
	if (o == null)
	    return null;
	// The count is evaluated only after the date is known to be non-null.
	Object num = number.evaluate(tuple);
	if (num == null)
	    return o;
	else {	    
	    // Timestamp extends java.util.Date, so both kinds of date reach the Interval here.
	    if (!((o instanceof Date) || (o instanceof Timestamp)))
		return null;
	    else {
		Date d = (Date)o;
		// The Interval is built from the raw count object together with a fixed code.
		Interval i = new Interval(num, 10002);
		return i.add(d, true);
	    }
	}	
    }

    public int getReturnType() {
	return Types.DATE;
    }
    
    public static int[] getParamListTypes() {
	return new int[] {Types.DATE, Types.INTEGER};
    }

    /**
     * @return "DATEADD"
     */
    public static String getFunctionName() {
	return "DATEADD";
    }
    
    public String toString(Relation parentRelation) {
	return "ADD_MONTHS(" + date.toString(parentRelation) + ", " + number.toString(parentRelation) + ")";
    }
}
