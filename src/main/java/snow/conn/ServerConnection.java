/*
 * Connects to a ServiceNow instance over HTTPS and gives the PelveLin engine a schema and query
 * execution for it. connect fills in default properties and registers credentials. It then loads
 * the schema XML file, or builds the schema from the sys_dictionary table or from a given table
 * list, fetching table definitions in parallel. Queries run through one SNowExecutor per statement
 * id, kept in the executors map that next, getCommand and closeStatement read. A failed query is
 * retried through a virtual PelveLin connection created on first use. getRecordsBatched splits a
 * record fetch into offset windows run on a thread pool and merges the batches in request order.
 */
package snow.conn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import snow.jdbc.SNowStatement;
import snow.query.SNowBuilder;
import snow.query.SNowQuery;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceForeignKey;
import unity.annotation.AnnotatedSourceKey;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.generic.jdbc.StatementImpl;
import unity.io.FileManager;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.operators.ResultSetScan;
import unity.parser.GlobalParser;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.query.LQTree;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.util.SecureAuthenticator;
import unity.util.StringFunc;

/**
 * Bridges the ServiceNow driver to the PelveLin engine: builds or loads the global schema, runs
 * queries through per-statement SNowExecutor instances, and falls back to PelveLin when a query
 * cannot be handled directly.
 */
public class ServerConnection implements IServerConnection
{
	private String url;
	/**
	 * The same Properties object passed to connect, with defaults written into it; getUserName,
	 * buildSchema and getRecordsBatched read from it.
	 */
	private Properties properties;
	
	/**
	 * Virtual PelveLin connection, created on the first fallback and then reused by both the query
	 * and the explain fallbacks.
	 */
	private UnityConnection uconn;
	
	private SourceDatabase database;
	private GlobalSchema schema;
	private String schemaLocation;
	/**
	 * JDBC connection supplied by the caller and registered with the PelveLin connection as the
	 * source behind the schema database.
	 */
	private Connection connection;
	
	/**
	 * Holds one executor per statement id; createExecutor closes and replaces the previous one,
	 * and closeStatement removes it.
	 */
	private HashMap<Long,SNowExecutor> executors;

	/**
	 * Size of the fixed pools that fetch table definitions while the schema is built, separate
	 * from the threads property used for record batches.
	 */
	private static int MAX_THREADS = 50;
	
	public ServerConnection( String url, Connection connection )
	{
		this.url = url;
		uconn = null;
		this.connection = connection;
		executors = new HashMap<Long,SNowExecutor>();
	}
	
	@Override
	public void connect( Properties properties ) throws SQLException 
	{
		// Everything runs inside one try whose catch wraps any exception, including the
		// SQLException thrown for authentication, in a new SQLException.
		try
		{
		// The caller's Properties object is kept and changed directly, so the defaults set below
		// are visible to the caller as well.
		this.properties = properties;
		
		String user = properties.getProperty( "user" );
		if( user == null )
		{
			user = "admin";
			this.properties.setProperty( "user", user );
		}
		
		String password = properties.getProperty( "password" );
		if( password == null )
		{
			password = "admin";
			this.properties.setProperty( "password", password );
		}
		
		String batchsize = properties.getProperty( "batchsize" );
		if( batchsize == null )
			this.properties.setProperty( "batchsize", "1000" );
        
		String threads = properties.getProperty( "threads" );
		if( threads == null )
			this.properties.setProperty( "threads", "5" );
	
		
		// schemaLocation names the XML file to load from and save to; the value nosave turns off
		// both.
		schemaLocation = (String)this.properties.get( "schema" );
		if( schemaLocation == null )
			schemaLocation = "servicenow_schema.xml";
		
		// Register user name, password, and url
		
		SecureAuthenticator secure = SecureAuthenticator.getInstance();
        try {
            // Credentials are tied to the instance on port 443, and the authenticator is installed
            // as the JVM-wide default so later HTTP requests that need authentication are passed
            // to it.
            secure.register(new URL("https://" + url + ":443"), new PasswordAuthentication(user, password.toCharArray()));
            Authenticator.setDefault(secure);
        } catch (Exception e) {
            throw new SQLException("Error authenticating with ServiceNow.  Check user id and password.\n" + e);
        }     
     
		Object rebuildstr = null;
		// A tables property forces a rebuild regardless of rebuildschema; otherwise rebuildschema
		// decides, compared case-insensitively with true.
		String tables = (String)this.properties.get( "tables" );
		if( tables != null )
		{
			rebuildstr = "true";
		}
		else
		{
			rebuildstr = this.properties.get( "rebuildschema" );
		}
		
		if( rebuildstr != null && rebuildstr.toString().equalsIgnoreCase("true") )
		{
			buildSchema();
		}
		else
		{
			// Load existing schema.
			if( schemaLocation != null && !schemaLocation.equals("nosave") )
			{
				// loadSchema imports into this object, so it must exist before the call; on
				// failure it is reset to null so the build below runs.
				schema = new GlobalSchema();
				
				boolean valid = loadSchema( schemaLocation );
						
				if( !valid )
				{
					schema = null;
				}
			}
		}
		// If schema was not loaded or couldn't load, build it.
		if( schema == null )
		{
			buildSchema();
		}
		
		} catch (Exception e) { throw new SQLException( e ); }
	}

	public ResultSet getMoreResults( int request, SNowStatement statement ) throws SQLException
	{
		return null;
	}
	
	/**
	 * Runs the query in a lazily created virtual PelveLin connection that reuses this connection
	 * under the source name "servicenow". A pre-parsed query is optimized again; otherwise the SQL
	 * text is parsed from scratch.
	 */
	private ResultSet processQueryWithUnity( String sqlquery, GlobalSchema schema, GlobalQuery query ) throws SQLException
	{
		UnityDriver.debug( "Processing query in PelveLin not handled by ServiceNow." );
		
		if( uconn == null )
		{
			try {
				Class.forName( "unity.jdbc.UnityDriver" );
			} catch( ClassNotFoundException e ) {
				throw new SQLException( e );
			}
			uconn = (UnityConnection)DriverManager.getConnection("jdbc:unity://virtual", new Properties() );
		}
		 
		// The schema and the connection are set again on every call, so the shared connection uses
		// the arguments of the latest call.
		uconn.setGlobalSchema( schema );
		uconn.setConnection( "servicenow", connection );
		
		UnityStatement ustatement = (UnityStatement)uconn.createStatement();
		
		// Setup a global query for the statement
		GlobalQuery globalquery = null;
		if( query == null )
			globalquery = ustatement.parseQuery( sqlquery, true );
		else
		{
			globalquery = query;
			// A query the executor has already parsed is optimized again against the PelveLin
			// statement instead of being parsed again, and the original text is attached to it
			// again.
			globalquery = new Optimizer(globalquery, false, ustatement).optimize();
			globalquery.setQueryString( sqlquery );
		}
		
		// Execute the query.
		
		return ustatement.executeQuery( globalquery );
	}
	
	/**
	 * Returns null for null or empty text. Otherwise it adds a terminator if needed, parses the
	 * text against the schema (building the schema first when no database exists) and applies only
	 * basic optimization.
	 */
	public GlobalQuery parseQuery( String query ) throws SQLException
	{
		if( query == null || query.equals("") )
			return null;
		
		// Verify terminators
		query = StringFunc.verifyTerminator( query );
		
		// Parse the query
		GlobalSchema schema = getSchema();
		
		GlobalParser parser = new GlobalParser( false, true );
		GlobalQuery globalquery = parser.parse( query, schema );
		globalquery.setQueryString( query );
		
		Optimizer.basicOptimization( globalquery );
		return globalquery;
	}
	
	/**
	 * Synchronized so two calls for the same statement id cannot both register an executor; any
	 * earlier executor for that id is closed first, so re-executing a statement never leaves two
	 * executors under one id.
	 */
	protected synchronized SNowExecutor createExecutor( long statementid ) throws SQLException
	{
		SNowExecutor executor = executors.get( statementid );
		if( executor != null )
		{
			executor.close();
			executors.remove( statementid );
		}
		
		executor = new SNowExecutor( url, statementid );
		executors.put( statementid, executor );
		return executor;
	}

	public ResultSet executeQuery( String query, int maxRows, SNowStatement statement ) throws SQLException
	{
		// The outer catch wraps any exception, including the SQLException rethrown below and any
		// failure of the fallback, in a new SQLException.
		try
		{
		// A query consisting only of "SELECT 1" is answered locally with a single row holding the
		// integer 1, without contacting ServiceNow.
		if( query.trim().matches( "SELECT\\s+1\\s*;?" ) ) // Answer a constant test query locally
		{
			ArrayList data = new ArrayList();
			ArrayList row = new ArrayList( 1 );
			row.add( (int)1 );
			data.add( row );
			ArrayList attributes = new ArrayList( 1 );
			attributes.add( new SourceField( null,null,null,"Field1", Types.INTEGER, "INT", 4, 0, 0, 0, "", null, 0, 1, "YES") );
			String[] columns = { "Field1" };
			return new LocalResultSet( data, columns, attributes );
		}
		
		// The new executor is registered under the statement id before execution, so next and
		// getCommand can still find it when execution fails and the query is retried.
		SNowExecutor executor = createExecutor( statement.getStatementId() );
		try
		{
			return executor.execute( query, maxRows, statement, schema, this );
		}
		catch( SQLException e )
		{
			// On failure the query is retried through PelveLin, unless the statement was already
			// promoted to PelveLin, in which case the error is rethrown to avoid another attempt.
			if( statement.getStatus() != StatementImpl.UNITY_PROMOTED_QUERY )
				return processQueryWithUnity( query, schema, executor.getGlobalQuery() );
			throw e;
		}
		} catch( Exception e ) { throw new SQLException(e); }
	}

	
	/**
	 * The plan is built by translating the query into a SNowQuery; any failure on this path falls
	 * back to PelveLin's own explain of the original text.
	 */
	public ResultSet executeExplain( String query, SNowStatement statement ) throws SQLException
	{
		try {
			// Remove explain plan prefix
			String query2 = query.substring( 8 ) + ";";
		GlobalQuery globalquery = null;
		try {
			// Parsing is first tried with the second parser flag set; if that throws or yields
			// nothing, it is tried again with the flag cleared.
			globalquery = new GlobalParser( false, true ).parse( query2, schema );
		} catch( Exception e )
		{
			globalquery = null;			
		}
		if( globalquery == null )
			globalquery = new GlobalParser( false, false ).parse( query2, schema );
		
		// Perform basic non-duplicative optimization needed to decompose the query into node commands.
		Optimizer.basicOptimization( globalquery );

		// Build a single logical query tree composed of node commands found in the global query.
		LQTree lqt = globalquery.getLogicalQueryTree();

		// Build SNow query
		SNowBuilder builder = new SNowBuilder( url, lqt.getRoot() );
		// SNowBuilder turns the root of the logical tree into the ServiceNow request, and that
		// request's text becomes the SQL of a local query against the source database.
		SNowQuery snowquery = builder.toQuery();
		
		LocalQuery lq = new LocalQuery( (AnnotatedSourceDatabase)database );
		lq.setSQLQueryString( snowquery.toString() );
		
		LQNode root = lqt.getRoot();
		
		LQProjNode pnode = null;
		// Only a projection root needs its output relation built from the global query before the
		// scan copies that relation.
		if( root instanceof LQProjNode )
		{
			pnode = (LQProjNode)root;
			pnode.buildOutputRelation( globalquery );
		}
		
		// Create a scan over the result set.
		ResultSetScan scan = new ResultSetScan( lq, root );
		scan.setOutputRelation( root.getOutputRelation() );
		globalquery.setExecutionTree( scan );
		
		return StatementImpl.executeExplain( globalquery );
		
		} catch (Exception e) {
			
			// Fall back to explaining the query through PelveLin
			
			GlobalSchema gs = schema;
			 // Reuses the shared virtual connection or creates it; a schema must exist, because
			 // PelveLin explains the query against it.
			 if( uconn == null )
			      uconn = (UnityConnection)DriverManager.getConnection( "jdbc:unity://virtual", new Properties() );

			      if( gs == null )
			    	  throw new SQLException( "No schema defined." );
			      
			      uconn.setGlobalSchema( gs );
			      
      		  SourceDatabase sd;
      		  sd = database;
      		  
			  if( sd == null )
        		throw new SQLException( "ERROR: No database defined." );
        	  // Catalog and schema qualifiers are switched off on the shared database object
        	  // before PelveLin generates SQL for it.
        	  sd.setProperty("usecatalog", "false");
        	  sd.setProperty("useschema", "false");
        	  // The connection is registered under the database's own name, and the original text,
        	  // EXPLAIN prefix included, is passed to PelveLin.
        	  uconn.setConnection( sd.getDatabaseName(), connection );
			      UnityStatement impl = (UnityStatement)uconn.createStatement();
			      return impl.executeExplain(query);
		}
	}
	
/**
 * Same fallback rule as executeQuery, but for a query that was already parsed; originalquery is
 * only used as the text for the PelveLin retry.
 */
public ResultSet executePreparedQuery( GlobalQuery query, int maxRows, SNowStatement statement, String originalquery ) throws SQLException
{
	try
	{
		// As in executeQuery, a new executor replaces any earlier one for the statement; only an
		// SQLException triggers the fallback, and other exceptions are wrapped and rethrown.
		SNowExecutor executor = createExecutor( statement.getStatementId() );
		return executor.execute( query, maxRows, statement, schema, this );
	} catch( SQLException e ) {
		if( statement.getStatus() != StatementImpl.UNITY_PROMOTED_QUERY )
			return processQueryWithUnity( originalquery, schema, query );
		throw e;
	} catch( Exception e ) { throw new SQLException(e); }
}	


	@Override
	public boolean next(long statementid, Tuple tuple) throws SQLException
	{
		// Returns false when no executor exists for the id, for example after closeStatement, so
		// the caller sees the end of the data.
		SNowExecutor executor = executors.get(statementid);
		if( executor == null )
			return false;
		return executor.next( tuple );
	}

	@Override
	public boolean get( long statementid, int bookmark, Tuple data) throws SQLException
	{
		return false;
	}

	@Override
	public int getLast( long statementid ) throws SQLException
	{
		return 0;
	}

	@Override
	public void close() throws SQLException
	{
	}
	
	@Override
	public void closeStatement( long statementid ) throws SQLException
	{
		// Closing an unknown or already closed id does nothing.
		SNowExecutor executor = executors.get( statementid );
		if( executor != null )
		{
			executor.close();
			executors.remove( statementid );
		}
	}
	
	@Override
	public String getUserName()
	{
		// Reads the user from properties, which connect fills with a default when none was given,
		// so connect must run first.
		return properties.getProperty( "user" );
	}
	
	@Override
	public SourceDatabase getDatabase()
	{
		// Builds the schema on first use; any failure is swallowed and null returned, whereas
		// getSchema lets the exception through.
		if( database == null )
		{
			try
			{
				buildSchema();
			}
			catch( Exception e ) { return null; }
		}
		return database;
	}
	
	public GlobalSchema getSchema() throws SQLException
	{
		// A rebuild is triggered by a missing database, which loadSchema and buildSchema both
		// assign.
		if( database == null )
		{
			buildSchema();
		}
		
		return schema;
	}
	
	public void buildSchema() throws SQLException
	{
		// A tables property limits the schema to those tables; without it, the whole
		// sys_dictionary listing is read.
		String tables = properties.getProperty( "tables" );
		
		if( tables != null )
			UnityDriver.debug( "Building schema. Tables: " + tables );
		else
			UnityDriver.debug( "Building schema" );
		
		database = buildSourceDatabase( tables );
		
		// An existing schema object is reused, so a rebuild adds the new database to it instead of
		// replacing the schema.
		if( schema == null )
			schema = new GlobalSchema();
		
		schema.addDatabase( database );
		// Runs after addDatabase so the keys of the new database are included in the linking.
		schema.linkForeignKeysAndJoinsAll();
		// The database is saved after each build unless the location is nosave.
		if( schemaLocation != null && !schemaLocation.equals("nosave"))
		{
			saveSchema( schemaLocation );
		}
	}
	
	public SourceDatabase buildSourceDatabase( String tables ) throws SQLException
	{
		// The name servicenow matches the source name under which processQueryWithUnity registers
		// the connection.
		String dbname = "servicenow";
		
		SourceDatabase newdb = new AnnotatedSourceDatabase(
					dbname, dbname, "ServiceNow", "Orlando",
					"jdbc:snow://" + url, "snow.jdbc.SNowDriver", '"' );
		SourceDatabase database = newdb;
		database.setJavaDriverClassName( "snow.jdbc.SNowDriver" );
		database.setDatabaseId(82030000);
		
		database.setProperty( "usecatalog", false );
		database.setProperty( "useschema", false );

		// A null list reads the full dictionary; a comma-separated list is taken as given.
		if( tables == null )
		{
			buildSchemaFromDictionary( database );
		}
		else
		{
			buildSchemaFromTableList( database, tables );
		}
		return database;
	} 

	private void buildSchemaFromDictionary( SourceDatabase database ) throws SQLException
	{
		long start = System.currentTimeMillis();
		
		// Get records from dictionary
		
		Attribute[] attributes = new Attribute[] {
				new Attribute( "element", Types.VARCHAR, 0 ),
				new Attribute( "name", Types.VARCHAR, 0 ),
				new Attribute( "internal_type", Types.VARCHAR, 0 ),
				new Attribute( "reference", Types.VARCHAR, 0 ),
		};
		// Only these four columns are described, and their positions are looked up by name below
		// rather than assumed.
		Relation table = new Relation( attributes );
		
		String tablename = "sys_dictionary";
		// These columns are sent as __exclude_columns, so the dictionary request asks for the
		// records without them.
		String tablecolumns = "active,array,attributes,audit,calculation,choice,choice_field,choice_table,comments,create_roles,default_value,defaultsort,delete_roles,dependent,display,dynamic_creation,dynamic_creation_script,element_reference,foreign_database,mandatory,read_only,read_roles,reference_cascade_rule,reference_floats,reference_qual,reference_type,sizeclass,spell_check,sys_class_name,sys_created_by,sys_created_on,sys_mod_count,sys_updated_by,sys_updated_on,table_reference,text_index,u_relationship_type,unique,virtual,widget,write_roles,xml_view,sys_id";
		
		String url2 = "https://" + url + "/" + tablename + ".do?SOAP";
		
		HashMap<String,Object> parameters = new HashMap<String,Object>();
		parameters.put( "__exclude_columns", tablecolumns );
		// Ordering by name keeps all rows of one table together, which the grouping loop below
		// relies on.
		parameters.put("__order_by", "name" );
		
		ArrayList<Tuple> dictionary = getRecordsBatched( url2, tablename, parameters, table, properties );
		if( dictionary == null )
		{
			UnityDriver.debug( "Failed to retrieve ServiceNow metadata information from URL: " + url2 + "\n" +
					"Make sure that your user account has soap or soap_query permission.  See: http://wiki.servicenow.com/index.php?title=Web_Services_Security#Web_Service_User_Roles" );
			throw new SQLException( "Failed to retrieve ServiceNow metadata information from URL: " + url2 + "\n" +
					"Make sure that your user account has soap or soap_query permission.  See: http://wiki.servicenow.com/index.php?title=Web_Services_Security#Web_Service_User_Roles" );
		}
		
		UnityDriver.debug( "Time to retrieve/process sys_dictionary: " + (System.currentTimeMillis() - start ) + " from url: " + url2 );
		
		int elementid = table.getAttributeIndexByName( "element" );
		int nameid = table.getAttributeIndexByName( "name" );
		int typeid = table.getAttributeIndexByName( "internal_type" );
		int referenceid = table.getAttributeIndexByName( "reference" );
		
		// Process the dictionary records.
		
		String currenttable = "";
		LinkedHashMap tables = new LinkedHashMap();
		AnnotatedSourceKey pk = null;
		ArrayList foreignkeys = new ArrayList();
		
		UnityDriver.debug( "Number of rows to process: " + dictionary.size() );
		
		// Table definitions are fetched on up to MAX_THREADS pool threads while the dictionary is
		// still being walked.
		ExecutorService pool = Executors.newFixedThreadPool(MAX_THREADS);
		
		// NOTE: THE BELOW REQUIRES THAT THE DICTIONARY BE SORTED BY TABLE NAME!!
		for( int i = 0; i < dictionary.size(); i++ )
		{
			Tuple tuple = dictionary.get( i );
			
			String tablename2 = tuple.getString( nameid );
			if( tablename2 == null )
				continue;
			
			// Process table information.  NOTE: ASSUMES SORTED ORDER OF DICTIONARY TABLE.
			if( currenttable != null && !currenttable.equals( tablename2 ) )
			{
				// The empty start value means no group has been collected yet, so nothing is
				// submitted on the first row.
				if( !currenttable.equals( "" ) )
				{
					// Request the completed table's definition
					String url1 = "https://" + url + "/" + currenttable + ".do?WSDL";
					pool.execute( new RequestThread( database, currenttable, url1, tables, pk, foreignkeys ) );
				}
				
				// New objects are made instead of clearing the old ones, because the submitted
				// task still holds references to the previous key and list.
				pk = null;
				foreignkeys = new ArrayList();
				
				currenttable = tablename2;
			}
			
			// Process field

			String fieldname = tuple.getString( elementid );
			String fieldtype = tuple.getString( typeid );
			// Rows missing the field name or type are skipped before any key is recorded; the
			// table change above has already been handled for them.
			if( fieldname == null || fieldtype == null )
			{
				continue;
			}
			
			SourceField sourcefield = new AnnotatedSourceField();
			sourcefield.setColumnName( fieldname );
			
			int datatype = Types.VARCHAR;
			
			String fieldtype1 = fieldtype.toLowerCase();
			
			// Primary key
			if( fieldtype1.contains("guid") || fieldtype1.contains("sys id") )
			{
				datatype = Types.VARCHAR;
				ArrayList<SourceField> fkcolumns1 = new ArrayList<SourceField>();
				fkcolumns1.add( sourcefield );
				pk = new AnnotatedSourceKey( fkcolumns1, 1, "PK_" + tablename2 );
			}
			// Foreign Key
			else if( fieldtype1.contains( "reference" ) )
			{
				datatype = Types.VARCHAR;
				ArrayList<String> pkcolumns = new ArrayList<String>();
				pkcolumns.add( fieldname );
				ArrayList<SourceField> pkcolumns1 = new ArrayList<SourceField>();
				pkcolumns1.add( sourcefield );
				
				String pktable = tuple.getString( referenceid );
				AnnotatedSourceForeignKey fk = new AnnotatedSourceForeignKey( null, pkcolumns1, pkcolumns, "FK_" + pktable + "_" + fieldname, pktable );
				foreignkeys.add( fk );
			}
			
			// Every field, key or not, is typed VARCHAR.
			sourcefield.setDataTypeName( Attribute.getTypeName(datatype) );
			sourcefield.setDataType( datatype );
			sourcefield.setTableName( tablename2 );
			SourceField.setSizeByType( sourcefield, 10000000 );
		}
		
		// The last group has no following name change, so it is submitted here.
		if( currenttable != null && !currenttable.equals("") )
		{
			String url3 = "https://" + url + "/" + currenttable + ".do?WSDL";
			pool.execute( new RequestThread( database, currenttable, url3, tables, pk, foreignkeys ) );
		}
		
		// shutdown lets the queued tasks finish, and the loop spins until all of them have ended,
		// so tables is complete before it is checked and stored.
		pool.shutdown();
				
		// Wait until all threads are finished
				while (!pool.isTerminated()) {
				}

		// An empty map after all tasks have ended means no table definition was obtained, and this
		// is reported as an error.
		if( tables.size() == 0 )
			throw new SQLException(	"Failed to retrieve ServiceNow metadata (no tables returned) information from URL: " + url2 );
		
		// Set all of the tables that will be linked together and returned to unity
		
		database.setSourceTables( tables );
		
		UnityDriver.debug( "Number of tables: " + tables.size() );
		UnityDriver.debug( "Schema extraction time: " + (System.currentTimeMillis() - start ) );
	}
	
	private void buildSchemaFromTableList( SourceDatabase database, String tables )
	{
		long start = System.currentTimeMillis();
		
		// Names are split on commas, with the surrounding whitespace dropped: "incident , problem"
		// gives incident and problem.
		List<String> tablenames = Arrays.asList(tables.split("\\s*,\\s*"));
		LinkedHashMap tables2 = new LinkedHashMap();
		
		ExecutorService pool = Executors.newFixedThreadPool(MAX_THREADS);
	      
		AnnotatedSourceKey pk = null;
		ArrayList foreignkeys = new ArrayList();
		
		UnityDriver.debug( "Number of tables to process: " + tablenames.size() );
		
		// Get record table list for database
		for( int i = 0; i < tablenames.size(); i++ )
		{
			// Get table name and setup the source table
			
			String tablename = tablenames.get( i );
			// Each listed table gets a primary key on a VARCHAR sys_id column and an empty foreign
			// key list, since no dictionary is read on this path.
			AnnotatedSourceKey pk2 = null;
			ArrayList foreignkeys2 = new ArrayList();
			
			// Process field
			
			SourceField sourcefield = new AnnotatedSourceField();
			sourcefield.setColumnName( "sys_id" );
						
			int datatype = Types.VARCHAR;
			
			ArrayList<SourceField> fkcolumns1 = new ArrayList<SourceField>();
			fkcolumns1.add( sourcefield );
			pk2 = new AnnotatedSourceKey( fkcolumns1, 1, "PK_" + tablename );
			
			sourcefield.setDataTypeName( Attribute.getTypeName(datatype) );
			sourcefield.setDataType( datatype );
			sourcefield.setTableName( tablename );
			SourceField.setSizeByType( sourcefield, 10000000 );
					
			String url3 = "https://" + url + "/" + tablename + ".do?WSDL";
			// Each task gets its own key and list, and the definitions it obtains go into tables2.
			pool.execute( new RequestThread( database, tablename, url3, tables2, pk2, foreignkeys2 ) );
		}

		pool.shutdown();
		 
		// Wait until all threads are finished 
		while (!pool.isTerminated()) {
		}
		
		// The map is stored as it is, even when empty.
		database.setSourceTables( tables2 );
		
		UnityDriver.debug( "Schema build time: " + (System.currentTimeMillis() - start ) );

	}
	
	@Override
	public void setFetchSize( int fetchsize, int option )
	{
	}
	
	public void saveSchema( String schemalocation ) throws SQLException
	{
		// A null location is ignored; only the source database, not the whole global schema, is
		// exported.
		if( schemalocation == null )
			return;
		
			// Save the schema as XML
			File file;
			try {
				file = new File( schemalocation );
				database.exportXML( file );
			} catch( IOException e ) {
				throw new SQLException( "Error while saving schema to file: " + e );
			}
	}
	
	/**
	 * Requires schema to be non-null. On any failure, including a missing or malformed file, it
	 * returns false instead of throwing, so connect can fall back to building the schema.
	 */
	public boolean loadSchema( String schema_path ) throws SQLException
	{
		InputStream is = null;
		
		try {
			is = FileManager.openInputFile( schema_path );
			database = schema.importSchema( is );
			
			schema.addDatabase( database );
			schema.linkForeignKeysAndJoinsAll();
			return true;
		} catch (Exception e) { 
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {}
			}
		}
	}
	
	public static ArrayList<Tuple> getRecords(
			String url, String tablename,
			HashMap<String,Object> parameters,
			Relation table,
			Properties properties ) throws SQLException
	{
		return null;
	} 

	/**
	 * Falls back to 5 when threads is missing or is not an integer: "abc" gives 5, while "8" gives
	 * 8.
	 */
	public static int getThreads( Properties properties )
	{
		Object threadsobj = properties.get( "threads" );
		if( threadsobj == null )
			return 5;
		try {
			return Integer.parseInt( threadsobj.toString() );
		} catch( Exception e ) { return 5; }
	}
	
	/**
	 * Fetches records up to the predicate limit in windows of batchsize rows, starting at the
	 * predicate offset, with at most threads requests counted as running. With batchsize 1000,
	 * offset 0 and limit 2500, the windows 0-1000, 1000-2000 and 2000-3000 are requested, and
	 * issuing stops once the offset reaches 3000.
	 */
	public static ArrayList<Tuple> getRecordsBatched(
			String url, String tablename,
			HashMap<String,Object> predicates,
			Relation table,
			Properties properties ) throws SQLException
	{
		HashMap<String,Object> parameters2 = new HashMap<String,Object>();
		parameters2.putAll( predicates );
		// Window keys from the caller are removed because each batch sets its own __first_row and
		// __last_row below; limit and offset are still read from the original predicates.
		parameters2.remove("__limit");
		parameters2.remove("__last_row" );
		
		// Get threads
		
		int threads = getThreads(properties);
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		
		// Perform this in a parallel thread request.
		
		ArrayList threadlist = new ArrayList<ServiceNowRetrieveDataThread>();

		int running = 0;
		int maxthreads = threads;
		boolean moreresults = true;
		boolean done = false;
		
		// Set limit and batchsize
		
		int batchsize = SNowQuery.getBatchSize( properties );
		int limit = SNowQuery.getLimit( predicates );
		int offset = SNowQuery.getOffset( predicates );
		
		int limit2 = limit;
		int batchsize2 = batchsize;
		
		while( !done )
		{
			if( moreresults && running < maxthreads )
			{
				HashMap<String,Object> parameters = new HashMap<String,Object>();
				// Each batch gets its own copy of the parameters, since the tasks run at the same
				// time.
				parameters.putAll( parameters2 );
				parameters.put("__first_row", ""+offset );
				parameters.put( "__last_row", "" + (batchsize2+offset) );
				
				ServiceNowRetrieveDataThread thread = new ServiceNowRetrieveDataThread( url, tablename, parameters, table, properties, url + " Parameters: " + parameters );
				threadlist.add( thread );
				
				pool.execute( thread );
				running++;
				// offset advances by batchsize whether or not earlier batches have returned, so
				// consecutive windows do not overlap.
				offset += batchsize;
				
				if( offset >= limit2 )
					moreresults = false;
			}
			
			// If there are more results available, check the running threads and continue.
			if( moreresults )
			{
				// While more windows remain, a finished batch frees a slot: RESULTS_READY is
				// marked COMPLETE so it is counted down only once, and an empty or failed batch
				// stops further windows.
				Thread.yield();
				// Check each thread for completion
				for( int i = 0; i < threadlist.size(); i++ )
				{
					ServiceNowRetrieveDataThread thread = (ServiceNowRetrieveDataThread)threadlist.get(i);
					ServiceNowRetrieveDataThread.Status status = thread.getStatus();
					if( status == ServiceNowRetrieveDataThread.Status.RESULTS_READY )
					{
						thread.setStatus( ServiceNowRetrieveDataThread.Status.COMPLETE );
						running--;
						continue;
					}
					else if( status == ServiceNowRetrieveDataThread.Status.NO_RESULTS ||
							status == ServiceNowRetrieveDataThread.Status.ERROR )
					{
						moreresults = false;
						continue;
					}
				}
			}
			else
			{
				// Once no more windows will be issued, the pool is shut down and the loop spins
				// until every batch task has ended, so all statuses are final.
				pool.shutdown();
				
				// Wait until all threads are finished 
				while (!pool.isTerminated()) {
				}
				break;
			}
		}
		
		// Combine all results from async tasks
		
		ArrayList data = new ArrayList<Tuple>();
		// Results are joined in request order, which is offset order. A batch still in
		// RESULTS_READY was never polled but holds data, an empty batch adds nothing, and the
		// first failed batch in that order raises its error.
		for( int i = 0; i < threadlist.size(); i++ )
		{
			ServiceNowRetrieveDataThread thread = (ServiceNowRetrieveDataThread)threadlist.get(i);
			if( thread.getStatus() == ServiceNowRetrieveDataThread.Status.COMPLETE || thread.getStatus() == ServiceNowRetrieveDataThread.Status.RESULTS_READY )
			{
				ArrayList result = thread.getResults();
				if( result != null )
					data.addAll( result );
			}
			else if( thread.getStatus() == ServiceNowRetrieveDataThread.Status.ERROR )
			{
				throw new SQLException( thread.getError() );
			}
		}
		
		return data;
	}
	
	public Properties getProperties() { return properties; }
	
	/**
	 * Returns the global query of the statement's current executor, or null when none is
	 * registered.
	 */
	@Override
	public GlobalCommand getCommand( long statementid ) throws SQLException {
		SNowExecutor executor = executors.get(statementid);
		if( executor == null )
			return null;
		return executor.getGlobalQuery();
	}
}
