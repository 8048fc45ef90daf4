package unity.generic.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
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
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;

import unity.engine.IServerConnection;
import unity.jdbc.UnityDriver;

/**
 * <p>Basic implementation of the JDBC Connection interface.</p>
 */
public class ConnectionImpl implements Connection {

	/**
	 * Standard Locale
	 */
	protected static final Locale locale = Locale.getDefault();
	
	/**
	 * Resource File for constants and messages
	 */
	protected static ResourceBundle resources = ResourceBundle.getBundle("resources/generic/ConnectionImpl", locale);

	/**
	 * Track number of connections
	 */
	protected static volatile int connectionNum=0;
	

	/**
	 * Connection state variable. Set to false if connection open, set to true if connection is closed.
	 */
	protected boolean CLOSED = false;	

	/**
	 * Track read only state. Default false
	 */
	protected boolean READONLY = false;

	/**
	 * Warnings are ignored in this implementation. This is always null 
	 */
	protected SQLWarning firstWarning = null;

	/**
	 * Track auto commit state
	 */
	protected boolean autoCommit = true;

	/**
	 * Track holdability
	 */
	protected int rsHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
        
	/**
	 * Table of the various properties assigned to the connection
	 */
	protected Properties clientInfo;

	/**
	 * Map to track data types
	 */
	protected Map<String, Class<?>> typemap;

	/**
	 * Connection to the server
	 */
	protected IServerConnection connection;
        
    /** 
     * Save the connection URL
     */
    protected String url;

    /**
     * Error not allowed message constant
     */
    protected static String notSupported;
    /**
     * notSupported holds the resource key, not the message text. Every unsupported method looks
     * the text up through resources.getString(notSupported).
     */
    static
    {
    	notSupported = "notSupported";
    }

	/**
	 * Current schema being used
	 */
    protected String schemaName;
    
    /**
     * Build a connection
     * @throws SQLException if the connection limit has been reached
     */
    public ConnectionImpl() throws SQLException {
        
        // Check if this version (demo/client) supports opening the number of connections asked for   
        if ((connectionNum >= UnityDriver.getConnectionLimit()) && UnityDriver.isClientVersion()) {
            // Both checks compare the static count, which covers every open connection of this
            // class, against one shared limit. This one applies only to the client version.
            throw new SQLException(UnityDriver.i18n.getString("UnityConnection.NumberConnections") 
                    + UnityDriver.getConnectionLimit() +' '+ 
                    UnityDriver.i18n.getString("UnityConnection.NumberConnectionsInClientVersion"));
        }
        // The free version uses the same limit. Because the check is '>=', a limit of 1 lets the
        // first connection open and rejects the second until the first closes.
        if (UnityDriver.isFreeVersion() && (connectionNum >= UnityDriver.getConnectionLimit())) {
            throw new SQLException("Unable to make connection. Free version only allows 1 connection at a time. License at www.pelvelin.com.");
        }
        // The count rises only after both limit checks pass, so a rejected attempt takes no slot.
        // close() gives the slot back.
        connectionNum++;
        UnityDriver.debug("Generic connection num: " + connectionNum);
    }

    /**
     * <p>Warnings for connection are NOT offered in this implementation.</p>
     *
     * @throws SQLException .
     */
    @Override
    public void clearWarnings() throws SQLException {
        checkClosed();
	firstWarning = null;
        return;
    }
    
    /**
     * Send message to the local server to relay and close the connection for each named station
     */
    @Override
    public void close() throws SQLException {
	// A second close returns here, so each connection lowers the count only once.
	if (CLOSED) {
	    return;
	}
	// The connection is marked closed and its slot released before the server connection is
	// closed. If connection.close() throws, this object still reports closed and a later close()
	// does nothing.
	CLOSED = true;
	connectionNum--;
	UnityDriver.debug("Connection closed.");
        connection.close();  
    }

    /**
     * Not supported commit
     */
    @Override
    public void commit() throws SQLException {
	checkClosed();
	// JDBC treats commit under auto-commit as an error. With auto-commit off, commit does nothing,
	// because no transaction is kept.
	if (autoCommit) {
            throw new SQLException(resources.getString("commitError"));
	}
        return;
    }
    
    @Override
    public Array createArrayOf(String typeName, Object[] elements)
            throws SQLException {
        // The closed check comes first, so a closed connection reports closedError rather than
        // notSupported.
        checkClosed();
        throw new SQLFeatureNotSupportedException(resources.getString(notSupported));
    }

    @Override
    public Blob createBlob() throws SQLException {
        checkClosed();
        throw new SQLFeatureNotSupportedException(resources.getString(notSupported));
    }
    
    @Override
    public Clob createClob() throws SQLException {
        checkClosed();
        throw new SQLFeatureNotSupportedException(resources.getString(notSupported));
    }
    
    @Override
    public NClob createNClob() throws SQLException {
        checkClosed();
        throw new SQLFeatureNotSupportedException(resources.getString(notSupported));
    }
    
    @Override
    public SQLXML createSQLXML() throws SQLException {
        checkClosed();
        throw new SQLFeatureNotSupportedException(resources.getString(notSupported));
    }
   
    /**
     * <p>Create a statement with default transaction isolation and default
     * result set holdability, which are, respectively, there is no transaction
     * isolation, and cursor is not kept open after commit.</p>
     *
     * @return Statement object based on this connection instance
     * @throws SQLException if there is a database access error.
     */

    @Override
    public Statement createStatement() throws SQLException {
	// Defaults are forward-only, read-only and close-at-commit, matching the class's initial
	// holdability.
	return createStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    /**
     * <p>Create a statement with default transaction isolation and default
     * result set holdability, which are, respectively, there is no transaction
     * isolation, and cursor is not kept open after commit.
     *
     * @param resultSetType If the result set type is TYPE_SCROLL_SENSITIVE,
     * then SQLException is thrown.
     * @param resultSetConcurrency If ResultSet.CONCUR_UPDATABLE is given,
     * SQLException is thrown.
     * @return Statement object based on this connection instance
     * @throws SQLException if there is a database access error and invalid parameters
     * are entered.
     */
    @Override
    public Statement createStatement(int resultSetType,
            int resultSetConcurrency)
            throws SQLException {
	return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    /**
     * <p>Checks for the parameters of Statement implemenatation, and create a
     * new Statement object based on this connection.</p>
     *
     * @param resultSetType If the result set type is TYPE_SCROLL_SENSITIVE,
     * then SQLException is thrown.
     * @param resultSetConcurrency If ResultSet.CONCUR_UPDATABLE is given,
     * SQLException is thrown.
     * @param resultSetHoldability ignored by this implementation.
     * @return Statement object based on this connection instance
     * @throws SQLException if there is a database access error.
     */
    @Override
	public Statement createStatement(int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) 
            throws SQLException {

        // TYPE_SCROLL_SENSITIVE is rejected. TYPE_FORWARD_ONLY and TYPE_SCROLL_INSENSITIVE pass
        // through to the statement.
        if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
            throw new SQLException(resources.getString("nosupportScrollSensitive"));
        }
        
        // Only CONCUR_READ_ONLY gets past this check.
        if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
            throw new SQLException(resources.getString("nosupportConcurUpdatable"));
        }
	
	// Holdability is not passed on; the statement always reports CLOSE_CURSORS_AT_COMMIT. The
	// statement keeps this object for getConnection() and runs against the server connection.
	return new StatementImpl(this, connection, resultSetType, resultSetConcurrency);

    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes)
            throws SQLException {
        checkClosed();
        // Unlike the other create methods, this throws a plain SQLException rather than
        // SQLFeatureNotSupportedException. Callers catching only the feature exception will not
        // catch it.
        throw new SQLException(resources.getString(notSupported));
    }
    
    @Override
    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }

    @Override
    public String getCatalog() throws SQLException {
        // Catalogs are not tracked: this always returns null, and setCatalog ignores its argument.
        return null;
    }
    
    @Override
    public Properties getClientInfo() throws SQLException {
        checkClosed();
        // Returns the stored Properties object itself, or null if no client info has been set.
        return clientInfo;
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        checkClosed();
        // Null if no client info has been set.
        return clientInfo == null ? null : clientInfo.getProperty(name);
    }
    
    @Override
    public int getHoldability() throws SQLException {
        // Starts as CLOSE_CURSORS_AT_COMMIT. setHoldability stores any int without validation.
        return rsHoldability;
    }

    /**
     * <p>Return the DatabaseMetaData for this connection.</p>
     *
     * @return DatabaseMetaData object for this connection.
     * @throws SQLException . 
     */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // A new metadata object is built on every call, with a null third argument.
        return new DatabaseMetaDataImpl(this, connection, null);
    }

    /**
     * <p> Return value of Connection.TRANSACTION_NONE since transaction isolation
     * is not supported (and the transactional operation is never supported).
     */
    @Override
    public int getTransactionIsolation() throws SQLException {
        return Connection.TRANSACTION_NONE;
    }
    
    /**
     * Returns the type map of this connection.
     *
     * @return java.util.Map 
     * @throws SQLException
     */
    @Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
        // Null until setTypeMap is called. The map is returned as stored, not copied.
        return typemap;
    }
    
    public String getURL() {
        return url;
    }

    /**
     * <p>Interface for retrieving warnings for this connection.</p>
     *
     * @return SQLWarning object or null if warning is not set
     * @throws SQLException .
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkClosed();
        // firstWarning is only ever assigned null in this class, so this returns null on an open
        // connection.
        return firstWarning;
    }

    /**
     * <p>Interface for retrieving the status of the connection whether
     * it's closed or not.</p>
     *
     * @return boolean to indicate connection status.
     * @throws SQLException .
     */
    @Override
    public boolean isClosed() throws SQLException {
	return this.CLOSED;
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return this.READONLY;
    }
    
    @Override
    public boolean isValid(int seconds) throws SQLException {
        // A negative timeout is rejected as JDBC requires. Any other value is not used: validity
        // is just whether close() has run, with no round trip to the server.
        if (seconds < 0) {
            throw new SQLException(resources.getString("invalidTimeout") + seconds);
        }
        return !CLOSED;
    }

    /**
     * <p>Converts the given SQL statement into the underlying database's
     * native SQL dialect. Since there's nothing such like this an action
     * implemented in this driver, the conversion process is not started and
     * the method simply returns the SQL string which is passed as a
     * parameter.</p>
     *
     * @param sql SQL query string
     * @return returns passed in parameter without further processing
     * @throws SQLException .
     */
    @Override
    public String nativeSQL(String sql) throws SQLException {
    	return sql;
    }

    /**
     * <p>Prepare a callable statement (which is not supported by this
     * implementation).
     * Since there's no callable statement implemented in this driver, SQLException is
     * thrown indicating it's not a supported operation.</p>
     *
     * @param sql the SQL code
     * @throws SQLException since CallableStatement is not supported.
     * 
     */
    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
	// All prepareCall overloads funnel into the four-argument version, which always throws.
	return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    /**
     * <p>Prepare a callable statement (which is not supported by this
     * implementation).
     * Since there's no callable statement implemented in this driver, SQLException is
     * thrown indicating it's not a supported operation.</p>
     *
     * @param sql the SQL code
     * @throws SQLException since CallableStatement is not supported.
     */

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency)
            throws SQLException {
	// Passes the connection's current holdability, though the target ignores it.
	return prepareCall(sql, resultSetType, resultSetConcurrency, getHoldability());
    }

    /**
     * <p>Prepare a callable statement (which is not supported by this
     * implementation).
     * Since there's no callable statement implemented in this driver, SQLException is
     * thrown indicating it's not a supported operation.</p>
     *
     * @param sql the SQL code
     * @throws SQLException since CallableStatement is not supported.
     */

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
	throw new SQLException(resources.getString(notSupported));
    }

    /**
     * <p>Prepare a PreparedStatement with a forward only, read only result set.
     * Prepared statements are not supported by this implementation, so an
     * SQLException is thrown.</p>
     *
     * @param sql SQL query string
     * @return never returns normally
     * @throws SQLException since PreparedStatement is not supported.
     * @see #prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
    	// Delegates to the three-argument overload, which always throws a plain SQLException.
    	return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }
    
    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException {
        throw new SQLException(resources.getString(notSupported));
    }
    
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        throw new SQLException(resources.getString(notSupported));
    }
    
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, 
    		int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLException(resources.getString(notSupported));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException {
        // The column-based overloads throw SQLFeatureNotSupportedException, while the other
        // prepareStatement overloads throw plain SQLException.
        throw new SQLFeatureNotSupportedException(resources.getString(notSupported));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        throw new SQLFeatureNotSupportedException(resources.getString(notSupported));
    }
   
    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException(resources.getString(notSupported));
    }
	
    /**
     * Roll back not supported
     */
    @Override
    public void rollback() throws SQLException {
        checkClosed();
	// Same rule as commit(): an error under auto-commit, otherwise nothing to undo.
	if (autoCommit) {
            throw new SQLException(resources.getString("rollbackError"));
	}
    }
    
    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException(resources.getString(notSupported));
    }
	
    @Override
    public void setAutoCommit(boolean state) throws SQLException {
	// Only changes whether commit() and rollback() throw. No transaction state is started or
	// flushed.
	this.autoCommit = state;
        return;
    }
    
    @Override
    public void setCatalog(String catalog) throws SQLException {
    }
    
    @Override
    public void setClientInfo(String name, String value)
            throws SQLClientInfoException {
        // Creates an empty Properties table if none has been set yet.
        if (clientInfo == null) {
            clientInfo = new Properties();
        }
        clientInfo.setProperty(name, value);
    }
    
    @Override
    public void setClientInfo(Properties clientInfo)
            throws SQLClientInfoException {
        // Keeps the caller's Properties object by reference, so later changes the caller makes to
        // it are visible here.
        this.clientInfo = clientInfo;
    }

    @Override
    public void setHoldability(int state) throws SQLException {
	this.rsHoldability = state;
    }

    @Override
    public void setReadOnly(boolean state) throws SQLException {
        this.READONLY = state;
    }
   
    @Override
    public Savepoint setSavepoint() throws SQLException {
        // No savepoint object is created; callers get null. releaseSavepoint and
        // rollback(Savepoint) throw.
        return null;
    }
	
    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return null;
    }
	
    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        // no support
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        typemap = map;
    }
	
    @Override
    public void abort(Executor executor) throws SQLException {
        // JDBC requires abort to reject a null executor. The executor is otherwise unused, and
        // close() runs on the calling thread.
        if (executor == null)
        {
            throw new SQLException(resources.getString("abortExecutorError"));
        }
        close();
    }
	
    @Override
    public int getNetworkTimeout() throws SQLException {
        // 0 means no network timeout. setNetworkTimeout always throws, so this never changes.
        return 0;
    }
	
    @Override
    public String getSchema() {
        return schemaName;
    }
	
    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        // Only this object's own types count; there is no wrapped delegate to check.
        return type.isInstance(this);
    }
	
    @Override
    public void setSchema(String schema) throws SQLException {
        this.schemaName = schema;
    }
	
    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds)
            throws SQLException {
        throw new SQLFeatureNotSupportedException(resources.getString(notSupported));
    }
	
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try
        {
            // Only casts this connection. A ClassCastException becomes an SQLException naming the
            // requested interface.
            return iface.cast(this);
        }
        catch (ClassCastException e1)
        {
            throw new SQLException("ERROR: Failed to wrap to " + iface.toString());
        }
    }
	
    /**
     * Checks if the connection is closed. If the connection is closed
     * an SQLException is thrown
     * @throws SQLException if the connection is closed
     */
    protected void checkClosed() throws SQLException {
        // Called at the top of every method that must not run after close().
        if (CLOSED) {
            throw new SQLException(resources.getString("closedError"));
        }
    }
}
