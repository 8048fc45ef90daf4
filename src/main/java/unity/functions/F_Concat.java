package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Implements CONCAT( string1, string2 ) and string1 || string2. The result is NULL if either
 * value is NULL; other values are concatenated in their text form.
 */
public class F_Concat extends Expression {
	private static final long serialVersionUID = 1L;

	public F_Concat(Expression expr1, Expression expr2) {
		children = new ArrayList<>(2);
		children.add(expr1);
		children.add(expr2);
		returnType = Types.VARCHAR;
	}

	public Object evaluate(Tuple tuple) throws SQLException {
		Object obj1 = children.get(0).evaluate(tuple);
		if (obj1 == null)
			return null;
		// A NULL first value returns before the second child is evaluated, so errors the second
		// expression would raise never occur for that row.
		Object obj2 = children.get(1).evaluate(tuple);
		if (obj2 == null)
			return null;
		// Any value is joined by its toString: 12 and "ab" give "12ab".
		return obj1.toString() + obj2.toString();
	}

	public static int[] getParamListTypes() {
		return new int[] {Types.VARCHAR, Types.VARCHAR};
	}

	public static String getFunctionName() {
		return "CONCAT";
	}

	public String toString(Relation r) {
		return "CONCAT(" + children.get(0).toString(r) + ", " + children.get(1).toString(r) + ")";
	}
}
