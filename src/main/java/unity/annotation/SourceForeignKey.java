package unity.annotation;

import java.util.ArrayList;

/**
 * A foreign key: fields of one table that reference a key of another table.
 */
public class SourceForeignKey extends SourceKey {

    private static final long serialVersionUID = 1L;

    /** The referenced table's name in the form of {@link SourceTable#getFullName()}. */
    private String toTableName;
    /** The referenced column names, in key order. */
    private ArrayList<String> toFieldNames;
    private SourceTable toSourceTable;
    private SourceKey toKey;
    private int updateRule, deleteRule, deferrability;

    /**
     * Creates a foreign key.
     * @param from the referencing table (may be null, then set later with setTable)
     * @param fields the referencing fields
     * @param toFieldNames the referenced column names
     * @param name the key name
     * @param toTableName the referenced table's name; parts are separated by dots, and parts that are
     *     empty or the text "null" are dropped
     */
    public SourceForeignKey(SourceTable from, ArrayList<SourceField> fields, ArrayList<String> toFieldNames,
            String name, String toTableName) {
        // The key type is always FOREIGN_KEY. A null field list becomes an empty key.
        super(fields, FOREIGN_KEY, name);
        // from may be null here; the table can be set later.
        setTable(from);
        // A null list becomes empty, so exportXML and getFieldNames never meet null.
        this.toFieldNames = toFieldNames == null ? new ArrayList<String>() : toFieldNames;
        setToTableName(toTableName);
    }

    /**
     * Returns the referenced table's name, as a full name of delimited parts (e.g. "CAT"."TABLE").
     * @return the referenced table's name
     */
    public String getToTableName() { return toTableName; }

    /**
     * Sets the referenced table's name. It is normalised like {@link SourceTable#getFullName()}: the
     * parts "null" and "" are dropped and undelimited parts are delimited with ", so that the name
     * finds the table in a map keyed by full names.
     * @param name the name, e.g. cat.null."TABLE"
     */
    private void setToTableName(String name) {
        // A null name stays null, so getToTableName can return null.
        if (name == null) {
            toTableName = null;
            return;
        }
        StringBuilder buf = new StringBuilder();
        // For cat.null."TABLE" the parts cat, null and "TABLE" give "cat"."TABLE". If every part
        // is dropped, the result is "".
        for (String p : CommonMethods.splitId(name)) {
            if (p.length() == 0 || p.equals("null"))
                continue;
            // A dot is added only between kept parts, so dropped parts leave no empty segment.
            if (buf.length() > 0)
                buf.append('.');
            // Parts that are already delimited are kept as they are, so they are not delimited
            // twice.
            if (CommonMethods.isDelimited(p))
                buf.append(p);
            else
                buf.append(CommonMethods.UNITY_DELIMITER).append(p).append(CommonMethods.UNITY_DELIMITER);
        }
        toTableName = buf.toString();
    }

    /** @return the referenced column names */
    public ArrayList<String> getFieldNames() { return toFieldNames; }
    /** @return the referenced table, once resolved */
    public SourceTable getToSourceTable() { return toSourceTable; }
    /** @param t the referenced table */
    public void setToSourceTable(SourceTable t) { toSourceTable = t; }
    /** @return the referenced key, once resolved */
    public SourceKey getToKey() { return toKey; }
    /** @param k the referenced key */
    public void setToKey(SourceKey k) { toKey = k; }
    /** @return the update rule (DatabaseMetaData.importedKey*) */
    public int getUpdateRule() { return updateRule; }
    /** @param r the update rule */
    public void setUpdateRule(int r) { updateRule = r; }
    /** @return the delete rule (DatabaseMetaData.importedKey*) */
    public int getDeleteRule() { return deleteRule; }
    /** @param r the delete rule */
    public void setDeleteRule(int r) { deleteRule = r; }
    /** @return the deferrability (DatabaseMetaData.importedKey*) */
    public int getDeferrability() { return deferrability; }
    /** @param d the deferrability */
    public void setDeferrability(int d) { deferrability = d; }

    /**
     * Writes the key as a ForeignKey element.
     * @param buf the buffer
     * @param indent the indentation
     */
    void exportXML(StringBuilder buf, String indent) {
        String in = indent + "  ";
        buf.append(indent).append("<ForeignKey>\n");
        exportFields(buf, in);
        CommonMethods.appendElement(buf, in, "ToTableName", toTableName);
        // One ToFieldName element is written per referenced column, in list order.
        for (String s : toFieldNames)
            CommonMethods.appendElement(buf, in, "ToFieldName", s);
        CommonMethods.appendElement(buf, in, "UpdateRule", updateRule);
        CommonMethods.appendElement(buf, in, "DeleteRule", deleteRule);
        CommonMethods.appendElement(buf, in, "Deferrability", deferrability);
        buf.append(indent).append("</ForeignKey>\n");
    }
}
