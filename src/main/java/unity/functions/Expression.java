package unity.functions;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Base class of every expression evaluated on a tuple: functions, aggregates, arithmetic, CASE,
 * constants, column extraction and subqueries. The result type is a java.sql.Types code (0 when
 * not known).
 */
public abstract class Expression implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Argument expressions; null for expressions that keep their arguments in their own fields. */
	protected List<Expression> children;

	/** java.sql.Types code of the value that evaluate returns. */
	protected int returnType;

	/** True for window (table) functions, which are evaluated over a partition of rows. */
	protected boolean tableExpression;

	/**
	 * Evaluates this expression on the current tuple.
	 *
	 * @param t the current tuple
	 * @return the value, or null for SQL NULL
	 */
	public abstract Object evaluate(Tuple t) throws SQLException;

	/**
	 * Evaluates this expression on row rowIndex of a partition (the tuple holds that row). An
	 * expression that is not a table function gives its value on the row itself.
	 */
	public Object evaluateTableExpression(Tuple t, int rowIndex, List<Object[]> partition) throws SQLException {
		// Ignores rowIndex and partition, since the tuple already holds that row.
		return evaluate(t);
	}

	public int getReturnType() {
		return returnType;
	}

	public void setReturnType(int type) {
		returnType = type;
	}

	public boolean isTableExpression() {
		return tableExpression;
	}

	/**
	 * Returns argument i, or null if this expression has no such child.
	 */
	public Expression getChild(int i) {
		// A negative or out-of-range index, or no children list, gives null rather than an
		// exception.
		if (children == null || i < 0 || i >= children.size())
			return null;
		return children.get(i);
	}

	/**
	 * Sets returnType to the type of the given value and returns the value. A java.util.Date
	 * becomes a Timestamp and a Character a String. Null gives type 0 (Types.NULL).
	 */
	protected Object computeType(Object v) {
		// Only an exact java.util.Date is converted; subclasses such as java.sql.Date, Time and
		// Timestamp keep their own class.
		if (v instanceof Date && v.getClass() == Date.class)
			v = new Timestamp(((Date) v).getTime());
		else if (v instanceof Character)
			v = v.toString();
		// Computed after the conversion so the stored type describes the value actually returned.
		returnType = Attribute.getType(v);
		return v;
	}

	/**
	 * Represents this expression with column references written as the attribute names of the
	 * given relation. By default the same as toString().
	 */
	public String toString(Relation r) {
		return toString();
	}

	/**
	 * Represents this expression as an output column: the expression followed by AS and the
	 * column name.
	 */
	public String toString(Relation r, Attribute answer) {
		// Answer must not be null; its name becomes the output column alias.
		return toString(r) + " AS " + answer.getName();
	}
}
