package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.predicates.SelectionPredicate;
import unity.query.LQNode;

/**
 * <p>Title: Selection</p>
 *
 * <p>Description: Returns the input tuples that satisfy the selection
 * predicate.</p>
 *
 */

public class Selection
    extends Operator {

  private static final long serialVersionUID = 1L;
  protected SelectionPredicate predicate;

  public Selection (Operator node, SelectionPredicate predicate) {
    // Builds a selection with no query node.
    this (node, predicate, null);
  }

  public Selection(Operator node, SelectionPredicate predicate, LQNode qn) {
    super (new Operator [] {node}, 0);
    this.queryNode = qn;
    this.predicate = predicate;
    // Selection keeps the child's layout.
    setOutputRelation(node.getOutputRelation());
  }

  public void init() throws SQLException {
    input[0].init();
  }

  public boolean next(Tuple t) throws SQLException {
    // Rejected rows are read into t and overwritten. When false is returned, t holds whatever the
    // child left in it.
    while (input[0].next(t)) {
      // predicate must be non-null here, although toString() allows null.
      if (predicate.evaluate (t)) {
        incrementRowsOut();
        return true;
      }
    }
    return false;
  }

  /*Return the predicate evaluted for debugging or cost estimation
   */

  public String toString() {
    StringBuilder buf = new StringBuilder (250);
    buf.append ("SELECT: ");
    if (predicate != null) {
      buf.append(predicate.toString (outputRelation));

    }
    return buf.toString();
  }

  public SelectionPredicate getPredicate() {
    return predicate;
  }

  /**
   * The new predicate applies from the next call to next().
   */
  public void setPredicate(SelectionPredicate predicate) {
    this.predicate = predicate;
  }

  /**
   * <p>This method is used by the cost-based optimizer to label each node
   * in a plan tree.</p>
   * <p>
   * @return a string naming this operator.
   */
  public String getName() {
    return "SELECTION";
  }

  /**
   * <p>This method is used by the cost-based optimizer to label each node
   * in a plan tree.</p>
   * <p>
   * @return a string describing this operator, its inputs and its outputs.
   */
  public String getDescription() {
    return this.toString();
  }

  /**
   * get the cost estimate of this operator: one unit for each tuple
   * accepted from the input.
   * @return the estimated cost
   */
  public double getCost() {
    // Cost is one unit per input row, including rejected ones.
    return (input[0].getRows() * 1.0);
  }

}
