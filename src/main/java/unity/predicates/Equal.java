package unity.predicates;

import java.math.BigDecimal;
import java.sql.SQLException;

public class Equal extends Predicate
{
	private static final long serialVersionUID = 1L;
	
	/*
	 *	Return whether the given values are equal to one another
	 */
	public boolean evaluate(Object val1, Object val2) throws SQLException
	{
		return isEqual(val1, val2);
	}

        public String toString()
        {
                return "=";
        }
        /**
         * Compares 2 values to see if they are equal.
         *
         * @param val1 value 1 to compare
         * @param val2 value 2 to compare
         * @return  <code>true</code> if the values are equal.
         * @throws SQLException if an error occurs while converting values.
         */
        public static boolean isEqual(Object val1, Object val2) throws SQLException
        {
                // Null equals nothing, not even another null.
                if (val1 == null)
                        return false;
                if (val2 == null)
                        return false;

                // Same-class values skip conversion. Strings get padded comparison, BigDecimals
                // compareTo (1.0 equals 1.00); others use equals.
                if (val1.getClass() == val2.getClass())
                {
                        if (val1 instanceof String)
                                return compareStrings((String)val1, (String)val2);
                        else if (val1 instanceof BigDecimal)
                                return ((BigDecimal) val1).compareTo((BigDecimal) val2) == 0;
                        else
                                return (val1.equals(val2));
                }

                 if ((val1 instanceof Number) && (val2 instanceof Number))
                 {
                         // Any Double, Float or BigDecimal operand forces a double comparison:
                         // Integer 2 equals Double 2.0. Otherwise longs are compared: Integer 5
                         // equals Long 5.
                         if ((val1 instanceof Double) ||
                                 (val1 instanceof BigDecimal) ||
                                 (val1 instanceof Float) ||
                                 (val2 instanceof Double) ||
                                 (val2 instanceof BigDecimal) ||
                                 (val2 instanceof Float))
                         {
                                 return (((Number) val1).doubleValue() == ((Number) val2).doubleValue());
                         }
                         else
                                 return (((Number) val1).longValue() == ((Number) val2).longValue());
                 }
                 else
                 {
                         // Mixed non-numeric types go through Predicate.convertTypes and the
                         // results are compared with equals.
                         Object[] compareVals = Predicate.convertTypes(val1, val2);

                         return ((Comparable) compareVals[0]).equals((Object) compareVals[1]);
                 }
        }

        /**
         * Compares two Strings and takes into account that they may be of different
         * length by padding the shorter one with trailing spaces.
         *
         * @param compValue1 value 1 to compare
         * @param compValue2 value 2 to compare
         * @return  <code>true</code> if the values are equal.
         */
        public static boolean compareStrings(String compValue1, String compValue2)
        {
                String  comp1, comp2;

                comp1 = compValue1;
                comp2 = compValue2;
                int comp1Length = comp1.length();
                int comp2Length = comp2.length();

                // Trailing spaces are ignored, leading ones are not. Example: "ab" is padded to
                // "ab  " and matches it, but not "  ab".
                if (comp1Length != comp2Length)
                {
                        if (comp1Length > comp2Length)
                                comp2 = String.format("%1$-" + comp1Length + "s", comp2);
                        else
                                comp1 = String.format("%1$-" + comp2Length + "s", comp1);
                }

                return (comp1.equals(comp2));
        }
}
