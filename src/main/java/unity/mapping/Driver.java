package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/** Driver holds one JDBC driver entry of the mapping file, offered when a source is created.
 */
public class Driver {
  private String name;
  private String className;
  private String url;
  private String tableExclude;

  public Driver() {
  }

  /**
   * Fills fields from the child elements of a Driver node: Name, ClassName, Url and
   * TableExclude. Other nodes are ignored.
   */
  public void importXML(Node node) {
    Node tmpNode = node.getFirstChild();
    while (tmpNode != null) {
      String nodeName = tmpNode.getNodeName();
      if (nodeName.equals("Name")) {
        name = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("ClassName")) {
        className = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("Url")) {
        url = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("TableExclude")) {
        tableExclude = CommonMethods.getName(tmpNode);
      }
      tmpNode = tmpNode.getNextSibling();
    }
  }

  /** Name shown in the source type list; the key of the driver. */
  public String getName() {
    return name;
  }

  /** JDBC driver class name. */
  public String getClassName() {
    return className;
  }

  /** Example URL of the driver. */
  public String getUrl() {
    return url;
  }

  /** Pattern of the table names to exclude when extracting a schema. */
  public String getTableExclude() {
    return tableExclude;
  }

  public String toString() {
    return name;
  }
}
