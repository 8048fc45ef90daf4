/*
 * Joins two relations on equality of one int column from each side, with an optional extra filter
 * over both tuples. It supplies an equality test and a less-than test for comparison-based joins,
 * and an int hash key per side for hash joins. It can also produce an inverse with the two sides
 * swapped. Nulls never match in the equality test but sort lowest in the less-than test.
 */
package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

public class IntJoinPredicate extends JoinPredicate implements Serializable
{
	private int attr1Loc;
	private int attr2Loc;
	private static final long serialVersionUID = 1L;
	
	public IntJoinPredicate(int attr1Loc, int attr2Loc, SelectionPredicate filterPredicate)
	{
		this.attr1Loc = attr1Loc;
		this.attr2Loc = attr2Loc;
		this.filterPredicate = filterPredicate;
	}
	
	public int getAttr1Loc()
	{
		return attr1Loc;
	}
	
	public int getAttr2Loc()
	{
		return attr2Loc;
	}

        public boolean isEquiJoin()
        {
                return true;
        }

	public JoinPredicate inversePredicate()
	{
		// Swapping the two column positions lets the predicate be applied with the inputs
		// exchanged; the inverse flag and queryNode are carried over explicitly.
		JoinPredicate newPredicate = new IntJoinPredicate(attr2Loc, attr1Loc, this.filterPredicate);

                newPredicate.inverse = true;
                newPredicate.filterPredicate = this.filterPredicate;
                newPredicate.queryNode = this.queryNode;
		
		return newPredicate;
	}

	/**
	 * Compares tuple1 and tuple2 returning true if they are equal
	 */
	public boolean isEqual(Tuple tuple1, Tuple tuple2) throws SQLException
	{
		int int1 = tuple1.getInt(attr1Loc);

                // wasNull is checked right after each getInt, so each check reflects that tuple's
                // own column.
                if (tuple1.wasNull)
			// NULL does not match anything so we are done
			return false;

		int int2 = tuple2.getInt(attr2Loc);

                if (tuple2.wasNull)
			// NULL does not match anything so we are done
			return false;

                if (int1 != int2)
                        return false;

                if (filterPredicate == null)
                	return true;
                
                // The int keys match, so only the optional filter can still reject the pair.
                return evaluateFilter(tuple1, tuple2);
	}
	
	/**
	 * Compares tuple1 and tuple2 returning true if tuple1 is less then tuple2
	 */
	public boolean isLessThan(Tuple tuple1, Tuple tuple2) throws SQLException
	{
		int int1 = tuple1.getInt(attr1Loc);
		int int2 = tuple2.getInt(attr2Loc);

		// Example: tuple1 null and tuple2 holding 7 gives true; both null gives false; tuple1
		// holding 7 and tuple2 null gives false.
		if (tuple1.wasNull)
			// Null is always less than everything else
			if (tuple2.wasNull)
				return false;	// Nulls are compared as equal
			else
				return true;
		else if (tuple2.wasNull)
			return false;
		else
			return int1 < int2;
	}

        public String toString(Relation relation1, Relation relation2)
        {
                StringBuilder buff = new StringBuilder(250);

                buff.append(relation1.getAttribute(this.attr1Loc).getFullName() + " = " +
                                    relation2.getAttribute(this.attr2Loc).getFullName());

                if (filterPredicate != null)
                {
                        // The filter refers to attributes of both inputs, so it is printed against
                        // a copy of relation1 merged with relation2.
                        Relation mergedRelation = new Relation(relation1);

                        mergedRelation.mergeRelation(relation2);
                        if (buff.length() > 0)
                                buff.append(" AND ");
                        buff.append(filterPredicate.toString(mergedRelation));
                }

                return buff.toString();
        }

        public String toString()
        {
                StringBuffer buff = new StringBuffer(250);

                buff.append("Relation1.attribute#" + this.attr1Loc + " = Relation2.attribute#" + this.attr2Loc);

                if (filterPredicate != null)
                {
                        if (buff.length() > 0)
                                buff.append(" AND ");
                        buff.append(filterPredicate.toString());
                }

                return buff.toString();
        }

        public int	getHashKeyInput1(Tuple tuple) throws SQLException
		{
			return getHashKey(tuple, attr1Loc);
		}

		public int getHashKeyInput2(Tuple tuple) throws SQLException
		{
			return getHashKey(tuple, attr2Loc);
	}

    private int getHashKey(Tuple tuple, int attrLoc) throws SQLException
    {
	    // A null key shares bucket 0 with a real value of 0; only the status byte set here tells
	    // them apart.
	    if (tuple.isNull(attrLoc))
	    {
			// Nulls hash like 0 and mark the tuple status as unknown
		    tuple.setStatus((byte) 1);
		    return 0;
	    }
	    else
	    {
		    tuple.setStatus((byte) 0);
		    return tuple.getInt(attrLoc);
        }
    }
}
