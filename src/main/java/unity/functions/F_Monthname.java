/*
 * Gives the full English month name of a date value, or null for a null or non-date input. VARCHAR
 * is stored as the return type at construction.
 */
package unity.functions;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Monthname extends Expression {
    
    private static final long serialVersionUID = 1L;

    private Expression dateExpr;
    
    public F_Monthname(Expression dateExpr) {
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
		// LONG style with Locale.US makes March come out as "March" whatever the JVM's default
		// locale is. The month itself is taken in the default time zone.
		return c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
	    }
	}	
    }

    public int getReturnType() {
	return Types.VARCHAR;
    }
    
    public static int[] getParamListTypes() {
	return new int[] {Types.DATE};
    }

    public static String getFunctionName() {
	return "MONTHNAME";
    }
    
    public String toString(Relation parentRelation) {
	return "MONTHNAME(" + dateExpr.toString(parentRelation) + ")";
    }
}
