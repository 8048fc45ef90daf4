package unity.predicates;

import java.sql.SQLException;

public class NotEqual extends Predicate {
	private static final long serialVersionUID = 1L;
	public NotEqual() {
	}

	/**
	 * Negation of Equal.isEqual; a NULL operand yields false, as for Equal.
	 */
	public boolean evaluate( Object obj1, Object obj2 ) throws SQLException {
		if ( obj1 == null || obj2 == null )
			return false;
		return ( ! Equal.isEqual( obj1, obj2 ) );
	}
	public String toString()  {
		return "!=";
	}

}
