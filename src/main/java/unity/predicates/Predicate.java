/*
 * Base for binary value comparisons: subclasses implement evaluate, and convertTypes coerces a
 * mixed pair, such as a Date against a String, to matching types.
 */
package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import unity.util.StringFunc;

public abstract class Predicate implements Serializable {
	private static final long serialVersionUID = 1L;
	public Predicate()  {
	}

	public abstract boolean evaluate(Object obj1, Object obj2) throws SQLException;

	/**
	 * Converts two types (Date, String, number etc types) and then returns them (Used for Dates and Strings)
	 */
	public static Object[] convertTypes(Object obj1, Object obj2) throws SQLException {
		Object left = obj1;
		Object right = obj2;
		if ( (left instanceof Date)  && (right instanceof Date) ) {
			left = new Date( ( (Date) left ).getTime() ); 
			right = new Date( ( (Date) right ).getTime() );
		} else if ( ( (left instanceof Date) || (right instanceof Date) ) ) {
			// With one Date, the other value's text is parsed as a date; if that yields null, the
			// Date is formatted as a yyyy-MM-dd HH:mm:ss string, so both sides match in kind.
			if ( left instanceof Date ) {
				Date l_date = (Date) StringFunc.convertStringToDate( right.toString() ).value;
				if(l_date != null)
					right = l_date;
				else
					left = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(left);
			} else if ( right instanceof Date ) {
				Date l_date = (Date) StringFunc.convertStringToDate( left.toString() ).value;
				if(l_date != null)
					left = l_date;				
				else
					right = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(right);
			}
		} else if ( (left instanceof String)  || (right instanceof String) ) {
			// Otherwise a single String side turns the other into its toString, so 5 against "5"
			// yields "5" and "5".
			if ( left instanceof String )
				right = right.toString();
			else 
				left = left.toString();
		}
		return new Object[] { left,right };
	}
}
