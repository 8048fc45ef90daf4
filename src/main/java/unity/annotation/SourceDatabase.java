package unity.annotation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A source database of the global schema: its identity, connection data, extraction settings,
 * properties and tables. It is written to and read from its own schema file.
 */
public class SourceDatabase implements Serializable {

    private static final long serialVersionUID = 1L;

    private String databaseName;
    private String systemDatabaseName;
    private String databaseProductName;
    private String databaseProductVersion;
    private String driverName;
    /**
     * A value of 0 is written as no element and read back as a space, so 0 does not survive a
     * round trip through a schema file.
     */
    private char delimitChar;
    private int databaseId;
    private String url;
    private String javaDriverClassName;
    private String javaDriverUrl;
    private String userId;
    private String password;
    private String schema;
    private String tableInclude;
    private String tableExclude;
    private String catalogInclude;
    /** Path of the schema file, as given (unresolved). */
    private String schemaFile;
    private LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
    private ArrayList<SourceTable> tables = new ArrayList<SourceTable>();
    /** The JDBC driver once loaded; runtime only. */
    private transient java.sql.Driver driver;

    /**
     * Creates a database.
     * @param databaseName the name by which the database is referenced in unity
     * @param systemDatabaseName the source's own catalog or database name
     * @param productName the product name of the source
     * @param productVersion the product version of the source
     * @param url the JDBC URL (or a JNDI name)
     * @param driverName the JDBC driver's descriptive name
     * @param delimitChar the source's identifier quote character (a space if none)
     */
    public SourceDatabase(String databaseName, String systemDatabaseName, String productName, String productVersion,
            String url, String driverName, char delimitChar) {
        this.databaseName = databaseName;
        this.systemDatabaseName = systemDatabaseName;
        this.databaseProductName = productName;
        this.databaseProductVersion = productVersion;
        this.url = url;
        this.driverName = driverName;
        this.delimitChar = delimitChar;
    }

    /** @return the name by which the database is referenced in unity */
    public String getDatabaseName() { return databaseName; }
    /** @param s the name by which the database is referenced in unity */
    public void setDatabaseName(String s) { databaseName = s; }
    /** @return the source's own catalog or database name */
    public String getSystemDatabaseName() { return systemDatabaseName; }
    /** @return the product name, never null */
    public String getDatabaseProductName() { return databaseProductName == null ? "" : databaseProductName; }
    /** @return the product version, never null */
    public String getDatabaseProductVersion() { return databaseProductVersion == null ? "" : databaseProductVersion; }
    /** @return the JDBC driver's descriptive name, never null */
    public String getDriverName() { return driverName == null ? "" : driverName; }
    /** @return the source's identifier quote character */
    public char getDelimitChar() { return delimitChar; }
    /** @return the dialect id of the database mapping */
    public int getDatabaseId() { return databaseId; }
    /** @param id the dialect id of the database mapping */
    public void setDatabaseId(int id) { databaseId = id; }
    /** @return the JDBC URL, or a JNDI name */
    public String getURL() { return url; }
    /** @param s the JDBC URL, or a JNDI name */
    public void setURL(String s) { url = s; }
    /** @return the JDBC driver class name */
    public String getJavaDriverClassName() { return javaDriverClassName; }
    /** @param s the JDBC driver class name */
    public void setJavaDriverClassName(String s) { javaDriverClassName = s; }
    /** @return the URL of a jar to load the JDBC driver from, or null */
    public String getJavaDriverUrl() { return javaDriverUrl; }
    /** @param s the URL of a jar to load the JDBC driver from */
    public void setJavaDriverUrl(String s) { javaDriverUrl = s; }
    /** @return the user id for the source */
    public String getUserId() { return userId; }
    /** @param s the user id for the source */
    public void setUserId(String s) { userId = s; }
    /** @return the password for the source */
    public String getPassword() { return password; }
    /** @param s the password for the source */
    public void setPassword(String s) { password = s; }
    /** @return the schema pattern used when extracting */
    public String getSchema() { return schema; }
    /** @param s the schema pattern used when extracting */
    public void setSchema(String s) { schema = s; }
    /** @return the comma-separated table include patterns */
    public String getTableInclude() { return tableInclude; }
    /** @param s the comma-separated table include patterns */
    public void setTableInclude(String s) { tableInclude = s; }
    /** @return the table exclude regular expression */
    public String getTableExclude() { return tableExclude; }
    /** @param s the table exclude regular expression */
    public void setTableExclude(String s) { tableExclude = s; }
    /** @return the catalog pattern used when extracting */
    public String getCatalogInclude() { return catalogInclude; }
    /** @param s the catalog pattern used when extracting */
    public void setCatalogInclude(String s) { catalogInclude = s; }
    /** @return the path of the schema file, as given */
    public String getSchemaFile() { return schemaFile; }
    /** @param s the path of the schema file */
    public void setSchemaFile(String s) { schemaFile = s; }
    /** @return the loaded JDBC driver, or null */
    public java.sql.Driver getDriver() { return driver; }
    /** @param d the loaded JDBC driver */
    public void setDriver(java.sql.Driver d) { driver = d; }

    /**
     * Tells whether the source is MySQL or MariaDB.
     * @return true for MySQL or MariaDB
     */
    public boolean isMySQL() {
        String p = getDatabaseProductName().toLowerCase();
        // The match ignores case, so a product name such as "MariaDB" also counts.
        return p.contains("mysql") || p.contains("mariadb");
    }

    /**
     * Returns a property, e.g. usecatalog, useschema or usetablealias.
     * @param key the key
     * @return the value (a String) or null
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Sets a property. Values are stored as text, so "false" and Boolean.FALSE are the same.
     * @param key the key
     * @param value the value; null removes the property
     */
    public void setProperty(String key, Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value.toString());
    }

    /**
     * Adds properties, replacing those with the same keys.
     * @param map the properties (may be null)
     */
    public void setProperties(Map<String, ?> map) {
        if (map != null)
            for (Map.Entry<String, ?> e : map.entrySet())
                setProperty(e.getKey(), e.getValue());
    }

    /**
     * Replaces the tables; each gets this database as parent. Tables of a map without an order are
     * sorted by full name.
     * @param map the tables, keyed by any name
     */
    public void setSourceTables(Map<String, ? extends SourceTable> map) {
        // A map with an iteration order keeps that order. Other maps are sorted by full name,
        // case-sensitively, so the order does not depend on hashing.
        tables = new ArrayList<SourceTable>(map.values());
        if (!(map instanceof LinkedHashMap))
            Collections.sort(tables, new Comparator<SourceTable>() {
                public int compare(SourceTable a, SourceTable b) {
                    return a.getFullName().compareTo(b.getFullName());
                }
            });
        for (SourceTable t : tables)
            t.setParentDatabase(this);
    }

    /**
     * Adds a table, replacing a table with the same full name.
     * @param t the table
     */
    public void addTable(SourceTable t) {
        // The parent is set even when the table replaces another.
        t.setParentDatabase(this);
        // Full names are compared exactly, so Orders and ORDERS are kept as two tables.
        for (int i = 0; i < tables.size(); i++)
            if (tables.get(i).getFullName().equals(t.getFullName())) {
                tables.set(i, t);
                return;
            }
        tables.add(t);
    }

    /**
     * Removes a table found by {@link #getTable(String)}.
     * @param name the table's full name or name
     * @return true if a table was removed
     */
    public boolean removeTable(String name) {
        // getTable may match by a shorter name, and then the first matching table in order is
        // removed.
        SourceTable t = getTable(name);
        return t != null && tables.remove(t);
    }

    /** @return the tables in order (live list) */
    public ArrayList<SourceTable> getSourceTables() {
        return tables;
    }

    /**
     * Returns the tables sorted by full name (without delimiters, ignoring case).
     * @return the sorted tables
     */
    public ArrayList<SourceTable> getSourceTablesByName() {
        ArrayList<SourceTable> list = new ArrayList<SourceTable>(tables);
        Collections.sort(list, new Comparator<SourceTable>() {
            public int compare(SourceTable a, SourceTable b) {
                // Only double quotes are stripped, whatever the database's delimit character is.
                return a.getFullName().replace("\"", "").compareToIgnoreCase(b.getFullName().replace("\"", ""));
            }
        });
        return list;
    }

    /**
     * Finds a table by its full name as stored, else by the last components of its name ([catalog.]
     * [schema.]table, compared without delimiters and ignoring case) or its semantic name.
     * @param name the name
     * @return the table or null
     */
    public SourceTable getTable(String name) {
        if (name == null)
            return null;
        // The stored full name is tried first. The looser match below returns the first match in
        // table order.
        for (SourceTable t : tables)
            if (t.getFullName().equals(name))
                return t;
        ArrayList<SourceTable> list = findTables(CommonMethods.splitId(name), 0);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns the tables named by the components of a request from a start index on.
     * @param comps the components
     * @param start the first component to use
     * @return the matching tables
     */
    ArrayList<SourceTable> findTables(String[] comps, int start) {
        ArrayList<SourceTable> list = new ArrayList<SourceTable>();
        for (SourceTable t : tables)
            if (t.matchesName(comps, start))
                list.add(t);
        return list;
    }

    /**
     * Returns the database as the text of a schema file.
     * @return the XML text
     */
    public String toXML() {
        StringBuilder buf = new StringBuilder(4096);
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Database>\n");
        String in = "  ";
        CommonMethods.appendElement(buf, in, "DatabaseName", databaseName);
        CommonMethods.appendElement(buf, in, "SystemDatabaseName", systemDatabaseName);
        CommonMethods.appendElement(buf, in, "DatabaseProductName", databaseProductName);
        CommonMethods.appendElement(buf, in, "DatabaseProductVersion", databaseProductVersion);
        CommonMethods.appendElement(buf, in, "DatabaseId", databaseId);
        CommonMethods.appendElement(buf, in, "DriverName", driverName);
        // A 0 char is left out rather than written as a control character.
        CommonMethods.appendElement(buf, in, "DelimitChar", delimitChar == 0 ? null : String.valueOf(delimitChar));
        CommonMethods.appendElement(buf, in, "URL", url);
        CommonMethods.appendElement(buf, in, "JavaDriverClassName", javaDriverClassName);
        CommonMethods.appendElement(buf, in, "JavaDriverUrl", javaDriverUrl);
        CommonMethods.appendElement(buf, in, "UserId", userId);
        CommonMethods.appendElement(buf, in, "Password", password);
        CommonMethods.appendElement(buf, in, "Schema", schema);
        CommonMethods.appendElement(buf, in, "TableInclude", tableInclude);
        CommonMethods.appendElement(buf, in, "TableExclude", tableExclude);
        CommonMethods.appendElement(buf, in, "CatalogInclude", catalogInclude);
        CommonMethods.appendElement(buf, in, "SchemaFile", schemaFile);
        // Properties come before Tables, matching the order fromXML reads.
        exportProperties(buf, in, properties);
        buf.append(in).append("<Tables>\n");
        for (SourceTable t : tables)
            t.exportXML(buf, in + "  ");
        buf.append(in).append("</Tables>\n</Database>\n");
        return buf.toString();
    }

    /**
     * Writes the schema file text to a writer, which is flushed but not closed.
     * @param writer the writer
     */
    public void exportXML(PrintWriter writer) {
        writer.print(toXML());
        // The writer is flushed but not closed, so the caller can keep using it.
        writer.flush();
    }

    /**
     * Writes the schema file text to a stream and closes the stream (an encrypting stream writes
     * its last block only when closed).
     * @param os the stream
     * @param encoding the character encoding, e.g. "UTF-8"
     * @throws IOException if writing fails
     */
    public void exportXML(OutputStream os, String encoding) throws IOException {
        OutputStreamWriter w = new OutputStreamWriter(os, encoding);
        try {
            w.write(toXML());
        } finally {
            // Closing the writer also closes the given stream, even when writing fails.
            w.close();
        }
    }

    /**
     * Writes the schema file text to a file in UTF-8.
     * @param f the file
     * @throws IOException if writing fails
     */
    public void exportXML(File f) throws IOException {
        // The FileOutputStream is closed by exportXML(OutputStream, String).
        exportXML(new FileOutputStream(f), "UTF-8");
    }

    /**
     * Reads a database from the root element of a schema file.
     * @param e the Database element
     * @return the database
     */
    static AnnotatedSourceDatabase fromXML(Element e) {
        Element dc = CommonMethods.getChild(e, "DelimitChar");
        // A missing or empty DelimitChar becomes a space; only the first character is used.
        String d = dc == null ? "" : CommonMethods.getText(dc);
        AnnotatedSourceDatabase db = new AnnotatedSourceDatabase(CommonMethods.getString(e, "DatabaseName"),
                CommonMethods.getString(e, "SystemDatabaseName"), CommonMethods.getString(e, "DatabaseProductName"),
                CommonMethods.getString(e, "DatabaseProductVersion"), CommonMethods.getString(e, "URL"),
                CommonMethods.getString(e, "DriverName"), d.length() == 0 ? ' ' : d.charAt(0));
        // The private fields are set through a SourceDatabase-typed reference; through the
        // subclass type they would not be accessible.
        SourceDatabase sd = db;
        // A missing DatabaseId gives 0.
        sd.databaseId = CommonMethods.getInt(e, "DatabaseId", 0);
        sd.javaDriverClassName = CommonMethods.getString(e, "JavaDriverClassName");
        sd.javaDriverUrl = CommonMethods.getString(e, "JavaDriverUrl");
        sd.userId = CommonMethods.getString(e, "UserId");
        Element pw = CommonMethods.getChild(e, "Password");
        sd.password = pw == null ? null : CommonMethods.getText(pw); // not trimmed: spaces may be part of it
        sd.schema = CommonMethods.getString(e, "Schema");
        sd.tableInclude = CommonMethods.getString(e, "TableInclude");
        sd.tableExclude = CommonMethods.getString(e, "TableExclude");
        sd.catalogInclude = CommonMethods.getString(e, "CatalogInclude");
        sd.schemaFile = CommonMethods.getString(e, "SchemaFile");
        importProperties(CommonMethods.getChild(e, "Properties"), sd.properties);
        Element te = CommonMethods.getChild(e, "Tables");
        // A missing Tables element gives no tables. Table and View elements are read in file
        // order, and other elements are skipped. A repeated full name replaces the earlier table
        // in its place.
        if (te != null)
            for (org.w3c.dom.Node n = te.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && (n.getNodeName().equals("Table") || n.getNodeName().equals("View")))
                    sd.addTable(SourceTable.fromXML((Element) n));
        return db;
    }

    /**
     * Writes a property map as a Properties element (values as text).
     * @param buf the buffer
     * @param indent the indentation
     * @param props the properties
     */
    static void exportProperties(StringBuilder buf, String indent, Map<String, Object> props) {
        // An empty map writes no Properties element. Null values are skipped, and keys and values
        // are XML-escaped.
        if (props.isEmpty())
            return;
        buf.append(indent).append("<Properties>\n");
        for (Map.Entry<String, Object> p : props.entrySet())
            if (p.getValue() != null)
                buf.append(indent).append("  <Property name=\"").append(CommonMethods.escapeXML(p.getKey()))
                        .append("\">").append(CommonMethods.escapeXML(p.getValue().toString())).append("</Property>\n");
        buf.append(indent).append("</Properties>\n");
    }

    /**
     * Reads a Properties element into a map.
     * @param e the element (may be null)
     * @param props the map to fill
     */
    static void importProperties(Element e, Map<String, Object> props) {
        // A later Property with the same name replaces an earlier one.
        for (Element p : CommonMethods.getChildren(e, "Property"))
            props.put(p.getAttribute("name"), CommonMethods.getText(p));
    }

    @Override
    public String toString() {
        // May be null when the database has no name.
        return databaseName;
    }
}
