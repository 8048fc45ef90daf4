/*
 * Holds one database dialect's metadata, its type mappings and its default properties. importXML
 * walks the child elements of a dialect node and fills the fields it recognizes: it splits a
 * semicolon list into system schema names, decodes default properties through StringFunc, and
 * builds a TypeInfo for each DBType keyed by its unity id. Vendor name and version numbers are set
 * only through setters. When nothing was loaded, getType, isSystemSchema and getProperty return
 * null or false instead of failing.
 */
package unity.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;
import unity.util.StringFunc;

/** Database is a class to hold data about a database dialect.
 * The dbtypes are also stored here for the database.
 * 
 */
public class Database {
  /**
   * Read from the Id element; DatabaseFunction.getKey uses it as the first half of each function
   * key.
   */
  private int databaseId;
  private String vendorName;
  private String productName;
  private int majorVersion;
  private int minorVersion;
  private int buildVersion;
  private String description;
  private String releaseDate;
  /**
   * Null until a SystemSchemas element is read or setSystemSchemas is called; isSystemSchema
   * treats null as having no system schemas.
   */
  private ArrayList<String> systemSchemas;
  /**
   * Id of the dialect this one inherits from, read from InheritedDialectId; stays zero when that
   * element is absent.
   */
  private int parentDialect;
  /**
   * Keyed by TypeInfo.getUnityId and created eagerly, so getType already works before importXML
   * runs.
   */
  private HashMap<Integer, TypeInfo> types = new HashMap<Integer, TypeInfo>();
  /**
   * Keeps insertion order; null until DefaultProperties is read or a setter supplies or creates a
   * map.
   */
  private LinkedHashMap<String, Object> properties;

  public int getDatabaseId() {
    return databaseId;
  }

  /**
   * Dispatches on each direct child's element name and skips unknown names and text nodes. A
   * repeated element overwrites the earlier value, except DBTypes, whose entries are added to the
   * existing map.
   */
  public void importXML(Node node) {
    Node tmpNode = node.getFirstChild();
    while (tmpNode != null) {
      String nodeName = tmpNode.getNodeName();
      if (nodeName.equals("Id")) {
        databaseId = CommonMethods.getIntName(tmpNode);
      }
      else if (nodeName.equals("Name")) {
        productName = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("ReleaseDate")) {
        releaseDate = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("InheritedDialectId")) {
        parentDialect = CommonMethods.getIntName(tmpNode);
      }
      else if (nodeName.equals("Desc")) {
        description = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("SystemSchemas")) {
        //Parse semicolon-separated list of system schemas
        String tmpValue = CommonMethods.getName(tmpNode);
        // A fresh list replaces any earlier one. StringTokenizer skips empty tokens and trims
        // nothing, so "a;;b;" yields [a, b].
        systemSchemas = new ArrayList<String> (2);
        StringTokenizer st = new StringTokenizer(tmpValue, ";");
        while(st.hasMoreTokens()) { //Tokenize and parse values
          String schemaName = st.nextToken();
          systemSchemas.add(schemaName);
        }
      }
      else if (nodeName.equals("DefaultProperties")) {
        // Replaces the whole property map, which discards entries added earlier with setProperty.
        setProperties(StringFunc.decodeProperties(CommonMethods.getName(tmpNode)));
      }
      else if (nodeName.equals("DBTypes")) {
        Node tmpNode2 = tmpNode.getFirstChild();
        while (tmpNode2 != null) {
          // Only DBType children are read; any other node, such as whitespace text, is ignored.
          if (tmpNode2.getNodeName().equals("DBType")) {
            TypeInfo tmpType = new TypeInfo();
            tmpType.importXML(tmpNode2);
            // A later DBType with the same unity id replaces the earlier one.
            types.put(tmpType.getUnityId(), tmpType); //Put this tmpType into the list
          }
          tmpNode2 = tmpNode2.getNextSibling();
        }
      }
      tmpNode = tmpNode.getNextSibling();
    }
  }

  
  public int getParentDialect() {
    return parentDialect;
  }

  public void setParentDialect(int parentDialect) {
    this.parentDialect = parentDialect;
  }

  public String getVendorName() {
    return vendorName;
  }

  public void setVendorName(String vendorName) {
    this.vendorName = vendorName;
  }

  public String getProductName() {
    return productName;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public void setMajorVersion(int majorVersion) {
    this.majorVersion = majorVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }

  public void setMinorVersion(int minorVersion) {
    this.minorVersion = minorVersion;
  }

  public int getBuildVersion() {
    return buildVersion;
  }

  public void setBuildVersion(int buildVersion) {
    this.buildVersion = buildVersion;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getReleaseDate() {
    return releaseDate;
  }

  public void setReleaseDate(String releaseDate) {
    this.releaseDate = releaseDate;
  }

  public void setDatabaseId(int databaseId) {
    this.databaseId = databaseId;
  }

  public ArrayList<String> getSystemSchemas() {
    return systemSchemas;
  }

  public void setSystemSchemas(ArrayList<String> systemSchemas) {
    this.systemSchemas = systemSchemas;
  }

  public boolean isSystemSchema(String schemaName) {
    if (this.systemSchemas == null)
      return false;
    // Uses an exact, case-sensitive match against the stored names.
    return systemSchemas.contains(schemaName);
  }

  public TypeInfo getType(int unityId){
    // Returns null when no type with this unity id was loaded.
    return types.get(unityId);
  }

  public Object getProperty(String propertyName){
    // Null when no DefaultProperties were read and setProperties was never called.
    return this.properties == null ? null : this.properties.get(propertyName);
  }

  public LinkedHashMap<String, Object> getProperties() {
    return this.properties;
  }

  public void setProperty(String propertyName, Object value){
    // Creates the map on first use, so properties can be added without importXML.
    if (this.properties == null)
      this.properties = new LinkedHashMap<String, Object>();
    this.properties.put(propertyName, value);
  }

  public void setProperties(LinkedHashMap<String, Object> properties){
    // Stores the caller's map itself, so later changes the caller makes to it show through
    // getProperties and getProperty.
    this.properties = properties;
  }
}
