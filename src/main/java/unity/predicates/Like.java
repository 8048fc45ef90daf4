package unity.predicates;

import unity.util.StringFunc;

public class Like extends Predicate {
	private static final long serialVersionUID = 1L;

	private boolean isNotLike = false;

	public Like( boolean isNotLike ){
	
		this.isNotLike = isNotLike;
	}

	/**
	 * A null on either side makes both LIKE and NOT LIKE false. String.matches needs the converted
	 * pattern to match the whole string.
	 */
	public boolean evaluate(Object obj1, Object obj2) {
		if ( obj1 == null || obj2 == null )
			return false;

		String pattern = StringFunc.convertSQLPatternToJavaPattern( obj2.toString() );
		if ( isNotLike )
			return ! obj1.toString().matches( pattern );
		else
			return obj1.toString().matches( pattern );
	}

	public String toString()  {
		if ( isNotLike )
			return "IS NOT LIKE";
		
		return "LIKE";
	}
	
}
