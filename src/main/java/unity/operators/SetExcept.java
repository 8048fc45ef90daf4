package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.SortComparator;

/**
 * <p>Title: SetExcept</p>
 *
 * <p>Description: Produces tuples in then left relation that don't exist
 * in the right relation. a variation of the MergeJoin.
 * </p>
 */

public class SetExcept
    extends Operator {

  private static final long serialVersionUID = 1L;
  protected SortComparator sorter;

  private Tuple tupleLeft;
  private Tuple tupleRight;
  private boolean validLeft = false;
  private boolean validRight = false;

  public SetExcept(Operator [] operators, SortComparator sc, Relation rel) {
    super( operators, 0);
    this.sorter = sc;
    setOutputRelation(rel);
  }

  /**
   * Init the input children and pull the first tuples. If empty, the
   * valid flags are set to false.
   */
  public void init() throws SQLException {
    input[0].init();
    input[1].init();
    // Each input has its own buffer that holds its current row.
    tupleLeft = new Tuple (input[0].getOutputRelation());
    tupleRight = new Tuple (input[1].getOutputRelation());
    validLeft = input[0].next(tupleLeft);
    validRight = input[1].next(tupleRight);
  }

  public boolean next(Tuple t) throws SQLException {
    int key = 0;
    while (validLeft || validRight) {
      // With the left side exhausted, no row can remain in the difference.
      if (!validLeft) { //currently on an eof for left (optimization)
        return false;
      }
      else if (!validRight) { //currently on an eof for right (optimization)
        //return the remaining left values one at a time, each once
        t.copy(tupleLeft);
        while (validLeft && sorter.sqlcompare (t, tupleLeft) == 0) {
          validLeft = input[0].next(tupleLeft);
        }
        incrementRowsOut();
        return true;
      }
      //compare keys
      key = sorter.sqlcompare (tupleLeft, tupleRight);
      // Left is greater, so right rows are skipped until they reach the left value. The loop then
      // compares again.
      if (key > 0) { //advance the right and continue
        while (validRight && sorter.sqlcompare(tupleLeft, tupleRight) > 0) {
          validRight = input[1].next (tupleRight);
        }
      }
      else {  //copy the left and skip its duplicates
        // For key 0 or below, every left row equal to this value is consumed. Example: left 1,1,2
        // with right 1 drops both 1s. Then 2 exceeds the right side, and 2 is returned once the
        // right side is exhausted.
        t.copy(tupleLeft);
        while (validLeft && sorter.sqlcompare (t, tupleLeft) == 0) {
          validLeft = input[0].next(tupleLeft);
        }
      }
      // Only a left value absent from the right side is emitted. When key is 0 the value is
      // dropped and the right side is not advanced.
      if (key < 0) { //keys not equal
        incrementRowsOut();
        return true;
      }
    }
    //the default case
    return false;
  }

  /**
   * Return our name for debugging or cost estimation
   * @return a string for this operator class
   */
  public String toString() {
    StringBuilder buf = new StringBuilder (30);
    buf.append(getName ());
    return buf.toString();
  }

  /**
   * <p>This method is used by the cost-based optimizer to label each node
   * in a plan tree.</p>
   * <p>
   * @return a string naming this operator.
   */
  public String getName() {
    return "SET EXCEPT (sort-based)";
  }

  /**
   * <p>This method is used by the cost-based optimizer to label each node
   * in a plan tree.</p>
   * <p>
   * @return a string describing this operator, it's inputs (if any) and its outputs.
   */
  public String getDescription() {
    return "";
  }

}
