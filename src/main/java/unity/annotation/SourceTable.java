package unity.annotation;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A table of a source database: its names, fields (in ordinal order), primary key, foreign keys and
 * row-count statistic.
 */
public class SourceTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String catalogName;
    private String schemaName;
    private String tableName;
    private String remarks;
    /** An extra name the table may be found by; defaults to the full name. */
    private String semanticTableName;
    /** Fields in ordinal order. */
    private ArrayList<SourceField> fields = new ArrayList<SourceField>();
    private SourceKey primaryKey;
    private ArrayList<SourceForeignKey> foreignKeys = new ArrayList<SourceForeignKey>();
    private SourceDatabase parentDatabase;
    /** Properties; the runtime key "matches" is never exported. */
    private HashMap<String, Object> properties = new HashMap<String, Object>();
    private int numTuples;
    private boolean caseSensitive;

    /**
     * Creates a table.
     * @param catalog the catalog name as stored (may be null)
     * @param schema the schema name as stored (may be null)
     * @param tableName the table name as stored
     * @param remarks the comment
     * @param fields the fields (may be null); each field's parent table is set to this table
     * @param primaryKey the primary key (may be null)
     */
    public SourceTable(String catalog, String schema, String tableName, String remarks,
            HashMap<String, SourceField> fields, SourceKey primaryKey) {
        this.catalogName = catalog;
        this.schemaName = schema;
        this.tableName = tableName;
        this.remarks = remarks;
        if (fields != null)
            setSourceFields(fields);
        setPrimaryKey(primaryKey);
    }

    /** @return the catalog name as stored */
    public String getCatalogName() { return catalogName; }
    /** @return the schema name as stored */
    public String getSchemaName() { return schemaName; }
    /** @return the table name as stored */
    public String getTableName() { return tableName; }
    /** @return the comment */
    public String getRemarks() { return remarks; }
    /** @param s the semantic (extra lookup) name */
    public void setSemanticTableName(String s) { semanticTableName = s; }
    /** @return the database holding this table */
    public SourceDatabase getParentDatabase() { return parentDatabase; }
    /** @param db the database holding this table */
    public void setParentDatabase(SourceDatabase db) { parentDatabase = db; }
    /** @return the number of rows (statistic), 0 if unknown */
    public int getNumTuples() { return numTuples; }
    /** @param n the number of rows */
    public void setNumTuples(int n) { numTuples = n; }
    /** @return true if the name must be matched exactly */
    public boolean isCaseSensitive() { return caseSensitive; }
    /** @param b true if the name must be matched exactly */
    public void setCaseSensitive(boolean b) { caseSensitive = b; }

    /**
     * Returns a property of the table.
     * @param key the key
     * @return the value or null
     */
    public Object getProperty(String key) { return properties.get(key); }

    /**
     * Sets a property of the table.
     * @param key the key
     * @param value the value
     */
    public void setProperty(String key, Object value) { properties.put(key, value); }

    /** @return the primary key; a table without one has a key with no fields */
    public SourceKey getPrimaryKey() { return primaryKey; }

    /**
     * Sets the primary key; null gives a key with no fields.
     * @param key the primary key
     */
    public void setPrimaryKey(SourceKey key) {
        // A null key becomes a primary key with no fields, so removeField, isSubsetOfPrimaryKey
        // and exportXML can use primaryKey without a null check.
        if (key == null)
            key = new AnnotatedSourceKey(null, SourceKey.PRIMARY_KEY, null);
        primaryKey = key;
        // A key that already names a table keeps it; only a key with no table is given this one.
        if (key.getTable() == null)
            key.setTable(this);
    }

    /** @return the foreign keys, never null */
    public ArrayList<SourceForeignKey> getForeignKeys() { return foreignKeys; }

    /**
     * Sets the foreign keys.
     * @param fks the foreign keys (null gives none)
     */
    public void setForeignKeys(ArrayList<SourceForeignKey> fks) {
        // A list passed in is stored as is, not copied, so later changes by the caller show here.
        // Null becomes an empty list so the loops over foreignKeys never meet null.
        foreignKeys = fks == null ? new ArrayList<SourceForeignKey>() : fks;
        for (SourceForeignKey fk : foreignKeys)
            if (fk != null && fk.getTable() == null)
                fk.setTable(this);
    }

    /**
     * Replaces the fields. They are ordered by ordinal position (stably) and get this table as parent.
     * @param map the fields, keyed by any name
     */
    public void setSourceFields(HashMap<String, SourceField> map) {
        // The map's keys are discarded. HashMap order is unspecified, so fields with equal
        // ordinals keep whatever order the map iterated them in.
        fields = new ArrayList<SourceField>(map.values());
        Collections.sort(fields, new Comparator<SourceField>() {
            public int compare(SourceField a, SourceField b) {
                return Integer.compare(a.getOrdinalPosition(), b.getOrdinalPosition());
            }
        });
        for (SourceField f : fields)
            f.setParentTable(this);
    }

    /**
     * Appends a field.
     * @param f the field
     */
    public void addField(SourceField f) {
        fields.add(f);
        f.setParentTable(this);
    }

    /**
     * Inserts a field at the index given by its ordinal position (position 1 is the first field).
     * @param f the field
     */
    public void addFieldWithIndex(SourceField f) {
        // The ordinal is clamped into 0..size, so an ordinal of 0 or less inserts at the front and
        // one past the end appends. With 3 fields, ordinal 2 gives index 1 and shifts later fields
        // right; ordinal 7 gives index 3.
        int i = Math.max(0, Math.min(f.getOrdinalPosition() - 1, fields.size()));
        fields.add(i, f);
        f.setParentTable(this);
    }

    /**
     * Removes a field by name, and from the keys holding it.
     * @param name the column name
     * @return true if a field was removed
     */
    public boolean removeField(String name) {
        SourceField f = getField(name);
        if (f == null)
            return false;
        fields.remove(f);
        // Only the field leaves the primary key; the key stays, possibly with no fields left.
        primaryKey.getFields().remove(f);
        // A foreign key holding the field is dropped whole, not shortened. The iterator's remove
        // avoids a ConcurrentModificationException.
        for (Iterator<SourceForeignKey> it = foreignKeys.iterator(); it.hasNext();)
            if (it.next().getFields().contains(f))
                it.remove();
        return true;
    }

    /**
     * Finds a field by name. The exact stored name is tried first; otherwise names are compared
     * without delimiters, ignoring case, so "L_ORDERKEY", l_orderkey and "l_orderkey" all find the
     * field stored as "L_ORDERKEY".
     * @param name the column name
     * @return the field or null
     */
    public SourceField getField(String name) {
        if (name == null)
            return null;
        // There are three passes of decreasing strictness. An exact stored-name match wins even
        // when an earlier field would match one of the looser passes.
        for (SourceField f : fields)
            if (name.equals(f.getColumnName()))
                return f;
        // The second pass strips delimiters from both names but still compares case.
        String bare = CommonMethods.undelimit(name);
        for (SourceField f : fields)
            if (bare.equals(CommonMethods.undelimit(f.getColumnName())))
                return f;
        // The last pass uses sameName, the loosest comparison, so the first field matching here is
        // returned.
        for (SourceField f : fields)
            if (CommonMethods.sameName(f.getColumnName(), name))
                return f;
        return null;
    }

    /** @return an iterator over the fields in ordinal order */
    public Iterator<SourceField> fieldIterator() { return fields.iterator(); }

    /** @return the fields in ordinal order (live list) */
    public ArrayList<SourceField> getSourceFields() { return fields; }

    /** @return the number of fields */
    public int getNumFields() { return fields.size(); }

    /**
     * Returns the fields sorted by name (without delimiters, ignoring case).
     * @return the sorted fields
     */
    public ArrayList<SourceField> getSourceFieldsByName() {
        ArrayList<SourceField> list = new ArrayList<SourceField>(fields);
        Collections.sort(list, new Comparator<SourceField>() {
            public int compare(SourceField a, SourceField b) {
                return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(CommonMethods.undelimit(a.getColumnName())),
                        String.valueOf(CommonMethods.undelimit(b.getColumnName())));
            }
        });
        return list;
    }

    /**
     * Returns the name parts of the table that are present: catalog, schema and table name.
     * @return the parts as stored
     */
    String[] getNameParts() {
        // A null or empty catalog or schema is left out, so there are 1 to 3 parts and the table
        // name is always last.
        ArrayList<String> parts = new ArrayList<String>(3);
        if (catalogName != null && catalogName.length() > 0)
            parts.add(catalogName);
        if (schemaName != null && schemaName.length() > 0)
            parts.add(schemaName);
        parts.add(tableName);
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Returns [catalog.][schema.]table as stored.
     * @return the full name
     */
    public String getFullName() {
        return String.join(".", getNameParts());
    }

    /**
     * Tells whether the table is named by the last components of a request: the request is matched
     * as a suffix of catalog, schema and table, or against the semantic name.
     * @param comps the request's components
     * @param start the first component to use
     * @return true if the table matches
     */
    boolean matchesName(String[] comps, int start) {
        // A start at or past the end of comps leaves nothing to match, which gives false.
        int n = comps.length - start;
        if (n <= 0)
            return false;
        if (matchSuffix(getNameParts(), comps, start))
            return true;
        // The semantic name is split into components and matched by the same suffix rule.
        return semanticTableName != null && matchSuffix(CommonMethods.splitId(semanticTableName), comps, start);
    }

    private static boolean matchSuffix(String[] parts, String[] comps, int start) {
        // The last n parts are compared with the n request components in order. Parts {cat, sch,
        // t} with request {x, sch, t} and start 1 give n = 2, comparing sch and t. A request
        // longer than the name never matches.
        int n = comps.length - start;
        if (n > parts.length)
            return false;
        for (int i = 0; i < n; i++)
            if (!CommonMethods.sameName(parts[parts.length - n + i], comps[start + i]))
                return false;
        return true;
    }

    private char delimiter() {
        // A table not attached to a database uses unity's own delimiter.
        return parentDatabase == null ? CommonMethods.UNITY_DELIMITER : parentDatabase.getDelimitChar();
    }

    /**
     * Returns the table name in the source database's delimiter.
     * @return the table name for SQL sent to the source
     */
    public String getSQLTableName() {
        return CommonMethods.toSourceName(tableName, delimiter());
    }

    /**
     * Returns the name used in FROM of SQL sent to the source: catalog (unless the database's
     * property usecatalog is false), schema and table, in the source's delimiter.
     * @return the qualified table name
     */
    public String getSQLTableNameWithSchema() {
        StringBuilder buf = new StringBuilder();
        char d = delimiter();
        // Only a usecatalog value whose text is "false" in any case drops the catalog. A missing
        // property or any other value keeps it.
        Object useCatalog = parentDatabase == null ? null : parentDatabase.getProperty("usecatalog");
        if (catalogName != null && catalogName.length() > 0
                && (useCatalog == null || !useCatalog.toString().equalsIgnoreCase("false")))
            buf.append(CommonMethods.toSourceName(catalogName, d)).append('.');
        if (schemaName != null && schemaName.length() > 0)
            buf.append(CommonMethods.toSourceName(schemaName, d)).append('.');
        buf.append(getSQLTableName());
        return buf.toString();
    }

    /**
     * Returns the table's full name in unity's form, splittable into its name components.
     * @return the full name
     */
    public String getFullSQLTableName() {
        return getFullName();
    }

    /**
     * Returns the name by which the table is referenced in unity queries: database name and full name.
     * @return the reference name
     */
    public String getUnityFullSQLTableName() {
        // Database "tpch" with full name "public.lineitem" gives "tpch.public.lineitem".
        if (parentDatabase == null)
            return getFullSQLTableName();
        return parentDatabase.getDatabaseName() + '.' + getFullSQLTableName();
    }

    /**
     * Writes the table's name components (those of {@link #getFullSQLTableName()}) into an array.
     * @param out the array
     * @param start the first index to write
     * @return the index after the last component written
     */
    public int getTableNameComponents(String[] out, int start) {
        // The array must have room for up to 3 entries from start; 1 to 3 are written.
        int i = start;
        for (String p : getNameParts())
            out[i++] = p;
        return i;
    }

    /**
     * Tells whether a field of this table belongs to a foreign key that references a table.
     * @param f the field
     * @param target the referenced table
     * @return true if so
     */
    public boolean isForeignKey(SourceField f, SourceTable target) {
        for (SourceForeignKey fk : foreignKeys) {
            // A foreign key that resolved its target table is compared by identity. Otherwise its
            // stored table name is compared with the target's full name. A null target never
            // matches.
            boolean refers = fk.getToSourceTable() != null ? fk.getToSourceTable() == target
                    : target != null && CommonMethods.sameName(fk.getToTableName(), target.getFullName());
            if (!refers)
                continue;
            if (fk.matchKeyField(f))
                return true;
        }
        return false;
    }

    /**
     * Tells whether every given field belongs to the primary key; an empty key gives false.
     * @param list the fields
     * @return true if all fields are in the primary key
     */
    public boolean isSubsetOfPrimaryKey(ArrayList list) {
        // A table with no primary key fields has no key subsets. Any element that is not a
        // SourceField also gives false.
        if (primaryKey.getFields().isEmpty() || list == null)
            return false;
        for (Object o : list)
            if (!(o instanceof SourceField) || !primaryKey.matchKeyField((SourceField) o))
                return false;
        return true;
    }

    /**
     * Tells whether a field is nested: its name contains a dot, or its type is a structure or array.
     * @param f the field
     * @return true if nested
     */
    public boolean isNestedField(SourceField f) {
        if (f == null)
            return false;
        int t = f.getDataType();
        // JAVA_OBJECT counts as nested as well as STRUCT and ARRAY.
        if (t == Types.STRUCT || t == Types.ARRAY || t == Types.JAVA_OBJECT)
            return true;
        // The dot test uses the undelimited name, so both "a.b" and a.b count as nested.
        String n = CommonMethods.undelimit(f.getColumnName());
        return n != null && n.indexOf('.') >= 0;
    }

    @Override
    public String toString() {
        return getFullName();
    }

    /** @return the element name of the table in the schema file */
    String getXMLElementName() {
        return "Table";
    }

    /**
     * Writes the table as an element of the schema file.
     * @param buf the buffer
     * @param indent the indentation
     */
    void exportXML(StringBuilder buf, String indent) {
        String in = indent + "  ";
        buf.append(indent).append('<').append(getXMLElementName()).append(">\n");
        CommonMethods.appendElement(buf, in, "CatalogName", catalogName);
        CommonMethods.appendElement(buf, in, "SchemaName", schemaName);
        CommonMethods.appendElement(buf, in, "TableName", tableName);
        CommonMethods.appendElement(buf, in, "SemanticTableName", semanticTableName);
        CommonMethods.appendElement(buf, in, "Remarks", remarks);
        CommonMethods.appendElement(buf, in, "NumTuples", numTuples);
        CommonMethods.appendElement(buf, in, "CaseSensitive", caseSensitive);
        // Subclass elements come before Properties and Fields.
        exportExtra(buf, in);
        // Exporting works on a copy, so removing "matches" leaves the table's own properties
        // unchanged.
        HashMap<String, Object> props = new HashMap<String, Object>(properties);
        props.remove("matches");
        SourceDatabase.exportProperties(buf, in, props);
        buf.append(in).append("<Fields>\n");
        for (SourceField f : fields)
            f.exportXML(buf, in + "  ");
        buf.append(in).append("</Fields>\n");
        buf.append(in).append("<PrimaryKey>\n");
        primaryKey.exportFields(buf, in + "  ");
        buf.append(in).append("</PrimaryKey>\n");
        buf.append(in).append("<ForeignKeys>\n");
        for (SourceForeignKey fk : foreignKeys)
            fk.exportXML(buf, in + "  ");
        buf.append(in).append("</ForeignKeys>\n");
        buf.append(indent).append("</").append(getXMLElementName()).append(">\n");
    }

    /**
     * Writes elements that subclasses add.
     * @param buf the buffer
     * @param indent the indentation
     */
    void exportExtra(StringBuilder buf, String indent) {
    }

    /**
     * Reads the parts common to tables and views from a schema-file element into this table.
     * @param e the Table or View element
     */
    void importXML(org.w3c.dom.Element e) {
        // Catalog, schema, table name and remarks come from the constructor in fromXML, not from
        // here.
        semanticTableName = CommonMethods.getString(e, "SemanticTableName");
        numTuples = CommonMethods.getInt(e, "NumTuples", 0);
        caseSensitive = "true".equalsIgnoreCase(CommonMethods.getString(e, "CaseSensitive"));
        SourceDatabase.importProperties(CommonMethods.getChild(e, "Properties"), properties);
        // Fields are rebuilt before the keys are read, because readKeyFields resolves key field
        // names against this list.
        fields = new ArrayList<SourceField>();
        for (org.w3c.dom.Element fe : CommonMethods.getChildren(CommonMethods.getChild(e, "Fields"), "Field")) {
            AnnotatedSourceField f = new AnnotatedSourceField(catalogName, schemaName, tableName,
                    CommonMethods.getString(fe, "ColumnName"), CommonMethods.getInt(fe, "DataType", 0),
                    CommonMethods.getString(fe, "DataTypeName"), CommonMethods.getInt(fe, "ColumnSize", 0),
                    CommonMethods.getInt(fe, "DecimalDigits", 0), CommonMethods.getInt(fe, "NumPrecRadix", 0),
                    CommonMethods.getInt(fe, "Nullable", 0), CommonMethods.getString(fe, "Remarks"),
                    CommonMethods.getString(fe, "ColumnDefault"), CommonMethods.getInt(fe, "CharOctetLength", 0),
                    CommonMethods.getInt(fe, "OrdinalPosition", 0), CommonMethods.getString(fe, "IsNullable"));
            f.setNumDistinctValues(CommonMethods.getInt(fe, "NumDistinctValues", 0));
            SourceDatabase.importProperties(CommonMethods.getChild(fe, "Properties"), f.getProperties());
            // Fields are appended in file order, not sorted by ordinal.
            addField(f);
        }
        // Without a PrimaryKey element, the key set by the constructor stays.
        org.w3c.dom.Element pk = CommonMethods.getChild(e, "PrimaryKey");
        if (pk != null)
            setPrimaryKey(new AnnotatedSourceKey(readKeyFields(pk), CommonMethods.getInt(pk, "KeyType",
                    SourceKey.PRIMARY_KEY), CommonMethods.getString(pk, "KeyName")));
        // Foreign keys are built after every field exists. Their target is held only as
        // ToTableName here.
        ArrayList<SourceForeignKey> fks = new ArrayList<SourceForeignKey>();
        for (org.w3c.dom.Element fe : CommonMethods.getChildren(CommonMethods.getChild(e, "ForeignKeys"), "ForeignKey")) {
            ArrayList<String> toNames = new ArrayList<String>();
            for (org.w3c.dom.Element t : CommonMethods.getChildren(fe, "ToFieldName"))
                toNames.add(CommonMethods.getName(t));
            AnnotatedSourceForeignKey fk = new AnnotatedSourceForeignKey(this, readKeyFields(fe), toNames,
                    CommonMethods.getString(fe, "KeyName"), CommonMethods.getString(fe, "ToTableName"));
            fk.setUpdateRule(CommonMethods.getInt(fe, "UpdateRule", 0));
            fk.setDeleteRule(CommonMethods.getInt(fe, "DeleteRule", 0));
            fk.setDeferrability(CommonMethods.getInt(fe, "Deferrability", 0));
            fks.add(fk);
        }
        setForeignKeys(fks);
    }

    private ArrayList<SourceField> readKeyFields(org.w3c.dom.Element e) {
        ArrayList<SourceField> list = new ArrayList<SourceField>();
        for (org.w3c.dom.Element n : CommonMethods.getChildren(e, "FieldName")) {
            // A key field name that matches no field is dropped without error, so an imported key
            // can have fewer fields than the file lists.
            SourceField f = getField(CommonMethods.getName(n));
            if (f != null)
                list.add(f);
        }
        return list;
    }

    /**
     * Creates a table or view from a schema-file element.
     * @param e the Table or View element
     * @return the table
     */
    static SourceTable fromXML(org.w3c.dom.Element e) {
        String cat = CommonMethods.getString(e, "CatalogName");
        String sch = CommonMethods.getString(e, "SchemaName");
        String name = CommonMethods.getString(e, "TableName");
        String rem = CommonMethods.getString(e, "Remarks");
        SourceTable t;
        // The element name picks the class: View gives a SourceView with the Query text, and any
        // other name gives a table.
        if (e.getNodeName().equals("View")) {
            org.w3c.dom.Element q = CommonMethods.getChild(e, "Query");
            t = new SourceView(cat, sch, name, rem, null, q == null ? null : CommonMethods.getText(q));
        } else
            t = new AnnotatedSourceTable(cat, sch, name, rem, null, null);
        // Importing runs after construction and replaces the fields and keys the constructor set.
        t.importXML(e);
        return t;
    }
}
