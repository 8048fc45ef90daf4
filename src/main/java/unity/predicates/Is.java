package unity.predicates;

public class Is extends Predicate
{
	private static final long serialVersionUID = 1L;
	private boolean isNot = false;
	
        public Is(boolean isNot)
        {
                this.isNot = isNot;
        }
	
	/*
	 *	Return whether the given value is null (or not null for IS NOT)
	 */
	public boolean evaluate(Object value, Object expression)
	{
		// The second argument is ignored; only the left value is tested. IS NULL is true only for
		// null.
		if (isNot)
			return value != null;
		else
			return value == null;
	}

        public String toString()
        {
                if (isNot)
                        return "IS NOT NULL";
                else
                        return "IS NULL";
        }
}
