package unity.annotation;

/**
 * A source field with statistics (number of distinct values) used by the optimizer.
 */
public class AnnotatedSourceField extends SourceField {

    private static final long serialVersionUID = 1L;

    /** Number of distinct values; 0 means unknown. */
    private int numDistinctValues;

    /**
     * Creates an empty field.
     */
    public AnnotatedSourceField() {
    }

    /**
     * Copies the values and statistics of a field, without its parent table.
     * @param f the field to copy
     */
    public AnnotatedSourceField(AnnotatedSourceField f) {
        // The superclass copies the field values. The distinct value count is copied here, so the
        // copy keeps its statistics.
        super(f);
        this.numDistinctValues = f.numDistinctValues;
    }

    /**
     * Creates a field from the values of {@link java.sql.DatabaseMetaData#getColumns}; see
     * {@link SourceField#SourceField(String, String, String, String, int, String, int, int, int, int, String, String, int, int, String)}.
     * @param tableCatalog table catalog
     * @param tableSchema table schema
     * @param tableName table name
     * @param columnName column name
     * @param dataType SQL type from java.sql.Types
     * @param dataTypeName source type name
     * @param columnSize column size
     * @param decimalDigits fractional digits
     * @param numPrecRadix radix
     * @param nullable nullability code
     * @param remarks comment
     * @param columnDef default value
     * @param charOctetLength maximum bytes of a character column
     * @param ordinalPosition position in the table starting at 1
     * @param isNullable YES, NO or ""
     */
    public AnnotatedSourceField(String tableCatalog, String tableSchema, String tableName, String columnName,
            int dataType, String dataTypeName, int columnSize, int decimalDigits, int numPrecRadix, int nullable,
            String remarks, String columnDef, int charOctetLength, int ordinalPosition, String isNullable) {
        // numDistinctValues stays 0, meaning unknown, until setNumDistinctValues is called.
        super(tableCatalog, tableSchema, tableName, columnName, dataType, dataTypeName, columnSize, decimalDigits,
                numPrecRadix, nullable, remarks, columnDef, charOctetLength, ordinalPosition, isNullable);
    }

    /**
     * Returns the number of distinct values of the field.
     * @return the number of distinct values, 0 if unknown
     */
    @Override
    public int getNumDistinctValues() {
        // Overrides the SourceField getter, so callers holding a SourceField reference still get
        // the stored count.
        return numDistinctValues;
    }

    /**
     * Sets the number of distinct values of the field.
     * @param n the number of distinct values
     */
    public void setNumDistinctValues(int n) {
        // n is stored unchecked. Setting 0 marks the count as unknown again.
        numDistinctValues = n;
    }
}
