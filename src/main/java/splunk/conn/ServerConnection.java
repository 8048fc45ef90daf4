package splunk.conn;

import com.splunk.EntityCollection;
import com.splunk.Event;
import com.splunk.HttpService;
import com.splunk.Index;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.JobExportArgs;
import com.splunk.JobResultsArgs;
import com.splunk.ResultsReaderCsv;
import com.splunk.ResultsReaderJson;
import com.splunk.SSLSecurityProtocol;
import com.splunk.SavedSearch;
import com.splunk.SavedSearchCollection;
import com.splunk.Service;
import com.splunk.ServiceArgs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import splunk.jdbc.SplunkPreparedStatement;
import splunk.jdbc.SplunkStatement;
import splunk.query.SplunkBuilder;
import splunk.query.SplunkQuery;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.engine.TypeValue;
import unity.generic.jdbc.StatementImpl;
import unity.generic.query.TranslateException;
import unity.io.FileManager;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.operators.ArrayListScan;
import unity.operators.MemoryManager;
import unity.operators.Operator;
import unity.operators.ResultSetScan;
import unity.operators.SplunkScan;
import unity.parser.GlobalParser;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.query.LQTree;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.util.StringFunc;

public class ServerConnection implements IServerConnection {
	
	private String url;
	private Properties properties;
	
	/**
	 * The JDBC unity connection currently being used for the connection.
	 */
	private UnityConnection uconn;
	
	/**
	 * The source Splunk database corresponding to the current connection.
	 */
	private SourceDatabase database;
	
	/**
	 * The global schema for the current connection.
	 */
	private GlobalSchema schema;
	
	/**
	 * Local file where the global schema is persisted.
	 */
	private String schemaLocation;
	
	/**
	 * The connection object associated with the connection.
	 */
	private Connection connection;
	
	/**
	 * Map of statement ids to the objects that contain the global query
	 * and current query info.
	 */
	private HashMap<Long, SplunkExecutor> executors;
	
	/**
	 * The Splunk API service backing the implementation.
	 */
	private Service service;
		
	/**
	 * Constructor.
	 */
	public ServerConnection(String url, Connection connection) {
		this.url = url;
		this.uconn = null;
		this.connection = connection;
		this.executors = new HashMap<Long, SplunkExecutor>();
	}

	/**
	 * Connects to the Splunk service and loads or builds the schema.
	 * 
	 * @param properties The connection properties.
	 * @throws SQLException
	 */
	@Override
	public void connect(Properties properties) throws SQLException {
		try {
			// Store the properties for later use.
			this.properties = properties;
			
			String user = properties.getProperty("user");
			String password = properties.getProperty("password");
			
			// If password is null, set to the default splunk password.
			if (password == null) {
				// Only the password is defaulted. If "user" is absent, no credentials are set on
				// the service arguments at all.
				password = "changeme";
				this.properties.setProperty("password", password);
			}
			
			// Default the maximum number of rows for CSV jobs.
			if (!this.properties.containsKey("maxcsvrows")) {
				// A value of 0 here means every query without a count(*) goes to a JSON export job
				// in getRecords, unless its count or head limit is 0 or less.
				this.properties.setProperty("maxcsvrows", "0");
			}
			// Use the TLS v1.2 protocol.
			HttpService.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);
			
			// Create the Splunk service connection.
			ServiceArgs serviceArgs = new ServiceArgs();
			
			if (user != null) {
				serviceArgs.setUsername(user);
				serviceArgs.setPassword(password);
			}
			serviceArgs.setHost(properties.getProperty("url"));
			// "port" must be present and numeric. Otherwise parseInt throws, and the failure is
			// rethrown as an SQLException.
			serviceArgs.setPort(Integer.parseInt(properties.getProperty("port")));
			
			String owner = properties.getProperty("owner");
			if (owner != null) {
				this.properties.setProperty("owner", owner);
				serviceArgs.setOwner(owner);
			}
			else serviceArgs.setOwner("-");			
			
			String app = properties.getProperty("app");
			if (app != null) {
				this.properties.setProperty("app", app);
				serviceArgs.setApp(app);
			}
			else serviceArgs.setApp("-");
						
			service = Service.connect(serviceArgs);
			
			// Check if the source database exists locally.  If yes,
			// load it, otherwise build the schema and store it.
			
			Object rebuildSchema = this.properties.get("rebuildschema");
			schemaLocation = (String)this.properties.get("schema"); 
			// Rebuilding takes priority over loading a saved schema. buildSchema also saves to
			// schemaLocation when one is set.
			if (rebuildSchema != null && rebuildSchema.toString().equalsIgnoreCase("true"))
				buildSchema();
			else if (schemaLocation != null) {
				schema = new GlobalSchema();
				// A failed load resets the schema to null, so the check below rebuilds it from
				// Splunk.
				if (!loadSchema(schemaLocation))
					schema = null;
			}
			
			// If schema is null, build new one.
			if (schema == null) buildSchema();
		
		}
		catch (Exception e) {
			UnityDriver.debug(unity.util.StringFunc.stackTrace(e));
			throw new SQLException(e);
		}
	}
	
	/**
	 * Gets more results.
	 * 
	 * @param current The current result set to close.
	 * @return The next result set in the set of results.
	 */
	public ResultSet getMoreResults(int current, SplunkStatement statement)
		throws SQLException {
		return null;
	}
	
	/**
	 * Returns a result set generated when the given query cannot be processed in Splunk.
	 * 
	 * @param query The SQL query string.
	 * @param schema The global schema to use.
	 * @param gQuery The global query.
	 * @return Result set capturing results of the query in global form.
	 */
	private ResultSet processQueryWithUnity(String query, GlobalSchema schema,
			GlobalQuery gQuery) throws SQLException {
		if (UnityDriver.DEBUG)
			UnityDriver.debug("Processing query in PelveLin not handled by Splunk.");
		if (uconn == null) {
			try { Class.forName("unity.jdbc.UnityDriver"); } catch (ClassNotFoundException e) {throw new SQLException(e); }
			// The virtual Unity connection is created once and reused. Its schema and "splunk"
			// connection are reset on every call.
			uconn = (UnityConnection)DriverManager.getConnection("jdbc:unity://virtual", new Properties());
		}
		
		// Set Unity schema and connection and create a new statement.
		uconn.setGlobalSchema(schema);
		uconn.setConnection("splunk", connection);
		UnityStatement stmt = (UnityStatement)uconn.createStatement();
		
		// Parse and translate the query and execute it locally.
		GlobalQuery newQuery = stmt.parseQuery(query, true);
		Optimizer opt = new Optimizer(newQuery, false, stmt);
		newQuery = opt.optimize();
		newQuery.setQueryString(query);
		
		return stmt.executeQuery(newQuery);			
	}
	
	/**
	 * Creates an object to support query execution for the given statement id.
	 * @param statementId The id of the statement being executed.
	 */
	protected synchronized SplunkExecutor createExecutor(long statementId) throws SQLException {
		// Any earlier executor for the same statement id is closed and replaced, so each statement
		// has at most one active executor.
		SplunkExecutor se = executors.get(statementId);
		if (se != null) {
			se.close();
			executors.remove(statementId);
		}
		
		se = new SplunkExecutor(url, statementId);
		executors.put(statementId, se);
		return se;
	}
	
	/**
	 * Executes the given SQL query and returns the results.
	 * The query will be executed in Splunk if at all possible.
	 * 
	 * @param query The SQL query.
	 * @param fetchSize The number of rows to return.
	 * @param ss The statement executing the query.
	 * @throws SQLException
	 */
	public ResultSet executeQuery(String query, int fetchSize, SplunkStatement  ss) 
		throws SQLException {

		try {
			// A keep-alive probe consisting only of "SELECT 1" never reaches Splunk. It gets a fixed
			// one-row, one-column INT result with value 1.
			if (query.trim().matches("SELECT\\s+1\\s*;?")) {
				ArrayList rs = new ArrayList();
				ArrayList t = new ArrayList(1);
				t.add(1);
				rs.add(t);
				ArrayList columns = new ArrayList(1);
				columns.add(new SourceField(null,null,null,"Field1",4,"INT",4,0,0,0,"",null,0,1,"YES"));
				UnityDriver.debug("Keep-alive query returned success (1 row)");
				return new LocalResultSet(rs, new String[] {"Field1"}, columns);
			}
			
			SplunkExecutor executor = createExecutor(ss.getStatementId());			
			try {

				return executor.execute(query, fetchSize, ss, schema, this);
				
			}
			catch (SQLException e) {
				// If the query was not rewritten to avoid processing locally,
				// (meaning the error was in parsing the query) 
				// attempt to process it locally in PelveLin.
				if ( ss.getStatus() == StatementImpl.UNITY_PROMOTED_QUERY)
					throw e;
				else if ( e instanceof TranslateException )
					throw e;
				else
					return processQueryWithUnity(query, schema, executor.getGlobalQuery());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Prepares (and possibly executes) an explain on the given Splunk query.
	 * The query will be executed only if the source query is a valid SQL query.
	 * The query is parsed to identify the first word (excluding the explain keyword)
	 * to determine the structure of the remainder of the query.  The query must
	 * start with the explain keyword.
	 * 
	 * @param query The explain query.
	 * @param ss The statement executing the query.
	 * @return The result set explaining the query.
	 * @throws SQLException
	 */
	public ResultSet executeExplain(String query, SplunkStatement  ss) throws SQLException {
		
		try {
			// Strip the leading "explain " and add semi-colon.
			String q = query.substring(8) + ";";
						
			GlobalQuery gq = null;
			
			// First, try to parse it in select mode.
			try {gq = new GlobalParser(false, true).parse(q, schema); }
			catch (Exception e) { }
			
			// If query is not a select, parse it as an update.
			if (gq == null) 
				gq = new GlobalParser(false, false).parse(q, schema);
			
			// Apply basic optimizations (link tables, convert ranges to ins,
			// prune conjunction lists, etc.)
			Optimizer.basicOptimization(gq);
			
			// Create the query tree and build the Splunk properties for
			// the execution stored in the LocalQuery object.
			LQTree tree = gq.getLogicalQueryTree();
			SplunkBuilder builder = new SplunkBuilder(url, getUserName(), tree.getRoot());			
			 
			SplunkQuery sq = builder.toQuery();
			LocalQuery lq = new LocalQuery((AnnotatedSourceDatabase)database);
			lq.setSQLQueryString(sq.toString());
			LQNode node;
			
			// Build the result set used to explain the operation.
			node = tree.getRoot();
			if (node instanceof LQProjNode) {
				((LQProjNode)node).buildOutputRelation(gq);
			}
			
			// Connect the operator to the root node and create a result
			// set to explain the query.
			ResultSetScan scan = new ResultSetScan(lq, node);
			scan.setOutputRelation(node.getOutputRelation());		
			
			gq.setExecutionTree(scan);
			return StatementImpl.executeExplain(gq);
		}
		catch (Exception e) {
			// Try locally in PelveLin.
			GlobalSchema unitySchema = schema;
			if (uconn == null) {
				uconn = (UnityConnection)DriverManager.getConnection("jdbc:unity://virtual", new Properties());
			}
			if (unitySchema == null)
				throw new SQLException("No schema defined.");
			
			uconn.setGlobalSchema(unitySchema);
			
			SourceDatabase sourceDbase = database;
			if (sourceDbase == null)
				throw new SQLException("ERROR: No database defined.");
			// Catalog and schema qualifiers are turned off on the shared source database, which
			// also affects later uses of this database object.
			sourceDbase.setProperty("usecatalog", "false");
			sourceDbase.setProperty("useschema", "false");

			uconn.setConnection(sourceDbase.getDatabaseName(), connection);
			
			UnityStatement ustmt = (UnityStatement)uconn.createStatement();
			return ustmt.executeExplain(query);
		}
	}
	
	/**
	 * Parses the given query to create and populate a GlobalQuery object.
	 * 
	 * @param sql The SQL to parse.
	 * @return The populated and optimized GLobalQuery object corresponding to the SQL.
	 * @throws SQLException
	 */
	public GlobalQuery parseQuery(String sql) throws SQLException {
		// A null or empty query produces a null GlobalQuery instead of an exception.
		if (sql == null || sql.equals("")) return null;
		
		String q = StringFunc.verifyTerminator(sql);
		GlobalParser parser = new GlobalParser(false, true);
		
		// Parse and optimize the query.
		GlobalQuery gq = parser.parse(q, getSchema());
		gq.setQueryString(q);
		Optimizer.basicOptimization(gq);
		return gq;
	}
	
	/**
	 * Executes the given prepared query.  If it cannot be processed in Splunk,
	 * it is processed locally in PelveLin.
	 * 
	 * @param gQuery The parsed global query.
	 * @param fetchSize The number of rows to return.
	 * @param ps The prepared statement executing the query.
	 * @param sql The SQL query string.
	 * @throws SQLException
	 */
	public ResultSet executePreparedQuery(GlobalQuery gQuery, int fetchSize, SplunkPreparedStatement ps, String sql)
		throws SQLException {
		try {
			return createExecutor(ps.getStatementId()).execute(gQuery, fetchSize, ps, schema, this);
		}
		catch (SQLException e) {
			// The same fallback rule applies as in executeQuery: only non-promoted statements with
			// non-translation errors are retried locally.
			if (ps.getStatus() != StatementImpl.UNITY_PROMOTED_QUERY && !(e instanceof TranslateException)) {
				UnityDriver.debugException(e);
				return processQueryWithUnity(sql, schema, gQuery);
			}
			throw e;
		}
		catch (Exception e) {
			UnityDriver.debugException(e);
			throw new SQLException(e);
		}
	}
	
	@Override
	public boolean next(long statementId, Tuple array)throws SQLException {
		SplunkExecutor executor = executors.get(statementId);
		// An unknown or already closed statement id reports no more rows.
		if (executor == null) return false;
		return executor.next(array);
	}

	@Override
	public boolean get(long statementId, int position, Tuple array)
			throws SQLException {
		return false;
	}

	@Override
	public int getLast(long statementId) throws SQLException {
		return 0;
	}

	@Override
	public void close() throws SQLException {
	}
	
	@Override
	public void closeStatement(long statementId) throws SQLException {
		SplunkExecutor executor = executors.get(statementId);
		if (executor != null) {
			executor.close();
			executors.remove(statementId);
		}
	}

	@Override
	public String getUserName() {
		return properties.getProperty("user");
	}
	
	/**
	 * Builds the source Splunk database if it does not exist.
	 * Otherwise returns the SourceDatabase object asssociated
	 * with this connection.
	 */
	@Override
	public SourceDatabase getDatabase() {
		// Building is attempted once per call while the database is null. Failures are only
		// logged, so null can be returned.
		if (database == null)
			try { buildSchema(); } 
			catch (Exception e) { UnityDriver.debug(unity.util.StringFunc.stackTrace(e)); }
		return database;
	}
	
	/**
	 * Utility function to retrieve the schema for this Splunk host.
	 */
	public GlobalSchema getSchema() throws SQLException {
		if (database == null)
			buildSchema();
		return schema;
	}
	
	/**
	 * Queries Splunk to extract the schema of this database.
	 * Includes information for each index name and each saved
	 *	search/report or alert.
	 */
	public void buildSchema() throws SQLException {
		
		if (UnityDriver.DEBUG)
			UnityDriver.debug("Building schema... " + MemoryManager.getMemoryInfo());
		
		List<String> tables;
		String tableProps = properties.getProperty("tables");
		
		// If no value for tables, then include all tables.
		if (tableProps == null) {
			tables = new ArrayList<String>(1);
			// ".*" matches every saved search and every "idx_"-prefixed index name.
			tables.add(".*");
		}
		else
			tables = Arrays.asList(tableProps.split("\\s*,\\s*"));
		
		database = buildSourceDatabase(tables);
		if (schema == null)		
			schema = new GlobalSchema();
		schema.addDatabase(database);
		schema.linkForeignKeysAndJoinsAll();
		
		// Save the new schema.
		if (schemaLocation != null)
			saveSchema(schemaLocation);
	}

	public SourceDatabase buildSourceDatabase(List<String> inTables) throws SQLException {
		long start = System.currentTimeMillis();
		String databaseName = "splunk";
		SourceDatabase database = new AnnotatedSourceDatabase(databaseName, databaseName, "splunk", "", "jdbc:splunk://" + url, "splunk.jdbc.SplunkDriver", '"');
		database.setJavaDriverClassName("splunk.jdbc.SplunkDriver");
		// Fixed identifier for the Splunk source database.
		database.setDatabaseId(84060000);
		
		// Create a thread pool of 2 threads to process requests to Splunk.
		ExecutorService pool = Executors.newFixedThreadPool(2);

		// First, add the logical Splunk dynamic search table as a table.
		if (UnityDriver.DEBUG)
			UnityDriver.debug("Creating DynamicSearch Table. " + MemoryManager.getMemoryInfo());
		
		pool.execute(new SplunkRequestThread(database, "DynamicSearch", this, false));
		
		List<Pattern> searches = new ArrayList<Pattern>(inTables.size());
		for (String str : inTables) {
			try {
				searches.add(Pattern.compile(str));
			}
			catch (Exception e) {}
		}
		
		if (UnityDriver.DEBUG) {
			UnityDriver.debug("Retrieving saved search list...");
			UnityDriver.debug(" Table include patterns: " + searches);
		}
		
		// Add a thread for each saved search that matches the include patterns.
		SavedSearchCollection searchList = service.getSavedSearches();

		if (UnityDriver.DEBUG)
			UnityDriver.debug("Saved searches available: " + searchList.size() + " " + MemoryManager.getMemoryInfo());
		
		String name;

		// Iterate over collection of saved searches.
		for (SavedSearch search : searchList.values()) {
			try {
				name = search.getName();
			}
			// Skip search if getName causes an error.
			catch (Exception e) {
				UnityDriver.debugException(e);
				continue;
			}

			boolean isMatched = false;

			// If search does not match any search patterns, ignore it.
			for (Pattern next : searches) {
				Matcher match = next.matcher(name);
				if (match.matches()) {
					isMatched = true;
					break;
				}
				else 
					match = next.matcher(name.toUpperCase());
					if (match.matches()) {
						isMatched = true;
						break;
					}
			}
			
			if (isMatched)
				pool.execute(new SplunkRequestThread(database, name, this, false));
			else if (UnityDriver.DEBUG)
				UnityDriver.debug("Saved search: " + name + " does not match table include patterns. Ignoring. " + MemoryManager.getMemoryInfo());
		}
		
		// Add a thread for each index that matches the include patterns.
		if (UnityDriver.DEBUG)
			UnityDriver.debug("Retrieving index list... " + MemoryManager.getMemoryInfo());
		
    	EntityCollection<Index> indexCol = service.getIndexes();

		for (Index index : indexCol.values()) {
			boolean internal = false;
			
			if (index.getName().equals("_introspection")) {
				internal = false;
			}
			
			// Index tables carry the "idx_" prefix. getSearchQuery strips the prefix again to
			// build "search index=<name>".
			String iName = "idx_" + index.getName();
			boolean isMatched = false;

			// If index does not match any search patterns, ignore it.
			for (Pattern next : searches) {
				Matcher match = next.matcher(iName);
				if (match.matches()) {
					isMatched = true;
					break;
				}
				else 
					match = next.matcher(iName.toUpperCase());
					if (match.matches()) {
						isMatched = true;
						break;
					}
			}
			
			if (isMatched)
				pool.execute(new SplunkRequestThread(database, iName, this, internal));
			else if (UnityDriver.DEBUG)
				UnityDriver.debug("Index: " + iName + " does not match table include patterns. Ignoring.");
		}		
		
		// Shutdown the pool and wait (no timeout) for it to finish.
		pool.shutdown();
		// Busy-waits with no timeout until every request thread has finished, so a hung request
		// blocks schema building indefinitely.
		while (!pool.isTerminated()) { }
		
		if (UnityDriver.DEBUG)
			UnityDriver.debug("Schema extraction time: " + (System.currentTimeMillis() - start) + " " + MemoryManager.getMemoryInfo());
		return database;
	}
	
	@Override
	public void setFetchSize(int fetchSize, int statementId) {
		
	}
	
	/**
	 * Exports the global schema object for the connection to the given file.
	 * 
	 * @param file The filename where the schema should be saved.
	 * @throws SQLException In an error occurs.
	 */
	public void saveSchema(String file) throws SQLException {
		try {
			File f = new File(file);		
			// Only the source database is exported, not the whole global schema.
			database.exportXML(f);
		}
		catch (IOException e) {
			throw new SQLException("Error while saving schema to file: " + e);
		}
	}
	
	/**
	 * Imports the schema object from the given file.
	 * 
	 * @param file The filename from where to load the schema.
	 * @throws SQLException In an error occurs.
	 */
	public boolean loadSchema(String file) throws SQLException {
		try {			
			InputStream in = FileManager.openInputFile(file);
			database = schema.importSchema(in);
			schema.addDatabase(database);
			schema.linkForeignKeysAndJoinsAll();
			in.close();		
		}
		catch (Exception e) {
			// Any failure, including a missing file, reports false, and the caller then rebuilds
			// the schema. The stream is not closed on this path.
			return false; 
		}
		return true;
	}

	/**
	 * Returns the parameter of the given option set.
	 * 
	 * @param options The options map.
	 * @param name The name of the parameter to retrieve.
	 * @return The string value of the parameter.
	 */
	public String getParam(HashMap<String, Object> options, String name) {
		Object ob = options.get(name);
		if (ob == null) return null;
		return ob.toString();
	}
	
	/**
	 * Retrieves records from the source databases using the options identified
	 * in childQuery.
	 * 
	 * @param url The main source database URL.
	 * @param tableName The name of the table.
	 * @param options The list of options to apply to the query.
	 * @param fieldRelation The field list to be retrieved. 
	 * @param queryProps The properties to use.
	 * @param splunkQuery The Splunk query.
	 * @return The Operator that processes the data results.
	 * @throws SQLException
	 */
	public Operator getRecords(String url, String tableName, HashMap<String, Object> options, 
	  Relation fieldRelation, Properties queryProps, SplunkQuery splunkQuery)
	  throws SQLException {
		// Without a "count" option, the row limit is effectively unbounded.
		int count = Integer.MAX_VALUE;
		if (options.containsKey("count"))
			count = Integer.parseInt(getParam(options, "count"));
		
		// Check for head clause parameter to see if fewer than the maximum number of rows
		// for a CSV job are returned.
		String fullSearch = splunkQuery.getParameter("search");
		int headLimit = Integer.MAX_VALUE;
		if ( fullSearch != null && fullSearch.contains("head") ) {
			try {
				// Takes everything after "head " at its last occurrence and parses it as a number.
				// "... | head 50" gives 50. Any trailing text or a "head" inside another word
				// makes parsing fail, and the limit stays at Integer.MAX_VALUE.
				String substr = fullSearch.substring(
						fullSearch.lastIndexOf("head") + 5 );
				headLimit = Integer.parseInt(substr);
			}
			catch ( Exception e ) { }
		}
		
		// Use the result limit to determine the type of job to run.
		// For export jobs, the inmemory option selects in-memory processing.
		int maxCsvRows = Integer.valueOf( properties.getProperty("maxcsvrows") );
		UnityDriver.debug( "Maximum rows used for CSV jobs: " + maxCsvRows );
		// The CSV path is used when count or the head limit is at most "maxcsvrows", or when the
		// query is a count(*). With the default of 0, non-count queries take the export path
		// unless count or head is 0 or less.
		if ( ( count > maxCsvRows ) && ( headLimit > maxCsvRows )
				&& splunkQuery.getParameter("countStar") == null ) {
			
			// Use jobs.export with JSON.
			if ( properties.getProperty("inmemory") != null ) {
				UnityDriver.debug( "Using export job with JSON output and in-memory mode.");
				return getRecordsExportMemory(url, tableName, options, fieldRelation, queryProps, splunkQuery);
			} else {
				UnityDriver.debug( "Using export job with JSON output.");
				return getRecordsExport(url, tableName, options, fieldRelation, queryProps, splunkQuery, 0, 0);
			}
		} else {

			// Use regular job with CSV output.
			UnityDriver.debug( "Using regular job with CSV output.");
			return getRecordsCSV(url, tableName, options, fieldRelation, queryProps, splunkQuery);
		}
	}
	
	
	
	/**
     * Runs the Splunk job based on the properties and generates a scan operator
     * over the result set. This method uses in-memory processing.
     * 
     * @param url The request URL.
     * @param relation The relation to populate.
     */
	public Operator getRecordsExportMemory(String url, String tableName, HashMap<String, Object> options, 
			Relation relation, Properties queryProps, SplunkQuery splunkQuery)
			throws SQLException {

		InputStream stream = null;
		try {
			TypeValue tv = null;

			JobArgs jobArgs = new JobArgs();
			jobArgs.setExecutionMode(JobArgs.ExecutionMode.BLOCKING);
			JobExportArgs exportArgs = new JobExportArgs();
			if (options.containsKey("count"))
				exportArgs.put("count", options.get("count"));
			else
				exportArgs.put("count", 0); 

			exportArgs.setSearchMode(JobExportArgs.SearchMode.NORMAL);
			exportArgs.setOutputMode(JobExportArgs.OutputMode.JSON);			
			
			String searchQuery = getSearchQuery(tableName, splunkQuery, options);
			stream = service.export(searchQuery, exportArgs);

			ResultsReaderJson resultsReader = new ResultsReaderJson(stream);

			ArrayList resultList = new ArrayList();
			Operator op = new ArrayListScan(resultList, relation);			
			
			TreeSet<String> temp = new TreeSet<String>();
			ArrayList<Event> temp1 = new ArrayList<Event>();
			// All events are read into memory first, so the relation can be built from the union
			// of field names seen across every event.
			for (Event event : resultsReader) {
				temp1.add(event);
				temp.addAll( event.keySet() );
			}
			
			// No fields in any event means an empty result with the relation left unchanged.
			if (temp.size() == 0) return op;
			
			//Create a new relation adding attributes in the order they appear in
			//the set temp.
			Relation.createRelationNoTypes( relation, temp );
			tv = new TypeValue();
			int unityCount = relation.getAttributes().length;
			
			for (int i = 0; i < temp1.size(); i++) {
				Event e = temp1.get(i);
				resultList.add(buildTuple(relation, relation.getAttributes(), unityCount, e, tv));
			}

			resultsReader.close();
			return op;
		} catch (Exception e) {
			e.printStackTrace();
			
			if (e instanceof TranslateException)
				throw (SQLException)e;
			
			throw new SQLException("Error with request.  Request URL: "
					+ url + " Error: " + e);
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException io) {
			}
		}
	}
	
    /**
     * Runs the Splunk job based on the properties and generates a scan operator
     * over the result set using the given table name and given Properties.
     * This method uses streams for processing.
     * 
     * @param url The request URL.
     * @param relation The relation to populate.
     */
	public Operator getRecordsExport(String url, String tableName, HashMap<String, Object> options, 
			Relation relation, Properties queryProps, SplunkQuery splunkQuery, int maxTime, int criteriaFinalizeJob)
			throws SQLException {		
		try {
					
			JobExportArgs exportArgs = new JobExportArgs();
			if (options.containsKey("count"))
				exportArgs.put("count", options.get("count"));
			else
				exportArgs.put("count", 0); 
			
			exportArgs.setSearchMode(JobExportArgs.SearchMode.NORMAL);
			exportArgs.setOutputMode(JobExportArgs.OutputMode.JSON);
			// Both the finalize count and the maximum time are passed through unchanged.
			// getRecords always supplies 0 for each.
			exportArgs.setAutoFinalizeEventCount(criteriaFinalizeJob);
			exportArgs.setMaximumTime(maxTime);
			
			// Store the table name on the relation.
			relation.setProperty("name", tableName);			
			
			String searchQuery = getSearchQuery(tableName, splunkQuery, options);
			InputStream stream = service.export(searchQuery, exportArgs);		
			ResultsReaderJson resultsReader = new ResultsReaderJson(stream);		
			Operator op = new SplunkScan(resultsReader, relation);
			// Results are streamed. The reader and its stream stay open for the SplunkScan, which
			// consumes them after this method returns.
			op.init();
			return op;
		} 
		catch (Exception e) {
			if (e instanceof TranslateException)
				throw (SQLException)e;
			
			e.printStackTrace();
			throw new SQLException("Error with request.  Request URL: "
					+ url + " Error: " + e);
		}
	}	
	
    /**
     * Builds an array tuple with fields from the given Event.
     * 
     * @param relation The relation of the tuple.
     * @param e The event supplying the values.
     */
    public static Tuple buildTuple(Relation relation, Attribute atts[], int unityCount, Event e, TypeValue tv) 
    	throws SQLException {
    	Tuple gt = new Tuple(relation);
    	gt.setValues( new Object[unityCount] );
    	return buildTuple(gt, atts, unityCount, e, tv);
    }
    
    /**
     * Builds an array tuple with fields from the given Event.
     * 
     * @param tuple The tuple to populate.
     * @param e The event supplying the values.
     */
    public static Tuple buildTuple(Tuple tuple, Attribute atts[], int unityCount, Event e, TypeValue tv)
    	throws SQLException {
    	Object values[] = tuple.getValues();
        String field;
        
        for (int i = 0; i < unityCount; i++) {
        	
        	// This condition matters only if we are executing a metadata query.
        	if (atts[i] == null) continue;
        	
        	field = atts[i].getName();
        	values[i] = e.get(field);
			
	    	// Non-VARCHAR values are re-typed from their string form, and the attribute type is
	    	// widened to the detected type. Each later tuple can change it again.
	    	if (atts[i].getType() != java.sql.Types.VARCHAR) {
	    		Attribute.getTypeByString( (String)values[i], tv );
	    		values[i] = tv.value;
	    		atts[i].setTypeNewType(tv.type, 10000000);
	    	}
    	}
        tuple.setValues(values);
    	return tuple;
    }	
	
	/**
     * Runs the Splunk job based on the properties and generates a scan operator
     * over the result set using the given table name and given Properties.
     * 
     * @param url The request URL.
     * @param relation The relation to populate.
     */
	public Operator getRecordsCSV(String url, String tableName, HashMap<String, Object> options, 
			Relation relation, Properties queryProps, SplunkQuery splunkQuery) throws SQLException {
		try {

			ArrayList resultList = new ArrayList();
			Operator op = new ArrayListScan(resultList, relation);
			
			InputStream stream = null;
			ResultsReaderCsv resultsReader = null;
			
			JobResultsArgs resultsargs = new JobResultsArgs();
			
			JobArgs args = new JobArgs();
			args.setExecutionMode(JobArgs.ExecutionMode.BLOCKING);
			
			if (options.containsKey("count"))
				resultsargs.put("count", options.get("count"));
			else
				resultsargs.put("count", 0); 
			
			resultsargs.setOutputMode(JobResultsArgs.OutputMode.CSV);
			
			String searchQuery = getSearchQuery(tableName, splunkQuery, options);
			Job job = service.getJobs().create(searchQuery, args);
			
			// If results are empty, return empty stream.
			if( job.getResultCount() == 0)
			{
				if(relation.getNumAttributes() == 0)
				{
					Attribute[] attribArray = new Attribute[1];
					attribArray[0] = new Attribute("No_Search_Results_Returned", java.sql.Types.VARCHAR, 100);
					relation.setAttributes(attribArray);
				}
				return op;
			}
			
			// Retrieve the job results as a stream.
			stream = job.getResults(resultsargs);			
			resultsReader = new ResultsReaderCsv(stream);
						
			// Create the relation attributes from the CSV fields.
			Relation.createRelationNoTypes(relation, resultsReader.getFields());
			
			Event e;
			int unityCount = relation.getNumAttributes();
			Attribute atts[] = relation.getAttributes();
			TypeValue tv = new TypeValue();
			while ((e = resultsReader.getNextEvent()) != null) {
			    resultList.add(buildTuple(relation, atts, unityCount, e, tv));
			}
				
			// After all rows are read, attribute types are checked and settled across the whole
			// result.
			Relation.verifyAttributeTypes(relation, Attribute.DEFAULT_UNTYPED_SIZE);
			stream.close();
			
			return op;
		} catch (Exception e) {
			if (UnityDriver.DEBUG)
			UnityDriver.debug(StringFunc.stackTrace(e));
			throw new SQLException("Error with request.  Request URL: "
					+ url + " Error: " + e);
		}
	}
	
    /**
     * Builds the Splunk search string for the given table name and options.
     * 
     * @param tableName The name of the table.
     * @param splunkQuery The Splunk query.
     * @param options The options to apply to the search.
     */
	private String getSearchQuery(String tableName, SplunkQuery splunkQuery, HashMap<String, Object> options)
    	throws SQLException {
		StringBuilder sb = new StringBuilder();
		
		// Table names are matched to the search type in this order: DynamicSearch, then an "idx_"
		// index, then a saved search.
		if (tableName.equalsIgnoreCase("DynamicSearch")) {
			
			// Check for a dynamic search and add the search query to
			// the request string.
			String search = splunkQuery.getParameter("search");
			if (search == null)
				sb.append("search *");
			else
				sb.append(search);
		} 
		// Check for an index search.
		else if (tableName.startsWith("idx_")) {
			sb.append("search index=" + tableName.substring(4));
		}
		else { 			
			SavedSearchCollection allSearches = service.getSavedSearches();
			SavedSearch searches = allSearches.get(tableName);
			
			if (searches == null) 
				throw new TranslateException("Table referenced: " + tableName + " is not a Splunk saved search or index name.");
			
			String searchStr = searches.getSearch();
			// Log standard search and qualified search.
			UnityDriver.debug("Saved search query: " + searchStr);
			UnityDriver.debug("Qualified search: " + searches.getQualifiedSearch());
			
			// If the qualified search contains "from ", prefix it with "| ".
			if ( searches.getQualifiedSearch().contains("from ") ) {
				sb.append("| ");
			}
			sb.append( searches.getQualifiedSearch() );
		}
		
		Object filter = options.get("filter");
		if (filter != null) {
			boolean isPreStats = true;
			// Any occurrence of "stats" anywhere in the search, including inside a field name or a
			// saved search, counts as a stats clause and sends filters to the end.
			if (sb.toString().contains("stats"))
				isPreStats = false;
			
			// A string filter is inserted before the first pipe when there
			// is no stats clause; a list filter is applied entry by entry.
			if (filter instanceof String) {
				
				// Index of the first pipe before the filter string gets inserted.
				int index;
				
				if (isPreStats) {
					index = sb.indexOf("|");
					// An index of 0 (pipe as the first character) is treated like no pipe, so the
					// filter is appended at the end instead.
					if (index > 0)
						sb.insert(index - 1, " " + filter);
					else
						sb.append(" " + filter);
				}
				else sb.append(" " + filter);
			}
			else if (filter instanceof ArrayList) {
				int index;
				
				@SuppressWarnings("unchecked")
				ArrayList<String> filters = (ArrayList<String>)(filter);
				for (String f : filters) {
					index = sb.indexOf("|");

					// Time bounds ("earliest"/"latest") always go in the leading search before the
					// first pipe, even when a stats clause is present. Other entries go there only
					// when the search has no "stats".
					if (f.contains("earliest") || f.contains("latest") || isPreStats) {
						if (index > 0)
							sb.insert(index -1, " " + f);
						else
							sb.append(" " + f);
					}
					else
						sb.append(" " + f);
				}
			}
		}

		// Either add the countStar value as count or add the stats clause.
		String count = splunkQuery.getParameter("countStar");
		String stats = splunkQuery.getParameter("stats");
		
		// Check if stats was returned from the query.  If yes, use it, otherwise check
		// for a countStar value.  If neither exists, add a fields clause.
		if (stats != null) {
			sb.append(" | ");
			sb.append(stats);
		}
		else if (count != null) {
			sb.append(" | stats count as " + count);
		}
		else {
			// If the fields do not contain an underscore "_",
			// explicitly remove the underscore fields.
			String fields = getParam(options, "fields");
			if (fields != null && !fields.equals("*")) {
				// When the requested fields include no underscore field, the internal "_" fields
				// are removed explicitly.
				if (!fields.contains("_"))
					fields = ( " | fields " + fields + " | fields - _*" );
				else fields = ( " | fields " + fields );
			}
			else fields = " | fields *";
			sb.append(fields);
		}
		
		// Apply order clause if one is present.
		if (options.containsKey("sort")) {
			sb.append(" | ");
			sb.append(options.get("sort"));
		}
		
		String having = getParam(options, "having");
		if (having != null) {
			sb.append(" | search " + having);
		}
		
		if (options.containsKey("count")) {
			// The row count is also applied as a trailing head, in addition to the job count
			// argument.
			sb.append(" | head " + options.get("count"));			
		}
		
    	// The assembled search is stored back on the query under "full_search" before returning,
    	// so the same string is available from the query after this call.
    	splunkQuery.setParameter("full_search", sb.toString());   		

    	if (UnityDriver.DEBUG)
    		UnityDriver.debug("Splunk search query: " + sb.toString() + " " + MemoryManager.getMemoryInfo());
		return sb.toString();
	}
	
	/**
	 * Returns the list of options associated with this connection.
	 */
	public Properties getProperties() {
		return properties;
	}
	
	/**
	 * Returns the global query associated with the statement id.
	 * If no global query exists, returns null.
	 */
	@Override
	public GlobalCommand getCommand(long statementId) throws SQLException {
		SplunkExecutor gc = executors.get(statementId);
		if (gc == null) return null;
		return gc.getGlobalQuery();
	}
}
