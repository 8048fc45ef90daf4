package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.SortComparator;

/**
 * <p>Title: SetIntersect</p>
 *
 * <p>Description: Produces tuples that occur in both of the specified input
 * relations. A variation of the MergeJoin.
 * </p>
 */

public class SetIntersect
    extends Operator {

  private static final long serialVersionUID = 1L;
  protected SortComparator sorter;

  private Tuple tupleLeft;
  private Tuple tupleRight;
  private boolean validLeft = false;
  private boolean validRight = false;

  public SetIntersect(Operator [] operators, SortComparator sc, Relation rel) {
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
    tupleLeft = new Tuple (input[0].getOutputRelation());
    tupleRight = new Tuple (input[1].getOutputRelation());
    validLeft = input[0].next(tupleLeft);
    validRight = input[1].next(tupleRight);
  }

  public boolean next(Tuple t) throws SQLException {
    int key = 0;
    // The loop stops as soon as either input is exhausted.
    while (validLeft && validRight) {
      //compare keys
      key = sorter.sqlcompare (tupleLeft, tupleRight);
      if (key == 0) { //matched so check ahead for duplicates and return
        // The copy in t is the reference value, so both sides can skip past all of its duplicates.
        t.copy(tupleLeft);
        while (validLeft && sorter.sqlcompare (t, tupleLeft) == 0) {
          validLeft = input[0].next(tupleLeft);
        }
        //check ahead for duplicates on right
        while (validRight && sorter.sqlcompare (t, tupleRight) == 0 ) {
          validRight = input[1].next(tupleRight);
        }
      }
      else if (key > 0) { //advance the right and continue
        // Left is greater, so right rows below it are skipped.
        while ( validRight && sorter.sqlcompare(tupleLeft, tupleRight) > 0) {
          validRight = input[1].next (tupleRight);
        }
      }
      else {  //advance the left and continue
        // Right is greater, so left rows below it are skipped.
        while (validLeft && sorter.sqlcompare (tupleRight, tupleLeft) > 0) {
          validLeft = input[0].next(tupleLeft);
        }
      }

      // Only a matched value is emitted. After a skip, the loop compares the new current rows.
      if (key == 0) { //keys equal, we have an intersect!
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
    return "SET INTERSECT (sort-based)";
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
