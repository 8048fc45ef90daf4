package unity.predicates;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class In extends Predicate
{
	private static final long serialVersionUID = 1L;
	private boolean isNot = false;
	private HashMap<Object, Object> index = null;
	private Object lastValue = null;

	/*
	 *	Return whether the given value is in the set
	 */
	public boolean evaluate(Object value, Object set) throws SQLException
	{
		// A null value is false for both IN and NOT IN.
		if (value == null)
			return false;	// Should not get here since the field value should be given
		
		// A null set yields isNot: true for NOT IN, false for IN.
		if (set == null)
			return isNot;	// Should not get here
		
		ArrayList<Object> inList = null;
		
		if (set instanceof ArrayList)
		{
			inList = (ArrayList<Object>) set;
			
			// The index is rebuilt only when a different list object arrives. Passing the same
			// list again reuses it, so changes made to that list in between aren't seen.
			if (set != lastValue)
			{
				// Build an index to look up values
				this.index = new HashMap<Object, Object>(inList.size());
			
				Iterator<Object> iter = inList.iterator();
				
				while (iter.hasNext())
					index.put(iter.next(), null);
			}

			lastValue = set;
		}
		else
		{
			inList = new ArrayList<Object>();
			inList.add(set);
			index = null;
			lastValue = null;
		}
		
		// The hash lookup uses equals and hashCode, so it hits only on exact-type matches. A miss
		// falls back to the linear scan with Equal.isEqual, which matches Integer 5 against Long 5
		// and padded strings.
		if (index != null && index.containsKey(value))
			return !isNot;
		else
		{
			for (int w=0; w<inList.size(); w++)
			{
				Object setItem = inList.get(w);

				if (setItem == null)
					if (isNot)
						// NOT IN can never evaluate true if there is a null value in the list
						return false;
					else
						// Skip a NULL value in the list of values
						continue;
				
				if (Equal.isEqual(value, setItem))
					return !isNot;
			}

			// No item matched, so IN is false and NOT IN is true.
			return isNot;
		}
	}
		
        public In(boolean isNot)
        {
                this.isNot = isNot;
        }

        public String toString()
        {
                if (isNot)
                        return "NOT IN";
                else
                        return "IN";
        }
}
