/*
 * Serves table rows through the JDBC ResultSet interface as a read-only cursor: the navigation
 * methods move an integer cursor, and every getter reads one column of the single Tuple buffer
 * currentRow. Rows reach that buffer only through the hooks fetchNext, fetchRow and rowCount. next
 * uses fetchNext alone, while relative, first, last and previous delegate to absolute, which uses
 * fetchRow and rowCount. next and afterLast record the row count in lastRow once the end is
 * reached, and next, getRow, isAfterLast, isLast and getObject use it to recognise a cursor past
 * the end. Every typed getter ends in getObject, which checks the closed flag, the cursor and the
 * column number and sets wasNull; the raw value is then converted by its runtime class, label
 * forms resolve the column with findColumn first, and every update method throws through readOnly.
 */
package unity.generic.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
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
import java.util.Calendar;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;

/**
 * Read-only result set over the rows of a TableData. The cursor is 0 before the first row, rows
 * are numbered from 1, and the row after the last is count+1. Forward-only sets read each row
 * from the server connection; the others are buffered by TableData and can move freely.
 * Subclasses with other row stores override fetchNext, fetchRow and rowCount.
 */
public class ResultSetImpl implements ResultSet {

	protected Relation relation;
	protected ResultSetMetaDataImpl meta;
	protected TableData rows;
	/**
	 * Its length bounds the column numbers getObject accepts, and findColumn matches labels
	 * against it, so header i must describe value i of each Tuple.
	 */
	protected String[] columnHeaders;
	protected Statement stmt;
	/**
	 * Current row number: 0 before the first row, count+1 after the last.
	 */
	protected int cursor;
	/**
	 * One buffer that every fetch writes into; rowCount and isBeforeFirst also hand it to rows,
	 * which is why isLast reads the cursor's row again after counting.
	 */
	protected Tuple currentRow;
	/**
	 * checkScrollable and fetchNext both branch on this, so it has to be set before the first move
	 * and left alone afterwards.
	 */
	protected int _resultSetType = ResultSet.TYPE_FORWARD_ONLY;
	protected boolean _closed = false;
	/**
	 * Overwritten by each getObject call, and every typed getter goes through getObject, so
	 * wasNull reports on the most recent read only.
	 */
	protected boolean _wasNull = false;
	protected SQLWarning _warnings = null;
	protected int _fetchSize = 0;
	protected int _fetchDirection = ResultSet.FETCH_FORWARD;
	/**
	 * Number of rows, once the end has been reached; -1 until then.
	 */
	protected int lastRow = -1;

	/**
	 * Reads the row after the cursor into currentRow.
	 * @return false when there is no such row
	 */
	protected boolean fetchNext() throws SQLException {
		// A forward-only source is read in sequence and ignores cursor; a scrollable one is
		// addressed by number, so with cursor 2 rows is asked for row 3.
		if (_resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			return rows.next(currentRow);
		}
		return rows.get(cursor + 1, currentRow);
	}

	/**
	 * Reads the given row (from 1) into currentRow.
	 * @return false when there is no such row
	 */
	protected boolean fetchRow(int row) throws SQLException {
		return rows.get(row, currentRow);
	}

	/**
	 * Returns the number of rows, reading all of them.
	 */
	protected int rowCount() throws SQLException {
		// rows.afterLast answers the position one past the last row, so for 5 rows it gives 6 and
		// this returns 5. Because currentRow is passed along, callers that still need the cursor's
		// row must read it again.
		return rows.afterLast(currentRow) - 1;
	}

	public boolean next() throws SQLException {
		checkClosed();
		// Once the end is known no fetch is attempted, so next never asks a forward-only source
		// for another row after it has reported its end. With lastRow 3, a call at cursor 3 or 4
		// leaves the cursor at 4 and returns false.
		if (lastRow >= 0 && cursor >= lastRow) {
			cursor = lastRow + 1;
			return false;
		}
		if (fetchNext()) {
			// The cursor moves only after a successful fetch, so for a scrollable set fetchNext
			// sees the old cursor and reads cursor+1.
			cursor++;
			return true;
		}
		// The first failed fetch fixes the count at the current cursor: after three rows the
		// cursor is 3, so lastRow becomes 3 and cursor 4. An empty set gets lastRow 0 and cursor
		// 1.
		lastRow = cursor;
		cursor = lastRow + 1;
		return false;
	}

	public boolean absolute(int row) throws SQLException {
		checkScrollable();
		// Negative numbers count back from the end, which needs the full count. With 5 rows, -1
		// gives 5 and -2 gives 4, while -6 gives 0 and leaves the cursor before the first row.
		if (row < 0) {
			row = rowCount() + 1 + row;
			if (row < 1) {
				cursor = 0;
				return false;
			}
		}
		// Row 0 means before the first row, and nothing is read.
		if (row == 0) {
			cursor = 0;
			return false;
		}
		// A failed read means the number lies past the end. afterLast then counts every row and
		// records lastRow, so absolute(9) on 5 rows leaves cursor 6 and returns false.
		if (fetchRow(row)) {
			cursor = row;
			return true;
		}
		afterLast();
		return false;
	}

	public boolean relative(int rowsToMove) throws SQLException {
		checkScrollable();
		// A target at or below 0 stops before the first row instead of counting from the end as a
		// negative absolute would. From cursor 2, relative(-5) gives cursor 0, while relative(3)
		// calls absolute(5).
		if (cursor + rowsToMove <= 0) {
			cursor = 0;
			return false;
		}
		return absolute(cursor + rowsToMove);
	}

	public boolean first() throws SQLException {
		return absolute(1);
	}

	public boolean last() throws SQLException {
		// absolute(-1) resolves to the row count, so an empty set ends with cursor 0 and returns
		// false.
		return absolute(-1);
	}

	public boolean previous() throws SQLException {
		checkScrollable();
		// From row 1 or before it there is no earlier row. From after the end the cursor is
		// count+1, so one step back reaches the last row through absolute(count).
		if (cursor <= 1) {
			cursor = 0;
			return false;
		}
		return absolute(cursor - 1);
	}

	public void beforeFirst() throws SQLException {
		checkScrollable();
		// Only the cursor changes; lastRow stays known, so a later next still stops at the
		// recorded end without another fetch.
		cursor = 0;
	}

	public void afterLast() throws SQLException {
		checkScrollable();
		// Reads every row to learn the count and records it for next, getRow, isAfterLast and
		// getObject.
		lastRow = rowCount();
		cursor = lastRow + 1;
	}

	/**
	 * False when there are no rows: a scrollable set reads the first row to know; a forward-only
	 * set cannot, so it answers true until its end has been seen.
	 */
	public boolean isBeforeFirst() throws SQLException {
		// fetchRow(1) fills currentRow without moving the cursor, so getObject still refuses to
		// read while the cursor is 0.
		return cursor == 0 && lastRow != 0
				&& (lastRow > 0 || _resultSetType == ResultSet.TYPE_FORWARD_ONLY || fetchRow(1));
	}

	public boolean isAfterLast() throws SQLException {
		// Requires a positive lastRow, so an empty set is never after its last row, and a set
		// whose end has not been reached yet answers false.
		return lastRow > 0 && cursor > lastRow;
	}

	/**
	 * False when there are no rows, where the cursor after the end is also 1.
	 */
	public boolean isFirst() throws SQLException {
		return getRow() == 1;
	}

	/**
	 * On a scrollable set this reads all rows to find the last one.
	 */
	public boolean isLast() throws SQLException {
		// Before the first row, or past a known end, the answer is false with no count and no
		// scrollable check, so a forward-only set throws here only while it is on a row.
		if (cursor < 1 || (lastRow >= 0 && cursor > lastRow)) {
			return false;
		}
		checkScrollable();
		int count = rowCount();
		// Counting passes currentRow to rows, so the cursor's row is read back to keep later
		// getters on it.
		fetchRow(cursor);
		return cursor == count;
	}

	public int getRow() throws SQLException {
		// Both before the first row and after a known end report 0.
		return (lastRow >= 0 && cursor > lastRow) ? 0 : cursor;
	}

	/**
	 * Returns the value of a column (from 1) of the current row.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		checkClosed();
		// Values exist only on rows 1 to lastRow; cursor 0 and count+1 have no row behind them,
		// and the error names the cursor.
		if (cursor < 1 || (lastRow >= 0 && cursor > lastRow)) {
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorCursorLocation") + cursor);
		}
		// Column numbers start at 1 and are checked against columnHeaders, then shifted to the
		// 0-based Tuple position.
		if (columnIndex < 1 || columnIndex > columnHeaders.length) {
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorUnknownColumn") + columnIndex);
		}
		Object value = currentRow.getObject(columnIndex - 1);
		_wasNull = (value == null);
		return value;
	}

	public int findColumn(String columnLabel) throws SQLException {
		// Surrounding spaces are dropped and case is ignored. With duplicate headers the leftmost
		// wins, so headers ID, Name, id give 1 for "id". The error message shows the label as
		// passed, and a null label fails in trim before the loop.
		String name = columnLabel.trim();
		for (int i = 0; i < columnHeaders.length; i++) {
			if (name.equalsIgnoreCase(columnHeaders[i])) {
				return i + 1;
			}
		}
		throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorUnknownColumn") + columnLabel);
	}

	public boolean wasNull() throws SQLException {
		return _wasNull;
	}

	public String getString(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		// Byte arrays are decoded with the platform's default charset rather than printed as an
		// array.
		if (o instanceof byte[]) {
			return new String((byte[]) o);
		}
		return o == null ? null : o.toString();
	}

	/**
	 * Numbers other than 0 and the texts "true" and "1" are true.
	 */
	public boolean getBoolean(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		// Null reads as false with wasNull set. Numbers compare by doubleValue, so 0.5 is true.
		// Text is trimmed first, so " TRUE " and "1" are true, while "yes" and "1.0" are false
		// without an error.
		if (o == null) {
			return false;
		}
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		String s = o.toString().trim();
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	public byte getByte(int columnIndex) throws SQLException {
		// A SQL null becomes 0, so callers tell it from a stored 0 through wasNull. Narrowing
		// follows Number.byteValue: a stored 300 becomes 44, its low eight bits.
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.byteValue();
	}

	public short getShort(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.shortValue();
	}

	public int getInt(int columnIndex) throws SQLException {
		// Fractions are cut toward zero: text "12.7" is parsed by getNumber into a BigDecimal and
		// returned as 12, and "-12.7" as -12.
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.intValue();
	}

	public long getLong(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.longValue();
	}

	public float getFloat(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.floatValue();
	}

	public double getDouble(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.doubleValue();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		if (n == null || n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		// Going through toString keeps the decimal text of a double, so 0.1 becomes exactly 0.1
		// instead of its binary expansion. A Boolean arrives from getNumber as 1 or 0.
		return new BigDecimal(n.toString());
	}

	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		BigDecimal d = getBigDecimal(columnIndex);
		// HALF_UP rounds ties away from zero: 2.345 at scale 2 gives 2.35, -2.345 gives -2.35, and
		// 2.344 gives 2.34.
		return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		if (o == null || o instanceof byte[]) {
			return (byte[]) o;
		}
		if (o instanceof Blob) {
			Blob b = (Blob) o;
			// Blob positions start at 1, so this copies the whole blob; the length is cast to int
			// for the array size.
			return b.getBytes(1, (int) b.length());
		}
		// Other values, text included, are encoded with the platform's default charset, so the
		// number 42 becomes the two bytes of "42".
		return o.toString().getBytes();
	}

	public Date getDate(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		if (o == null || o instanceof Date) {
			return (Date) o;
		}
		// Timestamp and Time are java.util.Date subclasses and land here too. The copy keeps the
		// full millisecond value, so any time of day in the source is not cleared.
		if (o instanceof java.util.Date) {
			return new Date(((java.util.Date) o).getTime());
		}
		try {
			// Text in yyyy-[m]m-[d]d form parses directly; timestamp text falls back to
			// Timestamp.valueOf and keeps its time of day. When both parses fail, the
			// IllegalArgumentException from the second one reaches the caller unwrapped.
			return Date.valueOf(o.toString().trim());
		} catch (IllegalArgumentException e) {
			return new Date(Timestamp.valueOf(o.toString().trim()).getTime());
		}
	}

	public Time getTime(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		if (o == null || o instanceof Time) {
			return (Time) o;
		}
		if (o instanceof java.util.Date) {
			return new Time(((java.util.Date) o).getTime());
		}
		try {
			// Text in hh:mm:ss form parses directly; timestamp text falls back to
			// Timestamp.valueOf, and the resulting Time keeps the date part in its milliseconds.
			return Time.valueOf(o.toString().trim());
		} catch (IllegalArgumentException e) {
			return new Time(Timestamp.valueOf(o.toString().trim()).getTime());
		}
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		if (o == null || o instanceof Timestamp) {
			return (Timestamp) o;
		}
		if (o instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) o).getTime());
		}
		String s = o.toString().trim();
		try {
			// Full timestamp text parses first; date-only text falls back to Date.valueOf and
			// yields midnight of that day in the default time zone.
			return Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			return new Timestamp(Date.valueOf(s).getTime());
		}
	}

	/* The calendar is ignored: values are read in the default time zone. */
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return getDate(columnIndex);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return getTime(columnIndex);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return getTimestamp(columnIndex);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		// The stream carries exactly the bytes of getBytes, so text arrives in the platform's
		// default charset and is not re-encoded as ASCII.
		return getBinaryStream(columnIndex);
	}

	@Deprecated
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		// The same bytes as getBinaryStream; no conversion to a two-byte Unicode stream is made.
		return getBinaryStream(columnIndex);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		byte[] b = getBytes(columnIndex);
		// The array is wrapped in memory, so the whole value has already been read; a SQL null
		// gives a null stream.
		return b == null ? null : new ByteArrayInputStream(b);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		// Built on getString, so byte arrays are decoded with the default charset before being
		// read as characters.
		String s = getString(columnIndex);
		return s == null ? null : new StringReader(s);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		// The national-character forms read the same value as the plain ones, with no separate
		// encoding.
		return getCharacterStream(columnIndex);
	}

	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		if (o == null || o instanceof Blob) {
			return (Blob) o;
		}
		// Other values are copied into an in-memory SerialBlob through getBytes, which reads the
		// same column again and stores text in the default charset.
		return new SerialBlob(getBytes(columnIndex));
	}

	public Clob getClob(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		if (o == null || o instanceof Clob) {
			return (Clob) o;
		}
		// Other values become a SerialClob over the characters of their toString.
		return new SerialClob(o.toString().toCharArray());
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		// NClob, Array, Ref, RowId and SQLXML share getTyped, which accepts only a value already
		// of that type and converts nothing.
		return (NClob) getTyped(columnIndex, NClob.class);
	}

	public Array getArray(int columnIndex) throws SQLException {
		return (Array) getTyped(columnIndex, Array.class);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return (Ref) getTyped(columnIndex, Ref.class);
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return (RowId) getTyped(columnIndex, RowId.class);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return (SQLXML) getTyped(columnIndex, SQLXML.class);
	}

	public URL getURL(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		if (o == null || o instanceof URL) {
			return (URL) o;
		}
		try {
			// Text is parsed as a URL; a malformed value throws with its class name, not its text,
			// in the message.
			return new URL(o.toString());
		} catch (MalformedURLException e) {
			throw new SQLException(UnityDriver.i18n.getString("LocalResultSet.ConvertURLError") + o.getClass());
		}
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		// The type map is not consulted; the value comes back as stored.
		return getObject(columnIndex);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		Object o = getObject(columnIndex);
		// A null column gives null for every type, even Integer, where getInt would give 0. A
		// value already of the type is returned as it is.
		if (o == null || type.isInstance(o)) {
			return type.cast(o);
		}
		Object r;
		// Otherwise the typed getter for that class converts it: text "42" asked for as Integer
		// goes through getInt and getNumber and comes back as 42 boxed. Any class not listed here,
		// such as int.class, throws with the source and target classes.
		if (type == String.class) r = getString(columnIndex);
		else if (type == Integer.class) r = getInt(columnIndex);
		else if (type == Long.class) r = getLong(columnIndex);
		else if (type == Short.class) r = getShort(columnIndex);
		else if (type == Byte.class) r = getByte(columnIndex);
		else if (type == Double.class) r = getDouble(columnIndex);
		else if (type == Float.class) r = getFloat(columnIndex);
		else if (type == Boolean.class) r = getBoolean(columnIndex);
		else if (type == BigDecimal.class) r = getBigDecimal(columnIndex);
		else if (type == Date.class) r = getDate(columnIndex);
		else if (type == Time.class) r = getTime(columnIndex);
		else if (type == Timestamp.class) r = getTimestamp(columnIndex);
		else if (type == byte[].class) r = getBytes(columnIndex);
		else throw new SQLException(UnityDriver.i18n.getString("ConversionError") + o.getClass() + " -> " + type);
		return type.cast(r);
	}

	/**
	 * Each label form resolves the column with findColumn and then calls the index form, so an
	 * unknown label throws before the closed and cursor checks in getObject run.
	 */
	public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
	public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
	public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
	public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
	public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
	public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
	public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
	public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
	public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
	public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
	public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
	public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
	/**
	 * As with the index forms, the Calendar is dropped.
	 */
	public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel)); }
	public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel)); }
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
	@Deprecated
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }
	public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
	public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
	public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
	public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }
	public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }
	public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }
	public Ref getRef(String columnLabel) throws SQLException { return getRef(findColumn(columnLabel)); }
	public RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }
	public URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }
	public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
	/**
	 * The map is dropped here too.
	 */
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel)); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }

	public ResultSetMetaData getMetaData() throws SQLException {
		return meta;
	}

	public Statement getStatement() throws SQLException {
		return stmt;
	}

	public int getType() throws SQLException {
		return _resultSetType;
	}

	public int getConcurrency() throws SQLException {
		// Fixed at read-only, matching the update methods, which all throw.
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public int getFetchSize() throws SQLException {
		return _fetchSize;
	}

	public void setFetchSize(int rows) throws SQLException {
		_fetchSize = rows;
	}

	public int getFetchDirection() throws SQLException {
		return _fetchDirection;
	}

	public void setFetchDirection(int direction) throws SQLException {
		_fetchDirection = direction;
	}

	public SQLWarning getWarnings() throws SQLException {
		return _warnings;
	}

	public void clearWarnings() throws SQLException {
		_warnings = null;
	}

	public String getCursorName() throws SQLException {
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void close() throws SQLException {
		// Only the flag changes. From then on getObject and every move throw through checkClosed,
		// while findColumn, getRow and isAfterLast still answer.
		_closed = true;
	}

	public boolean isClosed() throws SQLException {
		return _closed;
	}

	/**
	 * No row can be changed here, so these three tests always answer false.
	 */
	public boolean rowUpdated() throws SQLException {
		return false;
	}

	public boolean rowInserted() throws SQLException {
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		return false;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Answers only for types this object itself implements; unwrap relies on the same test.
		return iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			// Class.cast throws ClassCastException for a type this object does not implement, and
			// that is turned into an SQLException.
			return iface.cast(this);
		} catch (ClassCastException cce) {
			throw new SQLException("ERROR: Failed to wrap to " + iface.toString());
		}
	}

	/* The value as a Number; booleans are 1 or 0 and texts are parsed. */
	protected Number getNumber(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		// Numbers pass through unchanged, so getInt on a Long uses Long.intValue; a Boolean
		// becomes the Integer 1 or 0 by autoboxing.
		if (o == null || o instanceof Number) {
			return (Number) o;
		}
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue() ? 1 : 0;
		}
		try {
			// Anything else is parsed as trimmed BigDecimal text, so " 1e3 " gives 1E+3 and getInt
			// returns 1000. Text such as "abc" throws an SQLException carrying the parse error.
			return new BigDecimal(o.toString().trim());
		} catch (NumberFormatException e) {
			throw new SQLException(UnityDriver.i18n.getString("ConversionError") + e);
		}
	}

	/* The value if it is of the given class, else a conversion error. */
	private Object getTyped(int columnIndex, Class<?> type) throws SQLException {
		Object o = getObject(columnIndex);
		if (o == null || type.isInstance(o)) {
			return o;
		}
		// The message names both the value's class and the requested type.
		throw new SQLException(UnityDriver.i18n.getString("ConversionError") + o.getClass() + " -> " + type.getName());
	}

	protected void checkClosed() throws SQLException {
		// Checked first by getObject and by each move, so a closed set fails before any fetch is
		// attempted.
		if (_closed) {
			throw new SQLException("Result set is closed.");
		}
	}

	protected void checkScrollable() throws SQLException {
		checkClosed();
		// Forward-only sets allow only next. Every other move fails here after the closed check,
		// and so does isLast while the cursor is on a row.
		if (_resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException(UnityDriver.i18n.getString("ResultSet.ErrorNoNavigationInForwardOnly"));
		}
	}

	/* This result set is read-only: every update method reports that. */
	protected void readOnly() throws SQLException {
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	// Updates are not supported (CONCUR_READ_ONLY).
	public void updateNull(int columnIndex) throws SQLException { readOnly(); }
	public void updateNull(String columnLabel) throws SQLException { readOnly(); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { readOnly(); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { readOnly(); }
	public void updateByte(int columnIndex, byte x) throws SQLException { readOnly(); }
	public void updateByte(String columnLabel, byte x) throws SQLException { readOnly(); }
	public void updateShort(int columnIndex, short x) throws SQLException { readOnly(); }
	public void updateShort(String columnLabel, short x) throws SQLException { readOnly(); }
	public void updateInt(int columnIndex, int x) throws SQLException { readOnly(); }
	public void updateInt(String columnLabel, int x) throws SQLException { readOnly(); }
	public void updateLong(int columnIndex, long x) throws SQLException { readOnly(); }
	public void updateLong(String columnLabel, long x) throws SQLException { readOnly(); }
	public void updateFloat(int columnIndex, float x) throws SQLException { readOnly(); }
	public void updateFloat(String columnLabel, float x) throws SQLException { readOnly(); }
	public void updateDouble(int columnIndex, double x) throws SQLException { readOnly(); }
	public void updateDouble(String columnLabel, double x) throws SQLException { readOnly(); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { readOnly(); }
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { readOnly(); }
	public void updateString(int columnIndex, String x) throws SQLException { readOnly(); }
	public void updateString(String columnLabel, String x) throws SQLException { readOnly(); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { readOnly(); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { readOnly(); }
	public void updateDate(int columnIndex, Date x) throws SQLException { readOnly(); }
	public void updateDate(String columnLabel, Date x) throws SQLException { readOnly(); }
	public void updateTime(int columnIndex, Time x) throws SQLException { readOnly(); }
	public void updateTime(String columnLabel, Time x) throws SQLException { readOnly(); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { readOnly(); }
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { readOnly(); }
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { readOnly(); }
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { readOnly(); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { readOnly(); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { readOnly(); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { readOnly(); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { readOnly(); }
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { readOnly(); }
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { readOnly(); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { readOnly(); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { readOnly(); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { readOnly(); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { readOnly(); }
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { readOnly(); }
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { readOnly(); }
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { readOnly(); }
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { readOnly(); }
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { readOnly(); }
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { readOnly(); }
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { readOnly(); }
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { readOnly(); }
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { readOnly(); }
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { readOnly(); }
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { readOnly(); }
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { readOnly(); }
	public void updateObject(int columnIndex, Object x) throws SQLException { readOnly(); }
	public void updateObject(String columnLabel, Object x) throws SQLException { readOnly(); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { readOnly(); }
	public void updateRef(String columnLabel, Ref x) throws SQLException { readOnly(); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { readOnly(); }
	public void updateBlob(String columnLabel, Blob x) throws SQLException { readOnly(); }
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { readOnly(); }
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { readOnly(); }
	public void updateBlob(int columnIndex, InputStream x) throws SQLException { readOnly(); }
	public void updateBlob(String columnLabel, InputStream x) throws SQLException { readOnly(); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { readOnly(); }
	public void updateClob(String columnLabel, Clob x) throws SQLException { readOnly(); }
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException { readOnly(); }
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException { readOnly(); }
	public void updateClob(int columnIndex, Reader x) throws SQLException { readOnly(); }
	public void updateClob(String columnLabel, Reader x) throws SQLException { readOnly(); }
	public void updateNClob(int columnIndex, NClob x) throws SQLException { readOnly(); }
	public void updateNClob(String columnLabel, NClob x) throws SQLException { readOnly(); }
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { readOnly(); }
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { readOnly(); }
	public void updateNClob(int columnIndex, Reader x) throws SQLException { readOnly(); }
	public void updateNClob(String columnLabel, Reader x) throws SQLException { readOnly(); }
	public void updateArray(int columnIndex, Array x) throws SQLException { readOnly(); }
	public void updateArray(String columnLabel, Array x) throws SQLException { readOnly(); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { readOnly(); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { readOnly(); }
	public void updateNString(int columnIndex, String x) throws SQLException { readOnly(); }
	public void updateNString(String columnLabel, String x) throws SQLException { readOnly(); }
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { readOnly(); }
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { readOnly(); }
	public void insertRow() throws SQLException { readOnly(); }
	public void updateRow() throws SQLException { readOnly(); }
	public void deleteRow() throws SQLException { readOnly(); }
	public void refreshRow() throws SQLException { readOnly(); }
	public void cancelRowUpdates() throws SQLException { readOnly(); }
	/**
	 * Refusing moveToInsertRow keeps the cursor on fetched rows, so getObject never reads an
	 * insert row.
	 */
	public void moveToInsertRow() throws SQLException { readOnly(); }
	public void moveToCurrentRow() throws SQLException { readOnly(); }
}
