/*
 * Shifts a date-time between time zones: evaluate formats the instant as wall-clock text in the
 * target zone, then reads that same text back as if it were in the source zone. The two
 * SimpleDateFormat fields are reused and given new zones on every call, so each instance carries
 * mutable state between evaluations. A null date gives null, a null zone returns the date
 * unchanged, and a value that is not a Date gives null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Intended for mysql functionality.  CONVERT_TZ(dt, from_tz, to_tz)
 * 
 */
public class F_Convert_tz extends Expression {

    private static final long serialVersionUID = 1L;

    private Expression date;
    private Expression from_tz;
    private Expression to_tz;
    
    // this class is not thread safe!
    private static String dateFormat = "yyyy-MM-dd HH:mm:ss";
    private SimpleDateFormat currentTZFormat = new SimpleDateFormat(dateFormat);
    private SimpleDateFormat targetTZFormat = new SimpleDateFormat(dateFormat);
    
    public F_Convert_tz(Expression date, Expression from_tz, Expression to_tz) {
	this.date = date;
	this.from_tz = from_tz;
	this.to_tz = to_tz;
    }
    
    public Object evaluate(Tuple tuple) throws SQLException {
	Object d = date.evaluate(tuple);
	if (d == null)
	    return null;
	Object fTZ = from_tz.evaluate(tuple);
	if (fTZ == null)
	    return d;
	Object toTZ = to_tz.evaluate(tuple);
	if (toTZ == null)
	    return d;
	if (!((d instanceof Date) || (d instanceof Timestamp)))
	    return null;	

	Date date = (Date)d;
	
	// TimeZone.getTimeZone falls back to GMT for an unknown ID instead of returning null.
	TimeZone tZone = TimeZone.getTimeZone(toTZ.toString());
	if (tZone != null) {

	    targetTZFormat.setTimeZone(tZone);
	}
	// For example, 10:00 UTC converted from "UTC" to "GMT+02:00" formats here as 12:00 and is then
	// parsed back as 12:00 UTC.
	String targetTZDate = targetTZFormat.format(date);
	tZone = TimeZone.getTimeZone(fTZ.toString());
	if (tZone != null)
	    currentTZFormat.setTimeZone(tZone);
	try {
	    // The pattern stops at seconds, so any milliseconds in the input are lost in the round
	    // trip.
	    date = currentTZFormat.parse(targetTZDate);
	    return date;
	} catch (ParseException e) {
	    return date;
	}		
    }

    public int getReturnType() {
	return Types.TIMESTAMP;
    }
    
    public static int[] getParamListTypes() {
	return new int[] {Types.DATE, Types.VARCHAR, Types.VARCHAR};
    }

    public static String getFunctionName() {
	return "CONVERT_TZ";
    }
    
    public String toString(Relation parentRelation) {
	return "CONVERT_TZ(" + date.toString(parentRelation) + ", " + from_tz.toString(parentRelation) + ", " + to_tz.toString(parentRelation) + ")";
    }
}
