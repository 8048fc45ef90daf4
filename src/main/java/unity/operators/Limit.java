package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;

public class Limit
    extends Operator {

  private static final long serialVersionUID = 1L;
  private int start;
  private int count;
  private int rowNum;

  /**
   * start is the number of rows to skip. count is the most rows returned after them.
   */
  public Limit(Operator child, int start, int count) {
    super(new Operator[] {child}, 0);
    setOutputRelation(child.getOutputRelation());
    this.start = start;
    this.count = count;
  }

  /**
   * read and discard all rows up to the specified row.
   */
  public void init() throws SQLException {
    input[0].init();
    // Skipped rows are read into a throwaway tuple and discarded.
    Tuple jnk = new Tuple();
    // rowNum is the 1-based position of the next input row. Example: with start=2 and count=3,
    // rows 1 and 2 are skipped. next() then returns rows 3, 4 and 5 while rowNum stays at or below
    // 5.
    rowNum = 1;
    while (rowNum <= start && input[0].next(jnk)) {
      rowNum++;
    }
  }

  /**
   * return next row up to row count, return false at EOF.
   * @param t the tuple to get the result.
   * @return boolean true if tuple is available, false otherwise.
   * @throws SQLException
   */
  public boolean next(Tuple t) throws SQLException {
    if (rowNum > (long) start + count) {
      return false;
    }
    else if (!input[0].next(t)) {
      return false;
    }
    else {
      rowNum++;
      incrementRowsOut();
      return true;
    }
  }

  /*close the input node
  */
  public void close() throws SQLException {
    super.close();
  }

  public String toString() {
    String s = "LIMIT " + count;
    // The offset is printed only when it is neither 0 nor Integer.MAX_VALUE.
    if (start != 0 && start != Integer.MAX_VALUE) {
      s += " OFFSET " + start;
    }
    return s;
  }

  /**
   * This method is used by the cost-based optimizer to label each node
   * in a plan tree.
   * @return a string naming this operator.
   */
  public String getName() {
    return "LIMIT";
  }

  /**
   * This method is used by the cost-based optimizer to label each node
   * in a plan tree.
   * @return a string describing this operator, it's inputs (if any) and it's outputs.
   */
  public String getDescription() {
    return this.toString();
  }

}
