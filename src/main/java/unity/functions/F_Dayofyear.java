/*
 * Returns the day number within the year of a date value, or null for a null or non-date input.
 * INTEGER is recorded as the return type at construction.
 */
package unity.functions;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Dayofyear extends Expression {
    
    private static final long serialVersionUID = 1L;

    private Expression dateExpr;
    
    public F_Dayofyear(Expression dateExpr) {
	this.dateExpr = dateExpr;
	returnType = getReturnType();
    }
    
    public Object evaluate(Tuple tuple) throws SQLException {
	Object o = dateExpr.evaluate(tuple);
	if (o == null)
	    return null;
	else {
	    if (!((o instanceof Date) || (o instanceof java.util.Date)))
		return null;
	    else {
		java.util.Date date = (java.util.Date)o;
		Calendar c = new GregorianCalendar();
		c.setTime(date);	
		// Days count from 1, so February 1 gives 32 and December 31 gives 365, or 366 in a leap
		// year. The default time zone decides which day a value falls on.
		return c.get(Calendar.DAY_OF_YEAR);
	    }
	}	
    }

    public int getReturnType() {
	return Types.INTEGER;
    }
    
    public static int[] getParamListTypes() {
	return new int[] {Types.DATE};
    }

    public static String getFunctionName() {
	return "DAYOFYEAR";
    }
    
    public String toString(Relation parentRelation) {
	return "DAYOFYEAR(" + dateExpr.toString(parentRelation) + ")";
    }
}
