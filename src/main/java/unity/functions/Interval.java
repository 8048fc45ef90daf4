package unity.functions;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Represents a value expression along with an interval placed on a date object.
 * This is used to represent INTERVAL match value, and it has methods to add an
 * interval to a date-item expression.
 *
 * Interval type codes are listed in typeName().
 *
 */
public class Interval
        extends Expression
{
	private static final long serialVersionUID = 1L;
	/** The value statement used to represent this inteval */
	private Expression valueExpr;
	/** The interval type code */
	private int intervalType;
	/** The actual interval value */
	private Object value;
	
	/**
	 * Creates an interval with the given value and interval type.
	 * @param valueExpr The expression that represents interval's value.
	 * @param intervalType The interval type code from this class.
	 */
	public Interval( Expression valueExpr, int intervalType )
	{
		// value stays unset until evaluate is called.
		this.valueExpr = valueExpr;
		this.intervalType = intervalType;
		this.returnType = Attribute.TYPE_INTERVAL;
	}
	
	/**
	 * Creates an interval value expression with the given object as the value.
	 * @param value The object that represents the interval (String, Long, Integer)
	 * @param intervalType The interval type code from this class.
	 */
	public Interval( Object value, int intervalType )	
	{	
		this.value = value;	
		this.intervalType = intervalType;
		this.returnType = Attribute.TYPE_INTERVAL;
	}

	/**
	 * Evaluate this Expression using the information in the current
	 * Tuple.
	 *
	 * @param tuple   a Tuple to use in the evaluation of this Function
	 */
	public Object evaluate( Tuple tuple ) throws SQLException
	{
		// Stores the evaluated value in this instance and returns the Interval itself. A later add
		// uses whatever the most recent evaluate stored.
		value = valueExpr.evaluate( tuple );
		return this;
	}
	
	/**
	 * Returns the stored value object.
	 */
	public Object getValue() 
	{ 
		return value; 
	}

	/**
	 * Adds the reppresented interval value to the given date-type object (java.sql.Date or
	 * java.sql.Timestamp(java.util.Date) and returns the result value.
	 * @param date The date object to add the interval value to. 
	 * @param positive true if the interval is positive, or false for negative intervals.
	 * @return the date with the interval added to it
	 */
	public Date add( Date date, boolean positive )
	{
		// A null date or value gives null. Any exception while parsing or adding also gives null,
		// through the catch below.
		if( date == null )
			return null;
		if( value == null )
			return null;
		
		boolean ispositive = positive;
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime( date );
		
		// A Timestamp input always gives Timestamp output. A plain date gives a java.sql.Date
		// unless an hour-or-finer unit sets addHMS below.
		boolean addHMS = date instanceof Timestamp ? true : false;
		
		try{
			int intervalVal = 0;
			
			// if value is an integer, no parsing needs to take place, it is already parsed.
			if( value instanceof Integer){
				// An Integer is used as is. Any other value is parsed from its toString.
				intervalVal = ((Integer)value).intValue();
				
				// take correct sign into account
				if( !ispositive ) 
					intervalVal *= -1;
			}
			else{
				// Single-unit types, YEAR through MICROSECOND by typeName, must hold exactly one
				// integer. A value such as "1:30" throws NumberFormatException here.
				String intervalValString = value.toString();
				// if in basic interval type (YEAR to MICROSECOND), take interval value as it is
				if( intervalType == 10000 || intervalType == 10001 || intervalType == 10002 
					    || intervalType == 10004 || intervalType == 10005 || intervalType == 10006
					    || intervalType == 10007 || intervalType == 10003 || intervalType == 10008 ){
					intervalVal = Integer.parseInt( intervalValString );

					// take correct sign into account
					if( !ispositive ) 
						intervalVal *= -1;
				}	
				// otherwise, parse the compound interval value
				else{
					
					// array to hold the parsed interval components
					int[] intervalValArray = {0, 0, 0, 0, 0, 0};
					// current current position of the interval value arary variable
					int currentPositionInArray = 0;
					// The compound value is split on space, ':', '-' and '.', and each run of
					// other characters becomes one integer, in order. For example, DAY_SECOND "2
					// 03:04:05" gives [2, 3, 4, 5]. A seventh component overflows the array and
					// throws.
					String currentIntervalValString = "";

					// set when a '.' fraction part is present
					boolean isMillis = false;
					
					// get starting value
					for( int pos = 0; pos < intervalValString.length(); pos++ ){
						char c = intervalValString.charAt( pos );
						
						if( c == ' ' || c == ':' || c == '-' || c == '.' ){
							
							if( currentIntervalValString.length() > 0 ){
								intervalValArray[currentPositionInArray++] = Integer.parseInt( currentIntervalValString );
							}
							currentIntervalValString = "";
							
							if( c == '.')
								isMillis = true;
							
							// if interval was negative, then reverse the sign of the intervals
							if( c == '-' && pos == 0 ){
								// Only a leading '-' flips the sign; elsewhere '-' is just a
								// separator, so "1-2" is two components. Combined with positive ==
								// false, the two negatives cancel.
								ispositive = !ispositive;
							}
						}
						else{
							currentIntervalValString += c;
						}
					}
					if( currentIntervalValString.length() > 0 ){
						// The fraction is right-padded to six digits: ".5" gives 500000 and ".25"
						// gives 250000. More than six digits are left unscaled.
						if( isMillis )
						{
							// get the value after the '.' as the fraction part
							intervalValArray[currentPositionInArray++] = Integer.parseInt(currentIntervalValString);
							// scale the fraction to six digits (microseconds)
							for( int m = 0; m < 6 - currentIntervalValString.length(); m++ )
								intervalValArray[currentPositionInArray - 1] *= 10;
						}
						else
							intervalValArray[currentPositionInArray++] = Integer.parseInt(currentIntervalValString);
					}
					// take sign into account
					if( !ispositive ){
						// The sign applies to every component, so DAY_HOUR "-1 12" subtracts one
						// day and twelve hours.
						for( int x = 0; x < currentPositionInArray; x++ )
							intervalValArray[x] *= -1;
					}
					
					// Components fill the largest unit first, so YEAR_MONTH "3" adds three years.
					// The smaller units are added first.
					if( intervalType == 10009 ) // YEAR_MONTH
					{
						if( currentPositionInArray >= 2 ) 
							cal.add( Calendar.MONTH, intervalValArray[1] );
						if( currentPositionInArray >= 1 ) 
							cal.add( Calendar.YEAR, intervalValArray[0] );
					}
					else if( intervalType == 10010 ) // DAY_HOUR
					{
						// Forces Timestamp output even when the input is a java.sql.Date.
						addHMS = true;
						if( currentPositionInArray >= 2 ) 
							cal.add( Calendar.HOUR_OF_DAY, intervalValArray[1] );
						if( currentPositionInArray >= 1) 
							cal.add( Calendar.DAY_OF_MONTH, intervalValArray[0] );
					}
					else if( intervalType == 10011 ) // DAY_MINUTE
					{
						addHMS = true;
						if( currentPositionInArray >= 3 ) 
							cal.add( Calendar.MINUTE, intervalValArray[2] );
						if( currentPositionInArray >= 2) 
							cal.add( Calendar.HOUR_OF_DAY, intervalValArray[1] );
						if( currentPositionInArray >= 1 ) 
							cal.add( Calendar.DAY_OF_MONTH, intervalValArray[0] );
					}
					else if( intervalType == 10012 ) // DAY_SECOND
					{
						addHMS = true;
						if( currentPositionInArray >= 4 ) 
							cal.add( Calendar.SECOND, intervalValArray[3] );
						if( currentPositionInArray >= 3 ) 
							cal.add( Calendar.MINUTE, intervalValArray[2] );
						if( currentPositionInArray >= 2 )
							cal.add( Calendar.HOUR_OF_DAY, intervalValArray[1] );
						if( currentPositionInArray >= 1) 
							cal.add( Calendar.DAY_OF_MONTH, intervalValArray[0] );
					}
					else if( intervalType == 10013 ) // DAY_MICROSECOND
					{
						addHMS = true;
						if( currentPositionInArray >= 4 ) 
							cal.add( Calendar.SECOND, intervalValArray[3] );
						if( currentPositionInArray >= 3 ) 
							cal.add( Calendar.MINUTE, intervalValArray[2] );
						if( currentPositionInArray >= 2) 
							cal.add( Calendar.HOUR_OF_DAY, intervalValArray[1] );
						if( currentPositionInArray >= 1) 
							cal.add( Calendar.DAY_OF_MONTH, intervalValArray[0] );
						// When a microsecond part is present, the result comes straight from
						// addMicroSecond as a Timestamp. Without it, the code falls through to the
						// common tail.
						if( currentPositionInArray >= 5) 
							return addMicroSecond( cal, intervalValArray[4] );
					}
					else if( intervalType == 10014 ) // HOUR_MINUTE
					{
						addHMS = true;
						if( currentPositionInArray >= 2 ) 
							cal.add( Calendar.MINUTE, intervalValArray[1] );
						if( currentPositionInArray >= 1 ) 
							cal.add( Calendar.HOUR_OF_DAY, intervalValArray[0] );
					}
					else if( intervalType == 10015 ) // HOUR_SECOND
					{
						addHMS = true;
						if( currentPositionInArray >= 3 ) 
							cal.add( Calendar.SECOND, intervalValArray[2] );
						if( currentPositionInArray >= 2 ) 
							cal.add( Calendar.MINUTE, intervalValArray[1] );
						if( currentPositionInArray >= 1) 
							cal.add( Calendar.HOUR_OF_DAY, intervalValArray[0] );
					}
					else if( intervalType == 10016 ) // HOUR_MICROSECOND
					{
						addHMS = true;
						if( currentPositionInArray >= 3 ) 
							cal.add( Calendar.SECOND, intervalValArray[2] );
						if( currentPositionInArray >= 2 ) 
							cal.add( Calendar.MINUTE, intervalValArray[1] );
						if( currentPositionInArray >= 1) 
							cal.add( Calendar.HOUR_OF_DAY, intervalValArray[0] );
						if( currentPositionInArray >= 4) 
							return addMicroSecond( cal, intervalValArray[3] );
					}
					else if( intervalType == 10017 ) // MINUTE_SECOND
					{
						addHMS = true;
						if( currentPositionInArray >= 2 ) 
							cal.add( Calendar.SECOND, intervalValArray[1] );
						if( currentPositionInArray >= 1) 
							cal.add( Calendar.MINUTE, intervalValArray[0] );
					}
					else if( intervalType == 10018 ) // MINUTE_MICROSECOND
					{
						addHMS = true;
						if( currentPositionInArray >= 2 ) 
							cal.add( Calendar.SECOND, intervalValArray[1] );
						if( currentPositionInArray >= 1) 
							cal.add( Calendar.MINUTE, intervalValArray[0] );
						if( currentPositionInArray >= 3) 
							return addMicroSecond( cal, intervalValArray[2] );
					}
					else if( intervalType == 10019 ) // SECOND_MICROSECOND
					{
						addHMS = true;
						if( currentPositionInArray >= 1) 
							cal.add( Calendar.SECOND, intervalValArray[0] );
						if( currentPositionInArray >= 2 )
							return addMicroSecond( cal, intervalValArray[1] );
					}
				}
			}
			
			// For compound types, intervalVal stays 0 and none of these branches match, so only
			// the calendar changes above apply.
			if( intervalType == 10000 ) // YEAR
			{
				cal.add( Calendar.YEAR, intervalVal );
			}
			else if( intervalType == 10001 ) // QUARTER
			{
				// QUARTER is three months and WEEK is seven days. Calendar.add pins a month-end
				// overflow to the last valid day of the resulting month.
				cal.add( Calendar.MONTH, intervalVal*3 );
			}
			else if( intervalType == 10002 ) // MONTH
			{
				cal.add( Calendar.MONTH, intervalVal );
			}
			else if( intervalType == 10003 ) // WEEK
			{
				cal.add( Calendar.DATE, intervalVal*7 );
			}
			else if( intervalType == 10004 ) // DAY
			{
				cal.add( Calendar.DATE, intervalVal );
			}
			else if( intervalType == 10005 ) // HOUR
			{
				addHMS = true; 
				cal.add( Calendar.HOUR_OF_DAY, intervalVal );
			}
			else if( intervalType == 10006 ) // MINUTE
			{
				addHMS = true;
				cal.add( Calendar.MINUTE, intervalVal );
			}
			else if( intervalType == 10007 ) // SECOND
			{
				addHMS = true;
				cal.add( Calendar.SECOND, intervalVal );
			}
			else if( intervalType == 10008 ) // MICROSECOND
			{
				return addMicroSecond( cal, intervalVal );
			}
		}catch(Exception ex){
			// Discards any parse or range error and returns null for the whole add.
			return null;
		}
		
		if( addHMS ) 
			return new Timestamp( cal.getTime().getTime() );
		else
			return new java.sql.Date( cal.getTime().getTime() );
		
	}
	
	/**
	 * Adds the given microseconds to the calendar time, carrying whole seconds
	 * into the calendar, and returns the result as a timestamp.
	 */
	private Timestamp addMicroSecond( Calendar cal, int microSeconds )
	{
		// get the resulting timestamp. 1 second = 1000000 microsecond = 1000*1000*1000 nanoseconds
		Timestamp ts = new Timestamp(cal.getTimeInMillis());
		// The millisecond part is already in the nanos. Example: 250000000 nanos plus 800000 µs
		// gives 1050000000, which carries one second and leaves 50000000.
		long nanoAddition = ts.getNanos() + microSeconds * 1000L;
		
		// hold increments / subtractions for seconds
		int oneSecAdd = (int)(nanoAddition / 1000000000);
		int otherNanos = (int)(nanoAddition % 1000000000);
		
		// if negative, borrow one second to keep the nanoseconds positive
		if(otherNanos < 0){
			// Borrows one second to keep the nanos non-negative. Example: -300000000 gives
			// oneSecAdd -1 and 700000000 nanos.
			otherNanos += 1000000000;
			oneSecAdd--;
		}
		
		if( oneSecAdd != 0 ){
			cal.add( Calendar.SECOND, oneSecAdd );
			// setTime resets the nanos from the new millis, so setNanos must come after it.
			ts.setTime(cal.getTime().getTime());
		}
		ts.setNanos( otherNanos );
		
		return ts;
	}
	
	/**
	 * Represent this expression with ids as attribute names.
	 * @return a string representation of the expression.
	 */
	public String toString( Relation rel )
	{
		return "INTERVAL " + (valueExpr != null ? valueExpr.toString(rel) : "'" + value + "'") + " " + typeName(intervalType);
	}
	
	/**
	 * Returns the type as a String representation of the given interval type code
	 * @param type The code for the interval
	 */
	public static String typeName( int type )
	{
		// An unknown code gives "".
		switch( type )
		{
			case 10000:					return "YEAR";
			case 10001:					return "QUARTER";
			case 10002:					return "MONTH";
			case 10003:					return "WEEK";
			case 10004:					return "DAY";
			case 10005:					return "HOUR";
			case 10006:					return "MINUTE";
			case 10007:					return "SECOND";
			case 10008:					return "MICROSECOND";
			
			case 10009: 				return "YEAR_MONTH"; 
			case 10010: 				return "DAY_HOUR";
			case 10011: 				return "DAY_MINUTE";
			case 10012: 				return "DAY_SECOND";
			case 10013:					return "DAY_MICROSECOND";
			case 10014:					return "HOUR_MINUTE";
			case 10015:					return "HOUR_SECOND";
			case 10016:					return "HOUR_MICROSECOND";
			case 10017:					return "MINUTE_SECOND";
			case 10018:					return "MINUTE_MICROSECOND";
			case 10019:					return "SECOND_MICROSECOND";
			
			default: return "";
		}
	}
	
	/**
	 * Returns an array list of all the interval type codes.
	 */
	public static int[] getIntervalTypes()
	{
		// Covers every code that typeName names, but not in numeric order.
		return new int[]{ 10000, 10001, 10002, 10003, 10004, 10005, 10006, 10007,
						  10009, 10010, 10011, 10012, 10014, 10015, 
						  10017, 10008, 10013, 10016,
						  10018, 10019 };
	}

	/**
	 * Parses an interval string. A string with one component gives an HOUR interval,
	 * and one with two components an HOUR_MINUTE interval, holding the original string as its value.
	 * @param intervalString
	 * @return Returns null if the string is not supported or an exception occurrs.
	 */
	public static Interval parseInterval( String intervalString )
	{
		// Splits the string the same way add does. One component gives an HOUR interval and two
		// an HOUR_MINUTE interval that keeps the raw string. A string with no digits, such as ""
		// or ":", gives null.
		try
		{
			int[] intervalValArray = {0, 0, 0, 0, 0, 0};
			int currentPositionInArray = 0;
			String currentIntervalValString = "";

			boolean isMillis = false; // set when a '.' fraction part is present
			boolean ispositive = true;
			for( int pos = 0; pos < intervalString.length(); pos++ )
			{	
				char c = intervalString.charAt( pos );
				
				if( c == ' ' || c == ':' || c == '-' || c == '.' )
				{					
					if( currentIntervalValString.length() > 0 )
					{
						intervalValArray[currentPositionInArray++] = Integer.parseInt(currentIntervalValString);
					}				
					currentIntervalValString = "";
					
					if( c == '.')
						isMillis = true;
					
					// if interval was negative, then reverse the sign of the intervals
					if( c == '-' && pos == 0 )
					{
						ispositive = !ispositive;
					}
				}
				else
				{
					currentIntervalValString += c;
				}
			}
			if( currentIntervalValString.length() > 0 )
			{
				if( isMillis )
				{
					// get the value after the '.' as the fraction part
					intervalValArray[currentPositionInArray++] = Integer.parseInt(currentIntervalValString);
					// format the fraction into 6 decimal places for consistency
					for( int m = 0; m < 6 - currentIntervalValString.length(); m++ )
						intervalValArray[currentPositionInArray - 1] *= 10;
				}
				else
					intervalValArray[currentPositionInArray++] = Integer.parseInt(currentIntervalValString);
			}
			
			if( currentPositionInArray == 0 )
			{
				return null;
			}
			
			if( currentPositionInArray == 1 )
			{
				return new Interval( intervalString, 10005 );
			}		
			else if( currentPositionInArray == 2 )
			{
				return new Interval( intervalString, 10014 );
			}
			// other component counts are not supported
			return null;
		}
		catch( Exception ex ){
			return null;
		}
	}
	
	/**
	 * Given a timestamp string (yyyy-mm-dd hh:mm:ss.ms) and an interval type code,
	 * appends the closing string for HOUR (":00:00") or MINUTE (":00") intervals
	 * before the closing quote. Other interval types leave the timestamp unchanged.
	 * @param timestamp The timestamp string to be changed if neccesary
	 * @param intervalConstant The interval type code
	 * @return the original timestamp possibly with the appropriate changes
	 */
	public static String outputTimestamp( String timestamp, int intervalConstant )
	{
		// Index of the last character. An empty timestamp makes charAt throw for HOUR and MINUTE.
		int timestampLength = timestamp.length() - 1;
		String closingInterval = null;
		if( intervalConstant == 10005 )
		{
			closingInterval = ":00:00";
		}
		else if( intervalConstant == 10006 )
		{
			closingInterval = ":00";
		}		
		
		// if the timestamp doesnt need changing, return
		if( closingInterval == null )
			return timestamp;
		else
		{
			// A closing quote keeps the suffix inside it, so 'x' becomes 'x:00:00'. Without a
			// quote, x becomes x':00:00'.
			if( timestamp.charAt(timestampLength) == '\'' )
			{
				return timestamp.substring( 0, timestampLength ) + closingInterval + "'";
			}
			else
			{
				return timestamp + "'" + closingInterval + "'";
			}
		}
		
	}
}
