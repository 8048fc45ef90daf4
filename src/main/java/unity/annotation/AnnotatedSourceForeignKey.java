package unity.annotation;

import java.util.ArrayList;

/**
 * A foreign key of an annotated source table.
 */
public class AnnotatedSourceForeignKey extends SourceForeignKey {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a foreign key.
     * @param from the referencing table (may be null)
     * @param fields the referencing fields
     * @param toFieldNames the referenced column names
     * @param name the key name
     * @param toTableName the referenced table's name
     */
    public AnnotatedSourceForeignKey(SourceTable from, ArrayList<SourceField> fields, ArrayList<String> toFieldNames,
            String name, String toTableName) {
        // This subclass adds no state. The arguments go to SourceForeignKey unchanged, including a
        // null from.
        super(from, fields, toFieldNames, name, toTableName);
    }
}
