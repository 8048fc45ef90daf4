package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.functions.TableFunction;
import unity.query.LQNode;

/**
 * This operator is functionally almost exactly equivalent to
 * a standard Projection Operator with the exception that it buffers the
 * array of tuples and, if required, fully evaluates any function which
 * is a datastructure for use in computing aggregates 
 */
public class BufferedProjection extends Operator {
	private static final long serialVersionUID = 1L;

	// Input source for projection
	private Operator input;
	
	// Set of functions to project in order
	protected Expression[] expressionList;  // Expressions or TableFunction datastructures to calculate the result
	
	protected ArrayList<Object[]> rows;  // Projected rows
	protected int pos;  // Current position in the output

	// Table functions built for the expressions, also those inside another expression (RANK() OVER (...) + 10)
	private ArrayList<TableFunction> tableFunctions = new ArrayList<TableFunction>();
	
	/**
	 * Class constructor
	 * @param input Input to read tuples from
	 * @param expressionList List of projection expressions to apply
	 * @param projection - Relation describing output of this projection operator
	 * @param node - The query node from which this operator is formed (for calculations during optimization)
	 */
	public BufferedProjection(Operator input, Expression[] expressionList, Relation projection, LQNode node) {
		super(new Operator[] {input}, 0);
		this.input = input;
		this.expressionList = expressionList;
		this.queryNode = node;
		setOutputRelation(projection);
	}
	
	/**
	 * Adds a table function built for one of the expressions. One inside another expression is
	 * computed over all rows like one standing alone, and gives each row its value from there.
	 */
	public void addTableFunction(TableFunction funct) {
		tableFunctions.add(funct);
	}

	/**
	 * Initialize the operator so it is ready to execute
	 * @throws SQLException if an error happens while initializing
	 */
	public void init() throws SQLException {
		// Read the entire input - we will need to read it all anyway and we may
		// need to partition
		input.init();
		// The whole input is buffered, because table functions compute over every row before any
		// row is projected.
		rows = new ArrayList<Object[]>(100);
		Tuple tuple = new Tuple(outputRelation);
		// the table functions inside other expressions, each computed into a slot after the output values
		ArrayList<TableFunction> inner = new ArrayList<TableFunction>(tableFunctions);
		inner.removeAll(Arrays.asList(expressionList));
		while (input.next(tuple)) {
			Object[] values = tuple.getValues();
			
			// Add the values to the list, but also add an additional storage field for
			// partial value calculations
			Object[] extended = new Object[values.length + 1];
			System.arraycopy(values, 0, extended, 0, values.length);
			extended[values.length] = new Object[expressionList.length + inner.size()];
			rows.add(extended);
		}

		input.close();
		
		// No input rows means no output rows
		if (rows.isEmpty()) {
			// With no rows, table functions are never run and next returns false at once.
			pos = 0;
			return;
		}
		
		// Now we have the entire source
		// Run any rows through any actions
		HashMap<Object, List<?>> keys = new HashMap<Object, List<?>>(5);

		// Table functions see the first row as their tuple and the full buffered list as their
		// data.
		tuple.setValues(rows.get(0)); 
		for (int i = 0; i < expressionList.length; i++) {
			// Only table expressions run here. The loop below fills the remaining output slots.
			if (expressionList[i].isTableExpression()) {
				// Do any distributed processing
				TableFunction funct = (TableFunction) expressionList[i];
				if (funct.isPartitioning()) {
					// See if this partition key has been computed
					List<?> set = keys.get(funct.getPartitionKey());
					if (set == null) {
						// Do the distributed partitioning
						funct.partition(tuple, rows);
					}
				}
				// Index i tells the function which output column it computes.
				funct.calculate(tuple, rows, i);				
			}
		}
		for (int i = 0; i < inner.size(); i++)
			inner.get(i).calculate(tuple, rows, expressionList.length + i);
		
		// Now run each of the scan results through the projector
		pos = 0;
		ArrayList<Object[]> projected = new ArrayList<Object[]>(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = rows.get(i);
			tuple.setValues(row);
			// The trailing slot from init. Table-expression entries keep what calculate stored
			// there.
			Object[] p = (Object[]) row[row.length - 1];
			for (int j = 0; j < expressionList.length; j++) {
				if (!expressionList[j].isTableExpression()) {
					p[j] = expressionList[j].evaluate(tuple);
				}
			}
			// Only the output array is kept, so the input columns are dropped from the result
			// rows.
			projected.add(inner.isEmpty() ? p : Arrays.copyOf(p, expressionList.length));
		}
		
		// Replace the old rows with the new ones
		this.rows = projected;
	}
	
	/**
	 * project does not apply functions which operate on the entire column, such as max
	 * @see unity.operators.Operator#next(unity.engine.Tuple)
	 */
	public boolean next(Tuple tuple) throws SQLException {
		if (pos >= rows.size())
			return false;
		
		tuple.setValues(rows.get(pos));
		pos++;
		incrementRowsOut();
		return true;
	}
	
	/**
	 * Returns the operators information
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(250);
		sb.append("BUFFERED PROJECT: ");

		if (expressionList != null && input != null) {
			sb.append(expressionList[0].toString(input.getOutputRelation()));
			for (int i = 1; i < expressionList.length; i++) {
				sb.append(", " + expressionList[i].toString(input.getOutputRelation()));
			}
		}
		return sb.toString();
	}
	
	public String getName() {
		return "BUFFERED PROJECTION";
	}
	
	public String getDescription() {
		return this.toString();
	}
	
	/**
	 * Returns the estimated processing cost for this operator
	 * CPU cost and IO are currently rolled up into one generic cost value,
	 * however this should be split apart in the future so standard cost
	 * equations can be applied
	 */
	public double getCost() {
		// One cost unit per input row.
		return input.getRows() * 1;
	}
}
