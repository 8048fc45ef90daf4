package unity.query;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceView;
import unity.engine.Attribute;
import unity.io.FileManager;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityPreparedStatement;
import unity.jdbc.UnityResultSet;
import unity.jdbc.UnityStatement;
import unity.util.StringFunc;

/**
 * Evaluates an optimized query, that was returned from the optimizer.
 */
public class Evaluator { 
    protected GlobalQuery globalQuery;
    private GlobalUpdate globalUpdate;
    
    /**
     * Constructor for query.
     */
    public Evaluator(GlobalQuery globalQuery) {
        this.globalQuery = globalQuery;
    }

    /**
     * Constructor for update.
     */
    public Evaluator(GlobalUpdate globalUpdate) {
        this.globalUpdate = globalUpdate;
    }

    /**
     * Returns the global query (or update) associated with this evaluator.
     */
    public GlobalCommand getCommand() {
        // Only one of the two fields is set by a constructor. The query is checked first.
        if (globalQuery != null)
            return globalQuery;
        else
            return globalUpdate;
    }

    /**
     * Executes a query.
     * @return UnityResultSet
     */
    public UnityResultSet execute(UnityStatement statement, UnityConnection con, int type, int concurrency, int holdability, int arrayMax) throws SQLException {

        // With more than one local query, each runs on its own thread and this method does not
        // wait for them. With one, it runs on the calling thread. With none, nothing runs. In
        // every case a result set over the global query is returned.
        ArrayList localQueries = globalQuery.getLocalQueries();
        
        int size = localQueries.size();
        if(size > 1){
            // Only the single-query path passes on the result set type and concurrency.
            executeLocalQueries(localQueries, globalQuery);
        }
        else if(size == 1) {
            LocalQuery lq = (LocalQuery)localQueries.get(0);
            lq.setResultSetType(type);
            lq.setResultSetConcurrency(concurrency);
            
            lq.execute(con);
        }
        return new UnityResultSet(statement, globalQuery, type);
    }
    
    /**
     * Execute a query
     * @param q query to be executed
     */
    public static Thread executeLocalQuery(LocalQuery q,GlobalQuery g) {
        // The thread is started before it is returned, so callers only track it.
        QueryThread qt = new QueryThread(q,g);
        Thread t = new Thread(qt);
        t.start();
        return t;
    }


    /**
     * Execute an arraylist of local queries.
     * @param localqueries an arraylist of local queries to be executed
     */
    public static void executeLocalQueries(ArrayList<LocalQuery> localqueries,GlobalQuery g) {
        
        Thread[] work = new Thread[localqueries.size()];
        int i = 0;
        for(LocalQuery lq : localqueries){  
            work[i] = executeLocalQuery(lq,g);
            // Each local query keeps its own thread, so later code can reach the running work
            // through the query.
            lq.setExecutionThread(work[i++]);
        }
    }

    /**
     * Executes an update.
     * @return number of rows affected
     */
    public int executeUpdate(UnityConnection con, UnityStatement statement) throws SQLException {
        
        // CREATE VIEW is treated like multiDB statement
        if (globalUpdate.getType() == 50)
            return executeCreateViewMultiDB(con, statement);
        
        // Without global subqueries a statement needs exactly one target database and is sent to
        // it as plain SQL.
        if (!globalUpdate.hasGlobalSubQuery()) { // there are no subqueries in this statement - it is single database or no databases 
            if (globalUpdate.getDatabase() == null)
                globalUpdate.setDatabase(findTableDatabase(con.getGlobalSchema()));
            if (globalUpdate.getDatabase() == null)
                throw new SQLException(UnityDriver.i18n.getString("Evaluator.NoUpdate"));

            // special handling for prepared statments with lobs
            if ((statement instanceof UnityPreparedStatement) && ((UnityPreparedStatement)statement).isHasBlob()) {
                return executePreparedStatement(con, statement);
            }
                
            Statement s = con.getConnection(globalUpdate.getDatabase().getDatabaseName()).createStatement();

            int result = 0;
            String sqlStatement = globalUpdate.getSqlStmt();
            UnityDriver.debug(sqlStatement);

            // 0: no generated keys, 1: generated keys, 2: column indexes, 3: column names
            int autoGenType = statement.getAutoGeneratedKeysType();
            // Generated keys are requested, and handed back to the statement, only when a key type
            // other than 0 is set.
            if (autoGenType == 0) {
                try {
                    result = s.executeUpdate(sqlStatement);
                } finally {
                    s.close();
                }
            } else {
                // s stays open while the keys are read; the statement closes it with its next
                // execution or its close.
                try {
                    if (autoGenType == 1)
                        result = s.executeUpdate(sqlStatement, Statement.RETURN_GENERATED_KEYS);
                    else if (autoGenType == 2)
                        result = s.executeUpdate(sqlStatement, statement.getColumnIndexes());
                    else if (autoGenType == 3)
                        result = s.executeUpdate(sqlStatement, statement.getColumnNames());
                    statement.setGeneratedKeys(s.getGeneratedKeys());
                } catch (SQLException e) {
                    s.close();
                    throw e;
                }
            }
            return result;
            
        } else if (globalUpdate.getType() == 22) { // there are subquery(s) in this insert statement
            return executeInsertMultiDB(con, statement);
            
        } else if (globalUpdate.getType() == 26) { // there are multiple-row value(s) in this insert statement
            return executeInsertMulti(con, statement);

        } else if (globalUpdate.getType() == 20) { // there are subquery(s) or multi-databases in this delete statement
            return executeDeleteMultiDB(con, statement);
        
        } else if (globalUpdate.getType() == 21) { // there are subquery(s) or multi-databases in this update statement
            return executeUpdateMultiDB(con, statement);
            
        } else 
            throw new SQLException(UnityDriver.i18n.getString("Evaluator.NoSupport"));
    }
    

    /**
     * Builds the view from the original statement text and records it as a table of a database
     * named "unity", so the view survives through the exported XML schema. Always returns 0
     * because no rows are affected.
     */
    /**
     * CREATE INDEX, DROP TABLE and DROP INDEX name their table only as text: the database of
     * that table is the target. Returns null if the table is not found once in the schema.
     */
    private AnnotatedSourceDatabase findTableDatabase(GlobalSchema schema) {
        LQNode root = globalUpdate.getPlan().getLogicalQueryTree().getRoot();
        String table = null;
        if (root instanceof LQCreateIndexNode)
            table = ((LQCreateIndexNode) root).getTableName();
        else if (root instanceof LQDropIndexNode)
            table = ((LQDropIndexNode) root).getTableName();
        else if (root instanceof LQDropNode)
            table = ((LQDropNode) root).getName();
        if (table == null || schema == null)
            return null;
        ArrayList tables = schema.findTable(StringFunc.divideId(table.trim()));
        if (tables == null || tables.size() != 1)
            return null;
        return (AnnotatedSourceDatabase) ((unity.annotation.SourceTable) tables.get(0)).getParentDatabase();
    }

    private int executeCreateViewMultiDB(UnityConnection con, UnityStatement statement) throws SQLException {
        globalUpdate.getSubQuery();
        
        
        //Add to prexisting 'unity' database if exists, otherwise create and add to DBs 
        GlobalSchema schema = con.getGlobalSchema();
        // Views are kept in one shared "unity" database entry; it is created and added to the
        // schema only the first time a view is defined.
        AnnotatedSourceDatabase asd = schema.getDB("unity");
        
        if (asd == null){
    		asd = new AnnotatedSourceDatabase(
    							"unity", 
    							"unity", // "nothing" file 
    							"PelveLin",
    							unity.jdbc.UnityDriver.getVersion(),
    							"", //no userName
    							"",
    							'"');
    		// The entry must have a schema file name before it can be exported below.
    		asd.setSchemaFile("unity.xml");
            schema.addDatabase(asd);
        }
            
        
        LQCreateViewNode cvn = (LQCreateViewNode) globalUpdate.getPlan().getLogicalQueryTree().getRoot();
        String viewName = cvn.getViewName();
        
        //Check to see if a table with this name already exists
        if (asd.getTable(viewName) != null)
        	throw new SQLException("ERROR: View already exists: " + viewName);
        
        HashMap map = new HashMap();
        // locate the AS keyword as a whole word, not inside a name
        Matcher asMatcher = Pattern.compile("\\bas\\b").matcher(globalUpdate.getStatement().toLowerCase());
        int indexas = asMatcher.find() ? asMatcher.start() : -1;
        // The offset of 2 skips the two letters of AS. For "create view v as select 1", AS starts
        // at index 14 and the view SQL is " select 1".
        String sql = globalUpdate.getStatement().substring(indexas+2);
        
        ArrayList viewFields = cvn.getViewFields();
        
    	SourceView sto = new SourceView(null, // primaryKey
                "unity", // schema name
                viewName, // table name
                "",// tableremarks,
                map,// mappings
                sql); // sql query
        
    	// Ordinal positions start at 1, so j runs from 1 and the list is read at j-1.
    	for (int j=1; j<=viewFields.size(); j++){
    		GQFieldRef lfr = (GQFieldRef)viewFields.get(j-1);
    		
    		AnnotatedSourceField asf = lfr.getField();

    		// A field with no source gets a fresh field. Otherwise a new field is built from the
    		// source field, and only that new field is renamed and given a new table.
    		if(asf==null)
    			asf = new AnnotatedSourceField(); 
    		else
	    		asf = new AnnotatedSourceField(asf);
    		
    		asf.setColumnName(((GQFieldRef)viewFields.get(j-1)).getName());
    		asf.setTableName(viewName);
	    	asf.setTableSchema("unity");
	    	asf.setTableCatalog(null);
	    	asf.setOrdinalPosition(j);	
	    	sto.addField(asf);	    
	    	asf.setParentTable(sto);
	    
    	}
    
        sto.setParentDatabase(asd);
        // The view is attached to its parent database, that database's table list and the schema's
        // table identifiers, so lookups by name can find it.
        asd.addTable(sto);
        schema.addTableIdentifiers(sto);
        
        // Save changes out to an XML file
        try {
			// The database file and the schema source list are both written. Any failure is only
			// logged, and the view stays in the in-memory schema anyway.
			String xml_file = FileManager.getSourcesPath(schema.getSourcesURL(), asd.getSchemaFile());
			
			File f = new File(xml_file);
			asd.exportXML(f);
			 
			xml_file = UnityDriver.getURLFilePath(schema.getSourcesURL());
			schema.exportSources(xml_file);
		} catch (Exception e) { 
			UnityDriver.debug("Failed to update schema containing view");
		}
        
        return 0;
    }
    
    
    /**
     * Runs a single-database update whose stream values were left as '!!BLOB!!' markers in the
     * SQL. Each marker is replaced by a JDBC placeholder.
     */
    private int executePreparedStatement(UnityConnection con, UnityStatement statement) throws SQLException {

        Connection conn = con.getConnection(globalUpdate.getDatabase().getDatabaseName());
        
        String statementStr = globalUpdate.getSqlStmt().replaceAll("'!!BLOB!!'", "?");
    	UnityPreparedStatement upsmt = (UnityPreparedStatement)statement;

        PreparedStatement pst = conn.prepareStatement(statementStr);
        try {
        
        ArrayList parameters = upsmt.getParameters();
        
        // Only stream-type parameters are bound. paramNum counts only those, so the n-th stream
        // parameter fills the n-th placeholder made from the markers.
        int paramNum = 0;
        for (int i = 0; i < parameters.size(); ++i) {
        	UnityPreparedStatement.Parameter p = (UnityPreparedStatement.Parameter)parameters.get(i);
        	int type = p.getType();
        	
        	if (Attribute.isStreamType(type)) {
                paramNum++;
        		long len = p.getLength();
        		if (type == Types.VARBINARY) {

        			// A length of 0 selects the overload without a length, so the driver reads the
        			// stream to its end.
        			if (len == 0)
        				pst.setBinaryStream(paramNum, (InputStream)p.getObjValue());
        			else
        				pst.setBinaryStream(paramNum, (InputStream)p.getObjValue(), len);
        			
        		} else if (type == Types.BLOB) { 
        			if (len == 0)
        				pst.setBlob(paramNum, (InputStream)p.getObjValue());
        			else
        				pst.setBlob(paramNum, (InputStream)p.getObjValue(), len);
        			
        		} else if(type == Types.CLOB) {
        			if (len == 0) 
        				pst.setClob(paramNum, (Reader)p.getObjValue());
        			else 
        				pst.setClob(paramNum, (Reader)p.getObjValue(), len);
        			
        		} else if (type == Types.LONGVARCHAR) {
        				
        			if (len == 0)
        				pst.setCharacterStream(paramNum, (Reader)p.getObjValue());
        			else 
        				pst.setCharacterStream(paramNum, (Reader)p.getObjValue(), len);
        		
        		}
        		
            }
        	
        }
    	
        return pst.executeUpdate();
        } finally {
            pst.close();
        }
    }

    /**
     * Handle inserts that have one or more subqueries within the insert 
     */
    private int executeInsertMultiDB(UnityConnection con, UnityStatement statement) throws SQLException {
        // This gets a single subquery.
        GlobalQuery sq = globalUpdate.getSubQuery();

        // The subquery is optimized and run as a normal global query. Its columns, in order,
        // become the VALUES of each inserted row.
        sq = new Optimizer(sq, false, statement).optimize();
        
        Evaluator e = new Evaluator(sq);
        sq.setConnection(con);
        UnityResultSet rs = e.execute(statement, con, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, 0, Integer.MAX_VALUE);
        
        // We now have to build up an insert statement.
        // The first step is get the metadata for this insert
        
        ResultSetMetaData metaData = rs.getMetaData();
        int count = metaData.getColumnCount();
            
        Connection c = null;
        int updateCount = 0;

        try {
            c = con.getConnection(globalUpdate.getDatabase().getDatabaseName());
            // We have to do this so that the following statements are 
            // gathered together in the same transaction
            c.setAutoCommit(false);
            
            // One placeholder per subquery column: with 3 columns this gives "... VALUES (?, ?,
            // ?)".
            String pStatementBase = globalUpdate.generateBaseSQL() + " VALUES (?";
            StringBuffer pStatementBaseBuffer = new StringBuffer(200);
            pStatementBaseBuffer.append(pStatementBase);
            for(int i = 2; i <= count; i++){
                pStatementBaseBuffer.append(", ?");
            }
            pStatementBaseBuffer.append(")");
            
            PreparedStatement po = c.prepareStatement(pStatementBaseBuffer.toString());
            try {
            // Start the insertion transaction

            
            // Heimdall statements get their status set to 1
            if(po.getClass().toString().contains("Heimdall")) {
                // The statement class is only known at run time, so setStatus is called by
                // reflection. If that call fails it is logged and the insert goes on.
                Class<?> clazz = po.getClass();
                try {
                    Method m = clazz.getMethod("setStatus", Integer.TYPE);
                    m.invoke(po, 1);
                } catch (Exception e2) {
                    UnityDriver.debugException(e2);
                }
            }
            
            // Get the rows, one at a time
            while (rs.next()) {
                // Now get the fields for the current row and assign them
                // to parameters

                for (int x = 1; x <= count; x++) {
                    int ftype = metaData.getColumnType(x);
                    Object fieldContent = rs.getObject(x);

                    // try progressively less specific ways of setting the parameter
                    boolean stmtUsed = false;
                    // Parameters are set by trying less specific calls in turn: setObject with the
                    // column type, then setObject alone, then a string or a VARCHAR null. Each
                    // step runs only if the one before it threw. An unknown type skips the typed
                    // attempt.
                    if(ftype != Attribute.TYPE_UNKNOWN) {
                        try {
                            po.setObject(x, fieldContent, ftype);
                            stmtUsed = true;
                        }
                        catch(Exception exces) {
                            UnityDriver.debug("First exception: " + exces);
                        }
                    }
                    if(!stmtUsed) {
                        try {
                            po.setObject(x, fieldContent);
                            stmtUsed = true;
                        }
                        catch(Exception exces) {
                            UnityDriver.debug("Second exception: " + exces);
                        }
                    }
                    if(!stmtUsed) {
                        try {
                            if(fieldContent != null) {
                                po.setString(x, fieldContent.toString());
                             }   
                            else {
                                po.setNull(x, java.sql.Types.VARCHAR);
                             }   
                            stmtUsed = true;
                        }
                        catch(Exception exces) {
                            UnityDriver.debug("Third exception: " + exces);
                         }
                    }
             }

                // One row is inserted per subquery row. The counts are summed into the total
                // returned.
                updateCount += po.executeUpdate();
            }
            } finally {
                po.close();
            }

            // All rows are committed together. On an SQLException every inserted row is rolled
            // back, and auto-commit is restored in the finally block either way.
            c.commit();
        } catch(SQLException insertSQLException) {
            if(c != null)
                c.rollback();
            // Routine cleanup will take care of the rest during the finally
            // phase.
            throw new SQLException(insertSQLException.toString());
        } finally {
            if(c != null) {
                c.setAutoCommit(true);
            }
        }
        return updateCount;
    }

    /**
     * Handles inserts that consist of multiple-row expressions in the value list.
     */
    private int executeInsertMulti(UnityConnection con, UnityStatement statement) throws SQLException {

        Connection c = null;
        int updateCount = 0;

        try {
            c = con.getConnection(globalUpdate.getDatabase().getDatabaseName());
            // We have to do this so that the following statements are 
            // gathered together in the same transaction
            c.setAutoCommit(false);
            
            String pStatementBase = globalUpdate.generateBaseSQL() + " VALUES (?";
            StringBuffer pStatementBaseBuffer = new StringBuffer(200);
            pStatementBaseBuffer.append(pStatementBase);

            LQInsertNode updateNode = (LQInsertNode) globalUpdate.getPlan().getLogicalQueryTree().getRoot();
            // The placeholder count is the number of insert fields. Every value row is read by the
            // same count.
            int insertCount = updateNode.getInsertFields().size();
            
            for(int i = 2; i <= insertCount; i++){
                pStatementBaseBuffer.append(", ?");
            }
            pStatementBaseBuffer.append(")");
            
            PreparedStatement po = c.prepareStatement(pStatementBaseBuffer.toString());
            try {

            // Heimdall statements get their status set to 1
            if(po.getClass().toString().contains("Heimdall")) {
                Class<?> clazz = po.getClass();
                try {
                    Method m = clazz.getMethod("setStatus", Integer.TYPE);
                    m.invoke(po, 1);
                } catch (Exception e2) {
                    UnityDriver.debugException(e2);
                }
            }
            
            for(ArrayList valueRow: updateNode.getInsertRows()){
                // Now get the fields for the current row and assign them
                // to parameters

                for (int x = 1; x <= insertCount; x++) {
                    LQExprNode valueNode = (LQExprNode) valueRow.get(x-1);
                    Object fieldContent = valueNode.getContent();
                    // NULL, a negative number or a typed literal (DATE '...') is not a plain
                    // literal: its value is computed.
                    if (valueNode.getType() != LQTreeConstants.LQ_TEXT && valueNode.getType() != LQTreeConstants.LQ_NUMBER && valueNode.getType() != LQTreeConstants.LQ_DECIMAL
                            || "NULL".equals(fieldContent))
                        fieldContent = valueNode.buildExpression(null, new Attribute(), null, null, null).evaluate(null);
                    if (fieldContent != null) {
                        if(fieldContent instanceof String){
                            // Quotes around string literals are stripped and doubled single quotes
                            // are undone, so 'O''Brien' is bound as O'Brien.
                            fieldContent = StringFunc.removeQuotes(fieldContent.toString()).toString().replaceAll("''", "'");
			}
                    }                                        
                    
                    // Types are looked up by position in the insert field list, which matches the
                    // value order in each row.
                    int ftype = updateNode.getFieldType(x-1); // field types are in insert order
                    boolean stmtUsed = false;
                    if(ftype != Attribute.TYPE_UNKNOWN) {
                        try {
                            // using setObject(int, Object, int) here
                            po.setObject(x, fieldContent, ftype);
                            stmtUsed = true;
                        }
                        catch(Exception exces) {
                            UnityDriver.debug("First exception: " + exces);
                        }
                    }
                    if(!stmtUsed) {
                        try {
                            // using setObject(int, Object) here - can throw SQLException
                            po.setObject(x, fieldContent);
                            stmtUsed = true;
                        }
                        catch(Exception exces) {
                            UnityDriver.debug("Second exception: " + exces);
                        }
                    }
                    if(!stmtUsed) {
                        try {
                            if(fieldContent != null) {
                                // using setString(int, String) here - can throw SQLException
                                po.setString(x, fieldContent.toString());
                             }   
                            else {
                                // using setNull(index, java.sql.type.Types) here
                                po.setNull(x, java.sql.Types.VARCHAR);
                             }   
                            stmtUsed = true;
                        }
                        catch(Exception exces) {
                            UnityDriver.debug("Third exception: " + exces);
                         }
                    }
                    
                    // This last attempt binds a BigDecimal, and only for DECIMAL fields. For any
                    // other type it does nothing but still marks the parameter as handled.
                    if (!stmtUsed) {
                        try {
                            if (fieldContent != null) {

                                if (ftype == java.sql.Types.DECIMAL) { 
                                    po.setBigDecimal(x, new BigDecimal(fieldContent.toString()));
                                }
                            }
                            stmtUsed = true;
                        } catch (Exception exces) {
                            UnityDriver.debug("Third exception: " + exces);
                        }
                    }
             }

                updateCount += po.executeUpdate();
            }
            } finally {
                po.close();
            }

            c.commit();
        } catch(SQLException e1) {
            if(c != null)
                c.rollback();
            // Routine cleanup will take care of the rest during the finally
            // phase.
            throw new SQLException(e1.toString());
        } finally {
            if(c != null) {
                c.setAutoCommit(true);
            }
        }
        return updateCount;
    }

    /**
     * Runs a subquery and returns its first column as an SQL list. With values 1, 2 and 3 the
     * result is "(1, 2, 3)". An empty result gives "()". Columns after the first are ignored.
     */
    private String getSubqueryResults(GlobalQuery sq, UnityConnection con, UnityStatement statement) throws SQLException {
        sq = new Optimizer(sq, false, statement).optimize();
        
        Evaluator e = new Evaluator(sq);
        sq.setConnection(con);
        UnityResultSet rs = e.execute(statement, con, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, 0, Integer.MAX_VALUE);
            
        // build a parenthesized, comma-separated list of the first column's values
        StringBuffer sb = new StringBuffer(20000);
        sb.append("(");
        // The first value is written on its own so that the separator goes only between values.
        if (rs.next()) {
            sb.append(StringFunc.formatSQLValue(rs.getObject(1)));
        }
            
        for (; rs.next();) {
            sb.append(", ");
                
            sb.append(StringFunc.formatSQLValue(rs.getObject(1)));
        }
            
        sb.append(')');
        return sb.toString();
    }    
    
    /**
     * Handles deletes that consist of when there are are subqueries or more than one database.
     */
    // subqueries are substituted into the delete and passed to the DB as one query
    private int executeDeleteMultiDB(UnityConnection con, UnityStatement statement) throws SQLException {

        int updateCount = 0;

        try {
            // get the query, evaluate it and replace the values
            ArrayList subqueries = globalUpdate.getSubQueries();
        
            // Collect the results of the subqueries. The results are typed and collected in an array
            String[] sqResults = new String[subqueries.size()];
        
            int sqEntry = 0;
            for (ListIterator currentSubQuery = subqueries.listIterator(); currentSubQuery.hasNext();) {
                GlobalQuery sq = (GlobalQuery) currentSubQuery.next();
                sqResults[sqEntry] = getSubqueryResults(sq, con, statement);
                sqEntry++;
            }
            globalUpdate.substituteResults(sqResults);
            
            String uStr = globalUpdate.generateSQL();
            UnityDriver.debug("Executing: " + uStr);
            
            Statement pStatement = con.getConnection(globalUpdate.getDatabase().getDatabaseName()).createStatement();
            // Any failure, checked or not, is rethrown as an SQLException carrying only the
            // message text.
            try {
                updateCount += pStatement.executeUpdate(uStr);
            } finally {
                pStatement.close();
            }
        } catch(Exception e) {
            throw new SQLException(e.toString());
        }

        return updateCount;
    }
    
    /**
     * Handles updates that consist of when there are are subqueries or more than one database.
     */
    private int executeUpdateMultiDB(UnityConnection con, UnityStatement statement) throws SQLException {
    	
    	LQUpdateNode updateNode = (LQUpdateNode) globalUpdate.getPlan().getLogicalQueryTree().getRoot();
    	
    	// A single target table can use the subquery-substitution path. Updates across several
    	// tables need the row-by-row keyed update.
    	if (!(updateNode.isMultiTable()))
    		return executeUpdateMultiDBSingleTable(con, statement);
    	else
    		return executeUpdateMultiDBMultiTable(con, statement);
    }

    
    /**
     * Handles updates that target only one table.
     */
    private int executeUpdateMultiDBSingleTable(UnityConnection con, UnityStatement statement) throws SQLException {

        Connection c = null;
        int updateCount = 0;

        try {
        	ArrayList subqueries = globalUpdate.getSubQueries();		    
            
        	// Collect the results of the subqueries. The results are typed and collected in an array
            String[] sqResults = new String[subqueries.size()];

    		// Each subquery is replaced by its literal value list in the same order, as in the
    		// delete path.
    		for (int sqEntry = 0; sqEntry < subqueries.size(); ++sqEntry) {
    			GlobalQuery sq = (GlobalQuery)subqueries.get(sqEntry);
                sqResults[sqEntry] = getSubqueryResults(sq, con, statement);
            }
            globalUpdate.substituteResults(sqResults);
            
            String uStr = globalUpdate.generateSQL();
            UnityDriver.debug("Executing: " + uStr);

            Statement pStatement;
            
            c = con.getConnection(globalUpdate.getDatabase().getDatabaseName());
            
            pStatement = c.createStatement();
            
            // The statement runs under the connection's current auto-commit setting. The finally
            // block then forces auto-commit back on.
            try {
                updateCount += pStatement.executeUpdate(uStr);
            } finally {
                pStatement.close();
            }
        } catch (SQLException updateSQLException) {
            if (c != null)
                c.rollback();
            // Routine cleanup will take care of the rest during the finally
            // phase.
            throw new SQLException(updateSQLException.toString());
        } finally {
            if (c != null) {
                c.setAutoCommit(true);
            }
        }
        return updateCount;
    }
    
    
    /**
     * Handles updates that target multiple tables
     */
    private int executeUpdateMultiDBMultiTable(UnityConnection con, UnityStatement statement) throws SQLException {

        int updateCount = 0;

        /*
         * We will need to query the underlying database in order
         * to find the updateable fields. This is a field list and
         * *must* have a unique entry (ie, a primary key).
         *
         * So, the first step is to accumulate the results of a query
         * that will return the updateable fields and their original
         * values.
         *
         * The second step will be to build a fully parameterized query.
         *
         * The third step will be to execute the query.
         */
        GlobalQuery sq = globalUpdate.getSubQuery();
        // The subquery is expected to return the primary key columns first and the new SET values
        // after them.
        sq = new Optimizer(sq, false, statement).optimize();

        Evaluator e = new Evaluator(sq);
        sq.setConnection(con);
        sq.setQueryString(sq.getQueryString());
        UnityResultSet rs = e.execute(statement, con, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, 0, Integer.MAX_VALUE);
                        
        ResultSetMetaData metaData = rs.getMetaData();

        int count = metaData.getColumnCount();
        LQUpdateNode updateNode = (LQUpdateNode) globalUpdate.getPlan().getLogicalQueryTree().getRoot();
            
        Connection cd = null;

        try {
            cd = con.getConnection(globalUpdate.getDatabase().getDatabaseName());
            // We have to do this so that the following statements are 
            // gathered together in the same transaction
            cd.setAutoCommit(false);

            // Here we need to build up a query that matches the results 
            // of our small query and then can update values:
            //      SET field = ?, ... WHERE key field = ? AND ...

            String pStatementBase = globalUpdate.generateBaseSQL();
            
            // With 1 key column and 3 result columns, the SQL becomes "<base> f0= ?, f1= ? WHERE
            // pk0= ?". Result columns 2 and 3 fill the SET placeholders and column 1 fills the
            // WHERE placeholder.
            int updateColumns = updateNode.getPKFields();
            
            StringBuffer q = new StringBuffer(200);
            
            q.append(pStatementBase);
        
            for (int columnIndex = updateColumns + 1; columnIndex <= count; columnIndex++) {
                // append ', ' if needed
            	if (columnIndex != updateColumns + 1) {
            		q.append(", ");
            	}
                // Field indexes start at 0 after the key columns: result column updateColumns+1
                // maps to field 0.
                q.append(updateNode.getField(columnIndex - 1 - updateColumns) + "= ?");
            }
            q.append(" WHERE ");
            for(int updateColumnIndex = 1; updateColumnIndex <= updateColumns; updateColumnIndex++) {
            	if (updateColumnIndex != 1)
            		q.append(" AND ");
            	q.append(updateNode.getPKField(updateColumnIndex - 1) + "= ?");
            }

            UnityDriver.debug("Executing: " + q.toString());
            PreparedStatement po = cd.prepareStatement(q.toString());
            try {
            // Start the update transaction                    

            // Get the rows, one at a time
            while (rs.next()) {

                // Now get the fields for the current row and assign them
                // to parameters
                
                // SET parameters come first, then the WHERE parameters
                
                int i = 1;
                // The binding order must follow the SQL built above: all SET values first, then
                // the key values.
                for(int c1 = updateNode.getPKFields() + 1; c1 <= count; c1++) {
                	Object insert = rs.getObject(c1);
                	po.setObject(i++, insert);
                }
                
                for(int c2 = 1; c2 <= updateNode.getPKFields(); c2++) {
                	Object where = rs.getObject(c2);
                	po.setObject(i++, where);                	
                }
                
                // One UPDATE runs per subquery row, and everything is committed together or rolled
                // back on an SQLException.
                updateCount += po.executeUpdate();
            }
            } finally {
                po.close();
            }

            cd.commit();
        } catch (SQLException updateSQLException) {
            if (cd != null)
                cd.rollback();
            // Routine cleanup will take care of the rest during the finally
            // phase.
            throw new SQLException(updateSQLException.toString());
        } finally {
            if (cd != null) {
                cd.setAutoCommit(true);
            }
        }
        return updateCount;
    }
    
    /**
     * Cancels any currently executing queries.
     */
    public void cancel(){
        //loop through local queries and cancel
        UnityDriver.debug("Canceling local queries");
        // Each local query of the global query is cancelled in turn.
        for(LocalQuery lq : globalQuery.getLocalQueries()){
           
            lq.cancel();
        }
        UnityDriver.debug("Queries cancelled");
    }
    
}
