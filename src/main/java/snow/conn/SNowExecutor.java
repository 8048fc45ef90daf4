package snow.conn;

import java.sql.ResultSet;
import java.sql.SQLException;

import snow.jdbc.SNowResultSet;
import snow.jdbc.SNowStatement;
import snow.query.SNowBuilder;
import snow.query.SNowQuery;

import unity.annotation.GlobalSchema;
import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.operators.Operator;
import unity.parser.GlobalParser;
import unity.query.GlobalQuery;
import unity.query.LQTree;
import unity.query.Optimizer;

//////////////////////////////////////////////////////////////////
//
// This is the execution manager for queries.
//
//////////////////////////////////////////////////////////////////
public class SNowExecutor {

	private long statementId;
	private boolean resultSetComplete;
	private Operator op;
	private Relation relation;
	private String url;
	private int numOutput;
	private GlobalQuery gq;
	
	public SNowExecutor(String url, long statementId) {
		this.statementId = statementId;
		this.url = url;
	}
	
	/**
	 * Execute the specified SQL request. A semicolon is appended to
	 * the specified SQL string before it is parsed.
	 * @param sql - String SQL query to run
	 * @param resultSetType - int
	 * @param stmt - SNowStatement object
	 * @param schema - GlobalSchema native object
	 * @param conn - ServerConnection
	 * @return ResultSet to return
	 * @throws SQLException
	 */
	public ResultSet execute(String sql, int resultSetType, SNowStatement stmt,
			GlobalSchema schema, ServerConnection conn)
	throws SQLException {
		UnityDriver.debug("Executing query: " + sql);
		// The parser expects a terminated statement, so a semicolon is always added, even if sql
		// already ends with one.
		sql += ";";
		gq = new GlobalParser(false,true).parse(sql,  schema);
		
		return execute(gq, resultSetType, stmt, schema, conn);
	}
	
	/**
	 * Execute the specified global query. 
	 * @param gq - GlobalQuery to run
	 * @param resultSetType - int
	 * @param stmt - SNowStatement object
	 * @param schema - GlobalSchema native object
	 * @param conn - ServerConnection
	 * @return ResultSet to return
	 * @throws SQLException
	 */
	public ResultSet execute(GlobalQuery gq, int resultSetType, SNowStatement stmt,
			GlobalSchema schema, ServerConnection conn)
	throws SQLException {
		this.gq = gq;
		// Optimizes gq in place before the tree is read, so the tree built below is the optimized
		// one.
		Optimizer.basicOptimization(gq);
		LQTree tree = gq.getLogicalQueryTree();
		
		if(UnityDriver.DEBUG) {
			UnityDriver.debug("Logical query tree: \n" + tree.toString());
		}

		SNowBuilder builder = new SNowBuilder(url, tree.getRoot());
		SNowQuery query = null;
		
		query = builder.toQuery();
		// Attached before running so the statement holds the query even if running it fails.
		stmt.setQuery(query);
				
		// Get properties from connection
		query.setProperties(conn.getProperties());
		
		// Start running the logical query
		op = query.run();
		// Must run before the first call to next(), which reads tuples from this operator.
		op.init();
		
		// Get the tuple data 
		relation = query.getRelation();
		// Reset for each query so the trial row limit counts rows from this result only.
		numOutput = 0;
		
		// What kind of resultset?
		TableData td = new TableData(conn, (resultSetType != ResultSet.TYPE_FORWARD_ONLY), this.statementId);
		td.setRelation(relation);
		
		// Create our new ResultSet
		SNowResultSet rs = new SNowResultSet(td, relation, resultSetType, stmt);
		return rs;		
	}
	
	/**
	 * Get the next tuple from the resultset.
	 * @param t - Tuple container
	 * @return boolean <dd>true</dd> when we have a tuple to process
	 * <dd>false</dd> when complete
	 * @throws SQLException 
	 */
	public boolean next(Tuple t)
	throws SQLException {
		
		// Once exhausted, later calls return false without touching the operator again.
		if(resultSetComplete)
			return false;
		
		// evaluation version restrictions
		if(UnityDriver.isExpiredTrial() && numOutput >= UnityDriver.getMaxResults()) {
			System.out.println(UnityDriver.i18n.getString("ResultSet.MaxRows") + 
					UnityDriver.getMaxResults() + 
					UnityDriver.i18n.getString("ResultSet.TrialVersion"));
			return false;
		}
		
		try {
			// Try to get the next result
			if(op.next(t)) {
				numOutput++;
				return true;
			}
			
		} catch(Exception e) {
			// Any operator failure is wrapped so callers deal only with SQLException.
			throw new SQLException(e);
		}
		
		// If we got here there are no more tuples
		resultSetComplete = true;
		return false;
		
	}

	public GlobalQuery getGlobalQuery() {
		return gq;
	}
	
	@Override
	public String toString() {
		String s = "ID: " + statementId;
		
		if(gq != null)
			s += " Query: " + gq.getQueryString();
		
		return s;
	}
	
	public void close() throws SQLException{
		// Safe to call before execute, when no operator exists yet.
		if(op != null)
			op.close();
	}
}
