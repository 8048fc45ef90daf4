/*
 * Implements a JDBC Connection that runs queries against a global schema spanning several source
 * databases, keeping one underlying JDBC connection per source database and creating statements
 * that carry the schema and buffer sizes. The constructor copies client properties into its own
 * settings, counts itself in a static counter checked against the driver's connection limit, can
 * open every source connection at once, and attaches a cache from the driver. getConnection hands
 * back a kept source connection after probing it with a small query, or opens a new one through a
 * driver, DriverManager or a JNDI DataSource. Cached query results can be looked up by exact text,
 * or narrowed from an entry stored without its LIMIT clause. close releases the current statement
 * and every kept source connection, and closes the shared cache once the counter reaches zero.
 */
package unity.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceTable;
import unity.cache.Cache;
import unity.cache.CacheEntry;
import unity.query.LimitInfo;
import unity.util.LoadClass;

public class UnityConnection implements Connection
{
	/**
	 * Values for autoConnect; only ON makes the constructor open a connection to each source
	 * database that has a URL.
	 */
	public static final int AUTO_CONNECT_ON = 1;
	public static final int AUTO_CONNECT_OFF = 0;
	/**
	 * Join pushdown modes; the constructor sets the default pushdownjoin property to "0", the OFF
	 * value, which a client property with that key replaces.
	 */
	public static final int PUSHDOWN_JOIN_OFF = 0;
	public static final int PUSHDOWN_JOIN_ON = 1;
	public static final int PUSHDOWN_JOIN_ON_WITH_DATA_TRANSFER = 2;
	/**
	 * Defaults handed to every statement unless the sort_buffer_size or join_buffer_size client
	 * property gives a whole number in its place.
	 */
	public static final long DEFAULT_JOIN_BUFFER_SIZE = 20000000;
	public static final long DEFAULT_SORT_BUFFER_SIZE = 20000000;
	
	/**
	 * Count of open connections, shared by all instances; the constructor checks it against the
	 * driver limit before incrementing, and close decrements it and closes the shared cache when
	 * it drops to zero or below.
	 */
	private static volatile int connectionNum = 0;
	/**
	 * Set once by close; checkClosed throws from then on, and a second close returns early so each
	 * connection lowers the counter only once.
	 */
	private boolean CLOSED = false;
	private boolean READONLY = true;
	private GlobalSchema schema;
	/**
	 * The only statement this connection tracks: creating a plain statement closes the previous
	 * one first, and close closes it too. Prepared statements are never stored here.
	 */
	private Statement currentStatement = null;
	private int autoConnect;
	private Cache cache;
	
	/**
	 * Source connections keyed by database name, filled by getConnection and setConnection; close
	 * tries to close each of them.
	 */
	private HashMap<String, Connection> connections;
	private SQLWarning firstWarning = null;
	private boolean autoCommit = true;
	private int rsHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
	private Properties clientInfo;
	private Map<String, Class<?>> typemap;
	private long sortBufferSize;
	private long joinBufferSize;
	/**
	 * Every client property copied in by the constructor, plus the pushdownjoin default, read and
	 * changed through getProperty and setProperty; kept apart from clientInfo, which holds the
	 * caller's own object.
	 */
	private Properties properties;
	private String schemaName;
	/**
	 * Drivers loaded from a remote URL, keyed by that URL; being static, the map lets every
	 * connection reuse a driver loaded once for a given URL.
	 */
	private static HashMap<String, Driver> drivers = new HashMap<String, Driver>();
	/**
	 * Creates a connection over the given global schema. When autoconnect
	 * is set, a connection to each source database is opened right away.
	 */
	public UnityConnection(GlobalSchema schema, Properties clientInfo) 
	throws SQLException
	{
		this.schema = schema;
		// The client-version and free-version checks test the same limit with different messages;
		// if either throws, the counter has not been touched yet.
		if (connectionNum >= UnityDriver.getConnectionLimit() 
				&& UnityDriver.isClientVersion())
		{
			throw new SQLException(UnityDriver.i18n.
				getString("UnityConnection.NumberConnections") + 
				UnityDriver.getConnectionLimit() + ' ' + 
				UnityDriver.i18n.
				getString("UnityConnection.NumberConnectionsInClientVersion"));
		}
		else if (UnityDriver.isFreeVersion() 
				&& connectionNum >= UnityDriver.getConnectionLimit())
		{
			throw new SQLException("Unable to make connection. " +
				"Free version only allows 1 connection at a time. " +
				"License at www.vendor.example.");
			
		}
		// The counter is incremented only after both limit checks pass. A later exception in this
		// constructor takes it back, because close is never called for that connection.
		UnityDriver.debug("PelveLin connection num: " + (++connectionNum));
		try
		{
			// Defaults that the property loop below may override.
			autoConnect = AUTO_CONNECT_OFF;
			sortBufferSize = DEFAULT_SORT_BUFFER_SIZE;
			joinBufferSize = DEFAULT_JOIN_BUFFER_SIZE;
		
			properties = new Properties();
			properties.put("pushdownjoin", "0");
		
			String key;
			String value;
			// Every property is copied into properties whatever its key; the branches only act on
			// keys that change a setting.
			for (Iterator<String> it = clientInfo.stringPropertyNames().iterator(); 
				it.hasNext();)
			{
				// stringPropertyNames includes defaults, and getProperty reads them too, so a key
				// that exists only as a default has its value.
				key = it.next();
				value = clientInfo.getProperty(key);
				properties.put(key, value);
				if (key.equals("debug"))
				{
					// Only T or TRUE, in any case, turns the driver-wide DEBUG flag on; any other
					// value leaves it as it was, so a connection never turns it off.
					if (value.equalsIgnoreCase("T") 
							|| value.equalsIgnoreCase("TRUE"))
					{
						UnityDriver.DEBUG = true;
					}
				}
				else if (key.equals("autoconnect"))
				{
					// Unlike debug, autoconnect also accepts "1"; any other value leaves
					// autoConnect OFF.
					if (value.equalsIgnoreCase("T") 
							|| value.equalsIgnoreCase("TRUE")
							|| value.equals("1"))
					{
						autoConnect = AUTO_CONNECT_ON;
					}
				}
				else if (key.equals("sort_buffer_size"))
				{
					try
					{
						// A value that is not a whole long, such as "20MB", fails the connection
						// with an SQLException naming the value, and the catch at the end undoes
						// the counter.
						sortBufferSize = Long.parseLong(value);
					}
					catch (Exception e)
					{
						throw new SQLException(UnityDriver.i18n.
								getString("UnityConnection.InvalidValue")
										+ value + ' ' + UnityDriver.i18n.getString("UnityConnection.InvalidValueSortBufferSize"));
					}
				}
				else if (key.equals("join_buffer_size"))
				{
					try
					{
						joinBufferSize = Long.parseLong(value);
					}
					catch (Exception e)
					{
						throw new SQLException(UnityDriver.i18n.
								getString("UnityConnection.InvalidValue")
									+ value + ' ' + UnityDriver.i18n.getString("UnityConnection.InvalidValueJoinBufferSize"));
					}
				}
				else if (key.equals("mappings") || key.equals("cache"))
				{
				}
			}	
		
			// Created before the autoconnect loop because getConnection stores each new source
			// connection in this map.
			connections = new HashMap<String, Connection>();
		
			// connect to each database
			if (autoConnect == AUTO_CONNECT_ON)
			{
				ArrayList<SourceDatabase> dbs = new ArrayList<SourceDatabase>();
				ArrayList<SourceDatabase> adbs =
					schema.getAnnotatedDatabases();
				// A failure opening any source connection leaves the constructor, and the catch
				// below closes the ones opened so far.
				for (int i=0; i<adbs.size(); i++)
				{
					// The "unity" database of views has no URL and needs no connection.
					String url = ((AnnotatedSourceDatabase)adbs.get(i)).getURL();
					if (url != null && !url.equals(""))
						getConnection(((AnnotatedSourceDatabase)adbs.get(i)).getDatabaseName());
				}
			}
			this.clientInfo = clientInfo;
			// A null clientInfo is swapped for an empty set so getClientInfo(name) can always call
			// getProperty.
			if (this.clientInfo == null)
			{
				this.clientInfo = new Properties();
			}
		
			// Each connection gets its cache from UnityDriver.createCache, while close calls
			// UnityDriver.closeCache only when the counter reaches zero.
			setCache(UnityDriver.createCache());
		}
		catch (SQLException | RuntimeException e)
		{
			connectionNum--;
			if (connections != null)
			{
				// Errors while closing are ignored so that the exception that stopped construction
				// is the one rethrown.
				for (Connection c : connections.values())
				{
					try
					{
						c.close();
					}
					catch (Exception e2)
					{
					}
				}
			}
			throw e;
		}
	}
	
	@Override
	public void clearWarnings() throws SQLException 
	{
		checkClosed();
		firstWarning = null;
	}

	@Override
	public void close() throws SQLException 
	{
		UnityDriver.debug("Closing PelveLin connection.");
		// Repeated calls return here without touching the counter, the cache or the source
		// connections.
		if (CLOSED)
		{
			return;
		}
		CLOSED = true;
		connectionNum--;
		// With two open connections, the first close leaves the counter at one and the cache open;
		// the second brings it to zero and closes the cache.
		if (connectionNum <= 0)
		{	
			UnityDriver.closeCache();
		}
		if (currentStatement != null)
		{
			currentStatement.close();
		}
		currentStatement = null;
		String message = "";
		// Every source connection is tried even if some fail; their errors are joined with spaces
		// into one SQLException thrown at the end, after the connection is already marked closed.
		Iterator<Connection> it = connections.values().iterator();
		while (it.hasNext())
		{
			try
			{
				it.next().close();
			}
			catch (Exception e)
			{
				message += e.toString() + " ";
			}
		}
		UnityDriver.debug("Closed PelveLin connection: " + message);
		if (!message.equals("")) throw new SQLException(message);
	}

	@Override
	public void commit() throws SQLException 
	{
		checkClosed();
		// No transaction work is done: with autocommit on, commit throws; with it off, commit does
		// nothing.
		if (autoCommit)
		{
			throw new SQLException(UnityDriver.i18n.
				getString("UnityConnection.ErrorAutoCommit"));
		}
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) 
			throws SQLException 
	{
		checkClosed();
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n
				.getString("UnityConnection.FeatureNotSupportedCreateArray"));
	}

	@Override
	public Blob createBlob() throws SQLException 
	{
		checkClosed();
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n
				.getString("UnityConnection.FeatureNotSupportedCreateBlob"));
	}

	@Override
	public Clob createClob() throws SQLException 
	{
		checkClosed();
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n
				.getString("UnityConnection.FeatureNotSupportedCreateClob"));
	}

	@Override
	public NClob createNClob() throws SQLException 
	{
		checkClosed();
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n
				.getString("UnityConnection.FeatureNotSupportedCreateNClob"));
	}

	@Override
	public SQLXML createSQLXML() throws SQLException 
	{
		checkClosed();
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n
				.getString("UnityConnection.FeatureNotSupportedCreateSQLXML"));
	}

	@Override
	public Statement createStatement() throws SQLException 
	{
		// Forward-only, read-only statement with cursors closed at commit, all going through the
		// three-argument overload.
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, 
				ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException 
	{
		return createStatement(resultSetType, resultSetConcurrency, 
				ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException 
	{
		// Scroll-sensitive types and updatable concurrency are rejected before anything else; the
		// holdability argument is not passed to the statement.
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)
		{
			throw new SQLException(UnityDriver.i18n.
				getString("UnityConnection.ErrorNoScrollSensitive"));
		}
		if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
		{
			throw new SQLException(UnityDriver.i18n.
				getString("UnityConnection.ErrorNoConcurUpdatable"));
		}
		// The previous plain statement is closed before the new one replaces it, so a caller still
		// holding the old one finds it closed.
		if (currentStatement != null)
		{
			currentStatement.close();
		}
		UnityDriver.debug("Creating statement.");
		// The statement receives the schema and the buffer sizes fixed at construction;
		// setGlobalSchema affects only statements made afterwards.
		currentStatement =
			new UnityStatement(this, resultSetType, resultSetConcurrency, schema,
					sortBufferSize, joinBufferSize);
		return currentStatement;
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException 
	{
		checkClosed();
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n
				.getString("UnityConnection.FeatureNotSupportedCreateStruct"));
	}

	@Override
	public boolean getAutoCommit() throws SQLException 
	{
		return autoCommit;
	}

	@Override
	public String getCatalog() throws SQLException 
	{
		return null;
	}

	@Override
	public Properties getClientInfo() throws SQLException 
	{
		checkClosed();
		return clientInfo;
	}

	@Override
	public String getClientInfo(String name) throws SQLException 
	{
		checkClosed();
		return clientInfo.getProperty(name);
	}

	@Override
	public int getHoldability() throws SQLException 
	{
		return rsHoldability;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException 
	{
		UnityDriver.debug("Getting database metadata");
		return new UnityDatabaseMetaData(schema, this);
	}

	@Override
	public int getTransactionIsolation() throws SQLException 
	{
		// Reported as no transactions, in keeping with commit and rollback doing no work.
		return Connection.TRANSACTION_NONE;
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException 
	{
		return typemap;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException 
	{
		checkClosed();
		return firstWarning;
	}

	@Override
	public boolean isClosed() throws SQLException 
	{
		return CLOSED;
	}

	@Override
	public boolean isReadOnly() throws SQLException 
	{
		return READONLY;
	}

	@Override
	public boolean isValid(int timeout) throws SQLException 
	{
		// The timeout is only checked for sign; validity is just whether close has run, without
		// contacting any source database.
		if (timeout < 0)
		{
			throw new SQLException(UnityDriver.i18n
					.getString("UnityConnection.ErrorInvalidTimeout") + timeout);
		}
		return !CLOSED;
	}
	
	public boolean isTrial()
	{
		return UnityDriver.isTrial();
	}

	@Override
	public String nativeSQL(String sql) throws SQLException 
	{
		// SQL is returned unchanged.
		return sql;
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException 
	{
		// Every prepareCall overload ends in the four-argument one, which throws, so callable
		// statements are never available.
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, 
				ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException 
	{
		return prepareCall(sql, resultSetType, resultSetConcurrency, 
				getHoldability());
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException 
	{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n
				.getString("FeatureNotSupported"));
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException 
	{
		// Prepared statements are not stored in currentStatement, so creating one closes no other
		// statement.
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, 
				ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException 
	{
		UnityPreparedStatement rtn = (UnityPreparedStatement)prepareStatement(
				sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// Only RETURN_GENERATED_KEYS maps to mode 1; any other value, including NO_GENERATED_KEYS,
		// maps to mode 0.
		rtn.setAutoGeneratedKeysType(
				autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? 1 : 0);
		return rtn;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException 
	{
		return new UnityPreparedStatement(this, resultSetType, 
				resultSetConcurrency, schema, sql, sortBufferSize, 
				joinBufferSize);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException 
	{
		// The type, concurrency and holdability arguments are not passed on; the statement is
		// always built forward-only and read-only with the connection's buffer sizes.
		return new UnityPreparedStatement(this, ResultSet.TYPE_FORWARD_ONLY, 
				ResultSet.CONCUR_READ_ONLY, schema, sql, 
				sortBufferSize, joinBufferSize);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException 
	{
		UnityPreparedStatement rtn = (UnityPreparedStatement)prepareStatement(
				sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// generated keys are retrieved by column index
		rtn.setAutoGeneratedKeysType(2);
		rtn.setColumnIndexes(columnIndexes);
		return rtn;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException 
	{
		UnityPreparedStatement rtn = (UnityPreparedStatement)prepareStatement(
				sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// generated keys are retrieved by column name
		rtn.setAutoGeneratedKeysType(3);
		rtn.setColumnNames(columnNames);
		return rtn;
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException 
	{
		// Savepoints are not supported: this method and rollback(Savepoint) throw, while both
		// setSavepoint overloads return null.
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.
				getString("UnityConnection.FeatureNotSupportedSavePoint"));
	}

	@Override
	public void rollback() throws SQLException 
	{
		checkClosed();
		// As in commit, rollback throws under autocommit and otherwise does nothing.
		if (autoCommit)
		{
			throw new SQLException(UnityDriver.i18n.
				getString("UnityConnection.ErrorAutoCommit"));
		}
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException 
	{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.
			getString("UnityConnection.FeatureNotSupportedRollback"));
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException 
	{
		// Only stores the flag, which decides whether commit and rollback throw.
		this.autoCommit = autoCommit;
	}

	@Override
	public void setCatalog(String catalog) throws SQLException 
	{
		
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException 
	{
		
	}

	@Override
	public void setClientInfo(Properties clientInfo) throws SQLClientInfoException 
	{
		// Replaces the whole set read by the getClientInfo methods; the properties map built at
		// construction is not changed.
		this.clientInfo = clientInfo;
	}

	@Override
	public void setHoldability(int rsHoldability) throws SQLException 
	{
		this.rsHoldability = rsHoldability;
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException 
	{
		READONLY = readOnly;
	}

	@Override
	public Savepoint setSavepoint() throws SQLException 
	{
		return null;
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException 
	{
		return null;
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException 
	{
		
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> typemap) throws SQLException 
	{
		this.typemap = typemap;
	}

	@Override
	public void abort(Executor executor) throws SQLException 
	{
		// The executor is only checked for null; the connection is then closed on the calling
		// thread.
		if (executor == null)
		{
			throw new SQLException(UnityDriver.i18n.
				getString("UnityConnection.ErrorNullExecutorAbort"));
		}
		close();
	}

	@Override
	public int getNetworkTimeout() throws SQLException 
	{
		return 0;
	}

	@Override
	public String getSchema() 
	{
		return schemaName;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// True for any class or interface this object is an instance of, such as Connection.
		return iface.isInstance(this);
	}

	@Override
	public void setSchema(String schemaName) throws SQLException {
		this.schemaName = schemaName;
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException 
	{
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n
				.getString("UnityConnection.FeatureNotSupportedSetNetworkTimeout"));
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException 
	{
		try
		{
			// A failed cast is reported as an SQLException naming the requested type.
			return iface.cast(this);
		}
		catch (ClassCastException cce)
		{
			throw new SQLException("ERROR: Failed to wrap to "
					+ iface.toString());
		}
	}
	
	public void setCache(Cache cache)
	{
		this.cache = cache;
	}
	
	public void addCache(CacheEntry entry)
	{
		// Stores a result for later getCache lookups, using the cache set at construction or by
		// setCache.
		cache.add(entry);
	}
	
	/**
	 * Looks up a cached result for the query; an entry of the same query text is its result as it
	 * is. If the exact query with a LIMIT misses, it tries the same query with its last LIMIT
	 * clause removed, under an "L" prefix: that entry is used only if it covers the whole
	 * requested range, and is then narrowed to that range. Example: with startRow 10 and rowCount
	 * 5, endRow is 15, and an entry covering tuples 0 to 100 is narrowed to 10 to 15.
	 */
	public CacheEntry getCache(String sql)
			throws SQLException
	{
		CacheEntry result = null;
		// The parsed LIMIT supplies the start row and row count used when narrowing an entry
		// cached without its LIMIT.
		LimitInfo info = LimitInfo.parse(sql);
		if (info.hasLimit)
		{
			UnityDriver.debug("Searching cache for: " + sql);
			result = cache.get(sql);
			if (result == null)
			{
				/* 
				 * Also look for the entry cached under the query without its
				 * LIMIT clause, which is keyed with an "L" prefix.
				 */
				
				int lastIndexOf = sql.toUpperCase().lastIndexOf("LIMIT");			
				// The text before the last LIMIT, in any case, is trimmed and prefixed, so "SELECT
				// a FROM t LIMIT 5" is looked up as "LSELECT a FROM t".
				String sql2 = "L" + sql.substring(0, lastIndexOf).trim();
				UnityDriver.debug("Searching cache for: " + sql2);
				result = cache.get(sql2);
				if (result != null)
				{
					int startRow = info.startRow;
					int endRow = startRow + info.rowCount;
					// A partial overlap counts as a miss: the entry must begin at or before
					// startRow and end at or after endRow, otherwise null is returned rather than
					// a shorter result.
					if (result.getStartTupleNum() <= startRow
							&& result.getLastTupleNum() >= endRow)
					{
						/* restrict the cached entry to the requested rows */
						result = new CacheEntry(result, startRow, endRow);
					}		
					else
					{
						result = null;
					}
				}
			}
		}
		else
		{
			// Queries without LIMIT use only their exact text as the key.
			UnityDriver.debug("Searching cache for: " + sql);
			result = cache.get(sql);
		}
		
		return result;
	}
	
	public void addInvalidTable(SourceTable table)
	{
		cache.addInvalidTable(table);
	}
	
	protected void checkClosed() throws SQLException
	{
		// Most public methods call this, but some, such as createStatement, getAutoCommit and
		// getMetaData, do not and keep working after close.
		if (CLOSED)
		{
			throw new SQLException(UnityDriver.i18n.
				getString("UnityConnection.ErrorConnectionClosed"));
		}
	}
	
	public ArrayList<SourceDatabase> getDatabases()
	{
		return schema.getAnnotatedDatabases();
	}
	
	public SourceDatabase getDatabase(String databaseName)
	{
		return schema.getDB(databaseName);
	}
	
	public GlobalSchema getGlobalSchema()
	{
		return schema;
	}
	
	public void setGlobalSchema(GlobalSchema schema)
	{
		this.schema = schema;
	}
	
	public void setConnection(String databaseName, Connection connection)
	{
		// Replaces any kept connection for the name without closing the old one; close will close
		// the new one.
		connections.put(databaseName, connection);
	}
	
	/**
	 * Reuses the kept connection for the database when a probe query succeeds; otherwise opens a
	 * new one. As a result, a dropped source connection is replaced on the next call instead of
	 * failing the query.
	 */
	public Connection getConnection(String databaseName)
	throws SQLException
	{
		Connection connection = connections.get(databaseName);
		boolean good = false;
		if (connection != null)
		{
			UnityDriver.debug("Found existing connection for database: " + databaseName);

			/* must check if connection is still good */
			
			if (databaseName.contains("heimdall"))
			{
				good = true;
			}
			else
			{
				// Any exception here, including one from a database that the schema does not know,
				// marks the connection bad; the reconnect below then reports the unknown database.
				try
				{
					// if bad connection, should throw exception
					AnnotatedSourceDatabase adb = 
						schema.getDB(databaseName);
					// A database with this id is also reused without a probe.
					if (adb.getDatabaseId() == 86010000)
					{
						good = true;
					}
					else
					{
						Statement stmt = connection.createStatement();
						
						// SELECT 3 is the default probe; product names containing either marker
						// below get a probe form suited to that system.
						String product_name = "SELECT 3";
						String teststring = adb.getDatabaseProductName();
						teststring = teststring.toLowerCase();
						
						if (teststring.contains("oracle"))
						{
							product_name = "SELECT 1 FROM dual";
						}
						else if (teststring.contains("hsql"))
						{
							product_name = "CALL USER()";
						}
						// The probe's result set is never read; only whether executing it throws
						// matters.
						stmt.executeQuery(product_name);
						stmt.close();
						good = true;
					}
				}
				catch (Exception e)
				{
					/* connection was bad, close it and reconnect */
					UnityDriver.debug("Exception on underlying connection: " + e);
					try 
					{
						// The bad connection is closed, ignoring errors, and the code below opens
						// a replacement that overwrites its map entry unless the driver-class
						// exception below applies.
						connection.close();
					} 
					catch (Exception e2) 
					{
						
					}
				}
			}
		}
		
		if (connection == null || !good)
		{	
			UnityDriver.debug("Getting connection for database: " + databaseName);
			
			AnnotatedSourceDatabase adb = 
				schema.getDB(databaseName);
			if (adb == null)
			{
				throw new SQLException(UnityDriver.i18n.
						getString("UnityConnection.ErrorGetConnectionUnknownDB")
							+ databaseName);
			}
			// Driver order: the one stored on the database, then one loaded earlier from the same
			// driver URL, then a fresh remote load, then the named class from the local classpath.
			// A class name is needed only when neither of the first two gives a driver.
			String className = adb.getJavaDriverClassName();
			String driverUrl = adb.getJavaDriverUrl();
			Driver driver = adb.getDriver();
			if (driver == null)
			{
				driver = drivers.get(driverUrl);
			}
			if (driver == null)
			{
				if (className == null || className.equals(""))
				{
					throw new SQLException(UnityDriver.i18n.
						getString("UnityConnection.ConnectionErrorDriver"));
				}
				if (driverUrl != null && !driverUrl.equals(""))
				{
					UnityDriver.debug("Loading driver remotely from: " + driverUrl);
					// A remotely loaded driver is stored both on the database and in the static
					// map, so later calls from any connection skip the load.
					driver = LoadClass.load(className, 
							new String[] { driverUrl });
					adb.setDriver(driver);
					drivers.put(driverUrl, driver);
					UnityDriver.debug("Load success");
				}
				// Reached when there is no driver URL or the remote load gave no driver; the named
				// class is loaded locally and a new instance created.
				if (driver == null)
				{
					try
					{
						// This driver is stored nowhere, so each reconnect creates a new driver
						// instance.
						driver = (Driver)Class.forName(className).newInstance();
					}
					catch (Exception e)
					{
						throw new SQLException(UnityDriver.i18n.
							getString("UnityConnection.ConnectionErrorLoadDriver")
								+ className + ' ' + e);
					}
				}
			}
			String url = adb.getURL();
			// A URL is required here even though the autoconnect loop skips URL-less databases, so
			// asking for such a database directly throws.
			if (url == null || url.equals(""))
			{
				throw new SQLException(UnityDriver.i18n.
					getString("UnityConnection.ConnectionErrorUrlEmpty"));
			}
			
			/* it could be a JDBC connection or a JNDI lookup */
			if (url.toLowerCase().startsWith("jdbc:"))
			{
				if (driver != null)
				{
					// User and password are set only when present, so a database without them
					// connects with empty properties.
					Properties props = new Properties();
					if (adb.getUserId() != null)
					{
						props.setProperty("user", adb.getUserId());
					}
					if (adb.getPassword() != null)
					{
						props.setProperty("password", adb.getPassword());
					}
					connection = driver.connect(adb.getURL(), props);
					UnityDriver.debug("Driver connection with url: " + adb.getURL());
				}
				else
				{
					connection = DriverManager.getConnection(adb.getURL(),
						adb.getUserId(), adb.getPassword());
					UnityDriver.debug("DriverManager connection with url: " + adb.getURL());
				}
			}
			else
			{ 
				try 
				{
					// The name is looked up in the default initial context and must name a
					// DataSource; a naming failure becomes an SQLException carrying its message.
					InitialContext ctx = new InitialContext();

					DataSource ds = (DataSource)ctx.lookup(url);
					connection = ds.getConnection();
				} 
				catch (NamingException e) 
				{
					throw new SQLException(UnityDriver.i18n.
							getString("UnityConnection.JNDIConnectionError")
							+ e.getMessage());
				}
			}
			
			String cname = adb.getJavaDriverClassName();
			if (cname == null || !cname.contains("BigSQLDriver"))
			{
				// connections made with BigSQLDriver are not kept for reuse
				connections.put(adb.getDatabaseName(), connection);
				UnityDriver.debug("Cached connection for database: " + adb.getDatabaseName());
			}
		}
		// A connection made with the marked driver class is returned but not kept, so each call
		// for that database opens a new one and close leaves it to the caller.
		return connection;
	}
	
	public String getProperty(String name)
	{
		// Returns null for an unknown name; properties is created by the constructor, so the null
		// check only guards an object built some other way.
		if (properties == null)
		{
			return null;
		}
		return properties.getProperty(name);
	}
	
	public void setProperty(String name, String value)
	{
		// Adds or replaces one entry in the map getProperty reads; clientInfo is left unchanged.
		if (properties == null)
		{
			properties = new Properties();
		}
		properties.put(name, value);
	}
}
