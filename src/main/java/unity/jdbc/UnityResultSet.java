package unity.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

import unity.annotation.CachingRule;
import unity.cache.CacheEntry;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.engine.TypeValue;
import unity.operators.Operator;
import unity.query.GlobalQuery;
import unity.util.StringFunc;

/**
 * A JDBC result set over the output of a global query's execution tree. Rows are pulled one at a
 * time from the operator; scrollable sets also keep every row read so far as bytes so they can
 * move back. Updates are not supported.
 */
public class UnityResultSet implements ResultSet{
	
	protected boolean _closed = false;	
	protected int _fetchsize;	
	protected int _resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;	
	protected int _resultSetType = ResultSet.TYPE_FORWARD_ONLY;	
	protected SQLWarning _warnings = null;	
	protected boolean _wasNull = false;

	private String[] columnHeaders;
	private UnityResultSetMetaData meta;	
	private UnityStatement stmt;	
	/**
	 * 0-based index of the current row; -1 before the first row.
	 */
	private int cursor;	
	private int updateCursor;
	/**
	 * Number of rows read from the operator so far.
	 */
	private int lastIndex;		
	private Relation relation;
	private Tuple currentRow;
	protected ArrayList<byte[]> rows;
	private Operator op;
	private GlobalQuery globalQuery;
	private boolean moreRows;
	private HashMap<String, String> properties;
	private String cursorName;
	
	private int fetchDirection = FETCH_FORWARD;
	
	/**
	 * Creates a new UnityResultSet object.
	 *
	 * @param stmt A UnityStatement object.
	 *
	 * @exception SQLException Passes on SQLExceptions from accessing the
	 * 			statement.
	 */
	public UnityResultSet(UnityStatement stmt, GlobalQuery globalQuery, int resultSetType) throws SQLException{
		
		// Only scrollable sets get a row cache; forward-only sets leave rows null, so methods that
		// use rows must check the type first.
		if(resultSetType!= TYPE_FORWARD_ONLY){
			rows = new ArrayList<byte[]>();
		}
		
		this.globalQuery = globalQuery;
		relation = globalQuery.getOutputRelation();
		_resultSetType = resultSetType;

		meta = new UnityResultSetMetaData(relation);
		columnHeaders = meta.getColumnHeaders();
		op = globalQuery.getExecutionTree();
		this.stmt = stmt;
		cursor = -1;
		moreRows = true;

		// The cancel check runs before op.init(), so a cancelled statement never starts the
		// execution tree.
		if(this.stmt.iscancelled()){
			throw new SQLException("Statement Cancelled");
		}
		
		op.init();
		// A single Tuple is reused for every row: the operator and setBytes() overwrite it in
		// place, so any reference to it taken earlier changes as the cursor moves.
		currentRow = new Tuple(relation);
	}

	/**
	 * Moves the cursor to the specified row.  Adheres to the JDBC 2.0
	 * specifications for negative, zero, positive and out of bounds values.
	 *
	 * @param The number to move the cursor to.
	 * @return True if the move was on a valid row, false otherwise.
	 * @exception SQLException.
	 */
	public boolean absolute(int row) throws SQLException{
		
		if(stmt.iscancelled()){
			throw new SQLException("Statement Cancelled");
		}
		//this means we are positioned at a specific location
		//and not the insert row
		updateCursor = -2;

		if(_resultSetType == TYPE_FORWARD_ONLY){
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorNoNavigationInForwardOnly"));
		}

		// Row 0 moves the cursor before the first row, as JDBC defines.
		if(row == 0){
			cursor = -1;
			return false;
		}
		
		//remember the current position in case the move fails.
		int temp = cursor;
		// A target past every known row, with the operator already exhausted, puts the cursor at
		// lastIndex, which isAfterLast() treats as after the last row.
		if( (row -1) > lastIndex && !moreRows || row == 0){
			cursor = lastIndex;	//lastIndex is afterLast
			return false;
		}

		// When the row has not been read yet, next() is called row - lastIndex times to pull it
		// in; if the data runs out first, the cursor stays wherever the last successful next()
		// left it.
		if(row > lastIndex){
			//need to move to the row you want.
			//need to advance the row
			int cycles = row - lastIndex;
			// From the last row read, so each next() pulls a new row from the operator.
			cursor = lastIndex - 1;
			for(int i = 0; i < cycles; i++){
				if(!next()){
					return false;
				}
			}

			// Rows are numbered from 1 for the caller but stored from index 0, so row 5 is stored
			// at cursor 4.
			cursor = row - 1;
			return true;
		}

		// A positive row that is already cached is read straight from the byte cache without
		// touching the operator.
		if(row > 0){
			//the row is cached.
			cursor = row -1;
			byte[] data = rows.get(cursor);
			currentRow.setBytes(data);
			return true;
		}else{
			//row is negative
			//need to advance the cursor to the end
			//then we can count backwards to find the row.
			cursor = rows.size()-1;
			while(next()){
				//do nothing.
			}
			//if the row result is still negative, the cursor goes
			//before the first row
			if(lastIndex + row < 0 || !absolute(lastIndex + row + 1)){
				cursor = -1;
				return false;
			}
			return true;
		}
	}
	
	/**
     * Moves the cursor to the end of this <code>ResultSet</code> object, 
     * after the last row. This method has no effect if the result set 
     * contains no rows.
     *
     * @exception SQLException if a database access error
     * occurs or the result set type is <code>TYPE_FORWARD_ONLY</code>
     */
	public void afterLast() throws SQLException{
		
		if(stmt.iscancelled()){
			throw new SQLException("Statement Cancelled");
		}
		if(_resultSetType == TYPE_FORWARD_ONLY){
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorNoNavigationInForwardOnly"));
		}

		// Reads every remaining row so lastIndex holds the full row count.
		while(next()){
			// advance the last
		}
		updateCursor = -2;
		// The cursor is set to lastIndex, the position after the last row.
		cursor = lastIndex;
	}

	/**
	 *  Moves the cursor to the beginning of this <code>ResultSet</code> object, 
     * before the first row. This method has no effect if the result set 
     * contains no rows.
     *
     * @exception SQLException If the result set is TYPE_FORWARD_ONLY.
     */
	public void beforeFirst() throws SQLException{
		if(stmt.iscancelled()){
			throw new SQLException("Statement Cancelled");
		}

		// Returning here, before the forward-only check, lets beforeFirst() succeed on a
		// forward-only set that has not moved yet.
		if(cursor == -1){
			//already at the before first position.
			return;
		}
		if(_resultSetType == TYPE_FORWARD_ONLY){
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorNoNavigationInForwardOnly"));
		}
		
		//move back to the before first row; next() then replays the cached rows
		cursor = -1;
		updateCursor = -2;
	}

	/**
     * Cancels the updates made to a row.
     * This method may be called after calling an
     * updater method(s) and before calling
     * the method <code>updateRow</code> to roll back
     * the updates made to a row.  If no updates have been made or 
     * <code>updateRow</code> has already been called, this method has no 
     * effect.
     *
     * @exception SQLException Always; a SQLFeatureNotSupportedException
	 * is thrown.
     *
     */
	public void cancelRowUpdates() throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	/*
         * Clear any warnings we may have
         */
        public void clearWarnings() throws SQLException{
                _warnings = null;
        }

	public void close() throws SQLException{
		if(_closed) {
			return;
		}
		if(op != null){
			op.close();
		}
		_closed = true;
	}

	/**
     * Deletes the current row from this <code>ResultSet</code> object and from the
     * underlying database.  This method cannot be called when the cursor is on the
     * insert row.
	 *
	 * This method is not supported and a SQLFeatureNotSupportedException is 
	 * thrown. 
     *
     * @exception SQLException If an error occurs or this method is called on
	 * the insert row.
     */
	public void deleteRow() throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	/**
	 * Finds the column in the result set with the matching name.
	 *
	 * @param name a String object.
	 *
	 * @return An integer representing the column.
	 *
	 * @exception SQLException.
	 */
	public int findColumn(String name) throws SQLException{
		// A column name written as two double quotes maps to index 0, which getObject() turns into
		// tuple position -1.
		if(name.equals("\"\"")){
			return 0;
		}
		else{
			// Only the argument is trimmed; matching ignores case, and when names repeat the first
			// matching column wins.
			String trimmed = name.trim();

			for(int i = 0; i < columnHeaders.length; i++){
				if(trimmed.equalsIgnoreCase(columnHeaders[i])){
					// Column indexes are 1-based, as JDBC requires.
					return i + 1;
				}
			}

			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorUnknownColumn") + name);
		}
	}

	/**
	 * Moves the cursor to the first row in this ResultSet object.  If the
	 * result set is forward only, then a SQLException is thrown.
	 *
	 * @return True if the move was valid.
	 * @exception SQLException If the result set is forward only.
	 */
	public boolean first() throws SQLException{
		if(stmt.iscancelled()){
			throw new SQLException("Statement Cancelled");
		}
		if(_resultSetType == TYPE_FORWARD_ONLY){
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorNoNavigationInForwardOnly"));
		}

		updateCursor = -2;
		return absolute(1);
	}

	/**
	 * Retreives an array value from the specified column.  Returns null
	 * unless the value is a java.sql.Array.
	 *
	 * @param column An integer representing the column of the array value.
	 *
	 * @return An Array object with the data.
	 *
	 * @exception SQLException.
	 */
	public Array getArray(int column) throws SQLException{

		_wasNull = false;

		//TODO:May cause return of array to user if it is
		//a regular Object[] where in JDBC world it should
		//be java.sql.Array?

		if(getObject(column) instanceof Array){
			return (Array)getObject(column);
		}
		return null;
	}

	/**
	 * Retreives an array value from the specified column.  Returns null
	 * unless the value is a java.sql.Array.
	 *
	 * @param name A String object representing the name of the column.
	 *
	 * @return An Array object with the data.
	 *
	 * @exception SQLException.
	 */
	public Array getArray(String columnLabel) throws SQLException{
		return getArray(findColumn(columnLabel));
	}

	/**
	 * Retreives the column value as an ascii stream.  This defaults to a
	 * binary stream.
	 */
	public InputStream getAsciiStream(int column) throws SQLException{
		return getBinaryStream(column);
	}

	/**
	 * Retreives the column value as an ascii stream.  This defaults to a
	 * binary stream.
	 */
	public InputStream getAsciiStream(String columnLabel) throws SQLException{
		return getAsciiStream(findColumn(columnLabel));
	}

	/**
	 * Retrieves the column value as a big decimal.
	 *
	 * @param column An integer representing the column.
	 *
	 * @return A BigDecimal Object with the data.
	 *
	 * @exception SQLException.
	 */
	public BigDecimal getBigDecimal(int column) throws SQLException{
		Object value = getObject(column);
		
		if(value == null){
			_wasNull = true;
			return null;
		}

		_wasNull = false;

		if(value instanceof BigDecimal){
			return (BigDecimal)value;
		}

		//try to cast whatever it is to a big decimal...
		if(value instanceof Long){
			return new BigDecimal(((Long)value).longValue());
		}

		if(value instanceof Integer){
			return new BigDecimal(((Integer)value).intValue());
		}

		if(value instanceof Double){
			// new BigDecimal(double) keeps the exact binary value of the double, so 0.1 becomes a
			// long expansion rather than 0.1.
			return new BigDecimal(((Double)value).doubleValue());
		}

		try{
			// Any other type is converted through its toString(), so a numeric string such as
			// "12.50" works and anything else throws.
			return new BigDecimal(value.toString());
		}catch(NumberFormatException e){
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorBigDecimalConversion") + e);
		}
	}

	/**
	 * Retrieves the column value as a big decimal.  The scale is ignored.
	 *
	 * @param column An integer representing the column.
	 *
	 * @return A BigDecimal Object with the data.
	 *
	 * @exception SQLException.
	 */
	public BigDecimal getBigDecimal(int column, int scale) throws SQLException{
		return getBigDecimal(column);
	}

	/**
	 * Retreives the column value as a big decimal.
	 *
	 * @param name A String object representing the name of the column.
	 *
	 * @return A BigDecimal Object with the data.
	 *
	 * @exception SQLException.
	 */
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException{
		return getBigDecimal(findColumn(columnLabel));
	}

	/**
	 * Retreives the column value as a big decimal.
	 *
	 * @param name String object representing the name of the column.
	 *
	 * @return A BigDecimal object with the data.
	 *
	 * @exception SQLException...
	 */
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException{
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	/**
	 * Returns the column in a binary stream.  This will have to be modified
	 * once byte[] is modified to be of the form of hex or some other
	 * representation of binary data.
	 *
	 * @param column An integer representing the column.
	 *
	 * @return An InputStream object to retreive the data.
	 *
	 * @exception SQLException.
	 */
	public InputStream getBinaryStream(int column) throws SQLException{
		Object o = getObject(column);
		if (o == null){
                        _wasNull = true;
                        return null;
                }

                _wasNull = false;
		if (o instanceof InputStream){
			return (InputStream) o;
		}

		//in Tuple the DB is taken and put directly through as a byte[] 
		//on the BC returned.  Substitute getBytes for getObject here?
		byte[] b = getBytes(column);
		if(b != null){
			InputStream is = new ByteArrayInputStream(b);

			return is;
		}
		return new ByteArrayInputStream(o.toString().getBytes());
	}

	/**
	 * Returns the column in a binary stream.  This will have to be modified
	 * once byte[] is modified to be of the form of hex or some other
	 * representation of binary data.
	 *
	 * @param columnName A String object representing the name of the column.
	 *
	 * @return An InputStream object to retreive the data.
	 *
	 * @exception SQLException.
	 */
	public InputStream getBinaryStream(String columnLabel) throws SQLException{
		return getBinaryStream(findColumn(columnLabel));
	}

	/**
	 * Retrieves the specified column in a Blob object.  Not Fully Implemented.
	 *
	 * @param column An integer representing the column.
	 *
	 * @return A Blob object.
	 *
	 * @exception SQLException.
	 */
	public Blob getBlob(int column) throws SQLException{
		Object value = getObject(column);
		_wasNull = value == null;

		if(value == null){
			return null;
		}else if(value instanceof byte[]){
			//wrap the bytes in a serial blob
			byte[] toRet = (byte[])value;

			return new SerialBlob(toRet);
		}
		return null;
	}

	/**
	 * Retrieves the specified column in a Blob object.  Not Fully Implemented.
	 *
	 * @param name A String object representing the name of the column.
	 *
	 * @return A Blob object.
	 *
	 * @exception SQLException.
	 */
	public Blob getBlob(String columnName) throws SQLException{
		return getBlob(findColumn(columnName));
	}

	/**
	 * Retrieves a boolean value from the specified column.
	 *
	 * @param column An integer representing the column where the data is.
	 *
	 * @return A boolean object.
	 *
	 * @exception SQLException.
	 */
	public boolean getBoolean(int column) throws SQLException{
		Object value = getObject(column);

		if(value == null){
			_wasNull = true;
			return false;
		}

		_wasNull = false;

		if(value instanceof Boolean){
			return ((Boolean)value).booleanValue();
		}
		// Numbers other than 0 and the texts "true" and "1" are true.
		if(value instanceof Number){
			return ((Number)value).doubleValue() != 0;
		}
		String text = value.toString().trim();
		return text.equalsIgnoreCase("true") || text.equals("1");
	}

	/**
	 * Retrieves a boolean value from the specified column.
	 *
	 * @param columnName A String object representing the name of the column where the data is.
	 *
	 * @return A boolean object.
	 *
	 * @exception SQLException.
	 */
	public boolean getBoolean(String columnLabel) throws SQLException{
		return getBoolean(findColumn(columnLabel));
	}

	// a BOOLEAN read by a number getter is 1 or 0; any other value is returned as it is
	private static Object booleanAsNumber(Object obj){
		if(obj instanceof Boolean)
			return ((Boolean)obj).booleanValue() ? 1 : 0;
		return obj;
	}

	/**
	 * Retrieves a byte value from the specified column.
	 *
	 * @param column An integer representing the column where the data is.
	 *
	 * @return A byte object.
	 *
	 * @exception SQLException.
	 */
	public byte getByte(int column) throws SQLException{
		Object obj = getObject(column);

		if(obj == null){
			_wasNull = true;
			return 0;
		}

		_wasNull = false;
		obj = booleanAsNumber(obj);

		if(obj instanceof Byte){
			return ((Byte)obj).byteValue();
		}else if(obj instanceof Short){
			return ((Short)obj).byteValue();
		}else if(obj instanceof Integer){
			return ((Integer)obj).byteValue();
		}else if(obj instanceof java.lang.Long){
			return ((java.lang.Long)obj).byteValue();
		}else if(obj instanceof java.math.BigDecimal){
			return ((java.math.BigDecimal)obj).byteValue();
		}else if(obj instanceof Float){
			return ((Float)obj).byteValue();
		}else if(obj instanceof Double){
			return ((Double)obj).byteValue();
		}

		// Types not listed give 0; the numeric casts above keep only the low bits, so an Integer
		// 300 reads as 44.
		return 0;
	}

	/**
	 * Retrieves a byte value from the specified column.
	 *
	 * @param columnName A String object representing the name of the column where the data is.
	 *
	 * @return A byte object.
	 *
	 * @exception SQLException.
	 */
	public byte getByte(String columnLabel) throws SQLException{
		return getByte(findColumn(columnLabel));
	}

	/**
	 * Retrieves the data as a Java primitive byte[] array.
	 *
	 * @param column An integer representing where the data is stored.
	 *
	 * @return A byte array object.
	 *
	 * @exception SQLException.
	 */
	public byte[] getBytes(int column) throws SQLException{
		Object obj = getObject(column);

		_wasNull = obj == null;
		
		if(obj == null){
			return null;
		}
		
		if(obj instanceof byte[]){
			return (byte[])obj;
		}
		return null;
	}

	/**
	 * Retrieves the data as a Java primitive byte[] array.
	 *
	 * @param columnName A String object representing where the data is stored.
	 *
	 * @return A byte[] object.
	 *
	 * @exception SQLException.
	 */
	public byte[] getBytes(String columnLabel) throws SQLException{
		return getBytes(findColumn(columnLabel));
	}

	/**
	 * Retrieves the column value in a character stream.  Converts the
	 * underlying byte[] to a Reader and returns the Reader.
	 *
	 * @param column An integer representing the column.
	 *
	 * @return A Reader object.
	 *
	 * @exception SQLException.
	 */
	public Reader getCharacterStream(int column) throws SQLException{
		Object obj = getObject(column);
		if(obj == null){
			_wasNull = true;
			return null;
		}
		_wasNull = false;

		if (obj instanceof java.io.Reader){
			return (Reader) obj;
		}
		if (obj instanceof String){
			return new StringReader((String) obj);
		}

		byte[] b = getBytes(column);
		if(b == null){
			return null;
		}
		// The bytes are decoded with the platform default charset.
		return new StringReader(new String(b));
	}

	/**
	 * Retrieves the column value in a character stream.  Converts the
	 * underlying byte[] to a Reader and returns the Reader.
	 *
	 * @param columnName A String object representing the name of the column
	 * where the data is stored.
	 *
	 * @return A Reader object.
	 *
	 * @exception SQLException.
	 */
	public Reader getCharacterStream(String name) throws SQLException{
		return getCharacterStream(findColumn(name));
	}

	/**
	 * Retrieves the column data as a Clob object.
	 *
	 * @param column An integer representing where the data is stored.
	 *
	 * @return A Clob object.
	 *
	 * @exception SQLException.
	 */
	public Clob getClob(int column) throws SQLException{
		Object ret = getObject(column);

		if(ret == null){
			_wasNull = true;
			return null;
		}

		_wasNull = false;

		if(ret instanceof java.sql.Clob){
			return (Clob)ret;
		}

		return null;
	}

	/**
	 * Retrieves the column data as a Clob object.
	 *
	 * @param columnName A String object representing where the data is located.
	 *
	 * @return A Clob object with the data.
	 *
	 * @exception SQLException.
	 */
	public Clob getClob(String columnLabel) throws SQLException{
		return getClob(findColumn(columnLabel));
	}

	/**
     * Retrieves the concurrency mode of this <code>ResultSet</code> object.
     * The concurrency used is determined by the
     * <code>Statement</code> object that created the result set.
     *
     * @return the concurrency type, either
     *         <code>ResultSet.CONCUR_READ_ONLY</code>
     *         or <code>ResultSet.CONCUR_UPDATABLE</code>
     * @exception SQLException if a database access error occurs
     */
	public int getConcurrency() throws SQLException{
		return this._resultSetConcurrency;
	}

	/**
     * Retrieves the name of the SQL cursor used by this <code>ResultSet</code>
     * object.  If no name has been set, "default" is used.
     *
     * @return the SQL name for this <code>ResultSet</code> object's cursor
     * @exception SQLException if a database access error occurs
     */
	public String getCursorName() throws SQLException{
		if(cursorName==null){
			cursorName="default";
		}
		return cursorName;
	}

	/**
	 * Retrieves the column data as a Date object.
	 *
	 * @param column An integer representing the column where the data is
	 * stored.
	 *
	 * @return A Date object.
	 *
	 * @exception SQLException.
	 */
	public java.sql.Date getDate(int column) throws SQLException{
		Object value = getObject(column);
		if(value == null){
			_wasNull = true;
			return null;
		}

		_wasNull = false;

		if(value instanceof java.sql.Date){
			return (java.sql.Date)value;
		}

		if(value instanceof java.util.Date){
			java.util.Date req = (java.util.Date)value;
			return new java.sql.Date(req.getTime());
		}

		if(value instanceof String){
			// Strings in SQL form (yyyy-mm-dd) are read first, then in the default locale's date
			// style, so the other accepted formats depend on the JVM's locale.
			try{
				return java.sql.Date.valueOf(((String)value).trim());
			}catch(IllegalArgumentException e){
				// not in SQL form
			}
			DateFormat dateFormat = DateFormat.getDateInstance();
			try{
				java.util.Date date = dateFormat.parse((String)value);
				return new java.sql.Date(date.getTime());
			}catch(ParseException e){
				throw new SQLException(UnityDriver.i18n.getString("ConversionError") + e);
			}
		}

		throw new SQLException(UnityDriver.i18n.getString("ConversionErrorDate") + value + " Class: " + value.getClass());
	}


	/**
	 * Retrieves the column value as a Date object.
	 *
	 * @param column An integer representing the column where the data is
	 * located.
	 * @param calendar A Calendar object; ignored.
	 *
	 * @return The date and time as a Date object.
	 *
	 * @exception SQLException.
	 */
	public java.sql.Date getDate(int column,Calendar calendar) throws SQLException{
		return getDate(column);
	}

	/**
	 * Retrieves the column value as a Date object.
	 *
	 * @param columnName A String object containing the name of the column.
	 *
	 * @return A Date object.
	 *
	 * @exception SQLException.
	 */
	public java.sql.Date getDate(String columnLabel) throws SQLException{
		return getDate(findColumn(columnLabel));
	}

	/**
	 * Retrieves the column value as a Date object.
	 *
	 * @param columnName A String object containing the name of the column.
	 *
	 * @return A Date object.
	 *
	 * @exception SQLException.
	 */
	public java.sql.Date getDate(String columnLabel,Calendar calendar) throws SQLException{
		return getDate(findColumn(columnLabel),calendar);
	}

	public double getDouble(int column) throws SQLException{
		double toReturn = 0d;
		Object obj = getObject(column);

		if(obj == null){
			_wasNull = true;
			return 0;
		}

		_wasNull = false;
		obj = booleanAsNumber(obj);

		if(obj instanceof Double){
			toReturn = ((Double)obj).doubleValue();
		}else if(obj instanceof BigDecimal){
			toReturn = ((BigDecimal)obj).doubleValue();
		}
		else if(obj instanceof Number){
			toReturn = ((Number)obj).doubleValue();
		}else if(obj instanceof String){
			toReturn = parseNumber((String)obj).doubleValue();
		}

		return toReturn;
	}

	/**
	 * Retrieves the column value as a double object.
	 *
	 * @param columnName A String object containing the name of the column.
	 *
	 * @return A Double object.
	 *
	 * @exception SQLException.
	 */
	public double getDouble(String columnLabel) throws SQLException{
		return getDouble(findColumn(columnLabel));
	}

	/**
     * Retrieves the direction for fetching rows from
     * this <code>ResultSet</code> object.
     *
     * @return the current fetch direction for this <code>ResultSet</code> object
     * @exception SQLException if a database access error occurs
     */
	public int getFetchDirection() throws SQLException{
		return fetchDirection;
	}
	
	public int getFetchSize() throws SQLException{
		return _fetchsize;
	}

	public float getFloat(int column) throws SQLException{
		float toReturn = 0.0f;
		Object obj = getObject(column);
                if(obj == null){
                        _wasNull = true;
                        return 0.0f;
                }

                _wasNull = false;
                obj = booleanAsNumber(obj);
		if(obj instanceof Float){
			toReturn = ((Float)obj).floatValue();
		}else if(obj instanceof Double){
			toReturn = ((Double)obj).floatValue();
		}else if(obj instanceof BigDecimal){
			toReturn = ((BigDecimal)obj).floatValue();
		}else if(obj instanceof Number){
			toReturn = ((Number)obj).floatValue();
		}else if(obj instanceof String){
			toReturn = parseNumber((String)obj).floatValue();
		}

		return toReturn;
	}

	/**
	 * Retrieves the column value as a float object.
	 *
	 * @param columnName A String object containing the name of the column.
	 *
	 * @return A float object.
	 *
	 * @exception SQLException.
	 */
	public float getFloat(String columnLabel) throws SQLException{
		return getFloat(findColumn(columnLabel));
	}

	public int getHoldability() throws SQLException{

		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/* The number a text value holds; a text that is no number is a conversion error. */
	private static BigDecimal parseNumber(String text) throws SQLException{
		try{
			return new BigDecimal(text.trim());
		}catch(NumberFormatException e){
			throw new SQLException(UnityDriver.i18n.getString("ConversionError") + e);
		}
	}

	public int getInt(int column) throws SQLException{
		int toReturn = 0;

		Object obj = getObject(column);
		if(obj == null){
			_wasNull = true;
			return 0;
		}

		_wasNull = false;
		obj = booleanAsNumber(obj);

		if(obj instanceof Integer){
			toReturn = ((Integer)obj).intValue();
		}else if(obj instanceof Long){
			toReturn = ((Long)obj).intValue();
		}else if(obj instanceof java.math.BigDecimal){
			toReturn = ((BigDecimal)obj).intValue();
		}
		else if(obj instanceof java.lang.Float){
			toReturn = ((Float)obj).intValue();
		}else if(obj instanceof Double){
			toReturn = ((Double)obj).intValue();
		}else if(obj instanceof Number){
			toReturn = ((Number)obj).intValue();
		}else if(obj instanceof String){
			toReturn = parseNumber((String)obj).intValue();
		}

		return toReturn;
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as an int in the Java programming language.
	 *
	 * @param columnName A String object with the name of the column.
	 * @return the column value; 0 if the value is SQL NULL
	 */
	public int getInt(String columnLabel) throws SQLException{
		return getInt(findColumn(columnLabel));
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a long in the Java programming language.
	 *
	 * @param column An integer representing the column.
	 * @return the column value; 0 if the value is SQL NULL
	 *
	 * @exception SQLException.
	 */
	public long getLong(int column) throws SQLException{
		long toReturn = 0L;
		Object obj = getObject(column);
		if(obj == null){
			_wasNull = true;
                        return 0L;
		}

		_wasNull = false;
		obj = booleanAsNumber(obj);

		if(obj instanceof Long){
			toReturn = ((java.lang.Long)obj).longValue();
		}
		else if(obj instanceof Integer){
			toReturn = ((Integer)obj).longValue();
		}else if(obj instanceof BigDecimal){
			toReturn = ((BigDecimal)obj).longValue();
		}
		else if(obj instanceof java.lang.Float){
			toReturn = ((Float)obj).longValue();
		}else if(obj instanceof Double){
			toReturn = ((Double)obj).longValue();
		}else if(obj instanceof Number){
			toReturn = ((Number)obj).longValue();
		}else if(obj instanceof String){
			toReturn = parseNumber((String)obj).longValue();
		}

		return toReturn;
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a long in the Java programming language.
	 *
	 * @param columnName A String object with the name of the column.
	 * @return the column value; 0 if the value is SQL NULL
	 *
	 * @exception SQLException.
	 */

	public long getLong(String columnLabel) throws SQLException{
		return getLong(findColumn(columnLabel));
	}

    /**
     * Retrieves the number, types and properties of
     * this <code>ResultSet</code> object's columns.
     *
     * @exception SQLException if a database access error occurs
     */
	public ResultSetMetaData getMetaData() throws SQLException{
		// A fresh metadata object is built on every call instead of returning the one made in the
		// constructor.
		return new UnityResultSetMetaData(relation);
	}
	
	public Reader getNCharacterStream(int columnIndex) throws SQLException{
		return getCharacterStream(columnIndex);
	}
	
	public Reader getNCharacterStream(String columnLabel) throws SQLException{
		return getNCharacterStream(findColumn(columnLabel));
	}
	
	public NClob getNClob(int columnIndex) throws SQLException{
		
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}
	
	public NClob getNClob(String columnLabel) throws SQLException{
		return getNClob(findColumn(columnLabel));
	}
	
	public String getNString(int columnIndex) throws SQLException{
		return getString(columnIndex);
	}
	
	public String getNString(String columnLabel) throws SQLException{
		return getString(findColumn(columnLabel));
	}

	public Object getObject(int column) throws SQLException{
		
		Object toReturn= null;
		
		// Forward-only reads come straight from currentRow and are not checked against the cursor;
		// before the first next() this reads whatever the Tuple was built with.
		if(_resultSetType == TYPE_FORWARD_ONLY){
			toReturn = currentRow.getObject(column-1);
		}else{
			// On a scrollable set, reading before the first row or past the cached rows throws
			// instead of returning stale data from currentRow.
			if(cursor < 0 || cursor > rows.size()-1){
				//for JDBC 3 compliance: - isAfterLast will return false
				//for negative rows.
				//also, if the user calls before first, they should not be
				//allowed to access the data.
				throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorCursorLocation") + cursor);
			}
			Object o = currentRow.getObject(column-1);
		
		toReturn = o;
	}

		// Every getter passes through here, so _wasNull always reflects the most recent column
		// read.
		if(toReturn == null){
			_wasNull = true;
		}else{
			_wasNull = false;
		}

		return toReturn;
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException{
		// This is an unchecked cast: no conversion is done, so a type mismatch shows up as a
		// ClassCastException at the caller's assignment, not here.
		return (T) getObject(columnIndex);
	}

	public Object getObject(int column, Map<String,Class<?>> map) throws SQLException{
		return getObject(column);
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as an Object in the Java programming language.
	 *
	 * @param columnName A String object with the name of the column.
	 * @return A java.lang.Object representation of the column value; null if
	 * the value is SQL NULL
	 *
	 * @exception SQLException.
	 */

	public Object getObject(String columnLabel) throws SQLException{
		return getObject(findColumn(columnLabel));
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException{
		return getObject(findColumn(columnLabel), type);
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as an Object in the Java programming language.
	 *
	 * @param columnName A String object with the name of the column.
	 * @param map A Map object.
	 * @return A java.lang.Object representation of the column value; null if
	 * the value is SQL NULL
	 *
	 * @exception SQLException.
	 */

	public Object getObject(String columnLabel, Map<String,Class<?>> map) throws SQLException{
		 return getObject(findColumn(columnLabel), map);
	}

	public Ref getRef(int column) throws SQLException{
		Object o = getObject(column);
		_wasNull = o == null;
		if(o instanceof Ref){
			return (Ref)o;
		}
		return null;
	}

	public Ref getRef(String columnLabel) throws SQLException{
		return getRef(findColumn(columnLabel));
	}
		
	/**
     * Retrieves the current row number.  The first row is number 1, the
     * second number 2, and so on.
     *
     * @return the current row number; <code>0</code> if there is no current row
     * @exception SQLException if a database access error occurs
     */
	public int getRow() throws SQLException{
		// Turns the 0-based cursor into a 1-based row number; before the first row and after the
		// last (cursor lastIndex) there is no current row: 0.
		return (cursor >= lastIndex) ? 0 : cursor+1;
	}
	
	public RowId getRowId(int columnIndex) throws SQLException{
		Object o = getObject(columnIndex);
		if(o instanceof RowId){
			return (RowId)o;
		}
		return null;
	}
	
	public RowId getRowId(String columnLabel) throws SQLException{
		return getRowId(findColumn(columnLabel));
	}

	public short getShort(int column) throws SQLException{
		short toReturn = 0;
		Object obj = getObject(column);
                if(obj == null){
                        _wasNull = true;
                        return 0;
                }

                _wasNull = false;
                obj = booleanAsNumber(obj);

		if(obj instanceof Short){
			toReturn = ((Short)obj).shortValue();
		}
		else if(obj instanceof Integer){
			toReturn = ((Integer)obj).shortValue();
		}else if(obj instanceof Long){
			toReturn = ((Long)obj).shortValue();
		}else if(obj instanceof java.math.BigDecimal){
			toReturn = ((BigDecimal)obj).shortValue();
		}else if(obj instanceof Float){
			toReturn = ((Float)obj).shortValue();
		}else if(obj instanceof Double){
			toReturn = ((Double)obj).shortValue();
		}

		return toReturn;
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a short in the Java programming language.
	 *
	 * @param columnName A String object with the name of the column.
	 * @return the column value; 0 if the value is SQL NULL
	 *
	 * @exception SQLException.
	 */

	public short getShort(String columnLabel) throws SQLException{
		return getShort(findColumn(columnLabel));
	}
	
	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException{
		Object o = getObject(columnIndex);
		if(o instanceof SQLXML){
			return (SQLXML)o;
		}
		return null;
	}
	
	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException{
		return getSQLXML(findColumn(columnLabel));
	}

    /**
     * Retrieves the <code>Statement</code> object that produced this
     * <code>ResultSet</code> object.
     *
     * @return the <code>Statment</code> object that produced
     *         this <code>ResultSet</code> object
     * @exception SQLException if a database access error occurs
     */
	public Statement getStatement() throws SQLException{
		return stmt;
	}
	
	public String getString(int column) throws SQLException{
		Object ret = getObject(column);
                if(ret == null){
                        _wasNull = true;
			return null;
                }

                _wasNull = false;

		if(ret instanceof String){
			return (String)ret;
		}
		return ret.toString();
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a String in the Java programming language.
	 *
	 * @param columnName A String object with the name of the column.
	 * @return the column value; null if the value is SQL NULL
	 *
	 * @exception SQLException.
	 */

	public String getString(String columnLabel) throws SQLException{
		return getString(findColumn(columnLabel));
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a Time object in the Java programming language.
	 *
	 * @param column An integer representing the column location of the data.
	 *
	 * @return The Time object.
	 *
	 * @exception SQLException.
	 */

	public Time getTime(int column) throws SQLException{
		Object ret = getObject(column);

		if (ret == null) {
                        _wasNull = true;
                        return null;
                }

                _wasNull = false;

		if(ret instanceof Time){
			return (Time)ret;
		}else if(ret instanceof java.util.Date){
			return new Time(((java.util.Date)ret).getTime());
		}

		try {
			// Any other value must print in hh:mm:ss form for Time.valueOf to accept it.
			return Time.valueOf(ret.toString());
		} catch(Exception e){
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorConvertTime") + e);
		}
	}
	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a Time object in the Java programming language.
	 *
	 * @param column An integer representing the column location of the data.
	 * @param calendar A Calendar object; ignored.
	 *
	 * @return The Time object.
	 *
	 * @exception SQLException.
	 */

	public Time getTime(int column, Calendar calendar) throws SQLException{		
		return getTime(column);
	}
		
	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a Time object in the Java programming language.
	 *
	 * @param column A String object containing the name of the column.
	 *
	 * @return The Time object.
	 *
	 * @exception SQLException.
	 */

	public Time getTime(String columnLabel) throws SQLException{
		return getTime(findColumn(columnLabel));
	}
	
	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a Time object in the Java programming language.
	 *
	 * @param column A String object containing the name of the column.
	 *
	 * @return The Time object.
	 *
	 * @exception SQLException.
	 */

	public Time getTime(String columnLabel, Calendar calendar) throws SQLException{
		return getTime(findColumn(columnLabel));
	}
			
	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a Timestamp object in the Java programming language.
	 *
	 * @param column An integer representing the column location of the data.
	 *
	 * @return The Timestamp object.
	 *
	 * @exception SQLException.
	 */

	public Timestamp getTimestamp(int column) throws SQLException{
		Object ret = getObject(column);

		if(ret == null){
			_wasNull = true;
			return null;
		}

		_wasNull = false;

		if(ret instanceof java.sql.Timestamp){
			return (Timestamp)ret;
		}else if(ret instanceof java.util.Date){
			return new Timestamp(((java.util.Date)ret).getTime());
		}else if(ret instanceof java.lang.String){
			// A string is turned into a date first; the call throws if the text yields neither a
			// Timestamp nor a Date.
			TypeValue requested = StringFunc.convertStringToDate(ret.toString());
			if(requested.value != null){
				//success
				if(requested.value instanceof java.sql.Timestamp){
					return (Timestamp)requested.value;
				}else if(requested.value instanceof java.util.Date){
					return new java.sql.Timestamp(((java.util.Date)requested.value).getTime());
				}
			}
			//failure
			throw new SQLException("Invalid timestamp: " + ret.toString());
		}else if(ret instanceof java.lang.Number){
			// A number is taken as milliseconds since the epoch.
			long val = ((java.lang.Number)ret).longValue();
			return new Timestamp(val);
		}

		return null;
	}
	
	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a Timestamp object in the Java programming language.
	 *
	 * @param column An integer representing the column location of the data.
	 * @param calendar A Calendar object; ignored.
	 *
	 * @return The Timestamp object.
	 *
	 * @exception SQLException.
	 */

	public Timestamp getTimestamp(int column, Calendar calendar) throws SQLException{
		return getTimestamp(column);
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a Timestamp object in the Java programming language.
	 *
	 * @param columnLabel A string representing the name of the column
	 *
	 * @return The Timestamp object.
	 *
	 * @exception SQLException.
	 */

	public Timestamp getTimestamp(String columnLabel) throws SQLException{
		return getTimestamp(findColumn(columnLabel));
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a Timestamp object in the Java programming language.
	 *
	 * @param columnLabel A string representing the name of the column
	 * @param calendar A Calendar object.
	 *
	 * @return The Timestamp object.
	 *
	 * @exception SQLException.
	 */

	public Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException{
		return getTimestamp(findColumn(columnLabel));
	}

    /**
     * Retrieves the type of this <code>ResultSet</code> object.
     * The type is determined by the <code>Statement</code> object
     * that created the result set.
     *
     * @return <code>ResultSet.TYPE_FORWARD_ONLY</code>,
     *         <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>,
     *         or <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>
     * @exception SQLException if a database access error occurs
     */
	public int getType() throws SQLException{
		return this._resultSetType;
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a Unicode stream in the Java programming language.
	 *
	 * @param  column An integer representing the column location of the data.
	 *
	 * @return An InputStream object.
	 *
	 * @exception SQLException.
	 * @deprecated
	 */
	@Deprecated
	public InputStream getUnicodeStream(int column) throws SQLException{
		return getBinaryStream(column);
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a Unicode stream in the Java programming language.
	 *
	 * @param  column A String object containing the name of the column.
	 *
	 * @return An InputStream object.
	 *
	 * @exception SQLException.
	 * @deprecated
	 */
	@Deprecated
	public InputStream getUnicodeStream(String columnLabel) throws SQLException{
		return getUnicodeStream(findColumn(columnLabel));
	}

	/**
	 * Retrieves the URL from the specified column of this ResultSet object as
	 * a URL object in the Java programming language.
	 *
	 * @param column An integer representing the column location of the data.
	 *
	 * @return A URL object.
	 *
	 * @exception SQLException.
	 */

	public URL getURL(int column) throws SQLException{
		Object val = getObject(column);
		_wasNull = val == null;

		if(val instanceof java.net.URL){
			return (URL)val;
		}
		else{
			// A null value also throws here rather than returning null.
			throw new SQLException(UnityDriver.i18n.getString("LocalResultSet.ConvertURLError") + (val ==
null ? null : val.getClass()));
		}
	}
	/**
	 * Retrieves the value of the designated column in the current row of this
	 * ResultSet object as a java.net.URL object in the Java programming language.
	 *
	 * @param columnName A String object containing the name of the column.
	 *
	 * @return A URL object.
	 *
	 * @exception SQLException.
	 */

	public URL getURL(String columnLabel) throws SQLException{
		return getURL(findColumn(columnLabel));
	}

	/**
	 * Retrieves the first warning reported by calls on this ResultSet object.
	 *
	 * @return The SQLWarning object, or null if there are no warnings.
	 *
	 * @exception SQLException.
	 */

	public SQLWarning getWarnings() throws SQLException{
		return this._warnings;
	}

	/**
     * Inserts the contents of the insert row into this
     * <code>ResultSet</code> object and into the database.
     * The cursor must be on the insert row when this method is called.
     *
     * @exception SQLException if a database access error occurs,
     * if this method is called when the cursor is not on the insert row or if
	 * the insert row is not initialized.  This method will always throw a
	 * SQLFeatureNotSupportedException
     */
	public void insertRow() throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	/**
	 * Determines if the cursor is after the last row in this ResultSet object or not.
	 * @return True or false depending on if the cursor is after the last row or not.
	 * @exception SQLException.
	 */
		
	public boolean isAfterLast() throws SQLException{
		// lastIndex counts rows read so far; the cursor reaches it only when no row is left.
		return cursor >= lastIndex && lastIndex > 0;
	}

	/**
	 * Determines if the cursor is before the first row in this ResultSet object or not.
	 * @return True or false depending on if the cursor is before the first row or not.
	 * @exception SQLException.
	 */

	public boolean isBeforeFirst() throws SQLException{
		// With no rows read yet, a scrollable set reads the first row ahead to see whether there is
		// one; a forward-only set cannot, so it returns false until a row has been read.
		if(cursor < 0 && lastIndex == 0 && moreRows && _resultSetType != TYPE_FORWARD_ONLY && next()){
			previous();
		}
		return cursor < 0 && lastIndex > 0;
	}

	/**
	 * Determines if this ResultSet is closed or not.
	 *
	 * @return True if the ResultSet is closed, false otherwise.
	 *
	 * @exception SQLException.
	 */

	public boolean isClosed() throws SQLException{
		return this._closed;
	}

	/**
	 * Determines if the cursor is on the first row or not.
	 *
	 * @return True if the cursor is on the first row, false otherwise.
	 *
	 * @exception SQLException.
	 */

	public boolean isFirst() throws SQLException{
		return (cursor == 0 && lastIndex > 0);
	}

	/**
	 * Determines if the cursor is on the last row read so far.
	 *
	 * @return True if the cursor is at the last index, false otherwise.
	 *
	 * @exception SQLException.
	 */
	public boolean isLast() throws SQLException{
		// The cursor is 0-based and lastIndex is a count. On the last row read, a scrollable set
		// reads one row ahead to see whether more follow, and moves back.
		if(cursor < 0 || cursor != lastIndex - 1){
			return false;
		}
		if(_resultSetType == TYPE_FORWARD_ONLY){
			throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
		}
		boolean more = next();
		previous();
		return !more;
	}

	/**
	 * Determines if this object is an instance of the given class.
	 *
	 * @param anInterface A Class object.
	 *
	 * @return True if this object is an instance of the class.
	 *
	 * @exception SQLException.
	 */
	public boolean isWrapperFor(Class<?> classRef) throws SQLException{
		return classRef.isInstance(this);
	}

	/**
	 * Moves the cursor to the last row in this ResultSet object.
	 *
	 * @return True if the cursor is on a valid row, false otherwise.
	 *
	 * @exception SQLException...
	 */

	public boolean last() throws SQLException{
		if(_resultSetType == TYPE_FORWARD_ONLY){
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorNoNavigationInForwardOnly"));
		}
		return absolute(-1);
	}

    /**
     * Moves the cursor to the remembered cursor position, usually the
     * current row.  This method has no effect if the cursor is not on
     * the insert row.
     *
     * @exception SQLException if a database access error occurs,
     * if the result set is TYPE_FORWARD_ONLY, or if this method is 
     * called when the cursor is not on the insert row.  This method will
	 * always throw a SQLFeatureNotSupportedException
     */
	public void moveToCurrentRow() throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

    /**
     * Moves the cursor to the insert row.  The current cursor position is
     * remembered while the cursor is positioned on the insert row.
     *
     * The insert row is a special row associated with an updatable
     * result set.  It is essentially a buffer where a new row may
     * be constructed by calling the updater methods prior to
     * inserting the row into the result set.
     *
     * Only the updater, getter,
     * and <code>insertRow</code> methods may be
     * called when the cursor is on the insert row.  All of the columns in
     * a result set must be given a value each time this method is
     * called before calling <code>insertRow</code>.
     * An updater method must be called before a
     * getter method can be called on a column value.
     *
     * @exception SQLException if a database access error occurs,
     * if the result set concurrency is <code>CONCUR_READ_ONLY</code>,
     * or if the result set is TYPE_FORWARD_ONLY.  This method will
	 * always throw a SQLFeatureNotSupportedException
     */
	public void moveToInsertRow() throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	/**
	 * Moves the cursor to the next row in this ResultSet object.
	 *
	 * @return True if the cursor is on a valid row, false otherwise.
	 *
	 * @exception SQLException...?
	 */
	public boolean next() throws SQLException{
		
		if(_closed){
			throw new SQLException("ResultSet is closed.");
		}
		if(stmt.iscancelled()){
			throw new SQLException("Statement Cancelled");
		}
		
		// Past the trial limit, next() reports the end of data once lastIndex reaches the maximum,
		// even if the operator still has rows.
		if(UnityDriver.isExpiredTrial()){
			if(lastIndex >= UnityDriver.getMaxResults()){
				UnityDriver.debug("Maximum rows hits: " + UnityDriver.getMaxResults());
				UnityDriver.debug(UnityDriver.i18n.getString("ResultSet.MaxRows") + UnityDriver.getMaxResults() + UnityDriver.i18n.getString("ResultSet.TrialVersion"));
				return false;
			}

		}		

		// Forward-only sets keep no row cache: the operator writes straight into currentRow, so an
		// earlier row can never be read again once next() has moved past it.
		if(_resultSetType == TYPE_FORWARD_ONLY){
			moreRows = op.next(currentRow);

			if(moreRows){
				cursor++;
				lastIndex++;
			}else{
				cursor = lastIndex;
			}

			return moreRows;
		}

		updateCursor = -2;
		// A scrollable set first replays rows already cached in rows, also from before the first;
		// the operator is pulled again only when the cursor sits on the last cached row.
		if(cursor < rows.size()-1){
			//need to move the cursor for the scrollable result set.
			cursor++;
			byte[] data = rows.get(cursor);
			currentRow.setBytes(data);
			return true;
		}
		// Reached whenever the cursor is at the end of the cache; a false result puts the cursor
		// after the last row.
		moreRows = op.next(currentRow);

		if(moreRows){
			// Each new row is stored as bytes before the cursor moves, so rows.get(cursor) always
			// matches the row just fetched and lastIndex counts the rows cached.
			rows.add(Tuple.convertToBytes(currentRow.getValues(), relation));
			cursor++;
			lastIndex++;
		}else{
			cursor = lastIndex;
		}

		return moreRows;
	}
	
	/**
	 * Reads all remaining rows from the operator directly, bypassing next(), so the cursor,
	 * lastIndex and row cache are not updated. The row limit of an expired trial still applies.
	 */
	public CacheEntry cache(String query, CachingRule rule) throws SQLException{
		//have to exhaust the resultset in order to cache it.
		ArrayList<Tuple> tuples = new ArrayList<Tuple>();
		while((!UnityDriver.isExpiredTrial() || tuples.size() < UnityDriver.getMaxResults())
				&& op.next(currentRow)){
			// Each row is copied into a new Tuple because the operator overwrites currentRow on
			// every call.
			Tuple bup = new Tuple(currentRow.getValues(), relation);
			tuples.add(bup);
		}
		// The expiry time is now plus the rule's time span, in milliseconds.
		long expiration = System.currentTimeMillis() + rule.getTime();
		CacheEntry entry = new CacheEntry(query, expiration);
		entry.setRelation(relation);
		entry.setQuery(globalQuery);
		entry.setTuples(tuples);
		// The operator is closed here but _closed stays false, so a later close() closes it a
		// second time.
		op.close();
		return entry;
	}

	/**
	 * Moves the cursor to the previous row in this ResultSet object.
	 *
	 * @return True if the cursor is on a valid row, false otherwise.
	 *
	 * @exception SQLException...
	 */
	public boolean previous() throws SQLException{
		
		if(stmt.iscancelled()){
			throw new SQLException("Statement Cancelled");
		}
				
		if(_resultSetType == TYPE_FORWARD_ONLY){
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorNoNavigationInForwardOnly"));
		}
		updateCursor = -2;
		// Moving back from cursor 0 returns false and moves the cursor before the first row.
		if(cursor > 0){
			cursor--;
			byte[] data = rows.get(cursor);
			currentRow.setBytes(data);
			return true;
		}
		cursor = -1;
		return false;
	}

	/**
     * Refreshes the current row with its most recent value in
     * the database.  This method cannot be called when
     * the cursor is on the insert row.
     *
     * @exception SQLException Always; a SQLFeatureNotSupportedException
	 * is thrown.
     */
	public void refreshRow() throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	/**
	 * Moves the cursor to the specified number of rows from the current row.
	 *
	 * @param rows An integer, positive or negative, representing the number of
	 * rows to move from the current row.
	 *
	 * @return True if the cursor is on a valid row, false otherwise.
	 *
	 * @exception SQLException...
	 */

	public boolean relative(int rows) throws SQLException {
		if(_resultSetType == TYPE_FORWARD_ONLY){
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorNoNavigationInForwardOnly"));
		}
		// The cursor is 0-based but absolute() takes 1-based rows. A move before the first row
		// leaves the cursor there.
		if(cursor + 1 + rows <= 0){
			beforeFirst();
			return false;
		}
		return absolute(cursor + 1 + rows);
	}

	
	/**
     * Retrieves whether a row has been deleted.  Deletions are not detected.
     *
     * @return <code>false</code>
     * @exception SQLException if a database access error occurs
     *
     * @see DatabaseMetaData#deletesAreDetected
     */
	public boolean rowDeleted() throws SQLException{
		return false;
	}

	/**
     * Retrieves whether the current row has had an insertion.
     * Insertions are not detected.
     *
     * @return <code>false</code>
     *
     * @exception SQLException if a database access error occurs
     *
     * @see DatabaseMetaData#insertsAreDetected
     */
	public boolean rowInserted() throws SQLException{
		return false;
	}

	/**
     * Retrieves whether the current row has been updated.  Updates are
     * not detected.
     *
     * @return <code>false</code>
     * @exception SQLException if a database access error occurs
     * @see DatabaseMetaData#updatesAreDetected
     */
	public boolean rowUpdated() throws SQLException{
		return false;
	}

	/**
	 * Gives a hint for the post-processor engine that future fetch operations
	 * will have the specified direction.  The direction is only stored.
	 *
	 * @param direction An integer representing the direction of the fetch.
	 *
	 * @exception SQLException.
	 */

	public void setFetchDirection(int direction) throws SQLException{
			fetchDirection = direction;
	}

	/**
	 * Gives a hint for the post-processor engine that future fetch operations
	 * will optimize for fetch size.  The size is passed on to the statement.
	 *
	 * @param size An integer representing the number of rows to fetch.
	 *
	 * @exception SQLException.
	 */

	public void setFetchSize(int size) throws SQLException {
			// A negative size keeps the current fetch size; the stored value is then taken back
			// from the statement, whatever it actually accepted.
			stmt.setFetchSize(size < 0 ? this._fetchsize : size);
			_fetchsize = stmt.getFetchSize();
	}

	/**
	 * Returns an object that implements the class passed in if it is
	 * implemented by this object.
	 *
	 * @param anInterface A Class object.
	 *
	 * @return An object that implemets the class passed.
	 *
	 * @exception A SQLException is thrown if the object does not implement
	 * the class passed.
	 */
	public <T> T unwrap(Class<T> classRef) throws SQLException{
		try{
			return classRef.cast(this);
		}catch(ClassCastException cce){
			throw new SQLException("ERROR: Failed to wrap to " + classRef.toString());
		}
	}

	public void updateArray(int column,Array array) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateArray(String columnLabel, Array array) throws SQLException{
		updateArray(findColumn(columnLabel), array);
	}

	public void updateAsciiStream(int column,InputStream inputStream) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException{
			throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateAsciiStream(int column,InputStream inputStream,int param) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateAsciiStream(String columnLabel, InputStream inputStream) throws SQLException{
		updateAsciiStream(findColumn(columnLabel), inputStream);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException{
			updateAsciiStream(findColumn(columnLabel), x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream inputStream, int length) throws SQLException{
		updateAsciiStream(findColumn(columnLabel), inputStream, length);
	}

	public void updateBigDecimal(int column,BigDecimal bigDecimal) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateBigDecimal(String columnLabel, BigDecimal bigDecimal) throws SQLException{
		updateBigDecimal(findColumn(columnLabel), bigDecimal);
	}

	public void updateBinaryStream(int column,InputStream inputStream) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException{
			throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateBinaryStream(int column,InputStream inputStream,int param) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateBinaryStream(String columnLabel, InputStream inputStream) throws SQLException{
		updateBinaryStream(findColumn(columnLabel), inputStream);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException{
		// The length is dropped here; both paths throw anyway.
		updateBinaryStream(findColumn(columnLabel), x);
	}

	public void updateBinaryStream(String columnLabel, InputStream inputStream, int length) throws SQLException{
		updateBinaryStream(findColumn(columnLabel), inputStream, length);
	}

	public void updateBlob(int column,InputStream inputStream) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateBlob(int column,Blob blob) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException{
		updateBlob(findColumn(columnLabel), inputStream);
	}

	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException{
		updateBlob(findColumn(columnLabel), inputStream, length);
	}

	public void updateBlob(String columnLabel, Blob blob) throws SQLException{
		updateBlob(findColumn(columnLabel), blob);
	}

	public void updateBoolean(int column,boolean b) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateBoolean(String columnLabel,boolean b) throws SQLException{
		updateBoolean(findColumn(columnLabel), b);
	}

	public void updateByte(int column,byte b) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateByte(String columnLabel,byte b) throws SQLException{
		updateByte(findColumn(columnLabel), b);
	}

	public void updateBytes(int column,byte[] b) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateBytes(String columnLabel,byte[] b) throws SQLException{
		updateBytes(findColumn(columnLabel), b);
	}

	public void updateCharacterStream(int column,Reader reader,int param) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException{
			throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException{
			throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException{
		updateCharacterStream(findColumn(columnLabel), reader, length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException{
		updateCharacterStream(findColumn(columnLabel), reader);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException{
		updateCharacterStream(findColumn(columnLabel), reader, length);
	}

	public void updateClob(int column,Clob clob) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}
				
	public void updateClob(int columnIndex, Reader reader) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateClob(String columnLabel, Clob clob) throws SQLException{
		updateClob(findColumn(columnLabel), clob);
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		updateClob(findColumn(columnLabel), reader);
	}

	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException{
		// The length is dropped here; both paths throw anyway.
		updateClob(findColumn(columnLabel), reader);
	}

	public void updateDate(int column,java.sql.Date date) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateDate(String columnLabel,java.sql.Date date) throws SQLException{
		updateDate(findColumn(columnLabel), date);
	}

	public void updateDouble(int column,double d) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateDouble(String columnLabel,double d) throws SQLException{
		updateDouble(findColumn(columnLabel), d);
	}

	public void updateFloat(int column,float f) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateFloat(String columnLabel,float f) throws SQLException{
		updateFloat(findColumn(columnLabel), f);
	}

	public void updateInt(int column,int i) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateInt(String columnLabel,int i) throws SQLException{
		updateInt(findColumn(columnLabel), i);
	}

	public void updateLong(int column,long l) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateLong(String columnLabel,long l) throws SQLException{
		updateLong(findColumn(columnLabel), l);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException{
		updateNCharacterStream(findColumn(columnLabel), reader);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException{
		updateNCharacterStream(findColumn(columnLabel), reader, length);
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException{
		updateNClob(findColumn(columnLabel),nClob);
	}

	public void updateNClob(String columnLabel, Reader reader) throws SQLException{
		updateNClob(findColumn(columnLabel), reader);
	}

	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException{
		updateNClob(findColumn(columnLabel), reader, length);
	}

	public void updateNString(int column,String string) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateNString(String columnLabel, String string) throws SQLException{
		updateNString(findColumn(columnLabel), string);
	}

	public void updateNull(int column) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateNull(String columnLabel) throws SQLException{
		updateNull(findColumn(columnLabel));
	}

	public void updateObject(int column,Object object) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateObject(int column,Object object,int param) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateObject(String columnLabel, Object object) throws SQLException{
		updateObject(findColumn(columnLabel), object);
	}

	public void updateObject(String columnLabel, Object object, int length) throws SQLException{
		updateObject(findColumn(columnLabel), object, length);
	}

	public void updateRef(int column,Ref ref) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateRef(String columnLabel, Ref ref) throws SQLException{
		updateRef(findColumn(columnLabel), ref);
	}

	/**
     * Updates the underlying database with the new contents of the
     * current row of this <code>ResultSet</code> object.
     * This method cannot be called when the cursor is on the insert row.
	 * This method will always throw a 
	 * SQLFeatureNotSupportedException.
     *
     * @exception SQLException if a database access error occurs
     * or if this method is called when the cursor is on the insert row.
     */
	public void updateRow() throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException{
		updateRowId(findColumn(columnLabel), x);
	}

	public void updateShort(int column,short s) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateShort(String columnLabel,short s) throws SQLException{
		updateShort(findColumn(columnLabel), s);
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException{
		updateSQLXML(findColumn(columnLabel), xmlObject);
	}

	public void updateString(int column,String string) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateString(String columnLabel,String string) throws SQLException{
		updateString(findColumn(columnLabel), string);
	}

	public void updateTime(int column,Time time) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateTime(String columnLabel,Time time) throws SQLException{
		updateTime(findColumn(columnLabel), time);
	}

	public void updateTimestamp(int column,Timestamp timestamp) throws SQLException{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void updateTimestamp(String columnLabel,Timestamp timestamp) throws SQLException{
		updateTimestamp(findColumn(columnLabel), timestamp);
	}


	public boolean wasNull() throws SQLException{
		return _wasNull;
	}
	
	
	public GlobalQuery getGlobalQuery(){
		return globalQuery;
	}
	
	/**
	 * Properties are created lazily, so a set that has never had one returns null for every key.
	 */
	public String getProperty(String property){
		if(properties == null){
			return null;
		}else{
			return properties.get(property);
		}
	}
	
	public void setProperty(String property, String value){	
		if(properties == null){
			properties = new HashMap<String, String>();
		}
		properties.put(property, value);		
	}
}
