package unity.query;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.SourceTable;
import unity.engine.Attribute;

/**
 * GlobalUpdate represents a single INSERT, DELETE, or UPDATE global query.
 */
public class GlobalUpdate extends GlobalCommand {
	private static final long serialVersionUID = 1L;
	
	private AnnotatedSourceDatabase targetDB;
	private SubQuery queryPlan;
	private boolean hasGlobalSubQuery=false;
	private ArrayList<GlobalQuery> subqueries=null;
	private int type;
	private String statement;
	
	public GlobalUpdate() {

	}
	
	public void setPlan(SubQuery plan) {
		queryPlan = plan;
	}
	
	public SubQuery getPlan() {
		return queryPlan;
	}
	
	public String generateBaseSQL() {
		LQNode root = queryPlan.getLogicalQueryTree().getRoot();
		
		// Insert roots have a separate base SQL form; every other root uses its full SQL.
		if (root instanceof LQInsertNode) {
			return ((LQInsertNode)root).generateBaseSQL();
		}
		else {
			return root.generateSQL();
		}
	}
	
	public String generateSQL() {
		return queryPlan.getLogicalQueryTree().getRoot().generateSQL();
	}
	
	public String generateConditionSQL() {
		LQNode root = queryPlan.getLogicalQueryTree().getRoot();
		
		if (root instanceof LQDeleteNode) {
			return ((LQDeleteNode)root).getCondition().generateSQL();
		}
		else if (root instanceof LQUpdateNode) {
			return ((LQUpdateNode)root).getCondition().generateSQL();
		}
		else {
			return "";
		}
	}
	
	/**
	 * Handles the replacement of subquery values in an update/delete/insert query. Using
	 * a passed in string array to substitute for values.
	 * 
	 * @param results
	 */
	public void substituteResults(String[] results) throws SQLException {
		substituteResults(queryPlan.getLogicalQueryTree().getRoot(),results);
	}
	
	public void substituteResults(LQNode root,String[] results) throws SQLException {
		// Type 20 is a delete root and type 21 an update root, as the casts show. Only their
		// condition is searched, and the loop below still walks their children.
		if (root.getType()==20) {
			//delete node: everything for deletes is in the condition
			substituteResults(((LQDeleteNode)root).getCondition(),results);
		}
		else if (root.getType()==21) {
			//update node: everything for updates is in the condition
			substituteResults(((LQUpdateNode)root).getCondition(),results);
		}
		
		//this only applies to subquery nodes
		else if (root.getType()==LQTreeConstants.LQ_SUBQUERY) {
			SubQuery sqNode = (SubQuery)root.getContent();
			
			//do not evaluate local subqueries, these are permanently embedded
			if (sqNode.getFirstDatabaseRef()!=null && sqNode.getFirstDatabaseRef().getDatabase()==queryPlan.getFirstDatabaseRef().getDatabase()
					&& subqueries.indexOf(sqNode.getGlobalQuery()) < 0) {
				return;
			}
			
			// results is indexed in the same order as subqueries, so both must be built in the
			// same order.
			int index = subqueries.indexOf(sqNode.getGlobalQuery());
			
			//is this an error?  sure
			if (index < 0) {
				throw new SQLException("Error substituting subquery values.  Unable to find subquery: " + sqNode);
			}
			
			LQNode parent = root.getParent();
			
			//one problem here is in the case of exists, it will be nested in a "true"/"false"
			//node in which we have to pull the node down from within the exists node
			
			switch(parent.getType()) {
				case LQTreeConstants.LQ_EXISTS:
					// A result string longer than 2 characters counts as non-empty, so the EXISTS
					// parent collapses to "true".
					if (results[index].length() > 2) {
						//has result
						parent.setContent("true");
					}
					else {
						parent.setContent("false");
					}
					
					//fix the parent so that it can be used as "true" or "false"
					parent.setType(LQTreeConstants.LQ_TEXT);
					parent.setReference(sqNode);
					parent.removeChild(0);
					
					break;
					
				default:
					// An empty result "()" is no SQL list: IN becomes "false", NOT IN "true", any
					// other use compares with NULL.
					String op = String.valueOf(parent.getContent()).toUpperCase();
					if (results[index].length() <= 2 && op.endsWith("IN")) {
						parent.setContent(op.startsWith("NOT") ? "true" : "false");
						parent.setType(LQTreeConstants.LQ_TEXT);
						parent.setReference(sqNode);
						parent.removeChild(1);
						parent.removeChild(0);
						break;
					}
					// The subquery node becomes a literal holding the result text, and keeps the
					// subquery as its reference.
					root.setContent(results[index].length() <= 2 ? "(NULL)" : results[index]);	
					root.setType(LQTreeConstants.LQ_TEXT);
					root.setReference(sqNode);
					break;
			}
		}
		
		//process children
		for (int i=0;i<root.getNumChildren();i++) {
			substituteResults(root.getChild(i),results);
		}
	}
	
	public void setDatabase(AnnotatedSourceDatabase db){
		targetDB = db;
	}
	
	public AnnotatedSourceDatabase getDatabase(){
		return targetDB;
	}

	public GlobalQuery getSubQuery() {
		// Throws if no subquery was added, because the list is still null.
		return subqueries.get(0);
	}

	public ArrayList<GlobalQuery> getSubQueries(){
		return subqueries;
	}
	
	public String getSqlStmt(){
		if(queryPlan == null)
			return "";
		return queryPlan.getLogicalQueryTree().getRoot().generateSQL();
	}
	
	public boolean hasGlobalSubQuery(){
		return hasGlobalSubQuery;
	}
	
	public void setHasGlobalSubQuery(boolean hgsq){
		hasGlobalSubQuery = hgsq;
	}
	
	public void addSubQuery(GlobalQuery gquery){
		if(subqueries == null){
			subqueries = new ArrayList<GlobalQuery>();
		}
		subqueries.add(gquery);
	}
	
	public void checkGlobalQuery() {
		ArrayList<GQDatabaseRef> localDBs;
		if((subqueries == null) || subqueries.size() == 0){
			hasGlobalSubQuery = false;
			return ;
		}
		
		localDBs = subqueries.get(0).getAllDBRefs();
		// Assumes the first subquery references at least one database; with none, get(0) throws.
		// The comparison is by identity with targetDB.
		if((localDBs.size() > 1) || !(localDBs.get(0).getDatabase() == targetDB)){
			hasGlobalSubQuery = true;
		}
		// a nested subquery (or a derived table) may read another database
		ArrayList<GQTableRef> read = new ArrayList<GQTableRef>();
		for (SubQuery sq : subqueries.get(0).getSubQueries())
			sq.addTablesRead(read);
		for (GQTableRef t : read)
			if (t.getParentDB() != null && t.getParentDB().getDatabase() != targetDB)
				hasGlobalSubQuery = true;
	}

	public int getType(){
		return this.type;
	}
	
	public void setType(int t){
		this.type=t;
	}

	/**
	 * @return the statement
	 */
	public String getStatement() {
		return statement;
	}

	/**
	 * @param statement the statement to set
	 */
	public void setStatement(String statement) {
		this.statement = statement;
	}
	
	public void setParameter(int index,int type,Object value) throws SQLException {
		LQNode node = (LQNode)this.getParameter(index).getFieldRef().getReference();
		
		// Unlike GlobalQuery, null is accepted here. Numeric types other than INTEGER, BIGINT,
		// DOUBLE and FLOAT are stored as given.
		if (value==null) {
			node.setContent(null);
		}
		else if (Attribute.isNumberType(type)) {
			if (type==Types.INTEGER) {
				node.setContent(Integer.parseInt(value.toString()));
			}
			else if (type==Types.BIGINT) {
				node.setContent(Long.parseLong(value.toString()));
			}
			else if (type==Types.DOUBLE || type==Types.FLOAT) {
				node.setContent(Double.parseDouble(value.toString()));
			}
			else {
				node.setContent(value);
			}
		}
		else {
			// Non-numeric values are stored as given, not converted to String.
			node.setContent(value);
		}
	}

	public String getDatabaseInfo() {
		if (targetDB != null) {
			StringBuilder result = new StringBuilder();
			
			result.append(targetDB.getDatabaseName());
			
			result.append(" (");
			result.append(targetDB.getURL());
			result.append(")");
			
			result.append(" SQL: ");
			result.append(this.getSqlStmt());
			
			return result.toString();
		}
		else {
			return "UNKNOWN";
		}
	}
	
	/**
	 * Returns the table targeted by this command, or null if it cannot be determined.
	 */	
	public SourceTable getTable() {
		//protection
		if (queryPlan == null) {
			return null;
		}
		
		LQNode root = queryPlan.getLogicalQueryTree().getRoot();
		
		if (root instanceof LQInsertNode) {
			GQTableRef ref = ((LQInsertNode)root).getSourceTable();
			
			if (ref != null) {
				return ref.getTable();
			}
		}
		else if (root instanceof LQDeleteNode) {
			GQTableRef ref = ((LQDeleteNode)root).getSourceTable();
			
			if (ref != null) {
				return ref.getTable();
			}
		}
		else if (root instanceof LQUpdateNode) {
			GQTableRef ref = ((LQUpdateNode)root).getTable();

			if (ref != null) {
				return ref.getTable();
			}
		}

		return null;
	}
}
