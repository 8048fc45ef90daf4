package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/** TypeInfo holds one type of the mapping file: the unity type id (a java.sql.Types code) and
 * the SQL name a dialect uses for it in DDL.
 */
public class TypeInfo {
  private int unityId;
  private String sqlName;
  private String description;

  public TypeInfo() {
  }

  /**
   * Fills fields from the child elements of a UnityType or DBType node: UnityId, SqlName (or
   * Name) and Desc. Other nodes are ignored.
   */
  public void importXML(Node node) {
    Node tmpNode = node.getFirstChild();
    while (tmpNode != null) {
      String nodeName = tmpNode.getNodeName();
      if (nodeName.equals("UnityId")) {
        unityId = CommonMethods.getIntName(tmpNode);
      }
      else if (nodeName.equals("SqlName") || (nodeName.equals("Name") && sqlName == null)) {
        sqlName = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("Desc")) {
        description = CommonMethods.getName(tmpNode);
      }
      tmpNode = tmpNode.getNextSibling();
    }
  }

  public int getUnityId() {
    return unityId;
  }

  public String getSqlName() {
    return sqlName;
  }

  public String getDescription() {
    return description;
  }
}
