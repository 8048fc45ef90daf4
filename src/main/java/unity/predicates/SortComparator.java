package unity.predicates;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Comparator;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.StringFunc;

/**
 * This predicate class is used to store and evaluate the
 * sort properties of tuples.  Sort properties are the attributes
 * that are involve in sorting and the sorting order.
 */
public class SortComparator implements Comparator<Object>
{
    /**
     * Positions into each row's values array. sortAsc is parallel to it, and earlier keys take
     * precedence.
     */
    protected int[] attrLocs;		// Attribute locations to sort
    protected boolean[] sortAsc;	// The sorting order of the attributes in _attrLocs_
    protected int numAttrs;		// Number of attributes to sort

    // Default constructor
    public SortComparator()
    {
    }

    /**
     * Constrcutor to init data members.
     */
    public SortComparator(int[] attrLocs, boolean[] sortAsc)
    {
        this.attrLocs = attrLocs;
        this.sortAsc = sortAsc;
        // numAttrs comes from attrLocs, so sortAsc must be at least as long.
        numAttrs = attrLocs.length;
    }

    /**
     * Consturct a sort comparator object using two sort comparators.
     * @param sortComparator1 is the first sort comparator.
     * @param sortComparator2 is the second sort comparator.
     */
    public SortComparator(SortComparator sortComparator1, SortComparator sortComparator2)
    {
        // Concatenates the keys so the first comparator's keys decide first. For example, keys [2
        // ASC] and [0 DESC] give attrLocs [2, 0] with sortAsc [true, false].
        numAttrs = sortComparator1.numAttrs + sortComparator2.numAttrs;

        attrLocs = new int[numAttrs];
        sortAsc = new boolean[numAttrs];

        System.arraycopy(sortComparator1.attrLocs, 0, attrLocs, 0, sortComparator1.numAttrs);
        System.arraycopy(sortComparator2.attrLocs, 0, attrLocs, sortComparator1.numAttrs, sortComparator2.numAttrs);
        System.arraycopy(sortComparator1.sortAsc, 0, sortAsc, 0, sortComparator1.numAttrs);
        System.arraycopy(sortComparator2.sortAsc, 0, sortAsc, sortComparator1.numAttrs, sortComparator2.numAttrs);
    }

    /**
     * This method compares two objects using the sortOrder.
     * @param obj1 is the first object to compare.
     * @param obj2 is the second object to compare.
     * @return -1 if obj1 < obj2, 0 if they are same, and 1 if obj1 > obj2.
     */
    public int compare(Object obj1, Object obj2)
    {
    	try
    	{
    		// Comparator.compare cannot throw a checked exception, so an SQLException makes the
    		// pair compare as equal.
    		return sqlcompare(obj1,obj2);
    	}
    	catch (SQLException e)
    	{
    		return 0;
    	}
    }

    /**
     * This method compares two objects using the sort order.
     * @param obj1 is the first object to compare.
     * @param obj2 is the second object to compare.
     * @return -1 if obj1 < obj2, 0 if they are same, and 1 if obj1 > obj2.
     */
    public int sqlcompare(Object obj1, Object obj2)
        throws SQLException
    {
        Object[] values1 = null;
        Object[] values2 = null;

        if (obj1 instanceof Tuple)
            values1 = ((Tuple) obj1).getValues();
        else if (obj1 instanceof Object[])
            values1 = (Object[]) obj1;

        if (obj2 instanceof Tuple)
            values2 = ((Tuple) obj2).getValues();
        else if (obj2 instanceof Object[])
            values2 = (Object[]) obj2;

        // Inputs that are neither a Tuple nor an Object[], or rows of different lengths, always
        // compare as 1.
        if (values1 == null || values2 == null)
            return 1;
        else if (values1.length != values2.length)
            return 1;
        else
        {
            for (int i=0; i<numAttrs; i++)
            {
                Object value1 = values1[attrLocs[i]];
                Object value2 = values2[attrLocs[i]];

                Comparable comp1 = (Comparable) value1;
                Comparable comp2 = (Comparable) value2;

                // NULL sorts first in ascending order and last in descending order. Two NULLs tie,
                // and the next key decides.
                if (comp1 == null || comp2 == null)
                {
                    if (comp1 == comp2)
                    	continue;

                    int compare = 1;
                    if (comp1 == null)
                    	compare = -1;

                    if (!sortAsc[i])
                    	compare = -1 * compare;

                    return compare;
                }

                // Mixture case sensitive string comparison should follow the ANSI SQL specification
                int compare;
                // The string comparison is chosen from value1's type only.
                if (value1 instanceof String)
                    compare = StringFunc.compareStringsANSI(comp1.toString(), comp2.toString());
                // numbers of two classes (a source's BIGINT beside an INTEGER) compare by value as in Equal
                else if (value1 instanceof Number && value2 instanceof Number && value1.getClass() != value2.getClass())
                {
                    Number l = (Number) value1, r = (Number) value2;
                    boolean real = l instanceof Double || l instanceof Float || l instanceof BigDecimal
                            || r instanceof Double || r instanceof Float || r instanceof BigDecimal;
                    compare = real ? Double.compare(l.doubleValue(), r.doubleValue()) : Long.compare(l.longValue(), r.longValue());
                }
                else
                    compare = comp1.compareTo(comp2);

                if (sortAsc[i])
                {
                    if (compare > 0)
                        return 1;
                    else if (compare < 0)
                        return -1;
                }
                else
                {
                    if (compare < 0)
                        return 1;
                    else if (compare > 0)
                        return -1;
                }
            }
        }

        return 0;
    }

    /**
     * This method describes this sort comparator.
     * @return the sort comparator description.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder(100);
        // Requires at least one key. Output looks like "Attr: 2 ASC, Attr: 0 DESC".
        sb.append("Attr: " + attrLocs[0]);
        if (sortAsc[0])
       	    sb.append(" ASC");
        else
            sb.append(" DESC");

        for (int i=1; i<attrLocs.length; i++)
        {
        	sb.append(", Attr: " + attrLocs[i]);
            if (sortAsc[i])
           	    sb.append(" ASC");
            else
                sb.append(" DESC");
        }

        return sb.toString();
    }

    /**
     * This method describes this sort comparator given a schema.
     * @param schema is the relation schema.
     * @return the sort comparator description.
     */
    public String toString(Relation schema)
    {
        StringBuffer sb = new StringBuffer(100);
        // Requires at least one key. Each key is rendered by the attribute's full name in the
        // schema.
        sb.append(schema.getAttribute(attrLocs[0]).getFullName());
        if (sortAsc[0])
       	    sb.append(" ASC");
        else
            sb.append(" DESC");

        for (int i=1; i<attrLocs.length; i++)
        {
        	sb.append(", " + schema.getAttribute(attrLocs[i]).getFullName());
            if (sortAsc[i])
           	    sb.append(" ASC");
            else
                sb.append(" DESC");
        }

        return sb.toString();
    }

    /**
     * Method to evaluate the first expression.
     */
    public Object evaluateFirstExpression(Tuple tuple)
        throws SQLException
    {
    	// Returns null when there are no keys, so a null result is also possible when the first
    	// value is NULL.
    	if (attrLocs != null && numAttrs >= 1)
    	{
    		Object[] values = tuple.getValues();
            return values[attrLocs[0]];
    	}

    	return null;
    }
}
