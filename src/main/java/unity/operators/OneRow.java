package unity.operators;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * <p>Title: OneRow.java</p>
 *
 * <p>Description: This class returns just one row on the first call to next()
 * </p>
 */
public class OneRow
    extends Operator {

  private static final long serialVersionUID = 1L;
  private int count;

  public OneRow() {
    // The relation has no attributes, so the single row carries no columns and t is left
    // untouched.
    outputRelation = new Relation();
  }

  public void init() {
    // Each init() allows exactly one more row, which lets the plan be rerun.
    count = 0;
  }

  public boolean next(Tuple t) {
    if (count == 0) {
      count++;
      return true;
    }
    else {
      return false;
    }
  }

  public void close() {}

  public String toString() {
    return "SCAN: (One Row)";
  }

  public String getName() {
    return "SCAN (One Row)";
  }

  public String getDescription() {
    return "";
  }
}
