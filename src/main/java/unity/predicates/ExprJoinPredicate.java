package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.jdbc.UnityDriver;
import unity.util.HashFunc;

/**
 * This predicate class is used to store the join conditions for two inputs.
 * The hashing capability provides a performance boost when evaluating the join
 * condition.  The implementation provides methods to determine if two
 * tuples are equal given the join condtion.  It also provides support to get
 * a hash key for a tuple and to determine if the join condition is satified
 * for two tuples given their respective hash key.
 *
 * This predicate is considered an expression join predicat because expressions
 * can consist of one or more attributes.
 */
public class ExprJoinPredicate extends JoinPredicate implements Serializable
{
    /**
     * Serialization version; changing it breaks reading predicates serialized with the old value.
     */
    private static final long serialVersionUID = 1L;

    private Expression[] exps1;		// Left-hand side expressions of the join predicate
    private Expression[] exps2;		// Right-hand side expressions of the join predicate

    /**
     * Scratch buffer sized to the number of join expressions and reused by every getHashKey call,
     * so each call overwrites the previous values.
     */
    private Object[] vals;		// Arrays to store the values in the join expressions

    /**
     * Creates a join predicate object.
     * @param exps1 is an array representing the left-hand side join expressions.
     * @param exps2 is an array representing the right-hand side join expressions.
     * @param filterPredicate is residual predicate.
     */
    public ExprJoinPredicate(Expression[] exps1, Expression[] exps2, SelectionPredicate filterPredicate)
    {
        this.exps1 = exps1;
        this.exps2 = exps2;
        this.filterPredicate = filterPredicate;
        // exps1 and exps2 pair up by index. exps2 must be at least as long as exps1, because loops
        // run over exps1.length and index both arrays.
        vals = new Object[this.exps1.length];
    }

    /**
     * Get the inverse predicate of the current predicate.
     */
    public JoinPredicate inversePredicate()
    {
        // Swaps the left and right expressions, shares the same filter object, and always marks
        // the result as inverse.
        JoinPredicate jp = new ExprJoinPredicate(exps2, exps1, filterPredicate);
        jp.inverse = true;
        return jp;
    }

    /**
     * This is a predicate to test two tuples for equality.
     * 
     * @param tuple1 is tuple from first input.
     * @param tuple2 is tuple from second input.
     */
    public boolean isEqual(Tuple tuple1, Tuple tuple2)
        throws SQLException
    {
        try
        {
            // Each expression is evaluated against its own side's tuple. A NULL result on either
            // side fails the join, so NULL never equals NULL. The filter is checked only after all
            // expression pairs match, and any exception becomes an SQLException.
            for (int i=0; i<exps1.length; i++)
            {
                Object o1 = exps1[i].evaluate(tuple1);
                if (o1 == null)
                    return false;

                Object o2 = exps2[i].evaluate(tuple2);
                if (o2 == null)
                    return false;

                if (!compare(o1, o2))
                        return false;
            }

            // With no residual filter, matching expression values alone satisfy the join.
            if (filterPredicate == null)
                return true;
            else
                return evaluateFilter(tuple1, tuple2);
        }
        catch (Exception e)
        {
            throw new SQLException(UnityDriver.i18n.getString("JoinPredicate.ComparatorError") + e);
        }
    }

    /**
     * Different the join tuples in order from small to large.
     * @param tuple1 is tuple from the first input.
     * @param tuple2 is tuple from the second input.
     * @return true if tuple1 is less than tuple2, false otherwise.
     */
    public boolean isLessThan(Tuple tuple1, Tuple tuple2) throws SQLException
    {
        try
        {
            for (int i=0; i<exps1.length; i++)
            {
                // Expression values are compared pair by pair, and the first differing pair
                // decides. A result that is not Comparable throws ClassCastException, which is
                // wrapped below.
                Comparable c1 = (Comparable) exps1[i].evaluate(tuple1);
                Comparable c2 = (Comparable) exps2[i].evaluate(tuple2);

                // NULL sorts before any value. When both values are NULL, the next pair decides;
                // if that was the last pair, the result is false. For example, (NULL, 5) vs (NULL,
                // 7) gives true.
                if (c1 == null || c2 == null)
                {
                    // NULL is less than anything
                    if (c1 == null && c2 != null)
                        return true;
                    else if (c1 != null && c2 == null)
                        return false;
                    // It does not impose order on the last attribute if both attributes are NULL
                    else if (c1 == null && c2 == null && i == exps1.length - 1)
                        return false;
                }
                else
                {
                    int recult = c1.compareTo(c2);
                    if (recult != 0)
                        return recult < 0;
                }
            }
            // All pairs equal means not less than, so the ordering is strict.
            return false;
        }
        catch (Exception e)
        {
            throw new SQLException(UnityDriver.i18n.getString("JoinPredicate.ComparatorError") + e);
        }
    }

    /**
     * Generates the string representation of this predicate.
     * @param relation1 is the first relation that is to be joined.
     * @param relation2 is the second relation that is to be joined.
     * @return fully qualified join condition and predicate.
     */
    public String toString(Relation relation1, Relation relation2)
    {
        // Produces, for example, "exp1 = exp2 AND exp3 = exp4", with " AND " and the filter
        // appended. Each expression is rendered against its own side's relation.
        StringBuilder sb = new StringBuilder(250);

        if (exps1.length > 0)
        {
            // Create the fully qualified join predicate
            sb.append(exps1[0].toString(relation1) + " = "
                + exps2[0].toString(relation2));

            for (int i=1; i<exps1.length; i++)
                sb.append(" AND " + exps1[i].toString(relation1) + " = "
                    + exps2[i].toString(relation2));
        }

        // Append the fully qualified filter predicate to the end of the join predicate
        if (filterPredicate != null)
        {
            // The filter may use attributes from both sides, so it is rendered against relation2
            // merged into a Relation built from relation1.
            Relation mergedSchema = new Relation(relation1);
            mergedSchema.mergeRelation(relation2);

            if (sb.length() > 0)
                sb.append(" AND ");

            sb.append(filterPredicate.toString(mergedSchema));
        }

        return sb.toString();
    }

    /**
     * Hash the join expressions from input 1.
     * @param tuple is input tuple.
     * @return the hash key from the expressions of the input relation.
     */
    public int getHashKeyInput1(Tuple tuple)
        throws SQLException
    {
        return getHashKey(tuple, exps1);
    }

    /**
     * Hash the join expressions from input 2.
     * @param tuple is input tuple.
     * @return the hash key from the expressions of the input relation.
     */
    public int getHashKeyInput2(Tuple tuple) throws SQLException
    {
        return getHashKey(tuple, exps2);
    }

    /**
     * Evaluates the expression from the specified expression index.
     * @param side is 1 for the left-side expression; 2 for the right-side expression.
     * @param expressionIndex is the index of the expression
     * @param tuple is the input tuple.
     * @return the value from evaluating the expression.
     */
    public Object evaluteExpression(int side, int expressionIndex, Tuple tuple) throws SQLException
    {
        // Any side other than 1 selects the right-hand expressions. An out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        if (side == 1)
            return exps1[expressionIndex].evaluate(tuple);
        else
            return exps2[expressionIndex].evaluate(tuple);
    }

    /**
     * Gets the expression from the specified expression index.
     * @param side is the left-side or right-side join expression.
     * @param expressionIndex is the join expression index.
     * @return the expression at the specified index.
     */
    public Expression getExpression(int side, int expressionIndex)
        throws SQLException
    {
        // Any side other than 1 selects the right-hand side. The stored expression itself is
        // returned, not a copy.
        if (side == 1)
            return exps1[expressionIndex];
        else
            return exps2[expressionIndex];
    }

    /**
     * Method to get a string representation of the expression index.
     * @param side is 1 for left-hand side expression; 2 for right-hand side expression.
     * @param expressionIndex is index in the expression array.
     * @return the expression attribute.
     */ 
    public String toString(int side, int expressionIndex)
        throws SQLException
    {
        // Renders the first child of the expression, not the expression itself. Any side other
        // than 1 selects the right-hand side.
        if (side == 1)
            return exps1[expressionIndex].getChild(0).toString();
        else
            return exps2[expressionIndex].getChild(0).toString();
    }

    /**
     * Hash the join expressions of a tuple.
     * @param tuple is input tuple.
     * @return the hash key from the expressions of the input relation.
     */
    private int getHashKey(Tuple tuple, Expression[] exps)
        throws SQLException
    {
        // Get the values of each expression in order to calculate the hashkey
        for (int i=0; i<exps.length; i++)
        {
            // Status byte 1 marks a tuple whose key evaluates to NULL. The 0 returned then is not
            // a real hash, so callers must check the status first. Status 0 means the hash is
            // valid.
            vals[i] = exps[i].evaluate(tuple);

            if (vals[i] == null)
            {
                // A NULL value indicates that no hashkey can be generated from the expressions
                tuple.setStatus((byte) 1);
                return 0;
            }
        }

        tuple.setStatus((byte) 0);
        return HashFunc.hash(vals);
    }

    /**
     * Indicates whether the join condition is an equal-join.
     * @return true if the join condition is equi-join; otherwise false.
     */
    public boolean isEquiJoin()
    {
        // Always true because every expression pair is joined by equality.
        return true;
    }
}
