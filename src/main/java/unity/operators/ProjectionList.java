package unity.operators;

import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;

/** ProjectionList
 *
 * Class describes a list of columns to project from a relation. Includes
 * accessors and mutators for obtaining information about the projection.
 * @see unity.operators.Projection#Projection (Operator,ProjectionList)
 */

public class ProjectionList {

  private int [] index; //list of attribute indices to project
  private String [] newNames; // new names for the attribute set

  /**
   * Constructs a projection list
   * @param index list of attribute indices to project
   * @param newNames new names for the attribute set
   */
  public ProjectionList (int [] index, String [] newNames) {
    this.index = index;
    this.newNames = newNames;
  }

  /**
   * Checks to see if rename is to be performed
   * @return boolean true if new names were given (is renaming)
   */
  public boolean performRename () {
    // Any non-null array counts as a rename, even an empty one.
    return newNames != null;
  }

  /**
   * Alternative access to index slot
   * @param i the index ref
   * @return the value
   */
  public int getIndex (int i) {
    return index [i];
  }

  /**
   * Alternative access to name slot
   * @param i the index ref
   * @return the value
   */
  public String getName (int i) {
    // This requires newNames to be non-null, so check performRename() first.
    return newNames [i];
  }

  /**
   * Retrieves the number of columns to be projected
   * @return number of attributes
   */
  public int getNumAttributes () {
    return index.length;
  }

  /**
   * Builds an expression list for the columns to be projected and modifies
   * relation to reflect new output relation.
   * @param rel the qualified relation format
   * @return the new expression list
   */
  public Expression [] buildExpressionList (Relation rel) {
    // Output column j extracts input column index[j].
    Expression [] newExpressions = new Expression [index.length];
    for (int j = 0; j < index.length; j++) {
      newExpressions [j] = new ExtractAttribute(index [j]);
      // Default names are 1-based, so the third column is named attr3.
      String name = "attr" + (j+1);
      if (newNames != null ) {
        // newNames needs at least as many entries as index.
        name = newNames [j];
      }
      //fill in some details of the output relation
      //type is not set (varchar), scale is not set, ie, leave 0; default
      rel.setAttribute(j, new Attribute(name, Types.VARCHAR, 0));
    }
    return newExpressions;
  }
}
