package unity.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import unity.annotation.GlobalSchema;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.util.Convert;

/**
 * Holds the query text with its '?' markers and one Parameter per marker. Each time the statement
 * runs, values other than large and stream types are spliced into the text as SQL literals.
 */
public class UnityPreparedStatement extends UnityStatement
    implements PreparedStatement {
  private String originalQueryString;
  private ArrayList<Parameter> parameters;
  private boolean hasBlob = false;
  private ArrayList<Object> streams;
  private ResultSetMetaData resultSetMetaData = null;

  public UnityPreparedStatement(UnityConnection con, int resultSetType,
                                int resultSetConcurrency, GlobalSchema gs,
                                String query, long maxRows, long queryTimeout) {
    super(con, resultSetType, resultSetConcurrency, gs, maxRows, queryTimeout);
    originalQueryString = query;
    parameters = new ArrayList<Parameter>();
    streams = new ArrayList<Object>();
    // The marker count is fixed here, and the setters accept only indexes 1 through that count.
    parseQueryParameters(originalQueryString);
  }
  
  // Records the position of every '?' outside quoted text and /* */ and -- comments in the query as a parameter
  private void parseQueryParameters(String originalQueryString) {
    boolean quoted = false;
    for (int i = 0; i < originalQueryString.length(); i++) {
      char c = originalQueryString.charAt(i);
      // A doubled quote inside a literal toggles twice, so 'it''s' leaves quoted false again once
      // the literal ends.
      if (c == '\'')
        quoted = !quoted;
      else if (!quoted && originalQueryString.startsWith("/*", i)) {
        int end = originalQueryString.indexOf("*/", i + 2);
        // Landing on the closing '/' lets the loop's i++ step past it. An unclosed comment ends
        // the scan.
        i = end < 0 ? originalQueryString.length() : end + 1;
      }
      else if (!quoted && originalQueryString.startsWith("--", i)) {
        int end = originalQueryString.indexOf('\n', i);
        // Landing on the newline lets i++ step past it. A comment on the last line ends the scan.
        i = end < 0 ? originalQueryString.length() : end;
      }
      else if (c == '?' && !quoted)
        parameters.add(new Parameter(i));
    }
  }
  
  public ArrayList<Object> getStreams(){
    // This is the live list, not a copy.
    return this.streams;
  }
  
  private String combineString() throws SQLException {
    String newSQLQuery = originalQueryString;
    // Substituting from the last marker back keeps the earlier stored indexes valid, because each
    // '?' is replaced by text of a different length. With markers at 10 and 20, replacing the
    // first with 'abc' before the second would move the second marker to 22.
    for(int i= parameters.size() - 1; i >= 0; i--){
      Parameter para = parameters.get(i);
      int index = para.getIndex();
      int type = para.getType();
      
      if(type == java.sql.Types.VARBINARY || type == java.sql.Types.BLOB
          || type == java.sql.Types.CLOB 
          || type == java.sql.Types.NCLOB || type == java.sql.Types.LONGNVARCHAR
          || type == java.sql.Types.LONGVARBINARY || type == java.sql.Types.LONGVARCHAR){
        // Large and stream types are not written into the text; the literal '!!BLOB!!' marks their
        // place.
        newSQLQuery = newSQLQuery.substring(0, index) + "\'!!BLOB!!\'" + newSQLQuery.substring(index + 1);
      }else{
        // an unset parameter would be read as NULL where the query is computed locally
        if("?".equals(para.getValue()) && para.getObjValue() == null)
          throw new SQLException("No value specified for parameter " + (i + 1));
        // after a minus sign a space keeps a negative value from making "--", a comment
        String space = index > 0 && newSQLQuery.charAt(index - 1) == '-' ? " " : "";
        // Example: for "x-?" with setInt(-5) this yields "x- -5". A parameter set to NULL holds a
        // null value, which concatenates as the word null, the SQL NULL literal.
        newSQLQuery = newSQLQuery.substring(0, index) + space + para.getValue() + newSQLQuery.substring(index + 1);
      }
    }
    return newSQLQuery;
  }

  private void setParameter(int index, String value, int type) throws SQLException{
    // Indexes are 1-based as in JDBC. An index of 0, or one past the marker count, throws before
    // anything is stored.
    if(index < 1 || index > parameters.size())
      throw new SQLException("Invalid parameter index: " + index);
    else{
      Parameter para = parameters.get(index-1);
      para.setValue(value, type);
    }
  }
  
  private void setParameter(int index, byte[] value, int type) throws SQLException{
    if(index < 1 || index > parameters.size())
      throw new SQLException("Invalid parameter index: " + index);
    else{
      Parameter para = parameters.get(index-1);
      para.setValue(value, type);
    }
  }
  
  /**
   * The text value is left as it was; only the object and the type change.
   */
  private void setParameter(int index, Object value, int type) throws SQLException{
    if(index < 1 || index > parameters.size())
      throw new SQLException("Invalid parameter index: " + index);
    else{
      Parameter para = parameters.get(index-1);
      para.setObjValue(value);
      para.setType(type);
    }
  }
  
  private void setParameterNull(int index, int type) throws SQLException{
    if(index < 1 || index > parameters.size())
      throw new SQLException("Invalid parameter index: " + index);
    else{
      Parameter para = parameters.get(index-1);
      // The value becomes null, which combineString writes as NULL and does not treat as unset.
      para.setNullValue(type);
    }
  }

  /**
   * Execute a SQL statement that retruns a single ResultSet
   *
   * @return a <code>ResultSet</code> that contains the data produced by the
   *    	           	query
   * @exception SQLException if a database access error occurs
   */
  public ResultSet executeQuery() throws SQLException{
    // Substitution runs on every call, so an unset parameter fails here before any query is run.
    String sql = combineString();
    return super.executeQuery(sql);
  }

  /**
   * Execute a SQL INSERT, UPDATE or DELETE statement. In addition,
   * SQL statements that return nothing such as SQL DDL statements can
   * be executed.
   *
   * @return either a row count, or 0 for SQL commands
   * @exception SQLException if a database access error occurs
   */
  public int executeUpdate() throws SQLException{
    String sql = combineString();
    return super.executeUpdateInternal(sql);
  }

  /**
   * Execute a SQL statement that may return multiple results.
   *
   * @return <code>true</code> if the next result is a ResultSet;
   *    	<code>false</code> otherwise
   * @exception SQLException if a database access error occurs
   */
  public boolean execute() throws SQLException{
    String sql = combineString();
    return super.executeInternal(sql);
  }


  /**
   * Set a parameter to SQL NULL.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param jdbcType the SQL type code defined in java.sql.Types
   * @exception SQLException if a database access error occurs
   */
  public void setNull(int parameterIndex, int jdbcType) throws SQLException{
    setParameterNull(parameterIndex, jdbcType);
  }

  /**
   * Set a parameter to a Java boolean value, stored as "1" or "0"
   * with type BOOLEAN.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setBoolean(int parameterIndex, boolean x) throws SQLException{
    String xStr = x?"1":"0";
    setParameter(parameterIndex, xStr, java.sql.Types.BOOLEAN);
  }


  /**
   * Set a parameter to a Java byte value.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setByte(int parameterIndex, byte x) throws SQLException{
    String xStr = Byte.toString(x);
    setParameter(parameterIndex, xStr, java.sql.Types.CHAR);
  }

  /**
   * Set a parameter to a Java short value.  The driver converts this.
   * to a SQL SMALLINT value before sending it to the database.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setShort(int parameterIndex, short x) throws SQLException{
    String xStr = Short.toString(x);
    setParameter(parameterIndex, xStr, java.sql.Types.SMALLINT);
  }

  /**
   * Set a parameter to a Java int value.  The driver converts this.
   * to a SQL INTEGER value before sending it to the database.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setInt(int parameterIndex, int x) throws SQLException{
    String xStr = Integer.toString(x);
    setParameter(parameterIndex, xStr, java.sql.Types.INTEGER);
  }

  /**
   * Set a parameter to a Java long value.  The driver converts this.
   * to a SQL BIGINT value before sending it to the database.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setLong(int parameterIndex, long x) throws SQLException{
    String xStr = Long.toString(x);
    setParameter(parameterIndex, xStr, java.sql.Types.BIGINT);
  }


  /**
   * Set a parameter to a Java float value.  The driver converts this.
   * to a SQL FLOAT value before sending it to the database.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setFloat(int parameterIndex, float x) throws SQLException{
    String xStr = Float.toString(x);
    // Float.toString may use exponent form, e.g. 1.0E10 for 1e10f, and that text goes into the
    // query as written.
    setParameter(parameterIndex, xStr, java.sql.Types.FLOAT);
  }

  /**
   * Set a parameter to a Java double value.  The driver converts this.
   * to a SQL DOUBLE value before sending it to the database.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setDouble(int parameterIndex, double x) throws SQLException{
    String xStr = Double.toString(x);
    // Double.toString behaves the same way, e.g. 1.0E-5 for 0.00001.
    setParameter(parameterIndex, xStr, java.sql.Types.DOUBLE);
  }


  /**
   * Set a parameter to a java.math.BigDecimal value.  The driver converts
   * this to a SQL DECIMAL value before sending it to the database.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException{
    if ( x == null )
      setNull( parameterIndex, java.sql.Types.DECIMAL );
    else
      setParameter(parameterIndex, x.toString(), java.sql.Types.DECIMAL);
  }

  /**
   * Set a parameter to a Java String value without adding quotes.
   *
   * @param parameterIndex
   * @param x
   * @throws SQLException
   */
  public void setStringNQ(int parameterIndex, String x) throws SQLException{
    // The text is spliced in raw, with no quoting or escaping, so x must already be valid SQL at
    // that spot.
    if ( x == null )
      setNull( parameterIndex, java.sql.Types.VARCHAR );
    else
      setParameter(parameterIndex, x, java.sql.Types.VARCHAR);
  }
  
  /**
   * Set a parameter to a Java String value.  The value is quoted and
   * escaped and stored as a VARCHAR.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setString(int parameterIndex, String x) throws SQLException{
    if ( x == null )
      setNull( parameterIndex, java.sql.Types.VARCHAR );
    else {
      final int len = x.length();
      StringBuilder sb = new StringBuilder((int) (len*1.1+2));
          // add 10% and 2 for the two quotes
      sb.append('\'');
      // Example: O'Brien becomes 'O''Brien'. A 10-character input starts with a capacity of 13.
      for ( int i = 0; i < len; i++ ) {
        char c = x.charAt( i );
        switch ( c ) {
          // SQL literals escape only the quote; other characters are kept as they are
          case  39: sb.append('\'').append('\''); break;
          default:  sb.append(c); break;
        }
      }
      sb.append('\'');
      setParameter(parameterIndex, sb.toString(), java.sql.Types.VARCHAR);
    }
  }


  /**
   * Set a parameter to a Java array of bytes, stored as BINARY.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setBytes(int parameterIndex, byte x[]) throws SQLException{
    if ( x == null )
      setNull( parameterIndex, java.sql.Types.BINARY );
    else
      setParameter(parameterIndex, x, java.sql.Types.BINARY);
  }

  /**
   * Set a parameter to a java.sql.Date value.  The driver converts this.
   * to a SQL DATE value before sending it to the database.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setDate(int parameterIndex, java.sql.Date x) throws SQLException{
    if ( x == null )
      setNull( parameterIndex, java.sql.Types.DATE );
    else{
      // In the pattern, '' is a literal quote, so the output is the date already wrapped in single
      // quotes. It is formatted in the JVM's default time zone.
      SimpleDateFormat sdf = new SimpleDateFormat("''yyyy-MM-dd''");
      String xStr = sdf.format(x);
      setParameter(parameterIndex, xStr, java.sql.Types.DATE);
    }
  }

  /**
   * Set a parameter to a java.sql.Time value.  The driver converts this.
   * to a SQL TIME value before sending it to the database.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setTime(int parameterIndex, java.sql.Time x) throws SQLException{
    if ( x == null )
      setNull( parameterIndex, java.sql.Types.TIME );
    else{
      // Same quoting as setDate; HH gives the hour as 00 to 23, in the default time zone.
      SimpleDateFormat sdf = new SimpleDateFormat("''HH:mm:ss''");
      String xStr = sdf.format(x);
      setParameter(parameterIndex, xStr, java.sql.Types.TIME);
    }
  }

  /**
   * Set a parameter to a java.sql.Timestamp value.  The driver converts this.
   * to a SQL TIMESTAMP value before sending it to the database.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException{
    if ( x == null )
      setNull( parameterIndex, java.sql.Types.TIMESTAMP );
    else{
      // the timestamp's own text keeps the whole fraction (pattern S wrote 5 ms as .5)
      String xStr = "'" + x + "'";
      // Timestamp.toString also renders in the JVM's default time zone, in the form yyyy-mm-dd
      // hh:mm:ss.fffffffff.
      setParameter(parameterIndex, xStr, java.sql.Types.TIMESTAMP);
    }
  }


  /**
   * Sets a parameter to an ASCII stream. The stream is stored with
   * type VARBINARY.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the java input stream which contains the ASCII parameter value
   * @param length the number of bytes in the stream
   * @exception SQLException if a database access error occurs
   */
  public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length)
      throws SQLException{
    if ( x == null )
      setNull( parameterIndex, java.sql.Types.VARBINARY );
    else{
      // length is ignored. The stream is held as the parameter's object, and its place in the text
      // becomes '!!BLOB!!'. Unlike setBinaryStream, this leaves hasBlob unchanged.
      setParameter(parameterIndex, x, java.sql.Types.VARBINARY);
    }
  }


  /**
   * Sets a parameter to a UNICODE stream. The stream is stored with
   * type VARBINARY.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the java input stream which contains the
   *   UNICODE parameter value
   * @param length the number of bytes in the stream
   * @deprecated
   * @exception SQLException if a database access error occurs
   */
  @Deprecated
  public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length)
      throws SQLException{
    if ( x == null )
      setNull( parameterIndex, java.sql.Types.VARBINARY );
    else{
      setParameter(parameterIndex, x, java.sql.Types.VARBINARY);
    }
  }

  /**
   * Sets a parameter to a binary stream. The stream is stored with
   * type VARBINARY and the statement is marked as having a blob.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the java input stream which contains the
   *   binary parameter value
   * @param length the number of bytes in the stream
   * @exception SQLException if a database access error occurs
   */
  public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length)
      throws SQLException{
    if ( x == null )
      setNull( parameterIndex, java.sql.Types.VARBINARY );
    else{
      // Here hasBlob is set only for a non-null stream.
      hasBlob = true;
      setParameter(parameterIndex, x, java.sql.Types.VARBINARY);
    }
  }

  /**
   * Resets every parameter to an unset "?" placeholder.
   *
   * @exception SQLException if a database access error occurs
   */
  public void clearParameters() throws SQLException{
    Iterator iterator = parameters.iterator();
    while(iterator.hasNext()){
      Parameter para = (Parameter)iterator.next();
      // Bytes and object are cleared first, then "?" is restored as the text, so combineString
      // again treats every parameter as unset. The streams list is not emptied.
      para.setValue((byte[])null, java.sql.Types.NULL);
      para.setObjValue(null);
      para.setValue("?", java.sql.Types.NULL);
    }
    hasBlob = false;
  }

// Advanced features:

  /**
   * Set the value of a parameter using an object, converted to the
   * given SQL type. The scale is ignored.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the object containing the input parameter value
   * @param targetSqlType The SQL type to be send to the database
   * @param scale ignored
   * @exception SQLException if a database access error occurs
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
      throws SQLException{
    setObject(parameterIndex, x, targetSqlType);
  }

  /**
   * Set the value of a parameter using an object. If the object is not
   * already of the target SQL type it is converted first.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the object containing the input parameter value
   * @param targetSqlType The SQL type to be send to the database
   * @exception SQLException if the conversion fails
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType)
      throws SQLException{
    if ( x == null )
      setNull( parameterIndex, targetSqlType );
    else if ( Attribute.getType(x) == targetSqlType ) {
      // When x already maps to the target type, its Java class picks the setter. Otherwise the
      // converted object's class does, so targetSqlType acts only through Convert.
      setObject(parameterIndex, x);
    } else {
      //Convert the object to a sql type
      try{
        setObject(parameterIndex, Convert.convertObject(x, targetSqlType));
      } catch (Exception e){
        // Any conversion failure, checked or not, comes back as SQLException carrying the cause's
        // text.
        throw new SQLException("Type conversion error. Exception: " + e);
      }
    }
  }

  /**
   * Set the value of a parameter using an object; use the
   * java.lang equivalent objects for integral values. Objects of
   * other types are stored with type OTHER.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the object containing the input parameter value
   * @exception SQLException if a database access error occurs
   */
  public void setObject(int parameterIndex, Object x) throws SQLException{
    // Branch order matters: java.sql.Date, Time and Timestamp extend java.util.Date, so they are
    // tested before the java.util.Date branch, which would store them all as dates. A null x
    // becomes NULL typed OTHER.
    if ( x == null ) {
      setNull( parameterIndex, java.sql.Types.OTHER );
    }
    // BOOLEAN
    else if ( x instanceof Boolean )
      setBoolean( parameterIndex, (Boolean)x );
      // BYTE
    else if ( x instanceof Byte )
      setByte( parameterIndex, (Byte)x );
      // SHORT
    else if ( x instanceof Short )
      setShort( parameterIndex, (Short)x );
      // INTEGER
    else if ( x instanceof Integer )
      setInt( parameterIndex, (Integer)x );
      // LONG
    else if ( x instanceof Long )
      setLong( parameterIndex, (Long)x );
      // FLOAT
    else if ( x instanceof Float )
      setFloat( parameterIndex, (Float)x );
      // DOUBLE
    else if ( x instanceof Double )
      setDouble( parameterIndex, (Double)x );
      // BIGDECIMAL
    else if ( x instanceof BigDecimal )
      setBigDecimal( parameterIndex, (BigDecimal)x );
      // STRING
    else if ( x instanceof String )
      setString( parameterIndex, (String)x );
      // BYTEARRAY
    else if ( x instanceof byte[] )
      setBytes( parameterIndex, (byte[])x );
      // DATE
    else if ( x instanceof java.sql.Date )
      setDate( parameterIndex, (java.sql.Date)x );
      // TIME
    else if ( x instanceof java.sql.Time )
      setTime( parameterIndex, (java.sql.Time)x);
      // TIMESTAMP
    else if ( x instanceof java.sql.Timestamp )
      setTimestamp( parameterIndex, (java.sql.Timestamp)x);
      // BLOB
    else if ( x instanceof Blob ) {
      // Blob positions start at 1. The length is narrowed to int, keeping only its low 32 bits,
      // and the bytes are stored as BINARY.
      setBytes( parameterIndex, ((Blob)x).getBytes(1, (int)((Blob)x).length()) );
    }
      // CLOB
    else if ( x instanceof Clob ) {
      // The Clob's characters are quoted and escaped as setString does.
      setString( parameterIndex, ((Clob)x).getSubString(1, (int)((Clob)x).length()) );
    }
      // util.Date
    else if ( x instanceof java.util.Date )
      setDate( parameterIndex, new java.sql.Date(((java.util.Date)x).getTime()) );
    else {
      setParameter(parameterIndex, x, java.sql.Types.OTHER);
    }
  }

  /**
   * Common functionality used to set serializable objects
   */
  private void setSerializableObject(int parameterIndex, Object x)
      throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("UnityPreparedStatement.CannotSerialize"));
  }

  /**
   * Add a set of parameters to the batch: the statement with the current
   * values is run by executeBatch.
   */
  public void addBatch() throws SQLException{
    // Values are substituted now, so parameters set afterwards do not change entries already
    // batched, and an unset parameter fails here.
    super.addBatch(combineString());
  }

// Advanced features

  /**
   * Set a parameter to a character stream.
   *
   * @param parameterIndex the first parameter is 1, etc...
   * @param reader the parameter to set
   * @param length the length of data to write
   * @exception SQLException if a database access error occurs
   */
  public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length)
      throws SQLException{
    throw new SQLException();
  }


  /**
   * Set a REF parameter
   *
   * @param i The first parameter is 1, the second 2, ...
   */
  public void setRef(int i, Ref x) throws SQLException{
    throw new SQLException();
  }


  /**
   * Set a BLOB argument.
   *
   * @param i The first parameter is 1, the second 2, ...
   */
  public void setBlob(int i, Blob x) throws SQLException{
    throw new SQLException();
  }

  /**
   * Set a CLOB argument.
   *
   * @param i The first parameter is 1, the second 2, ...
   */
  public void setClob(int i, Clob x) throws SQLException{
    throw new SQLException();
  }

  /**
   * Set an Array argument.
   *
   * @param i The first parameter is 1, the second 2, ...
   */
  public void setArray(int i, Array x) throws SQLException{
    throw new SQLException();
  }

  /**
   * Return the ResultSetMetaData for the statement.
   *
   * @see ResultSetMetaData
   */
  public ResultSetMetaData getMetaData() throws SQLException{
    if(resultSetMetaData != null){
      return resultSetMetaData;
    }else{
      // This works from originalQueryString, so parameter values set so far play no part.
      Relation r = parseQuery(originalQueryString).getOutputRelation();
      return new UnityResultSetMetaData(r);
    }
  }

  /**
   * Set a parameter to a java.sql.Date value.  The calendar is ignored.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @param cal ignored
   * @exception SQLException if a database access error occurs
   */
  public void setDate(int parameterIndex, java.sql.Date x, java.util.Calendar cal)
      throws SQLException{
    setDate(parameterIndex, x);
  }

  /**
   * Set a parameter to a java.sql.Time value.  The calendar is ignored.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @param cal ignored
   * @exception SQLException if a database access error occurs
   */
  public void setTime(int parameterIndex, java.sql.Time x, java.util.Calendar cal)
      throws SQLException{
    setTime(parameterIndex, x);
  }

  /**
   * Set a parameter to a java.sql.Timestamp value.  The calendar is ignored.
   *
   * @param parameterIndex the first parameter is 1, etc..
   * @param x the parameter value
   * @param cal ignored
   * @exception SQLException if a database access error occurs
   */
  public void setTimestamp(int parameterIndex, java.sql.Timestamp x, java.util.Calendar cal)
      throws SQLException{
    setTimestamp(parameterIndex, x);
  }

  /**
   * Set a parameter to SQL NULL. The type name is ignored.
   *
   * @param paramIndex the first parameter is 1, etc..
   * @param sqlType the SQL type code defined in java.sql.Types
   * @param typeName ignored
   * @exception SQLException if a database access error occurs
   */
  public void setNull(int paramIndex, int sqlType, String typeName)
       throws SQLException{
    setNull(paramIndex, sqlType);
  }

  /**
   * @param parameterIndex
   * @param x
   * @throws SQLException
   */
  public void setURL(int parameterIndex, URL x) throws SQLException{
    // The URL text is quoted like a string. A null URL throws NullPointerException rather than
    // setting NULL.
    setString(parameterIndex, x.toString());
  }

  public ParameterMetaData getParameterMetaData() throws SQLException{
    return null;
  }

  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setAsciiStream(int parameterIndex, InputStream x, long length)
      throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException{
    // hasBlob is set before the null check, so it becomes true even for a null stream.
    setHasBlob(true);
    if ( x == null )
      setNull( parameterIndex, java.sql.Types.VARBINARY );
    else
      setParameter(parameterIndex, x, java.sql.Types.VARBINARY);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, long length)
      throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setBlob(int parameterIndex, InputStream inputStream)
      throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setBlob(int parameterIndex, InputStream inputStream, long length)
      throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setCharacterStream(int parameterIndex, Reader reader)
      throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setCharacterStream(int parameterIndex, Reader reader,
                                 long l) throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setClob(int parameterIndex, Reader reader) throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setClob(int parameterIndex, Reader reader, long length)
      throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setNCharacterStream(int parameterIndex, Reader reader)
      throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setNCharacterStream(int parameterIndex, Reader reader, long length)
      throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setNClob(int parameterIndex, Reader reader) throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setNClob(int parameterIndex, Reader reader, long length)
      throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setNString(int parameterIndex, String value) throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public boolean isClosed() throws SQLException{
    return super.isClosed();
  }
  public boolean isPoolable() throws SQLException{
    return false;
  }
  /**
   * The argument is ignored, so isPoolable stays false.
   */
  public void setPoolable(boolean p1) throws SQLException{
  }
  public boolean isWrapperFor(Class<?> ifc) throws SQLException{
    return ifc.isInstance(this);
  }

  @Override
  public <T> T unwrap(Class<T> interfaceClass) throws SQLException{
    try{
      return interfaceClass.cast(this);
    }catch(ClassCastException cce){
      throw new SQLException("ERROR: Failed to wrap to " + interfaceClass.toString());
    }
  }
  
  public String getSQLStatement() throws SQLException{
    // Returns the text that execute would run, and throws as execute does if any parameter is
    // unset.
    return combineString();
  }

  public void setRowId(int parameterIndex, RowId x) throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setNClob(int parameterIndex, NClob value) throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException{
    throw new SQLException(UnityDriver.i18n.getString("NotSupported"));
  }

  public void setHasBlob(boolean hasBlob){
    this.hasBlob = hasBlob;
  }

  public boolean isHasBlob(){
    return hasBlob;
  }

  public ArrayList<Parameter> getParameters(){
    // This is the live list, not a copy.
    return parameters;
  }

  /**
   * Represents one '?' marker. index is its offset in the original query; value "?" means unset
   * and null means SQL NULL. Streams and other objects are held in objValue.
   */
  public class Parameter{
    private int index;
    private String value = "?";
    private int SQLtype;
    private byte[] byteValue = null;
    private Object objValue;
    private long length;

    public Parameter(int index){
      this.index = index;
    }

    public String getValue(){
      if(byteValue != null){
        return "byte value goes here";
      }else
        return value;
    }

    public void setValue(String val, int type){
      // Setting text clears any byte value, so getValue then returns this text.
      value = val;
      byteValue = null;
      SQLtype = type;
    }

    public void setValue(byte[] val, int type){
      byteValue = val;
      SQLtype = type;
    }

    public int getIndex(){
      return index;
    }

    public int getType(){
      return SQLtype;
    }

    public void setType(int type) {
      this.SQLtype = type;
    }

    public void setObjValue(Object obj){
      objValue = obj;
    }
    
    public void setNullValue(int type){
      value = null;
      byteValue = null;
      SQLtype = type;
    }

    public Object getObjValue(){
      return objValue;
    }

    public void setLength(long length){
      this.length = length;
    }

    public long getLength(){
      return length;
    }
  }
  
}
