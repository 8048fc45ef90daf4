package unity.predicates;

import java.sql.SQLException;

public class NotEqual extends Predicate {
	private static final long serialVersionUID = 1L;
	public NotEqual() {
	}

	/**
	 * Plain negation of Equal.isEqual, so null handling follows that method.
	 */
	public boolean evaluate( Object obj1, Object obj2 ) throws SQLException {
		return ( ! Equal.isEqual( obj1, obj2 ) );
	}
	public String toString()  {
		return "!=";
	}

}
