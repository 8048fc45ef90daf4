package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * 
 * T-SQL <i>datepart</i> evaulation when performing datepart arithmetic.<br>
 * <u>T-SQL can handle the following:</u><br><br>
 * 
 * year | yy<br>
 * quarter | qq<br>
 * month | mm<br>
 * dayofyear | dy<br>
 * day | dd<br>
 * week | ww<br>
 * weekday | dw<br>
 * hour | hh<br>
 * minute | mi<br>
 * second | ss<br>
 * millisecond | ms<br><br>
 * 
 * 
 * <u>MySQL datepart tokens that can be converted to T-SQL:</u><br><br>
 * 
 * year | yy<br>
 * month | mm<br>
 * day | dd<br>
 * dayofyear | dy<br>
 * week | ww<br>
 * weekday | dw<br>
 * hour | hh<br>
 * minute | mi<br>
 * second | ss<br><br>
 * 
 * 
 * <u>T-SQL datepart arithmetic can use the following datepart tokens as defined by MySQL:</u><br><br>
 * 
 * year | yy - YEAR<br>
 * quarter | qq - QUARTERS<br>
 * month | mm - MONTHS<br>
 * dayofyear | dy - DAYS<br>
 * day | dd - DAYS<br>
 * week | ww - WEEKS<br>
 * weekday | dw - DAYS<br>
 * hour | hh - HOURS<br>
 * minute | mi - MINUTES<br>
 * second | ss - SECONDS<br>
 * millisecond | ms - MILLISECONDS<br>
 * 
 * Note that day of year and day of week are both treated as days.<br>
 */

public class F_Datediff extends Expression
{








		private static final long serialVersionUID = 1L;
		private Expression datepart;
		private Expression startdate;
		private Expression enddate;
		
		public F_Datediff(Expression datepart, Expression startdate, Expression enddate)
		{
			this.datepart = datepart;
			this.startdate = startdate;
			this.enddate = enddate;
		}

		
		public Object evaluate(Tuple t) throws SQLException
		{		
			// A null startdate, enddate or datepart gives null.
			Object startdate = this.startdate.evaluate(t);
			if (startdate == null) return null;                  //null in -> null out.
			
			Object enddate = this.enddate.evaluate(t);
			if(enddate == null) return null;				 //if enddate is null, return null
			
			Object datepart = this.datepart.evaluate(t);
			if(datepart == null) return null;               //so is this, return null
						
			// convert java Date to Calendar
			Calendar sdate = new GregorianCalendar();
			// Both values are cast to Date, so a non-Date input throws ClassCastException.
			sdate.setTime((Date)startdate);
			
			// Both calendars use the default time zone. Adding each date's own offset makes the
			// difference follow local wall-clock time. From 00:00 to 12:00 on a day when clocks
			// move forward one hour, the raw gap is 11 hours, but this gives 12.
			Calendar edate = new GregorianCalendar();
			edate.setTime((Date)enddate);
			
			//difference in milliseconds, with each date shifted by its time zone offset
			long milliseconds = (edate.getTimeInMillis() + edate.getTimeZone().getOffset(edate.getTimeInMillis())) 
					                       - (sdate.getTimeInMillis() + sdate.getTimeZone().getOffset(sdate.getTimeInMillis()));
			
			String part = datepart.toString(); //get String representation.  note - don't call toString() on startdate, enddate!
			                                   //doing so would convert the object to String, and we DON'T WANT THAT!
			
			if(part.equals("year") || part.equals("yy"))
			{
				// Only the year fields are compared, so Dec 31 to Jan 1 of the next year counts as
				// 1.
				return edate.get(Calendar.YEAR) - sdate.get(Calendar.YEAR);
			}
			else if(part.equals("quarter") || part.equals("qq"))
			{
				int quarters = edate.get(Calendar.YEAR) - sdate.get(Calendar.YEAR); 
				return (quarters * 4) + (edate.get(Calendar.MONTH) / 3 - sdate.get(Calendar.MONTH) / 3);
			}
			else if(part.equals("month") || part.equals("mm"))
			{
				int years = edate.get(Calendar.YEAR) - sdate.get(Calendar.YEAR);
				int months = edate.get(Calendar.MONTH) - sdate.get(Calendar.MONTH);
				
				// Days are ignored, so Jan 31 to Feb 1 counts as 1 month.
				return (years * 12) + months;
			}
			else if(part.equals("dayofyear") ||
					part.equals("dy") ||
					part.equals("day") ||
					part.equals("dd") ||
					part.equals("dayofweek") ||
					part.equals("dw"))
			{
				// Long division truncates toward zero, so a partial day counts as 0. An enddate
				// before the startdate gives a negative result; for example, -36 hours gives -1.
				return milliseconds / 86400000; //get days by dividing milliseconds by 86400000 ms/day
			}
			else if(part.equals("week") || part.equals("ww"))
			{
				return milliseconds / 604800000; //get weeks by dividing milliseconds by 604800000 ms/wk
			}
			else if(part.equals("hour") || part.equals("hh"))
			{
				return milliseconds / 3600000; //get hours by dividing milliseconds by 3600000 ms/hr
			}
			else if(part.equals("minute") || part.equals("mi"))
			{
				return milliseconds / 60000;  //get minutes by dividing milliseconds by 60000 ms/min
			}
			else if(part.equals("second") || part.equals("ss"))
			{
				return milliseconds / 1000;   //get seconds by dividing milliseconds by 1000 ms/sec
			}
			else if(part.equals("millisecond") || part.equals("ms"))
			{
				// The time units return a Long, while year, quarter and month return an Integer.
				return milliseconds;          //milliseconds are base, so return number of milliseconds
			}
					
			return null; // unknown datepart
		}

		
		public int getReturnType()
		{
			return Types.INTEGER;
		}

		
		public static int[] getParamListTypes()
		{
			return new int[]{Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP};
		}

		public static String getFunctionName()
		{
			return "DATEDIFF";
		}

		/**
		 * Generate String representation of this function.
		 */
		public String toString(Relation r)
		{
			return "DATEDIFF(" + datepart.toString(r) + ", " + startdate.toString(r) + ", " + enddate.toString(r) + ")";
		}

	}
