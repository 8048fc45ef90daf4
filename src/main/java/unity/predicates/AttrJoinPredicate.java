package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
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
 * This predicate is considered a attribute join predicate because any expressions
 * involve with the predicate must be a single attribute.
 */
public class AttrJoinPredicate extends JoinPredicate implements Serializable
{
    /**
     * Serialization version; changing it breaks reading predicates serialized with the old value.
     */
    private static final long serialVersionUID = 1L;

    private int[] attr1Locs;		// The attributes of first input involved in the join
    private int[] attr2Locs;		// The corresponding attributes, respectively, of second input involved in the join

    /**
     * Scratch buffer sized to the number of join attributes and reused by every getHashKey call,
     * so each call overwrites the values left by the previous one.
     */
    private Object[] vals;		// Arrays to store the values in the join attributes

    /**
     * Creates a join predicate object.
     * @param attr1Locs is an array representing the join attributes from input 1.
     * @param attr2Locs is an array representing the join attributes from input 2.
     * @param filterPredicate is residual predicate.
     */
    public AttrJoinPredicate(int[] attr1Locs, int[] attr2Locs, SelectionPredicate filterPredicate)
    {
        this.attr1Locs = attr1Locs;
        this.attr2Locs = attr2Locs;
        this.filterPredicate = filterPredicate;
        // Entries of attr1Locs and attr2Locs pair up by index. attr2Locs must be at least as long
        // as attr1Locs, since every loop runs over attr1Locs.length and indexes both arrays.
        vals = new Object[this.attr1Locs.length];
    }

    /**
     * Get the join attribute locations from the input 1 relation.
     * @return the join attribute locations from input 1.
     */
    public int[] getAttr1Locs() { return attr1Locs; }

    /**
     * Get the join attribute locations from the input 2 relation.
     * @return the join attribute locations from input 2.
     */
    public int[] getAttr2Locs() { return attr2Locs; }

    /**
     * Get the inverse predicate of the current predicate.
     */
    public JoinPredicate inversePredicate()
    {
        // Swaps the two sides so input 2 becomes the left input. The same filter object and
        // queryNode are shared, and the inverse flag is always set to true.
        JoinPredicate jp = new AttrJoinPredicate(attr2Locs, attr1Locs, filterPredicate);
        jp.queryNode = queryNode;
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
            // A NULL on either side fails the pair, so NULL never matches NULL. The residual
            // filter runs only after every attribute pair has compared equal. Any exception,
            // including one from the filter, is rethrown as an SQLException.
            for (int i=0; i<attr1Locs.length; i++)
            {
                Object o1 = tuple1.getObject(attr1Locs[i]);
                if (o1 == null)
                    return false;

                Object o2 = tuple2.getObject(attr2Locs[i]);
                if (o2 == null)
                    return false;

                if (!compare(o1, o2))
                    return false;
            }

            // With no residual filter, matching join attributes alone satisfy the join.
            if (filterPredicate == null)
                return true;
            else
                return evaluateFilter(tuple1, tuple2);
        }
        catch (Exception e)
        {
            throw new SQLException(UnityDriver.i18n.getString("AttrJoinPredicate.JoinError") + e);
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
            for (int i=0; i<attr1Locs.length; i++)
            {
                // Compares pairs in order, and the first pair that differs decides the result. A
                // value that is not Comparable throws ClassCastException, which is wrapped below.
                Comparable c1 = (Comparable) tuple1.getObject(attr1Locs[i]);
                Comparable c2 = (Comparable) tuple2.getObject(attr2Locs[i]);

                // NULL sorts before any value. When both values of a pair are NULL, the next pair
                // decides; if that was the last pair, the result is false. For example, (NULL, 1)
                // vs (NULL, 2) gives true.
                if (c1 == null || c2 == null)
                {
                    // NULL is less than anything
                    if (c1 == null && c2 != null)
                        return true;
                    else if (c1 != null && c2 == null)
                        return false;
                    // It does not impose order on the last attribute if both attributes are NULL
                    else if (c1 == null && c2 == null && i == attr1Locs.length - 1)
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
            throw new SQLException(UnityDriver.i18n.getString("AttrJoinPredicate.JoinError") + e);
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
        // Produces, for example, "R.a = S.b AND R.c = S.d" followed by " AND " and the filter.
        // With no join attributes, only the filter text remains.
        StringBuilder sb = new StringBuilder(250);

        if (attr1Locs.length > 0)
        {
            // Create the fully qualified join predicate
            sb.append(relation1.getAttribute(attr1Locs[0]).getFullName() + " = "
                + relation2.getAttribute(attr2Locs[0]).getFullName());

            for (int i=1; i<attr1Locs.length; i++)
                sb.append(" AND " + relation1.getAttribute(attr1Locs[i]).getFullName() + " = "
                    + relation2.getAttribute(attr2Locs[i]).getFullName());
        }

        // Append the fully qualified filter predicate to the end of the join predicate
        if (filterPredicate != null)
        {
            // The filter can refer to attributes of both inputs, so it is rendered against a
            // schema that merges relation2 into a Relation built from relation1.
            Relation mergedSchema = new Relation(relation1);
            mergedSchema.mergeRelation(relation2);

            if (sb.length() > 0)
                sb.append(" AND ");

            sb.append(filterPredicate.toString(mergedSchema));
        }

        return sb.toString();
    }

    /**
     * Hash the join attributes from input 1.
     * @param tuple is input tuple.
     * @return the hash key from the attributes of the input relation.
     */
    public int getHashKeyInput1(Tuple tuple) throws SQLException
    {
        return getHashKey(tuple, attr1Locs);
    }

    /**
     * Hash the join attributes from input 2.
     * @param tuple is input tuple.
     * @return the hash key from the attributes of the input relation.
     */
    public int getHashKeyInput2(Tuple tuple) throws SQLException
    {
        return getHashKey(tuple, attr2Locs);
    }

    /**
     * Hash the join attributes from an input.
     * @param tuple is input tuple.
     * @return the hash key from the attributes of the input relation.
     */
    private int getHashKey(Tuple tuple, int[] inputs)
        throws SQLException
    {
        for (int i=0; i<inputs.length; i++)
        {
            // Status byte 1 marks a tuple whose key contains a NULL. The returned 0 is then not a
            // real hash, so callers must check the status before using it. Status 0 means the hash
            // is valid.
            vals[i] = tuple.getObject(inputs[i]);

            if (vals[i] == null)
            {
                // A NULL value indicates that no hashkey can be generated from the attributes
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
        // Always true because every attribute pair is joined by equality.
        return true;
    }
}
