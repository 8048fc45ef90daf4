package unity.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.operators.Operator;
import unity.operators.ResultSetScan;
import unity.util.StringFunc;

/**
 * This class represents a global Query in the query processing phase of Unity.
 * It represents an entire Global Query that performs joins between source
 * databases.  It can also be executed across a single database.
 *
 */
public class GlobalQuery extends GlobalCommand implements Serializable {

	private static final long serialVersionUID = 3087997720388186192L;
	
	/**
	 * The root of the complete query's logical query tree and root subquery.
	 */
	private LQTree logicalQueryTree;
	
	/**
	 * The query's execution tree.
	 */
	private Operator executionTreeRoot;
	
	/**
	 * The list of local queries of this query.
	 */
	private ArrayList<LocalQuery> localQueries;
	
	/**
	 * The list of subqueries contained in this query.
	 */
	private ArrayList<SubQuery> subqueries;
	
	/**
	 * The reference to the output relation of this global query.
	 */
	private Relation outputRelation;
	
	/**
	 * Determines if processing of this query will be done locally.
	 */
	private boolean localProcessing;
	
	/**
	 * Counter behind getUniqueExprNum; it starts at 0 and each call returns the current value and
	 * then increments.
	 */
	private int exprCount = 0;
	private String queryString;

	/**
	 * Transient, so a deserialized query has no connection until setConnection is called.
	 */
	private transient UnityConnection ucon;

	public GlobalQuery() {
		this.subqueries= new ArrayList<SubQuery>(2);
	}
	
	/**
	 * Adds a subquery to the global Query.
	 * 
	 * @param sq A subquery.
	 */
	public void addSubQuery(SubQuery sq){
		this.subqueries.add(sq);
	}
	
	/**
	 * Returns all subqueries contained in this query.
	 * @return ArrayList of subqueries.
	 */
	public ArrayList<SubQuery> getSubQueries(){
		return subqueries;
	}
	
	/**
	 * Gets the outputRelation of this global query (should be derived from the executionTree).
	 * 
	 * @return The output relation to this global query.
	 */
	public Relation getOutputRelation(){
		// Computed lazily once and cached, so the execution tree and logical tree must be set
		// before the first call. Later tree changes are not reflected.
		if (outputRelation==null) {
			if (executionTreeRoot instanceof ResultSetScan) {
				outputRelation = ((ResultSetScan)executionTreeRoot).updateOutputRelation(logicalQueryTree.getRoot().getOutputRelation());
			}
			else {
				outputRelation = logicalQueryTree.getRoot().getOutputRelation();
			}
		}
		return this.outputRelation;
	}
	
	/**
	 * Returns the list of all databases referenced in all subqueries.
	 */
	public ArrayList<GQDatabaseRef> getAllDBRefs(){
		ArrayList<GQDatabaseRef> allDBRefs = new ArrayList<GQDatabaseRef>();
		for(int i=0;i<subqueries.size();i++){
			allDBRefs.addAll(subqueries.get(i).getDBRefs().values());
		}
		return allDBRefs;
	}
	
	/**
	 * Searches this GlobalQuery for a databaseRef to the Database object with the
	 * name = databaseName.
	 * 
	 * @param databaseName
	 * @return GQDatabaseRef to the correct database if exists null otherwise.
	 */
	public GQDatabaseRef getDatabaseRef(String databaseName){
		for(int i=0;i<subqueries.size();i++){
			GQDatabaseRef dbRef = subqueries.get(i).getDBRef(databaseName);
			if(dbRef != null){
				return dbRef;
			}
		}
		return null;
	}
	
	/**
	 * Sets whether or not this will be executed locally.
	 * 
	 * @param localProcessing
	 */
	public void setLocalProcessing(boolean localProcessing) {
		this.localProcessing = localProcessing;		
	}
	
	/**
	 * Returns whether or not this GlobalQuery should be processed locally.
	 * @return true if processed locally
	 */
	public boolean getLocalProcessing(){
		return this.localProcessing;
	}
	
	/**
	 * Gets the next available unique number for expressions in this query.
	 * 
	 * @return Number to identify an expression.
	 */
	public int getUniqueExprNum() {
		// Post-increment: the first call returns 0, the next 1, and so on.
		return exprCount++;
	}
	
	/**
	 * 
	 * @param logicalQueryTree
	 */
	public void setLogicalQueryTree(LQTree logicalQueryTree){
		this.logicalQueryTree=logicalQueryTree;
	}
	
	public LQTree getLogicalQueryTree(){
		return this.logicalQueryTree;
	}
	
	public void setExecutionTree(Operator execTree){
		this.executionTreeRoot=execTree;
	}
	
	public Operator getExecutionTree(){
		return executionTreeRoot;
	}
	
	public void setLocalQueries(ArrayList<LocalQuery> llq){
		this.localQueries=llq;
	}
	
	public ArrayList<LocalQuery> getLocalQueries() {
		return this.localQueries;
	}
	
	public void addLocalQuery(LocalQuery lq) {
		// localQueries is only created by setLocalQueries; calling this first throws
		// NullPointerException.
		this.localQueries.add(lq);
	}

	/**
	 * Returns all the root nodes of all local queries contained in all subqueries.
	 * 
	 * @return List of all local query root node objects.
	 */
	public ArrayList<LQNode> getLocalQueryRootNodes(){
		ArrayList<LQNode> allLocalQueries = new ArrayList<LQNode>();
		for(int i=0;i<subqueries.size();i++){
			ArrayList<LQNode> subqueryLocalQueries = subqueries.get(i).getLocalQueryNodes();
			if(subqueryLocalQueries != null){
				allLocalQueries.addAll(subqueryLocalQueries);
			}
		}

		return allLocalQueries;
	}
	
	/**
	 * Prints the logical query tree to the standard out.
	 * 
	 */
	public void printTree() {
		LQTree.printTree(logicalQueryTree.getRoot(),0);
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public UnityConnection getConnection() {
		return ucon;
	}

	public void setConnection(UnityConnection ucon) {
		this.ucon = ucon;
	}
	
	public void setParameter(int index,int type,Object value) throws SQLException {
		// The field ref's reference must be an LQNode in the tree that stands for this parameter.
		LQNode node = (LQNode)this.getParameter(index).getFieldRef().getReference();
		Object o;
		
		// Values are parsed from toString(), so a value that cannot be parsed as the requested
		// type throws NumberFormatException. Numeric types without a case of their own fall back
		// to BigDecimal.
		if (Attribute.isNumberType(type)) {
			if (type==Types.INTEGER) {
				node.setContent(Integer.parseInt(value.toString()));
			}
			else if (type==Types.BIGINT) {
				node.setContent(Long.parseLong(value.toString()));
			}
			else if (type==Types.DOUBLE || type==Types.FLOAT) {
				node.setContent(Double.parseDouble(value.toString()));
			}
			else if (type==Types.DECIMAL) {
				node.setContent(new BigDecimal(value.toString()));
			}
			else {
				node.setContent(new BigDecimal(value.toString()));
			}
		}
		else {
			node.setContent(value.toString());
		}
		
		// A null value already failed at toString() above, so o is never null here.
		o=node.getContent();
		UnityDriver.debug("Set parameter index: " + index + " Value: " + o + " Class: " + o.getClass().toString()
				+ " Original value: " + value + " SQL Type: " + type + " Class: " + o.getClass().toString());
	}

	public String getDatabaseInfo() {
		if (localQueries != null) {
			StringBuilder result = new StringBuilder();
			
			result.append("[");
			
			for (LocalQuery lq : localQueries) {
				// Once "[" has been appended, any further content means an entry exists, so a
				// separator is needed.
				if (result.length() > 1) {
					result.append(" , ");
				}
				
				// Produces a JSON-like array with one object per local query, e.g. [{"database" :
				// "d", "url" : "u", "sql" : "s"}]. Each value passes through safeMongo before
				// being embedded.
				result.append("{\"database\" : \"");
				result.append(StringFunc.safeMongo(lq.getDatabaseName()));
				result.append("\", \"url\" : \"");
				result.append(StringFunc.safeMongo(lq.getDatabase().getURL()));
				result.append("\", \"sql\" : \"");
				result.append(StringFunc.safeMongo(StringFunc.oneLineSQL(lq.getSQLQueryString())));
				result.append("\"}");
			}
						
			result.append("]");
			
			return result.toString();
		}
		else {
			return "UNKNOWN";
		}
	}
	
	/**
	 * Returns whether or not this global query will use the given table
	 * @param tbl
	 * @return true if yes, false otherwise
	 */
	public boolean usesTable(SourceTable tbl){
		if(subqueries != null){
			for(SubQuery sq : subqueries){
				if(sq.usesTable(tbl)){
					return true;
				}
			}
		}
		return false;
	}
}
