package unity.operators;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.query.LQNode;

/**
 * <p>Title: Projection</p>
 *
 * <p>Description: Evaluates a list of expressions on each input tuple.</p>
 *
 */

public class Projection
    extends Operator {

  private static final long serialVersionUID = 1L;
  protected Expression [] expressionList;

  public Projection(Operator node, Expression [] expressionList, Relation rel,
                    LQNode qn) {
    super(new Operator [] {node}, 0);
    this.expressionList = expressionList;
    this.queryNode = qn;
    setOutputRelation(rel);
  }

  /**
   * Builds a projection operator just from a projection list.
   * @param node the input operator
   * @param projList the list of columns to project
   */
  public Projection (Operator node, ProjectionList projList) {
    super (new Operator [] {node}, 0);
    // The attributes start empty. buildExpressionList() fills in each one.
    Relation rel = new Relation (new Attribute [projList.getNumAttributes()]);
    outputRelation = rel;
    expressionList = projList.buildExpressionList (rel);
  }

  public void init() throws SQLException {
    input[0].init();
  }

  public boolean next(Tuple t) throws SQLException {
    if (input[0].next(t) == false) {
      return false;
    }
    // Every expression is evaluated against the input tuple before t is overwritten. Writing into
    // t earlier would change what later expressions read.
    Object [] values = new Object[expressionList.length];
    for (int j = 0; j < expressionList.length; j++) {
      // A null expression leaves that output column null.
      if (expressionList[j] != null) {
        values[j] = expressionList[j].evaluate(t);
      }
    }
    incrementRowsOut();
    // t is reused as the output row and switched to the output layout.
    t.setValues(values);
    t.setRelation(outputRelation);
    return true;
  }

  public String toString() {
    StringBuilder buf = new StringBuilder(250);
    buf.append("PROJECT: ");
    if (expressionList != null && input != null) {
      // This assumes at least one expression. Names come from the input relation because the
      // expressions refer to input columns.
      buf.append(expressionList[0].toString(input[0].getOutputRelation()));
      for (int i = 1; i < expressionList.length; i++) {
        buf.append(", " + expressionList[i].toString(input[0].getOutputRelation()));
      }
    }
    return buf.toString();
  }

  /**
   * <p>This method is used by the cost-based optimizer to label each node
   * in a plan tree.</p>
   * <p>
   * @return a string naming this operator.
   */
  public String getName() {
    return "PROJECTION";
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
    // Cost is one unit per input row.
    return (input[0].getRows() * 1.0);
  }

}
