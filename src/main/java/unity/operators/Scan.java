package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * <p>Title: Scan</p>
 *
 * <p>Description: Passes the tuples of its input operator through under
 * the given output relation.</p>
 */

public class Scan
    extends Operator {

  private static final long serialVersionUID = 1L;
  /**
   * This field hides the inherited input array. Here both refer to o.
   */
  private Operator input;

  /**
   * Constructor. Puts the given input operator at child [0].
   * @param o the operator to obtain data in the relation from
   * @param inputRel the new input relation format
   */
  public Scan( Operator o, Relation inputRel) {
    super (new Operator [] {o}, 0);
    input = o;
    // Only the declared layout changes. Tuples pass through untouched.
    setOutputRelation (inputRel);
  }

  /**
   * Initializes the input
   */
  public void init() throws SQLException {
    input.init();
  }

  /**
   * Gets the next tuple from the input
   */
  public boolean next( Tuple t) throws SQLException {
    // Rows are passed straight through and not counted with incrementRowsOut().
    return input.next (t);
  }

  /**
   * String rep
   */
  public String toString(){
    return "SCAN: ";
  }

  /**
   * <p>This method is used by the cost-based optimizer to label each node
   * in a plan tree.</p>
   * <p>
   * @return a string naming this operator.
   */
  public String getName() {
    return "SCAN";
  }

  /**
   * <p>This method is used by the cost-based optimizer to label each node
   * in a plan tree.</p>
   * <p>
   * @return a string describing this operator, its inputs and its outputs.
   */
  public String getDescription() {
    return "";
  }

}
