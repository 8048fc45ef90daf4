package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/** FunctionParam holds one parameter of a function in the mapping file.
 */
public class FunctionParam {
  private String name;
  private int type;

  public FunctionParam() {
  }

  /**
   * Fills fields from a Param element's children Name and Type (a java.sql.Types code). Nodes
   * that are not elements, such as white space between parameters, leave it empty.
   */
  public void importXML(Node node) {
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return;
    Node tmpNode = node.getFirstChild();
    while (tmpNode != null) {
      String nodeName = tmpNode.getNodeName();
      if (nodeName.equals("Name")) {
        name = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("Type")) {
        type = CommonMethods.getIntName(tmpNode);
      }
      tmpNode = tmpNode.getNextSibling();
    }
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }
}
