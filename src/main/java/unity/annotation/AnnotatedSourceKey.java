package unity.annotation;

import java.util.ArrayList;

/**
 * A key of an annotated source table (in practice its primary key).
 */
public class AnnotatedSourceKey extends SourceKey {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a key.
     * @param fields the key's fields (entries may be null)
     * @param keyType the key type, {@link SourceKey#PRIMARY_KEY} for a primary key
     * @param name the key name
     */
    public AnnotatedSourceKey(ArrayList<SourceField> fields, int keyType, String name) {
        // This subclass adds no state. The fields list, null entries included, goes to SourceKey
        // as given.
        super(fields, keyType, name);
    }
}
