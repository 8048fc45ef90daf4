package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Note: T_Rank will assume the first time the tuple appears in a partition (based on sorting), that the tuple will be the min.
 * (I.e. actually requires sorting by the same key)
 *
 */
public class T_Rank extends TableFunction
{
  private static final long serialVersionUID = 1L;
  private Object[] lastVals;
  private long count;
  private long rank;

  public T_Rank()
  {
	returnType = Types.INTEGER;
	super.tableExpression = true;		// This is a window function
	rank = 0;
  }
  
  public Object evaluateTableExpression(Tuple tuple, int index, List<Object[]> partition) throws SQLException
  {
	// Don't know the comparator -- no sorting, so just return the row number
	if(super.sortComparator == null)
	  return index+1;
	
	// count is the row's position in the partition, so ties share a rank and the next distinct key
	// jumps: keys 10, 10, 20 give 1, 1, 3.
	count++;
	if(index == 0)
	  rank = 1;
	else if(sortComparator.compare(tuple, lastVals) != 0)
	  rank = count;						// (Not Dense_Rank)
	
	lastVals = tuple.getValues();
	return rank;
  }

  
  public void init(Tuple tuple, List<Object[]> partition)
  {
	// This is called at the start of every partition; without the reset, counts would carry over.
	rank = 0;
	count = 0;
  }
  
  public static int[] getParamListTypes() { return new int[] {}; }
  public static String getFunctionName()  { return "RANK";  }
  public String toString(Relation rel) { return "RANK() " + super.toString(); }
}
