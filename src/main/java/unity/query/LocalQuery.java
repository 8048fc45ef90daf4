/*
 * Runs one SQL string against a single source database and keeps the statement and result set it
 * produced. execute looks up a connection by the database name, replaces any earlier statement,
 * then either runs the query at once or passes the SQL to an attached ResultSetScan operator,
 * which may run it later. cancel sets a flag that execute checks before running and also cancels
 * the live statement, so it takes effect both before and during a run.
 */
package unity.query;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unity.annotation.AnnotatedSourceDatabase;
import unity.generic.jdbc.StatementImpl;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.operators.ResultSetScan;

/**
 * Representation of a local query for some query we are optimizing.  
 *
 */
public class LocalQuery implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null after the first constructor and empty after the second until setSQLQueryString is
	 * called.
	 */
	private String SQLQueryString;
	private AnnotatedSourceDatabase database;
	private Connection con;
	private ResultSet rs = null;
	private Statement stmt = null;
	/**
	 * When set, execute ignores the configured result set type and may leave running the query to
	 * this operator.
	 */
	private ResultSetScan resultSetScanOp;
	/**
	 * These default to forward only and read only. They apply only to runs without a scan
	 * operator, and a run with one overwrites the concurrency with read only.
	 */
	private int _resultSetType, _resultSetConcurrency;
	
	private String errorMessage;
	/**
	 * Only cancel sets this and nothing here clears it, so once it is set every later execute
	 * throws.
	 */
	private boolean cancelled;
	private Thread executionThread;
	/**
	 * Transient, so after deserialization it is null until the next execute.
	 */
	private transient UnityConnection unityConnection;
	
	/**
	 * LocalQuery
	 * Create a new local query
	 */
	public LocalQuery(AnnotatedSourceDatabase database) {
		this.database = database;
		_resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		_resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		errorMessage = null;
		cancelled = false;
	}

	/**
	 * LocalQuery
	 * Create a new local query
	 */
	public LocalQuery(GQDatabaseRef dbR, GlobalQuery gq) {
		SQLQueryString = "";
		// With a null reference the database stays null until setDatabase; getDatabaseName and
		// execute need it set.
		if (dbR != null)
			this.database = dbR.getDatabase();
		_resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		_resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		errorMessage = null;
		cancelled = false;
	}

		
	public ResultSetScan getResultSetScan() 
	{
		return this.resultSetScanOp;
	}

	
	public String getDatabaseName() {
		return database.getDatabaseName();
	}

	
	public void setResultSetType(int _resultSetType) {
		this._resultSetType = _resultSetType;
	}

	
	public void setResultSetConcurrency (int _resultSetConcurrency) {
		this._resultSetConcurrency = _resultSetConcurrency;
	}

	
	public void execute(UnityConnection conCache) 
			throws SQLException {		
		unityConnection = conCache;
		con = conCache.getConnection(database.getDatabaseName());

		// Closing the earlier statement also closes its result set; a failure to close is ignored
		// so the new run can go ahead.
		if (stmt != null) {
			try {stmt.close();} catch (SQLException e) {}
		}
		
		if (cancelled) {
			throw new SQLException("Statement cancelled");
		}
		
		
		/*
		 * Without a scan operator the statement uses the configured result set
		 * type and concurrency.  With a scan operator the statement is always
		 * forward only and read only.
		 */
		if (resultSetScanOp == null) {
			stmt = con.createStatement(_resultSetType, _resultSetConcurrency);
			
			rs = stmt.executeQuery(SQLQueryString);
		} else {
			// Stored in the field, so read-only stays in force for later runs even if the scan
			// operator is removed.
			_resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
			stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, _resultSetConcurrency);
			// Sets the status UNITY_PROMOTED_QUERY; for the other recognized statement class the
			// same is done by reflectively calling its setStatus(int) with 1, and any failure
			// there is only logged.
			if(stmt instanceof StatementImpl)
			{
				((StatementImpl) stmt).setStatus(StatementImpl.UNITY_PROMOTED_QUERY);
			}
			else if (stmt.getClass().toString().contains("Heimdall")) {
				// Heimdall statements get their status set through reflection
				Class<? extends Statement> clazz = stmt.getClass();
				try {
					Method m = clazz.getDeclaredMethod("setStatus", Integer.TYPE);
					m.invoke(stmt, 1);
				} catch (Exception e) { UnityDriver.debugException(e); }
			}
			
			resultSetScanOp.setSQLString(SQLQueryString);
	        // With delayed execution the statement is created but not run, and the scan operator
	        // runs the SQL later.
	        if (!resultSetScanOp.getDelayedExecution()) {
	        	if (UnityDriver.DEBUG) { 
		        	// Logs at most the first 1000 characters, so a 2500-character query is cut to
		        	// 1000.
		        	int maxLength = 1000;
		        	if (SQLQueryString.length() < maxLength)
		        		maxLength = SQLQueryString.length();
		        	UnityDriver.debug("Executing query: " + SQLQueryString.substring(0, maxLength));
	        	}
	        	// A cancel that came in while the statement was being prepared stops the run here,
	        	// before the query is sent.
	        	if (cancelled) {
	    			throw new SQLException("Statement cancelled");
	    		}
	        	rs = stmt.executeQuery(SQLQueryString);
	        	
	        	resultSetScanOp.setResultSet(rs);
	        	if (UnityDriver.DEBUG) {
	        		UnityDriver.debug("Query execution complete.");
	        	}
	        } else {
	        	if (UnityDriver.DEBUG) {
	        		UnityDriver.debug("Delaying execution due to distributed join.");
	        	}
	        }
		}
	}
	
	/**
	 * Returns the connection of the last execution, or null before the first; a scan read again
	 * (a correlated subquery) executes the query again with it.
	 */
	public UnityConnection getUnityConnection() {
		return unityConnection;
	}

	public ResultSet getResultSet() {
		return rs;
	}
	
	public String getSQLQueryString() {
		return SQLQueryString;
	}

	public void setSQLQueryString(String SQLQueryString) {
		this.SQLQueryString = SQLQueryString;
	}

	public void setResultSetScanOp(ResultSetScan op) {
		this.resultSetScanOp = op;
	}

	public boolean hasErrorMessage() {
		return (errorMessage != null);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public AnnotatedSourceDatabase getDatabase() {
		return database;
	}
	
	public void setDatabase(AnnotatedSourceDatabase db) {
		database = db;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public void cancel() {
		// The flag is set before the statement is cancelled, so an execute that has not yet sent
		// its query throws instead.
		cancelled = true;
		if (stmt != null) {
			try {
				UnityDriver.debug("Cancelleing in local query: " + stmt);
				stmt.cancel();
				UnityDriver.debug("Cancel done.");
			} catch (SQLException e) { UnityDriver.debugException(e); }
		}
	}
	
	public Thread getExecutionThread() {
		return executionThread;
	}

	public void setExecutionThread(Thread executionThread) {
		this.executionThread = executionThread;
	}
}
