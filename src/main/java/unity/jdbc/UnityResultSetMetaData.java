package unity.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.LQExprNode;
import unity.query.LQNode;
import unity.util.StringFunc;

/**
 * An implementation of JDBC ResultSetMetaData that the Unity Connection uses to view meta data
 * about the result set.
 * @see ResultSetMetaData
 */
public class UnityResultSetMetaData implements ResultSetMetaData
{  
  /* An array of column headers. */
  private String[] columnHeaders;
 
  /* The relation to get meta data about. */
  private Relation relation;

  /**
   * Constructor.  Sets up the metadata.
   * @param r Relation describing the result set.
   * @throws SQLException Thrown if an error occurs retrieving information.
   */
  public UnityResultSetMetaData(Relation r) throws SQLException
  {
    relation = r;

    // From the relation, get the list of column headers.
    columnHeaders = new String[r.getNumAttributes()];

    // Headers are computed once here. getColumnCount and getColumnLabel read this array, so they
    // reflect the attribute count at construction.
    for(int i = 0; i < r.getNumAttributes(); i++)
      columnHeaders[i] = StringFunc.undelimitName(r.getAttribute(i).getName(), '"');
  }

  /**
   * Retrieve the column headers for the result set.
   * @returns Array of String containing the column names.
   */
  public String[] getColumnHeaders()
  {
    // The internal array is returned, not a copy. Changes made by the caller show up in
    // getColumnLabel.
    return columnHeaders;
  }

  /**
   * Retrieve the catalog name of the column at specified index.
   * @param index Column index.
   * @return The catalog name of the column at given index.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public String getCatalogName(int index) throws SQLException
  {
    SourceField f = getBaseField(index);

    if ((f != null) && (f.getTableCatalog() != null))
      return StringFunc.undelimitName(f.getTableCatalog(), '"');
    else
      return "";
  }

  /**
   * Retrieve the Java class name of the column at specified index.
   * @param index Column index.
   * @return The Java class name of the column at given index.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public String getColumnClassName(int index) throws SQLException
  {
    // The JDBC index is converted to the relation's 0-based attribute position.
    return Attribute.getTypeClass(relation.getAttributeType(index-1));
  }

  /**
   * Retrieve the number of columns in the result set.
   * @return The number of columns in the result set.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public int getColumnCount() throws SQLException
  {
    return columnHeaders.length;
  }

/**
   * Retrieve the display size of the column at the specified index.
   * @param index Column index.
   * @return The display size of the column at given index.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public int getColumnDisplaySize(int index) throws SQLException
  {
    SourceField f = getBaseField(index);

    // Display size comes from the source column when one exists, otherwise from the attribute.
    if (f != null)
      return f.getColumnDisplaySize();
    else
      return relation.getAttribute(index-1).getDisplaySize();
  }

  /**
   * Retrieve the label for the column at specified index.
   * @param index Column index.
   * @return The label of the column at given index.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public String getColumnLabel(int index) throws SQLException
  {
    // The label is the result header, which can be an alias. getColumnName instead prefers the
    // base field's column name. An index outside 1..length throws ArrayIndexOutOfBoundsException.
    return columnHeaders[index-1];
  }

  /**
   * Retrieve the name of the column at the specified index.
   * @param index Column index.
   * @return The name of the column at given index.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public String getColumnName(int index) throws SQLException
  {
    SourceField f = getBaseField(index);

    if (f != null)
      return StringFunc.undelimitName(f.getColumnName(), '"');
    else
      return StringFunc.undelimitName(columnHeaders[index-1], '"');
  }

  /**
   * Retrieve the SQL type of the column at the specified index.
   * @param index Column index.
   * @return The SQL type of the column at given index.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public int getColumnType(int index) throws SQLException
  {
    SourceField f = getBaseField(index);

    // Use the SQL type of the base field if one exists, unless it is 0 or
    // unknown (90000). Otherwise use the type of the relation attribute.
    if (f != null)
    {
      int sqlType = f.getDataType();

      // A data type of 0 or 90000 is treated as having no usable type, so the relation attribute's
      // type is used.
      if ((sqlType != Attribute.TYPE_UNSET) && (sqlType != Attribute.TYPE_UNKNOWN))
        return sqlType;
    }

    return relation.getAttribute(index-1).getType();
  }

  /**
   * Retrieve the name of the SQL type of the column at the specified index.
   * @param index Column index.
   * @return The name of the SQL type of the column at given index.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public String getColumnTypeName(int index) throws SQLException
  {
    SourceField f = getBaseField(index);

    if (f != null)
      return f.getDataTypeName();
    else
      return Attribute.getTypeName(relation.getAttribute(index-1).getType());
  }

  /**
   * Retrieve the specified column's precision.
   * @param index Column index.
   * @return The column's precision.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public int getPrecision(int index) throws SQLException
  {
    // Precision always comes from the relation attribute, while getScale prefers the base field.
    return relation.getAttribute(index-1).getPrecision();
  }

  /**
   * Retrieve the specified column's number of decimal digits to the right of
   * the decimal.
   * @param index Column index.
   * @return The column's number of decimal digits.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public int getScale(int index) throws SQLException
  {
    SourceField f = getBaseField(index);

    if (f != null)
      return f.getDecimalDigits();
    else
      return relation.getAttribute(index-1).getScale();
  }

  /**
   * Retrieve the schema name of the column at specified index.
   * @param index Column index.
   * @return The schema name of the column at given index.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public String getSchemaName(int index) throws SQLException
  {
    SourceField f = getBaseField(index);

    // A base field may have no parent table, or its table no schema. In that case "" is returned,
    // as it is when there is no base field.
    if ((f != null) && (f.getParentTable() != null) && (f.getParentTable().getSchemaName() != null))
       return StringFunc.undelimitName(f.getParentTable().getSchemaName(), '"');
    else
       return "";
  }

  /**
   * Retrieve the table name of the column at the specified index.
   * @param index Column index.
   * @return The table name of the column at given index.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public String getTableName(int index) throws SQLException
  {
    // Precedence is the relation's "name" property, then a non-empty table alias, then the source
    // table's name, then the base field's table, and finally "". An alias wins over the real table
    // name.
    if (relation != null)
    {
      // If a name property exists, that's the name of the table/relation.
      String name = relation.getProperty("name");

      if (name != null)
        return StringFunc.undelimitName(StringFunc.undelimitName(name, '`'), '"');

      // Check if the attribute at the given index contains a node, typically
      // a GQFieldRef.  Return the table name.
      Attribute attr = relation.getAttribute(index-1);

      if (attr != null)
      {
        Object ref = attr.getReference();

        if ((ref != null) && (ref instanceof GQFieldRef))
        {
          GQTableRef tableRef = ((GQFieldRef)ref).getTable();

          if (tableRef != null)
          {
            if ((tableRef.getAliasName() != null) && (!tableRef.getAliasName().equals("")))
              return StringFunc.undelimitName(StringFunc.undelimitName(tableRef.getAliasName(), '`'), '"');

            SourceTable table = tableRef.getTable();

            if (table != null)
              return StringFunc.undelimitName(StringFunc.undelimitName(table.getTableName(), '`'), '"');
          }
        }
      }
    }

    // Lastly, check for a base field's table.
    SourceField f = getBaseField(index);

    // This branch returns the base field's table name as stored, without the undelimiting done in
    // the branches above.
    if (f != null)
      return f.getTableName();

    return "";
  }

  /**
   * Retrieve the name of the table that the column at specified index came from.
   * @param index Column index.
   * @return The name of the table that the column came from.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public String getBaseTableName(int index) throws SQLException
  {
    // Return base table name if a base field exists.
    SourceField f = getBaseField(index);

    if (f != null)
    {
      String baseTable = f.getTableName();

      // A null or empty base table name falls back to getTableName. The result may then be an
      // alias or the relation's name instead of a source table.
      if ((baseTable != null) && (!baseTable.equals("")))
        return StringFunc.undelimitName(StringFunc.undelimitName(baseTable, '`'), '"');
    }

    // No base field exists, so the result table was used.
    return getTableName(index);
  }

  /**
   * Whether the column at the specified index is automatically numbered.
   * @param index Column index.
   * @return True if column is automatically numbered; false otherwise.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public boolean isAutoIncrement(int index) throws SQLException
  {
    // Auto-increment detection is not supported; always false.
    if (getBaseField(index) == null)
      return false;

    return false;
  }

  /**
   * Whether the column at the specified index is case sensitive.
   * @param index Column index.
   * @return True if column is case sensitive; false otherwise.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public boolean isCaseSensitive(int index) throws SQLException
  {
    // Case sensitivity is derived only from whether the relation attribute has a string type, not
    // from the source column.
    return Attribute.isStringType(relation.getAttribute(index-1).getType());    
  }

  /**
   * Whether the column at the specified index is a currency.
   * @param index Column index.
   * @return True if column is a currency; false otherwise.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public boolean isCurrency(int index) throws SQLException
  {
    return false;
  }

  /**
   * This indicates whether a write on the column at the given index will
   * definitely succeed, given return value of isWritable().
   * @param index Column index.
   * @return True if a write to the column at given index will succeed; false otherwise.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public boolean isDefinitelyWritable(int index) throws SQLException
  {
    // Unity Result sets are read-only.
    return false;
  }

  /**
   * This indicates whether the field is nullable or not.
   * @param index Column index.
   * @returns Whether the column type is nullable.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public int isNullable(int index) throws SQLException
  {
    SourceField f = getBaseField(index);

    // Columns without a base field have no source nullability, so unknown is reported.
    if (f != null)
      return f.getNullable();
    else
      return ResultSetMetaData.columnNullableUnknown;
  }

  /**
   * Whether the column at the specified index is read-only.
   * @param index Column index.
   * @return True if column is read-only; false otherwise.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public boolean isReadOnly(int index) throws SQLException
  {
    // Return true if there is no base field, which indicates a read-only
    // column. Otherwise, return false.
    if (getBaseField(index) == null)
    {
      // A column is read-only exactly when it has no base field. isWritable and
      // isDefinitelyWritable still return false for every column.
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Whether the column at the specified index is searchable.
   * @param index Column index.
   * @return True if column is searchable; false otherwise.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public boolean isSearchable(int index) throws SQLException
  {
    return true;
  }

  /**
   * Whether the column at the specified index is a signed datatype, meaning
   * it can contain positive and negative values.
   * @param index Column index.
   * @return True if column uses a signed datatype; false otherwise.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public boolean isSigned(int index) throws SQLException
  {
    // Any numeric attribute type is reported as signed. Non-numeric types are reported as
    // unsigned.
    return Attribute.isNumberType(relation.getAttribute(index-1).getType());
  }

  /**
    * Returns true if this object wraps an object of the interface.
    * @param iface a Class defining an interface
    * @return true if this implements the interface or directly or indirectly wraps an object that does.
    * @throws SQLException  Thrown if an error occurs retrieving the information.
    */
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    // Only this object itself is checked; no wrapped delegate is consulted.
    return (iface.isInstance(this));
  }

  /**
   * Whether the column at the specified index is writable.
   * @param index Column index.
   * @return True if column is writable; false otherwise.
   * @throws SQLException Thrown if an error occurs retrieving the information.
   */
  public boolean isWritable(int index) throws SQLException
  {
    // No fields are writable.
    return false;
  }

  /**
   * Convenience method to retrieve a base field.  A "base field" is any field
   * that shows up as a single table and single field.  Such fields exist and
   * are retrieved in raw form at the source.
   * @param index Column index.
   * @return SourceField representing a base field if one exists. Otherwise
   *         null is returned.
   */
  public SourceField getBaseField(int index)
  {
    if(relation == null)
      return null;

    // JDBC indexes are 1-based. An index outside 1..getNumAttributes() yields null here instead of
    // an exception, so callers fall through to their relation-attribute branch.
    if((index < 1) || (index > relation.getNumAttributes()))
      return null;

    Attribute attr = relation.getAttribute(index-1);
    // A reference is either a GQFieldRef for a direct column or an LQExprNode for an expression.
    // Any other reference type yields no base field.
    Object ref = attr.getReference();

    // If the node points to a base field, return that field.
    if((ref != null) && (ref instanceof GQFieldRef))
    {
      GQFieldRef f = (GQFieldRef) ref;

      if(f.getField() != null)
        return f.getField();
    }

    // If the node is an AS, look up to the named field.  Only the form
    // field AS name is handled.
    if((ref != null) && (ref instanceof LQExprNode))
    {
      LQExprNode expr = (LQExprNode) ref;
      // Only the form field AS name is followed. The expression's parent must be an AS node, and
      // its child 1 holds the alias.
      LQNode as = expr.getParent();

      if(as != null)
      {
        Object asObj = as.getContent();

        if((asObj != null) && (asObj.toString().equals("AS")))
        {
          LQNode childRight = as.getChild(1);

          if(childRight != null)
          {
            Object rightObj = childRight.getContent();

            // The alias on the AS node must equal this attribute's name, so an AS belonging to
            // another output column is not used. For example, in SELECT a AS x the attribute is
            // named x, and the AS node's right child holds x.
            if((rightObj != null) && (attr != null) && (rightObj.toString().equals(attr.getName())))
            {
              // The expression node itself must hold the field: an operator or function over a
              // field (x + 1 AS y) is computed and has no base field.
              Object leftObj = expr.getContent();

              if((leftObj != null) && (leftObj instanceof GQFieldRef))
              {
                GQFieldRef f = (GQFieldRef) leftObj;

                if(f.getField() != null)
                  return f.getField();
              }
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Returns an object that implements the given interface to allow access
   * to non standard methods, or object that implements the given interface.
   * @param iface  - a Class defining an interface that the result must implement.
   * @return an object that implements the interface. May be a proxy for the actual implementing object
   *   @throws SQLException If no object found that implements the interface.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException
  {

    try
    {
    return iface.cast(this);
    }
    catch(ClassCastException e)
    {
        // The ClassCastException is turned into an SQLException, as JDBC requires when unwrap
        // cannot return the requested interface.
        throw new SQLException("ERROR: Failed to wrap to " + iface.toString());
    }
  }
}
