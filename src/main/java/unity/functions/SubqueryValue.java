package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.operators.Operator;
import unity.query.SubQuery;

/**
 * The value of a subquery used in an expression or predicate. The subquery's operator tree
 * (SubQuery.getOperator) is run and its first column collected:
 * <ul>
 * <li>as a list (ArrayList of the first-column values, possibly empty) for IN, ANY and ALL;</li>
 * <li>as a scalar (the single value, or null when there is no row) when built as scalar;</li>
 * <li>with setNumber(n), at most n rows are read; with n == 1 the result is the first row's
 * values (Object[]), or null when there is no row, as EXISTS uses it.</li>
 * </ul>
 * An uncorrelated subquery is run once and its result kept; a correlated one is run again for
 * every tuple, with the tuple given as SubQuery.setParentTuple, and each run gives a new list.
 */
public class SubqueryValue extends Expression {

	private static final long serialVersionUID = 1L;

	private SubQuery subquery;
	private boolean scalar;
	/** Maximum number of rows to read; 0 reads all */
	private int number;
	private transient boolean evaluated;
	private transient Object result;

	/**
	 * Creates a subquery value giving the list of first-column values.
	 */
	public SubqueryValue(SubQuery subquery) {
		this(subquery, false);
	}

	/**
	 * @param subquery the subquery
	 * @param scalar true for a scalar subquery (one value), false for a list of values
	 */
	public SubqueryValue(SubQuery subquery, boolean scalar) {
		this.subquery = subquery;
		this.scalar = scalar;
	}

	/**
	 * Sets the maximum number of rows to read (0 for all). With 1, evaluate gives the first row.
	 */
	public void setNumber(int n) {
		number = n;
	}

	public SubQuery getSubQuery() {
		return subquery;
	}

	public Object evaluate(Tuple t) throws SQLException {
		if (evaluated && !subquery.isCorrelated())
			return result;

		Operator op = subquery.getOperator();
		if (op == null)
			throw new SQLException("Subquery has not been planned: " + subquery);
		// The parent tuple is set before the operator is initialised, so a correlated run sees the
		// current outer row.
		subquery.setParentTuple(t);

		ArrayList<Object> values = new ArrayList<Object>();
		Object[] firstRow = null;
		op.init();
		try {
			Tuple row = new Tuple(op.getOutputRelation());
			// The limit is tested before next, so with number 1 no second row is read.
			while ((number <= 0 || values.size() < number) && op.next(row)) {
				if (firstRow == null && number == 1)
					firstRow = row.getValues();
				values.add(row.getObject(0));
				// This fails as soon as a second row arrives, without reading the rest; with
				// number 1 it never fires.
				if (scalar && values.size() > 1)
					throw new SQLException("Scalar subquery returned more than one row: " + subquery);
			}
		} finally {
			// Runs even when the scalar check throws, so the operator is always closed.
			op.close();
		}

		// number 1 is tested before scalar, so the EXISTS form wins when both are set.
		if (number == 1)
			result = values.isEmpty() ? null : (firstRow != null ? firstRow : new Object[] { values.get(0) });
		else if (scalar)
			result = values.isEmpty() ? null : values.get(0);
		else
			result = values;
		evaluated = true;
		return result;
	}

	public String toString(Relation r) {
		return toString();
	}

	/**
	 * Returns the subquery's SQL.
	 */
	public String toString() {
		return subquery.toString();
	}
}
