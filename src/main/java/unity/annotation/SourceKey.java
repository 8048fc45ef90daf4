package unity.annotation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A key of a source table: a named list of its fields.
 */
public class SourceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Key type of a primary key. */
    public static final int PRIMARY_KEY = 1;

    /** Key type of a foreign key. */
    public static final int FOREIGN_KEY = 2;

    private String name;
    private int keyType;
    /** The key's fields; an entry may be null when a key column was not found among the table's fields. */
    private ArrayList<SourceField> fields;
    private SourceTable table;

    /**
     * Creates a key.
     * @param fields the key's fields (null gives an empty key)
     * @param keyType the key type, e.g. {@link #PRIMARY_KEY}
     * @param name the key name
     */
    public SourceKey(ArrayList<SourceField> fields, int keyType, String name) {
        // A null list is replaced by an empty one, so getFields never returns null.
        this.fields = fields == null ? new ArrayList<SourceField>() : fields;
        this.keyType = keyType;
        this.name = name;
    }

    /** @return the key's fields, never null */
    public ArrayList<SourceField> getFields() { return fields; }
    /** @param fields the key's fields */
    public void setFields(ArrayList<SourceField> fields) { this.fields = fields == null ? new ArrayList<SourceField>() : fields; }
    /** @return the key type */
    public int getKeyType() { return keyType; }
    /** @return the key name */
    public String getName() { return name; }
    /** @return the table the key belongs to */
    public SourceTable getTable() { return table; }
    /** @param t the table the key belongs to */
    public void setTable(SourceTable t) { table = t; }

    /**
     * Tells whether a field is one of the key's fields: the same object, or a field of the same table
     * with the same name.
     * @param f the field
     * @return true if the field is part of the key
     */
    public boolean matchKeyField(SourceField f) {
        if (f == null)
            return false;
        // The identity check runs first; the name check below also matches copies of the field.
        for (SourceField k : fields)
            if (k == f)
                return true;
        // Null entries are skipped. Parent tables are compared by reference, so two fields with no
        // parent match on name alone.
        for (SourceField k : fields)
            if (k != null && k.getParentTable() == f.getParentTable()
                    && CommonMethods.sameName(k.getColumnName(), f.getColumnName()))
                return true;
        return false;
    }

    /**
     * Replaces the key's fields by the fields of the given table with the same names; used after
     * reading a schema file and after fields were replaced.
     * @param t the table
     */
    void bindFields(SourceTable t) {
        // Entries whose name is not found in t keep their old field object, and null entries stay
        // null.
        for (int i = 0; i < fields.size(); i++) {
            SourceField f = fields.get(i);
            if (f != null) {
                SourceField g = t.getField(f.getColumnName());
                if (g != null)
                    fields.set(i, g);
            }
        }
    }

    /**
     * Writes the names of the key's fields as FieldName elements (nothing for a null entry).
     * @param buf the buffer
     * @param indent the indentation
     */
    void exportFields(StringBuilder buf, String indent) {
        CommonMethods.appendElement(buf, indent, "KeyName", name);
        CommonMethods.appendElement(buf, indent, "KeyType", keyType);
        // Null entries are skipped, so fewer FieldName elements than entries may be written.
        for (SourceField f : fields)
            if (f != null)
                CommonMethods.appendElement(buf, indent, "FieldName", f.getColumnName());
    }

    @Override
    public String toString() {
        // Fields print by column name, so a key named PK1 on id and name gives "PK1[id, name]".
        return name + fields;
    }
}
