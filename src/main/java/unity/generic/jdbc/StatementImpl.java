package unity.generic.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicLong;

import unity.annotation.SourceField;
import unity.engine.IServerConnection;
import unity.jdbc.LocalResultSet;
import unity.operators.Operator;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.util.StringFunc;

/**
 * Default statement implementation which is passed onto a Statement
 * for processing.
 */
public class StatementImpl implements Statement {
	/**
	 * Code used to indicate that the driver has promoted the query to the unity query engine. The message will include this tag.
	 * Users can filter on this message from the warnings
	 */
	public static int UNITY_PROMOTED_QUERY = 1;
	
	/**
	 * Base locale for host OS
	 */
	protected static final Locale locale = Locale.getDefault();
	
	/**
	 * Resources required for this class
	 */
	protected static ResourceBundle resources = ResourceBundle.getBundle("resources/generic/StatementImpl", locale);
        
	/**
	 * Unique statement Id
	 */
	protected static AtomicLong LAST_ID = new AtomicLong(0);
    
	/**
	 * Connection that created this statement
	 */
	protected Connection _conn = null;
	
    /**
     * Result set type requested for this statement
     */
    protected int _resultSetType = 0;
    
    /**
     * Result set concurrency requested for this statement
     */
    protected int _resultSetConcurrency = 0;
    
	/**
	 * Cache of the results
	 */
	protected ResultSet _results = null;
	
    /**
     * Cache of the results
     */
    protected ResultSet _nextResults = null;
    
	/**
	 * Warnings associated wiht this statement
	 */
	protected SQLWarning _warnings = null;
	
	/**
	 * Timeout period in seconds
	 */
	protected int _timeout = 0;
	
	/**
	 * Max fields for this query
	 */
	protected int _maxFieldSize = 0;
	
	/**
	 * Maximum number of rows
	 */
	protected int _maxRows = 0;
		
	/**
	 * Update count
	 */
	protected long _updateCount = -1;
		
	/**
	 * Default fetch size 
	 */
	private static int DEFAULT_FETCH_SIZE = 100;
	
	/**
	 * Designated fetch size
	 */
	protected int _fetchSize = DEFAULT_FETCH_SIZE;
	
	/**
	 * Flag to determine if this statement is closed
	 */
	protected boolean _closed = false;
        
        /**
         * Connection to the server
         */
        protected IServerConnection con;
        
        /**
         * Statement ID
         */
        protected long statementId;
        
        /**
         * Boolean to denote whether there is an active query or not
         */
        protected boolean queryActive = false;
        
        /**
         * The status of this statement
         */
        protected int status;
        
        /**
        * Cursor name set for this statement.
        *
        * This name is not being used in this implementation however.
        */
        protected String cursorName;

        /**
        * The specified fetch direction for the Statement.
        */
        protected int fetchDirection;
	
	/**
	 * Build the statement
	 * @param conn - Connection for this statement
	 * @param con - Connection to the server
	 * @param resultSetType - Result set type
	 * @param resultSetConcurrency - Result set concurrency
	 */
	public StatementImpl(Connection conn, IServerConnection con, int resultSetType, int resultSetConcurrency)
	{
		super();
		_conn = conn;
                _resultSetType = resultSetType;
                _resultSetConcurrency = resultSetConcurrency;
                this.con = con; 
                // incrementAndGet gives ids starting at 1 that are distinct across threads. The
                // server connection uses this id to find the statement.
                this.statementId = LAST_ID.incrementAndGet();
	}
	
	/**
     * statement cannot perform adding process
     */
	public void addBatch(String sql) throws SQLException {
		throw new SQLException(resources.getString("featureError"));
	}

    public void cancel() throws SQLException {
        throw new SQLException(resources.getString("featureError"));
    }
	
	public void clearBatch() throws SQLException{
		throw new SQLFeatureNotSupportedException(resources.getString("featureError"));
	}
	
    /**
     * just other kind of reset
     */
    public void clearWarnings() throws SQLException
    {
        _warnings = null;
    }

    public void close() throws SQLException
    {
        // The result set is closed first, then the server drops the statement id. _closed is set
        // last, so if either step throws, a later close() tries again.
        if (!_closed)
        {
            if (_results != null)
            {
                _results.close();
            }
            con.closeStatement(statementId);
            _closed = true;
        }
    }

	/**
	 * statement is used to submit any kind of sql statement which fetches
	 * the results.  Implementation here
	 * @throws SQLException for errors
	 */
	public boolean execute(String sql) throws SQLException 
	{
                // Dispatch uses the leading keyword, case-insensitive after trimming. For example,
                // " SELECT x" is a query. Any other text, such as a WITH query, goes to
                // executeUpdate.
                if (sql.toLowerCase().trim().startsWith("select")) {
                    _results = executeQuery(sql);
                    return true;
                } else if (sql.toLowerCase().trim().startsWith("explain")) {
                    _results = executeExplain(sql);
                    return true;
                } else {
                    // Returns false, as JDBC does for a non-query. The count is held until
                    // getUpdateCount reads it.
                    _updateCount = executeUpdate(sql);
                    return false;
                }
	}

    public ResultSet executeExplain(String sql) throws SQLException 
    {        
        // This instance overload takes SQL text. The static overload below builds the plan from a
        // GlobalQuery.
        throw new SQLFeatureNotSupportedException(resources.getString("featureError"));
    }

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLFeatureNotSupportedException(resources.getString("featureError"));
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		throw new SQLFeatureNotSupportedException(resources.getString("featureError"));
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		throw new SQLFeatureNotSupportedException(resources.getString("featureError"));
	}
	
	/**
     * statement cannot perform adding process
     */
	public int[] executeBatch() throws SQLException{
		throw new SQLFeatureNotSupportedException(resources.getString("featureError"));
	}

	/**
	 * statement is used to submit a query
	 * @throws SQLException for errors
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
            return null;
	}

    public int executeUpdate(String sql) throws SQLException 
    {
        // Sending a SELECT through executeUpdate gets its own error; every other statement is
        // reported as unsupported.
        if (sql.toLowerCase().trim().startsWith("select")) 
            throw new SQLException(resources.getString("errorExecuteUpdate") + sql);
        else 
            throw new SQLFeatureNotSupportedException(resources.getString("featureError"));
    }

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLFeatureNotSupportedException(resources.getString("featureError"));
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		throw new SQLFeatureNotSupportedException(resources.getString("featureError"));
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		throw new SQLFeatureNotSupportedException(resources.getString("featureError"));
	}

	public Connection getConnection() throws SQLException {
		return _conn;
	}
	
	/**
	 * fetch direction not supported
	 * @throws SQLException for errors
	 */
	public int getFetchDirection() throws SQLException {
		// Always 0. The value stored by setFetchDirection is not returned.
		return 0;
	}
	
	public int getFetchSize() throws SQLException {
		return this._fetchSize;
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		throw new SQLFeatureNotSupportedException(resources.getString("featureError"));
	}

	/**
	 * Maximum field size
	 * @throws SQLException for errors
	 */
	public int getMaxFieldSize() throws SQLException 
	{
		return _maxFieldSize;
	}
        
    /**
     * Maximum row count 
     * @throws SQLException for errors
     */
    public int getMaxRows() throws SQLException
    {
        return _maxRows;
    }
    
	/**
	 * more than one result set is maintained, default value being false
	 * @return boolean of results available
	 */
	public boolean getMoreResults() throws SQLException
	{
		// Only one result set per execution, so there is never a next one.
		return false;
	}
	
	/**
     * more than one result set is maintained, default value being false
     * @param current
     * @return boolean of results available
     * @throws SQLException for errors   
     */
	public boolean getMoreResults(int current) throws SQLException {
		return false;
	}

	/**
	 * query timeout for statement
	 * @return int watchdog timer
	 */
	public int getQueryTimeout() throws SQLException 
	{
		return _timeout;
	}
	
	/**
	 * get the results
	 * @return ResultSet of query results
	 */
	public ResultSet getResultSet() throws SQLException
	{
		return _results;
	}
	
	/**
	 * Result set concurrency of this statement
	 * @return int result set concurrency
	 */
	public int getResultSetConcurrency() throws SQLException
	{
		return _resultSetConcurrency;
	}

	public int getResultSetHoldability() throws SQLException 
	{
		// Fixed regardless of the holdability set on the connection.
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}
	
	/**
	 * Result set type of this statement
	 * 
	 * @return int result set type
	 */
	public int getResultSetType() throws SQLException
	{
		return _resultSetType;
	}

	/**
	 * Returns the update count and resets it to -1
	 */
	public int getUpdateCount() throws SQLException 
	{
        // The long count is narrowed to int. Reading resets it to -1, so a second call returns -1.
        int intUpdCnt = (int) _updateCount;
        _updateCount = -1;
        return intUpdCnt;
	}

	/**
	 * Returns the warnings of this statement
	 * 
	 * @return SQLWarning of all previous statements 
	 */
	public SQLWarning getWarnings()  throws SQLException
	{
		return _warnings;
	}
	
    /**
     * Returns whether this statement has been closed
     */
	public boolean isClosed() throws SQLException
	{
		return _closed;
	}

    public boolean isPoolable() throws SQLException {
        return false;
    }

    public boolean isWrapperFor(Class<?> interfaceName) throws SQLException {
        return interfaceName.isInstance(this);
    }

    /**
     * Stores the cursor name; it is not used otherwise
     */
    public void setCursorName(String name) throws SQLException { 
        this.cursorName = name;
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        // no support now (just ignore it)
    }

        /**
         * No support for this. The value is stored, but getFetchDirection
         * does not return it.
         *
         * @param direction
         * @throws SQLException
         */
    public void setFetchDirection(int direction) throws SQLException {
        fetchDirection = direction;
    }

        /**
         * Sets the fetch size; 0 selects the default fetch size.
         *
         * @param rows
         * @throws SQLException if the fetch size is negative
         */
    public void setFetchSize(int rows) throws SQLException {
        // 0 maps to the default of 100 before the negative check, so a stored fetch size is always
        // positive.
        if (rows == 0) {
            rows = DEFAULT_FETCH_SIZE;
        }
        if (rows < 0) {
            throw new SQLException(resources.getString("invalidFetchSize") + rows);
        }
        // The local value is set before the server connection is told, along with the result set
        // type.
        _fetchSize = rows;
        // ensure that fetch size isn't set beyond capabilities of JDBC Driver or 
        // beyond what is allowed in the client version
        con.setFetchSize(_fetchSize, _resultSetType);
    }
	
	/**
	 * Sets the max field size
	 */
	public void setMaxFieldSize(int input) throws SQLException
	{
		this._maxFieldSize = input;
	}
	
    /**
     * Sets the max row count
     *
     * @param input
     * @throws SQLException
     */
    public void setMaxRows(int input) throws SQLException
    {
        _maxRows = input;
    }

    public void setPoolable(boolean poolable) throws SQLException {
        // no support now (just ignore it)
    }

        /**
         * Sets the query timeout
         *
         * @param input
         * @throws SQLException
         */
    public void setQueryTimeout(int input) throws SQLException
    {
        this._timeout = input;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            return iface.cast(this);
        } catch(ClassCastException cce) {
            throw new SQLException("ERROR: Failed to wrap to " + iface.toString());
        }
    }

    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException(resources.getString("featureError"));        
    }

    public boolean isCloseOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException(resources.getString("featureError"));                
    }

    
    public long getStatementId() {
        return statementId;
    }

    public void setStatementId(long statementId) {
        this.statementId = statementId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    
    public GlobalCommand getCommand() throws SQLException
    {
    	// Null when the statement has no server connection. Otherwise the server looks up the
    	// command by this statement's id.
    	if (con == null)
    		return null;
    	else
    		return con.getCommand(statementId);
    }
    
    // Build the result set describing the query plan for the explain command
    public static ResultSet executeExplain(GlobalQuery query) throws SQLException {
        ResultSet rs;
        ArrayList<SourceField> colList;
        // Must equal both the number of SourceFields added below and the number of values
        // explainOutput puts in each row.
        int colCnt = 12;
        String[] colNames = new String[colCnt];
        ArrayList<ArrayList<Object>> rows;
        Operator plan;

        colList = new ArrayList<SourceField>(colCnt);
        colList.add(new SourceField(null, null, null, "id", Types.INTEGER, "INTEGER", 0, 0, 0, 0, "", null, 0, 1, "YES"));
        colList.add(new SourceField(null, null, null, "parentId", Types.INTEGER, "INTEGER", 0, 0, 0, 0, "", null, 0, 2, "YES"));
        colList.add(new SourceField(null, null, null, "operation", Types.VARCHAR, "VARCHAR", 30, 0, 0, 0, "", null, 0, 3, "YES"));
        colList.add(new SourceField(null, null, null, "source", Types.VARCHAR, "VARCHAR", 30, 0, 0, 0, "", null, 0, 4, "YES"));
        colList.add(new SourceField(null, null, null, "rows", Types.BIGINT, "BIGINT", 0, 0, 0, 0, "", null, 0, 5, "YES"));
        colList.add(new SourceField(null, null, null, "rowSize", Types.BIGINT, "BIGINT", 0, 0, 0, 0, "", null, 0, 6, "YES"));
        colList.add(new SourceField(null, null, null, "iobytes", Types.BIGINT, "BIGINT", 0, 0, 0, 0, "", null, 0, 7, "YES"));
        colList.add(new SourceField(null, null, null, "cost", Types.BIGINT, "BIGINT", 0, 0, 0, 0, "", null, 0, 8, "YES"));
        colList.add(new SourceField(null, null, null, "percentCost", Types.VARCHAR, "VARCHAR", 10, 0, 0, 0, "", null, 0, 9, "YES"));
        colList.add(new SourceField(null, null, null, "totalcost", Types.BIGINT, "BIGINT", 0, 0, 0, 0, "", null, 0, 10, "YES"));
        colList.add(new SourceField(null, null, null, "percentTotal", Types.VARCHAR, "VARCHAR", 10, 0, 0, 0, "", null, 0, 11, "YES"));
        colList.add(new SourceField(null, null, null, "description", Types.VARCHAR, "VARCHAR", 500, 0, 0, 0, "", null, 0, 12, "YES"));

        for (int i = 0; i < colCnt; i++) {
            colNames[i] = colList.get(i).getColumnName();
        }
        rows = new ArrayList<ArrayList<Object>>();

        // Get the command to retrieve the query plan
        plan = query.getExecutionTree();

        // Called before any operator cost is read below, so costs it calculates are in place for
        // the totals.
        query.getLogicalQueryTree().getRoot().calculateCosts();
        
        // compute the total cost for the statement
        double totalCost = computeTotalCost(plan);

        // The root starts at level 1 with parent id 0; ids start at 1, so 0 marks the top row.
        explainOutput(rows, colCnt, plan, 1, 0, totalCost);

        rs = new LocalResultSet(rows, colNames, colList);
        return rs;
    }
    
    // Compute total cost
    private static double computeTotalCost(Operator plan) {
        // Sums every operator's own cost over the whole tree. Example: root 10 with children 20
        // and 30 gives 60.
        if (plan == null)
            return 0;
        double totalCost = plan.getCost();
        for (int i=0; i<plan.numChildren(); i++) {
            double childCost = computeTotalCost(plan.getChild(i));
            totalCost += childCost;
        }
        return totalCost;
    }
    
    // Adds one row per operator (depth first) and returns the cost of the operator including its children
    private static double explainOutput(ArrayList<ArrayList<Object>> rows, int colCnt, Operator plan, int level, int parentId, double totalCost) {        
        if (plan == null)
            return 0;
        
        // format number to one decimal place
        DecimalFormat df = new DecimalFormat("#.#");
        
        double cost; // total cost for current operator
        ArrayList<Object> row = new ArrayList<Object>(colCnt);

        // Rows are appended in depth-first order, so ids follow that order: the root is 1 and its
        // first child is 2.
        int id = rows.size() + 1;

        // Fill in regular plan info
        row.add(id);
        row.add(parentId);
        row.add(plan.getName());
        row.add(plan.getSource());
        row.add(plan.getRows());
        row.add(plan.getRowSize());
        row.add(Math.round(plan.getIO()));
        cost = plan.getCost();
        row.add(Math.round(cost));
        // Share of this operator's own cost in the whole plan. Example: 15 of 60 gives "25%". A
        // total of 0 gives "0%".
        row.add(df.format(totalCost == 0 ? 0 : 100 * cost / totalCost) + "%");
                
        // Placeholders for totalcost and percentTotal. They can only be filled after the children
        // have been visited.
        row.add(0);
        row.add(0);
        
        // Indents by 3 spaces per level below the root, so a level 3 operator gets 6 spaces.
        row.add(StringFunc.spaces((level - 1) * 3) + plan.getDescription());
                
        rows.add(row);

        // Subtree cost is this operator's own cost plus each child's subtree cost. Example: own 10
        // with child subtrees 20 and 30 gives 60.
        cost = plan.getCost();        
        for (int i=0; i<plan.numChildren(); i++)
            cost += explainOutput(rows, colCnt, plan.getChild(i), level + 1, (Integer)row.get(0), totalCost);
        
        // Columns 9 and 10 are totalcost and percentTotal. Math.round on a double yields a long,
        // matching the BIGINT column.
        row.set(9, Math.round(cost));                // unit is 1 cost  
        row.set(10, df.format(totalCost == 0 ? 0 : 100 * cost / totalCost) + "%");        
        return cost;
    }

}
