package unity.annotation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A source table annotated with the joins that its foreign keys and primary key allow.
 */
public class AnnotatedSourceTable extends SourceTable {

    private static final long serialVersionUID = 1L;

    /** Joins from this table along its foreign keys and back along its primary key. */
    private ArrayList<AnnotatedSourceJoin> joins = new ArrayList<AnnotatedSourceJoin>();

    /**
     * Creates a table.
     * @param catalog the catalog name as stored (may be null)
     * @param schema the schema name as stored (may be null)
     * @param tableName the table name as stored
     * @param remarks the comment
     * @param fields the fields (may be null); each field's parent table is set to this table
     * @param primaryKey the primary key (may be null)
     */
    public AnnotatedSourceTable(String catalog, String schema, String tableName, String remarks,
            HashMap<String, SourceField> fields, SourceKey primaryKey) {
        super(catalog, schema, tableName, remarks, fields, primaryKey);
    }

    /**
     * Returns the primary key; a table without one has a key with no fields.
     * @return the primary key
     */
    @Override
    public AnnotatedSourceKey getPrimaryKey() {
        // The stored key may be a plain SourceKey. On the first call it is wrapped and stored
        // back, so later calls return the same AnnotatedSourceKey instance.
        SourceKey k = super.getPrimaryKey();
        if (!(k instanceof AnnotatedSourceKey)) {
            AnnotatedSourceKey ak = new AnnotatedSourceKey(k.getFields(), k.getKeyType(), k.getName());
            // Ties the new key to this table before it replaces the stored key.
            ak.setTable(this);
            setPrimaryKey(ak);
            return ak;
        }
        return (AnnotatedSourceKey) k;
    }

    /**
     * Adds a join starting at this table.
     * @param j the join
     */
    public void addJoin(AnnotatedSourceJoin j) {
        // No duplicate check: adding the same join twice lists it twice.
        joins.add(j);
    }

    /** @return the joins starting at this table */
    public ArrayList<AnnotatedSourceJoin> getJoins() {
        // Returns the live list, so changes made by a caller change this table.
        return joins;
    }

    /** Removes all joins of this table. */
    public void clearJoins() {
        joins.clear();
    }
}
