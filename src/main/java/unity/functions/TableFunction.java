package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unity.engine.Tuple;
import unity.predicates.SortComparator;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQOrderByNode;

public abstract class TableFunction extends Function
{
  private static final long serialVersionUID = 1L;
  protected List<Object[]> inputRows;
  protected int index;
  protected SortComparator partitionComparator, sortComparator;
  protected LQOrderByNode orderby;
  protected LQGroupByNode partitionby;

  public static boolean isTableFunction(Object exp)  { return exp instanceof TableFunction; }

  /** Determine if a function is a table function (that belongs in a different part of the statement)
   */
  public static boolean isTableFunction(String funcName)
  {
	// Special case for KMEANS
	if(funcName.equalsIgnoreCase("KMEANS"))
      return true;

	// A name is a table function only if a class named T_ plus the formatted function name exists
	// and extends TableFunction.
	String className = LQExprNode.formatFunctionName(funcName);
    className = "T_" + className;
    Class<?> clas = LQExprNode.findClass(className);

	if(clas != null) {
      // Check if it implements TableFunction
      try { clas.asSubclass(TableFunction.class); }
      catch(java.lang.ClassCastException e) { return false; }
	}

 	return clas != null;
  }
  
  
  /**Evaluates a table function: the row's value once calculate has run, else over the single row (partition of 1 tuple)
   * 
   */
  @Override
  public Object evaluate(Tuple tuple) throws SQLException
  {
    // calculated over all rows (inside another expression of a BufferedProjection): the row's value
    if(inputRows != null) {
      Object[] values = tuple.getValues();
      return ((Object[]) values[values.length - 1])[index];
    }
    // The single tuple is treated as a one-row partition, so the result is the function's value at
    // index 0.
    ArrayList<Object[]> rows = new ArrayList<Object[]>(1);
    rows.add(tuple.getValues());
    init(tuple, rows);
	return evaluateTableExpression(tuple, 0, rows);
  }
  
  /** Function that specifies how a partition is re-ordered.  
   * Sorts a copy of the rows with the partition comparator (if any).
   */
  public List<Object[]> partition(Tuple tuple, ArrayList<Object[]> partition)
  {
	// This is a shallow copy: sorting reorders only this list, while the row arrays stay shared
	// with the caller.
	inputRows = (ArrayList<Object[]>)partition.clone();
	
    if(partitionComparator != null)
	  inputRows.sort(partitionComparator);
	
    return inputRows;
  }

  /** Optional initialization function for processing a new partition */
  public void init(Tuple tuple, List<Object[]> partition)
  {}
  
  public int getReturnType() { return returnType; }
  
  
  /** Method that sequentially steps through a table function in its specified order and calculates the function.
   * Handles partitioning and sorting of the projection tuples
   * @param tuple - place holder tuple that is loaded with each row being evaluated
   * @param rows - list of existing rows
   * @param index - position in each row's result array where the function value is stored
   */
  public void calculate(Tuple tuple, ArrayList<Object[]> rows, int index) throws SQLException
  {
	this.index = index;

	// Sorting works on a copy so the caller's row order is kept. Results still reach the caller
	// through the shared row arrays.
	inputRows = (ArrayList<Object[]>)rows.clone();

	// Sort partitions & order partitions by the functions ordering with the partition comparator
	if(partitionComparator != null)
	  inputRows.sort(partitionComparator);

	Object[] lastVals = null;
	int start = 0;
	// With no rows the loop is skipped and init runs once on an empty partition.
	if(inputRows.size() >= 1)
	  lastVals = inputRows.get(0);

    // Check if each row is in the same partition (using projection indexes), else next partition
	for(int i=1; i< inputRows.size(); i++) {
	  Object[] nextVals = inputRows.get(i);

      // Boundaries are found only between adjacent rows, which relies on the partition sort above.
      // Without a partition comparator, all rows form one partition.
      if(partitionComparator != null && partitionComparator.sqlcompare(nextVals, lastVals) != 0) {
        // This row is not part of the previous partition -- evaluate previous partition

        tuple.setValues(nextVals);
		// This is a view of rows start to i-1 of the sorted copy.
		List<Object[]> partition = inputRows.subList(start, i);
		// Each partition is put in the function's order, as the last one is below.
		if(sortComparator != null)
		  partition.sort(sortComparator);
		this.init(tuple, partition);

        for(int j=0; j < partition.size(); j++) {
          Object[] row = partition.get(j);
          tuple.setValues(row);

	      // Calculate the results for this partition & set them!
          Object[] set = (Object[]) row[row.length - 1];
          // The last element of each row is the result array, and this function's value goes at
          // position index.
          set[index] = evaluateTableExpression(tuple, j, partition);
	    }
	    start = i;
	  }
	  lastVals = nextVals;
	}

    // No more partitions left - Sort the last partition according to this function & evaluate
	List<Object[]> partition = inputRows.subList(start, inputRows.size());
    // Sorting the sublist view reorders that range of the copy in place.
    if(sortComparator != null)
	  partition.sort(sortComparator);

    this.init(tuple, partition);

    for(int j=0; j < partition.size(); j++) {
      Object[] row = partition.get(j);
      tuple.setValues(row);
      // Calculate the results for this partition & set them!
      Object[] set = (Object[]) row[row.length - 1];
      set[index] = evaluateTableExpression(tuple, j, partition);
	}
  }
  
  /** Return true if the table function is partitioning (has a partition by) */
  public boolean isPartitioning() { return partitionComparator != null;	}

  /** Return true if the table function will have to sort (the sibling tuples) */
  public boolean isSorting() 	  { return sortComparator != null;	}
  
  public String getPartitionKey()
  {
	if(partitionComparator == null)
	  return "";
	return this.partitionComparator.toString();
  }
  
  public String getSortKey()
  {
	if(sortComparator == null)
	  return "";
	return this.sortComparator.toString();
  }
  
  /**
   * With neither clause set, this gives OVER ().
   */
  public String toString()
  {
	StringBuffer sb = new StringBuffer();
	sb.append("OVER (");
	if(partitionby != null)
	  sb.append(partitionby.toStringPartitionBy());
	if(orderby != null) {	
	  sb.append("ORDER BY ");
	  sb.append(orderby.generateSQL());
	}  
	sb.append(")");

	return sb.toString();
  }
  
  /** Store information about the original query (for query refactoring and other validation) */
  public void setOrderBy(LQOrderByNode orderby)
    { this.orderby = orderby;  }
  
  /** Store information about the original query (for query refactoring and other validation) */
  public void setPartitionBy(LQGroupByNode partitionby)
    { this.partitionby = partitionby;   }

  /** The comparator that takes the tuple and returns the sorted partition */
  public void setSortComparator(SortComparator sort)
	{ sortComparator = sort;  }

  /** The comparator that takes the tuple and returns the sorted and partitioned (only sorting is used) partition */
  public void setPartitionComparator(SortComparator partition)
    { partitionComparator = partition;  }

}
