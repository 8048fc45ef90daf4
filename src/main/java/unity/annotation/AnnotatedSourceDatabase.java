package unity.annotation;

/**
 * A source database whose tables carry statistics, keys and joins, as the source builder extracts it.
 */
public class AnnotatedSourceDatabase extends SourceDatabase {

    private static final long serialVersionUID = 1L;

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
    public AnnotatedSourceDatabase(String databaseName, String systemDatabaseName, String productName,
            String productVersion, String url, String driverName, char delimitChar) {
        // This subclass adds no state. The values go to SourceDatabase unchanged, with a space as
        // delimitChar for a source that has no identifier quoting.
        super(databaseName, systemDatabaseName, productName, productVersion, url, driverName, delimitChar);
    }
}
