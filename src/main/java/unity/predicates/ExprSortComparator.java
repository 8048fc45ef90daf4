/*
 * Orders rows by a list of expressions, each with its own ascending or descending flag. The first
 * expression decides the order, and the next one is used only on a tie. Rows may be Tuples or raw
 * value arrays. Nulls sort before values when ascending and after them when descending. Mixed
 * numeric types are compared as doubles if either side is a Double, Float or BigDecimal, and as
 * longs otherwise. Other mixed types go through Predicate.convertTypes. The two toString forms
 * print the sort keys either as numbered placeholders or with names taken from a relation.
 */
package unity.predicates;

import java.math.BigDecimal;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.jdbc.UnityDriver;

public class ExprSortComparator extends SortComparator
{
	private Expression[] expressions;
	
	public ExprSortComparator(Expression[] expressions, boolean[] sortAsc)
	{
		this.expressions = expressions;
		this.sortAsc = sortAsc;
		// numAttrs comes from expressions, and sortAsc is indexed by the same key positions, so
		// sortAsc needs at least this many flags.
		numAttrs = expressions.length;
	}
	
        public int sqlcompare(Object o1, Object o2) throws SQLException
        {
                // Rows come as Tuples or, from TableFunction partitions, as value arrays.
                Tuple tuple1 = o1 instanceof Tuple ? (Tuple) o1 : new Tuple((Object[]) o1, null);
                Tuple tuple2 = o2 instanceof Tuple ? (Tuple) o2 : new Tuple((Object[]) o2, null);

                for (int i = 0; i < numAttrs; i++)
                {
						Comparable val1 = (Comparable)expressions[i].evaluate(tuple1);
						Comparable val2 = (Comparable)expressions[i].evaluate(tuple2);
						
                        // When both values are null the key counts as equal and the loop moves on;
                        // when only one is null, the order is decided at once.
                        if ((val1 == null) || (val2 == null))
                        {
                                if ((val1 != null) || (val2 != null))
                                {
                                        // Example: val1 null and val2 5, sorting ascending, gives
                                        // -1, so the null row comes first; sorting descending
                                        // flips this to 1.
                                        int result = 1;

                                        if (val1 == null)
                                                result = -1;
                                        // Nulls sort first ascending and last descending
                                        if (!sortAsc[i])
                                                result = -1*result;
                                        return(result);
                                }
                        }
                        else
                        {
                                // compareVals may return any magnitude, so the result is reduced
                                // to 1 or -1 and reversed for descending keys; 0 falls through to
                                // the next key.
                                int result = compareVals(val1, val2);

                                if (sortAsc[i])
                                {
                                        if (result > 0)
                                                return 1;
                                        if (result < 0)
                                                return -1;
                                }
                                else
                                {
                                        if (result < 0)
                                                return 1;
                                        if (result > 0)
                                                return -1;
                                }
                        }
                }
                // Every key tied, so the two rows are equal for sorting.
                return 0;
        }

        public String toString()
        {
                StringBuilder buff = new StringBuilder(100);

                // expressions[0] and sortAsc[0] are read without a check, so at least one sort key
                // is expected.
                buff.append("Expr0");	// TODO: Add attribute names
                if (sortAsc[0])
                        buff.append(" ASC");
                else
                        buff.append(" DESC");
                for (int i=1; i<expressions.length; i++)
                {
                        buff.append(", Expr" + i);

                        if (sortAsc[i])
                                buff.append(" ASC");
                        else
                                buff.append(" DESC");
                }

                return buff.toString();
        }

        public String toString(Relation relation)
        {
                StringBuffer buff = new StringBuffer(100);

                // Same layout as toString(), but each key is printed by the expression's own
                // toString(relation).
                buff.append(expressions[0].toString(relation));
                if (sortAsc[0])
                        buff.append(" ASC");
                else
                        buff.append(" DESC");
                for (int i=1; i<expressions.length; i++)
                {
                        buff.append(", " + expressions[i].toString(relation));

                        if (sortAsc[i])
                                buff.append(" ASC");
                        else
                                buff.append(" DESC");
                }

                return buff.toString();
        }

        /**
         * Compares 2 values for sorting.
         *
         * @param compValue1 value 1 to compare
         * @param compValue2 value 2 to compare
         * @return  a negative value if value1 is less than value2, <code>0</code>
         * if the values are equal, a positive value if value1 is greater than value2.
         * @throws SQLException if an error occurs while converting values.
         */
        public int compareVals(Object compValue1, Object compValue2) throws SQLException
        {
                try
                {
                        // Same-class values use their own compareTo; for example, Strings compare
                        // lexically with no trailing-space padding, unlike Equal.compareStrings.
                        if (compValue1.getClass() == compValue2.getClass())
                                return ((Comparable) compValue1).compareTo((Object) compValue2);
                        else if ((compValue1 instanceof Number) && (compValue2 instanceof Number))
                        {
                                // Example: Integer 3 against Double 2.5 goes to
                                // Double.compare(3.0, 2.5) and returns a positive value, while
                                // Integer 3 against Long 3 uses Long.compare and returns 0.
                                if ((compValue1 instanceof Double) ||
                                        (compValue1 instanceof BigDecimal) ||
                                        (compValue1 instanceof Float) ||
                                        (compValue2 instanceof Double) ||
                                        (compValue2 instanceof BigDecimal) ||
                                        (compValue2 instanceof Float))
                                {
                                        return Double.compare(((Number) compValue1).doubleValue(), ((Number) compValue2).doubleValue());
                                }
                                else
                                        return Long.compare(((Number) compValue1).longValue(), ((Number) compValue2).longValue());
                        }
                        else
                        {
                                // Non-numeric pairs of different classes are first converted to a
                                // common type by Predicate.convertTypes.
                                Object[] compareVals = Predicate.convertTypes(compValue1, compValue2);

                                return((Comparable) compareVals[0]).compareTo((Object) compareVals[1]);
                        }
                }
                catch (Exception e)
                {
                        // Any failure, including a ClassCastException from compareTo, is rethrown
                        // as an SQLException that names both values and their classes.
                        throw new SQLException("Error in comparison during sort: " + compValue1 +
                                                " (" + (compValue1 == null ? null : compValue1.getClass()) + ") > " +
                                                compValue2 + " (" +
                                                (compValue2 == null ? null : compValue2.getClass()) +
                                                ") " + UnityDriver.i18n.getString("Error") + e);
                }
        }

        /**
         * Helper method to get the first expression value.
         *
         * @param tuple tuple used in evaluating the expression.
         * @return  value of evaluating the expression.
         * @throws SQLException if an error occurs while evaluating expression.
         */
        public Object evaluateFirstExpression(Tuple tuple) throws SQLException
        {
                // Returns null when there are no expressions, so a null result can mean either
                // that there is no key or that the key value is null.
                if ((expressions != null) && (expressions.length >= 1))
                        return expressions[0].evaluate(tuple);
                else
                        return null;
        }

}
