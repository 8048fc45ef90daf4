package unity.predicates;

import java.sql.SQLException;
import java.util.ArrayList;

public class All extends Predicate
{
	private static final long serialVersionUID = 1L;
	private Predicate op;
	
	public All(Predicate op)
	{
		this.op = op;
	}
	
	/*
	 *	Evaluate the full comparison calling the actual predicate
	 */
	public boolean evaluate(Object val1, Object val2) throws SQLException
	{
		// A null value is false, but ALL over no values is true.
		if (val1 == null)
			return val2 instanceof ArrayList && ((ArrayList<?>) val2).isEmpty();
		
		if (val2 == null)
			return false;	// Should not get here
		
		ArrayList<Object> subQueryValues = null;
		
		// A single non-list value is treated as a one-element list.
		if (val2 instanceof ArrayList)
			subQueryValues = (ArrayList<Object>) val2;
		else
		{
			subQueryValues = new ArrayList<Object>();
			subQueryValues.add(val2);
		}
			
		// True only if op holds for every value; an empty list gives true.
		for (int vctr = 0; vctr < subQueryValues.size(); vctr++)
		{
			Object subQueryValue = subQueryValues.get(vctr);

			if (!op.evaluate(val1, subQueryValue))
				return false;
		}

		return true;
	}

        public String toString()
        {
                return "ALL";
        }
}
