package unity.annotation;

import java.io.Serializable;
import java.sql.Types;
import java.util.HashMap;

/**
 * A field (column) of a source table. Its values mirror the columns of
 * {@link java.sql.DatabaseMetaData#getColumns}. Names are stored as extracted (usually delimited
 * with unity's delimiter ").
 */
public class SourceField implements Serializable {

    /**
     * Only a serial number of 1 is declared, so serialized forms depend on keeping the field set
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String tableCatalog;
    private String tableSchema;
    private String tableName;
    private String columnName;
    private int dataType;
    private String dataTypeName;
    private int columnSize;
    private int decimalDigits;
    private int numberPrecisionRadix;
    private int nullable;
    private String remarks;
    private String columnDefault;
    private int characterOctetLength;
    private int ordinalPosition;
    private String isNullable;

    /** The table that holds this field, or null. */
    private SourceTable parentTable;

    /** Other properties, e.g. "output". */
    private HashMap<String, Object> properties = new HashMap<String, Object>();

    /**
     * Creates an empty field.
     */
    public SourceField() {
    }

    /**
     * Creates a field from the values of {@link java.sql.DatabaseMetaData#getColumns}.
     * @param tableCatalog table catalog (column 1)
     * @param tableSchema table schema (column 2)
     * @param tableName table name (column 3)
     * @param columnName column name (column 4)
     * @param dataType SQL type from java.sql.Types (column 5)
     * @param dataTypeName source type name (column 6)
     * @param columnSize column size (column 7)
     * @param decimalDigits fractional digits (column 9)
     * @param numPrecRadix radix (column 10)
     * @param nullable nullability code (column 11)
     * @param remarks comment (column 12)
     * @param columnDef default value (column 13)
     * @param charOctetLength maximum bytes of a character column (column 16)
     * @param ordinalPosition position in the table starting at 1 (column 17)
     * @param isNullable YES, NO or "" (column 18)
     */
    public SourceField(String tableCatalog, String tableSchema, String tableName, String columnName, int dataType,
            String dataTypeName, int columnSize, int decimalDigits, int numPrecRadix, int nullable, String remarks,
            String columnDef, int charOctetLength, int ordinalPosition, String isNullable) {
        this.tableCatalog = tableCatalog;
        this.tableSchema = tableSchema;
        this.tableName = tableName;
        this.columnName = columnName;
        this.dataType = dataType;
        this.dataTypeName = dataTypeName;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.numberPrecisionRadix = numPrecRadix;
        this.nullable = nullable;
        this.remarks = remarks;
        this.columnDefault = columnDef;
        this.characterOctetLength = charOctetLength;
        this.ordinalPosition = ordinalPosition;
        this.isNullable = isNullable;
    }

    /**
     * Copies the values of another field; the parent table is not copied.
     * @param f the field to copy
     */
    protected SourceField(SourceField f) {
        // Delegates to the full constructor, so a new column value must be added there and here
        // together.
        this(f.tableCatalog, f.tableSchema, f.tableName, f.columnName, f.dataType, f.dataTypeName, f.columnSize,
                f.decimalDigits, f.numberPrecisionRadix, f.nullable, f.remarks, f.columnDefault,
                f.characterOctetLength, f.ordinalPosition, f.isNullable);
        // Only the map is new; its values are shared with the copied field. The parent table stays
        // null until it is set.
        this.properties.putAll(f.properties);
    }

    /** @return the table catalog */
    public String getTableCatalog() { return tableCatalog; }
    /** @param s the table catalog */
    public void setTableCatalog(String s) { tableCatalog = s; }
    /** @param s the table schema */
    public void setTableSchema(String s) { tableSchema = s; }
    /** @return the table name */
    public String getTableName() { return tableName; }
    /** @param s the table name */
    public void setTableName(String s) { tableName = s; }
    /** @return the column name as stored */
    public String getColumnName() { return columnName; }
    /** @param s the column name */
    public void setColumnName(String s) { columnName = s; }
    /** @return the SQL type (java.sql.Types) */
    public int getDataType() { return dataType; }
    /** @param t the SQL type (java.sql.Types) */
    public void setDataType(int t) { dataType = t; }
    /** @return the source's type name */
    public String getDataTypeName() { return dataTypeName; }
    /** @param s the source's type name */
    public void setDataTypeName(String s) { dataTypeName = s; }
    /** @return the column size */
    public int getColumnSize() { return columnSize; }
    /** @param n the column size */
    public void setColumnSize(int n) { columnSize = n; }
    /** @return the number of fractional digits */
    public int getDecimalDigits() { return decimalDigits; }
    /** @return the radix */
    public int getNumberPrecisionRadix() { return numberPrecisionRadix; }
    /** @param n the radix */
    public void setNumberPrecisionRadix(int n) { numberPrecisionRadix = n; }
    /** @return the nullability code of DatabaseMetaData */
    public int getNullable() { return nullable; }
    /** @return the comment */
    public String getRemarks() { return remarks; }
    /** @return the default value */
    public String getColumnDefault() { return columnDefault; }
    /** @return the maximum number of bytes of a character column */
    public int getCharacterOctetLength() { return characterOctetLength; }
    /** @param n the maximum number of bytes of a character column */
    public void setCharacterOctetLength(int n) { characterOctetLength = n; }
    /** @return the position in the table, starting at 1 */
    public int getOrdinalPosition() { return ordinalPosition; }
    /** @param n the position in the table, starting at 1 */
    public void setOrdinalPosition(int n) { ordinalPosition = n; }
    /** @return YES, NO or "" */
    public String getIsNullable() { return isNullable; }
    /** @return the table holding this field, or null */
    public SourceTable getParentTable() { return parentTable; }
    /** @param t the table holding this field */
    public void setParentTable(SourceTable t) { parentTable = t; }

    /**
     * Returns a property of the field.
     * @param key the key
     * @return the value or null
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Sets a property of the field.
     * @param key the key
     * @param value the value
     */
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** @return the property map (live) */
    HashMap<String, Object> getProperties() {
        // The live map is returned, so changes through it alter this field and what exportXML
        // writes.
        return properties;
    }

    /**
     * Returns the number of distinct values. A plain field has no statistics, so 0 (unknown).
     * @return 0
     */
    public int getNumDistinctValues() {
        // exportXML calls this method, so an override that returns a real count is what gets
        // exported.
        return 0;
    }

    /**
     * Returns the column name in the delimiter of the parent table's database.
     * @return the name for SQL sent to the source
     */
    public String getSQLColumnName() {
        // Without a parent table or its database, the stored name is returned unchanged, still in
        // unity's delimiter.
        if (parentTable != null && parentTable.getParentDatabase() != null)
            return CommonMethods.toSourceName(columnName, parentTable.getParentDatabase().getDelimitChar());
        return columnName;
    }

    /**
     * Returns the display size: the column size, or the octet length when the size is unknown.
     * @return the display size
     */
    public int getColumnDisplaySize() {
        // If both the size and the octet length are 0 or less, that value is returned as is.
        return columnSize > 0 ? columnSize : characterOctetLength;
    }

    /**
     * Tells whether the field is a large object or binary column, on which count(distinct) cannot
     * generally be taken.
     * @return true for BLOB, CLOB, NCLOB, LONGVARCHAR, LONGNVARCHAR, LONGVARBINARY, VARBINARY, BINARY, SQLXML
     */
    public boolean isBlob() {
        switch (dataType) {
            case Types.BLOB: case Types.CLOB: case Types.NCLOB: case Types.LONGVARCHAR: case Types.LONGNVARCHAR:
            case Types.LONGVARBINARY: case Types.VARBINARY: case Types.BINARY: case Types.SQLXML:
                return true;
            default:
                return false;
        }
    }

    /**
     * Estimates the number of bytes of one value of this field.
     * @return the estimated size in bytes
     */
    public int getByteSize() {
        switch (dataType) {
            case Types.BIT: case Types.BOOLEAN: case Types.TINYINT:
                return 1;
            case Types.SMALLINT:
                return 2;
            case Types.INTEGER: case Types.REAL:
                return 4;
            case Types.BIGINT: case Types.DOUBLE: case Types.FLOAT: case Types.DATE: case Types.TIME:
                return 8;
            case Types.TIMESTAMP:
                return 12;
            case Types.DECIMAL: case Types.NUMERIC:
                // Integer division is used. A size of 10 gives 10/2+2 = 7 bytes, a size of 9 gives
                // 6, and an unknown size gives 8.
                return columnSize > 0 ? columnSize / 2 + 2 : 8;
            default:
                int n = getColumnDisplaySize();
                // A column of unknown size counts as 20 bytes. A VARCHAR of size 50 counts as 50.
                return n > 0 ? n : 20;
        }
    }

    /**
     * Fills the size, octet length and radix of a field from its data type when they are unknown.
     * @param f the field whose data type is set
     * @param maxSize the size given to character and binary columns of unknown size
     */
    public static void setSizeByType(SourceField f, int maxSize) {
        int size;
        boolean isNumber = true;
        switch (f.getDataType()) {
            case Types.BIT: case Types.BOOLEAN: size = 1; break;
            case Types.TINYINT: size = 3; break;
            case Types.SMALLINT: size = 5; break;
            case Types.INTEGER: size = 10; break;
            case Types.BIGINT: size = 19; break;
            case Types.REAL: size = 7; break;
            case Types.FLOAT: case Types.DOUBLE: size = 15; break;
            case Types.DECIMAL: case Types.NUMERIC: size = 38; break;
            case Types.DATE: size = 10; isNumber = false; break;
            case Types.TIME: size = 8; isNumber = false; break;
            case Types.TIMESTAMP: size = 26; isNumber = false; break;
            // Character, binary and every other unlisted type fall here and get maxSize as their
            // size.
            default: size = maxSize; isNumber = false;
        }
        // Only an unknown size (0 or less) is replaced; a positive size from the source is kept.
        if (f.getColumnSize() <= 0)
            f.setColumnSize(size);
        // Only numeric types get radix 10, and only when no radix was set.
        if (isNumber && f.getNumberPrecisionRadix() == 0)
            f.setNumberPrecisionRadix(10);
        // This runs after the size step, so it may copy the size just filled in. A VARCHAR of size
        // 0 with maxSize 255 ends with size 255 and octet length 255.
        if (!isNumber && f.getCharacterOctetLength() <= 0)
            f.setCharacterOctetLength(f.getColumnSize());
    }

    @Override
    public String toString() {
        // Returns only the column name, which is null for a field made with the empty constructor.
        return columnName;
    }

    /**
     * Writes the field as a Field element of the schema file.
     * @param buf the buffer
     * @param indent the indentation
     */
    void exportXML(StringBuilder buf, String indent) {
        // Child elements are indented two spaces deeper than the Field element.
        String in = indent + "  ";
        buf.append(indent).append("<Field>\n");
        // Only column-level values are written; the table's catalog, schema and name are not part
        // of the element.
        CommonMethods.appendElement(buf, in, "ColumnName", columnName);
        CommonMethods.appendElement(buf, in, "DataType", dataType);
        CommonMethods.appendElement(buf, in, "DataTypeName", dataTypeName);
        CommonMethods.appendElement(buf, in, "ColumnSize", columnSize);
        CommonMethods.appendElement(buf, in, "DecimalDigits", decimalDigits);
        CommonMethods.appendElement(buf, in, "NumPrecRadix", numberPrecisionRadix);
        CommonMethods.appendElement(buf, in, "Nullable", nullable);
        CommonMethods.appendElement(buf, in, "Remarks", remarks);
        CommonMethods.appendElement(buf, in, "ColumnDefault", columnDefault);
        CommonMethods.appendElement(buf, in, "CharOctetLength", characterOctetLength);
        CommonMethods.appendElement(buf, in, "OrdinalPosition", ordinalPosition);
        CommonMethods.appendElement(buf, in, "IsNullable", isNullable);
        // The getter is used rather than a stored value, so overriding it changes the exported
        // count.
        CommonMethods.appendElement(buf, in, "NumDistinctValues", getNumDistinctValues());
        SourceDatabase.exportProperties(buf, in, properties);
        buf.append(indent).append("</Field>\n");
    }
}
