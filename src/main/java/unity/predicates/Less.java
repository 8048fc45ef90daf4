package unity.predicates;

import java.math.BigDecimal;
import java.sql.SQLException;

import unity.jdbc.UnityDriver;

/**
 * This class implements the less-than predicate used by the where-clause processor.
 * At this level, it is assumed that the value comparisons are done between
 * objects of the same class type.  The single method in this class can be
 * used to compare mixed type objects (only dealing with numeric and string
 * types that are consistent with the implementation in the engine).
 */
public class Less extends Predicate
{
    private static final long serialVersionUID = 1L;

    /**
     * This is a predicate to compare two expressions.  If the left-hand side
     * object is smaller than the right-hand side object return true, else false.
     * @param left is left-hand side predicate object.
     * @param right is right-hand side predicate object.
     * @return true if left value is smaller than the right object, else false.
     */
    public boolean evaluate(Object left, Object right)
        throws SQLException
    {
        try
        {
            // Any NULL operand yields false, so neither x < NULL nor NULL < x holds.
            if (right == null) return false;
            if (left == null) return false;

            // A Double, Float or BigDecimal on either side makes both compare as doubles;
            // otherwise both compare as longs. For example, Integer 2 vs Double 2.5 gives 2.0 <
            // 2.5, which is true.
            if (left instanceof Number && right instanceof Number)
            {
                // If either of them is NULL, any comparision should return false

                if ((left instanceof Double)  || (left instanceof BigDecimal)  || (left instanceof Float) ||
                    (right instanceof Double) || (right instanceof BigDecimal) || (right instanceof Float))
                    return((Number) left).doubleValue() < ((Number) right).doubleValue();
                else
                    return ((Number) left).longValue() < ((Number) right).longValue();
            }

            // Same class: compares directly. Other mixed types go through convertTypes, and its
            // first result is compared with its second.
            if (left.getClass() == right.getClass())
                return ((Comparable)left).compareTo(right) < 0;

            Object[] common = convertTypes(left, right);
            return ((Comparable) common[0]).compareTo(common[1]) < 0;
        }
        catch (Exception e)
        {
            throw new SQLException(UnityDriver.i18n.getString("Less.ErrorComparison") + left + " ("
                + (left == null ? null : left.getClass()) + ") > " + right + " (" + (right == null ? null : right.getClass())
                + ") " + UnityDriver.i18n.getString("Error") + e);
        }
    }

	public String toString()
    {
		return "<";
	}
}
