package unity.functions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

/**
 * CAST(value AS newType)
 * 
 */
public class F_Cast extends Function {

    private static final long serialVersionUID = 1L;
    private Expression expr;
    private int currentType;
    
    public F_Cast(Expression expr, int currentType, String returnType) {
	this.expr = expr;
	this.children = new ArrayList<Expression>(1);
	this.children.add(expr);
	this.currentType = currentType;
	// The target type is looked up from its SQL type name.
	this.returnType = Attribute.getTypeBySQLName(returnType);
    }
    
    /**
     * 
     * @param expr
     * @param currentType type of the value, or 0 to detect it from the value
     * @param returnType
     */
    public F_Cast(Expression expr, int currentType, int returnType) {
	this.expr = expr;
	this.children = new ArrayList<Expression>(1);
	this.children.add(expr);
	this.returnType = returnType;
	this.currentType = currentType;
    }
    
    public Object evaluate(Tuple tuple) throws SQLException {
	Object o = expr.evaluate(tuple);
	if (o == null)
	    return null;	
	return changeType(o, currentType, returnType);
    }
    
    public static Object changeType(Object o, int currentType, int returnType) throws SQLException {
	// Equal types return the value untouched, before the null check and before a currentType of 0
	// is resolved.
	if (currentType == returnType)
	    return o;
	if (o == null)
	    return null;
	try {
	    // A currentType of 0 means detect the type from the value.
	    if (currentType == 0) {
		currentType = Attribute.getType(o);
	    }
	    if (returnType == Types.INTEGER) {		
	        // Numbers are truncated (3.9 becomes 3); strings are trimmed, then parsed.
	        if (o instanceof Integer)
	            return o;
	        else if (o instanceof Number) {
	            return new Integer(((Number)o).intValue());
	        } else
	            return new Integer(Integer.parseInt(o.toString().trim()));
	    } else if (returnType == Types.BOOLEAN) {
	        if (o instanceof Number) {
	            // Numbers other than zero are true, so 2 and 0.5 are true.
	            // Strings other than "1", "true" or "t" (any case) give false, never an error.
	            return new Boolean(((Number)o).doubleValue() != 0);
	        } else {
	            String s = o.toString();
	            if (s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t"))
	                return new Boolean(true);
	            else
	                return new Boolean(false);
	        }	        	        
	    } else if (returnType == Types.VARCHAR) {
	        if ((o instanceof Double) || (o instanceof Float) || (o instanceof BigDecimal)) {
	            // At most eight fraction digits, no trailing zeros, default locale symbols: 2.50
	            // gives "2.5" and 1.0 gives "1".
	            DecimalFormat df = new DecimalFormat("#.########");	    	    
	            return df.format(o);
	        } else if (o instanceof Date && !(o instanceof java.sql.Date) && !(o instanceof java.sql.Time)) {
	            // Timestamps lose their milliseconds in this format; DATE and TIME values give their own text.
	            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            return format.format(o);
	        } else
	            return o.toString();
	    } else if (returnType == Types.BIGINT) {
	        // Unlike the Integer branch, strings are parsed without trimming.
	        if (o instanceof Long)
	            return o;
	        else if (o instanceof Number) {
	            return new Long(((Number)o).longValue());
	        } else
	            return new Long(Long.parseLong(o.toString()));
	    } else if (returnType == Types.DOUBLE) {
	        if (o instanceof Number) {
	            return new Double(((Number)o).doubleValue());
	        } else
	            return new Double(Double.parseDouble(o.toString()));
	    } else if (returnType == Types.DECIMAL) {
	        // BigDecimal.valueOf(double) uses the double's shortest text, so 0.1 becomes
	        // 0.1. Other numbers and text
	        // are converted from their text.
	        if (currentType == Types.DOUBLE)
	            o = BigDecimal.valueOf(((Number)o).doubleValue());
	        else if (currentType == Types.INTEGER)
	            o = new BigDecimal(((Number)o).intValue());
	        else if (!(o instanceof BigDecimal))
	            o = new BigDecimal(o.toString().trim());
	    } else if (returnType == Attribute.TYPE_INTERVAL) {
	        if (!(o instanceof Interval))
	            return Interval.parseInterval(o.toString());
	    } else if (returnType == Types.DATE) {
	        // Values are parsed from their text (a Timestamp's text gives its date); an unparseable
	        // text comes back unchanged.
	        Date date = null;
	        // The date-only pattern is tried before the full date-time pattern.
	        try {
	            date = Convert.convertStringToDate(o.toString(), "yyyy-MM-dd");
	        } catch (Exception e) {
	            // Not a date
	        }
	        if (date == null) {
	            try {
	                date = Convert.convertStringToDate(o.toString(), "yyyy-MM-dd HH:mm:ss");
	            } catch (Exception e) {
	                // Not a datetime
	            }
	        }
	        if (date != null)
	            return new java.sql.Date(date.getTime());
	    } else if (returnType == Types.TIME) {
	        Date date = null;
	        try {
	            // The time-only pattern is tried before the full date-time pattern.
	            date = Convert.convertStringToDate(o.toString(), "HH:mm:ss");
	        } catch (Exception e) {
	            // Not a time
	        }
	        if (date == null) {
	            try {
	                date = Convert.convertStringToDate(o.toString(), "yyyy-MM-dd HH:mm:ss");
	            } catch (Exception e) {
	                // Not a datetime
	            }
	        }
	        if (date != null)
	            return new java.sql.Time(date.getTime());
	    } else if (returnType == Types.TIMESTAMP) {
	        try {
	            // Only the full date-time text is accepted, with its fraction of a second; anything
	            // else comes back unchanged.
	            return java.sql.Timestamp.valueOf(o.toString().trim());
	        } catch (IllegalArgumentException e) {
	            // Not a timestamp
	        }
	    }	    
	    // we got here, no change in type
	} catch (Exception e) {
	    // Any failure, including a failed number parse, becomes an SQLException naming the value
	    // and both types.
	    throw new SQLException("ClassCastException when changing type.  Value: " + o + " Current type: " + currentType + " New type: " + returnType);
	}	
	// Target types with no branch come back unconverted.
	return o;
    }
    
    public Expression getExpression() {
	return expr;
    }

    public int getReturnType() {
	return returnType;
    }
    
    public static int[] getParamListTypes() {
	return new int[] {Types.VARCHAR, Types.INTEGER, Types.VARCHAR};
    }

    public static String getFunctionName() {
	return "CAST";
    }
    
    public String toString(Relation parentRelation) {
	return "CAST(" + expr.toString(parentRelation) + " AS " + Attribute.getTypeName(returnType) + ")";
    }
}
