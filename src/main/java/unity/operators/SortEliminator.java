package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.predicates.SortComparator;

public class SortEliminator extends Operator
{
	private static final long serialVersionUID = 1L;
	private Tuple lastTupleRead;
	protected SortComparator sorter;
	
    /**
     *
     * @param inputOp sorted input operator
     * @param sorter comparator used to detect duplicates
     */
	public SortEliminator(Operator inputOp, 
                          SortComparator sorter) 
	{
		super(new Operator[] {inputOp},0);
		this.sorter = sorter;
		setOutputRelation(inputOp.getOutputRelation());
	}
	
    /**
     *
     * @throws SQLException
     */
	public void init() throws SQLException
	{
		input[0].init();
		lastTupleRead = new Tuple();
	}
	
    /**
     * Skips input tuples that do not compare greater than the last tuple read.
     * @param tuple
     * @return true if a tuple was read
     * @throws SQLException
     */
	public boolean next(Tuple tuple) throws SQLException
	{		
		boolean more = input[0].next(tuple);
		// This relies on sorted input: a tuple that compares at or below the last one kept is a
		// duplicate and is skipped.
		while(more && sorter.sqlcompare(tuple,lastTupleRead) <= 0)
			more = input[0].next(tuple);
		// Copies the tuple because the caller reuses it; at end of input the last copy is left
		// unchanged.
		lastTupleRead.copy(tuple);
		incrementRowsOut();
		return more;
	}
				
	public String toString()
	{
		return "Duplicate Elimination";
	}
	/**
	 * Returns the name of the Operator.
	 */
	public String getName()
	{
		return "DUPLICATE ELIMINATION";
	}
	
	/**
	 * Returns the description of an Operator.
	 */
	public String getDescription()
	{
		return "";
	}
	
}
