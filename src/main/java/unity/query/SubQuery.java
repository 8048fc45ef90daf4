/*
 * Collects what is known about one subquery of a query being processed: its table references keyed
 * by alias in insertion order, its database and field references keyed by alias, its output
 * fields, its logical query tree and the local queries or local query nodes derived from it. Links
 * to the parent subquery, the global query, an operator and a parent tuple tie a correlated
 * subquery to the query around it. Lookups go either by alias or by object identity of a database
 * reference or source table. usesTable and addTablesRead walk the logical tree, descending into
 * nested subqueries and expression nodes, to find the tables read.
 */
package unity.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceTable;
import unity.engine.Tuple;
import unity.operators.Operator;
import unity.parser.SimpleNode;
import unity.util.StringFunc;

/**
 * Holds a reference to a subquery in a query being processed
 */
public class SubQuery implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * A LinkedHashMap, so iteration, getFirstTableRef and the identity lookups follow the order in
	 * which references were added.
	 */
	private LinkedHashMap<String,GQTableRef> tableReferences;
	private HashMap<String,GQDatabaseRef> databaseReferences;
	private HashMap<String,GQFieldRef> fieldReferences;
	private ArrayList<GQFieldRef> outputFieldReferences;
	/**
	 * Null until set; hasSubquery needs it, while toString and addTablesRead allow null.
	 */
	private LQTree logicalQueryTree;
	/**
	 * Null until setLocalQueryNodes is called; numLocalQueries reads its size and needs it set.
	 */
	private ArrayList<LQNode> localQueryNodes;
	private ArrayList<LocalQuery> localQueries;
	private int outerJoins;
	private SubQuery parent = null;
	private SimpleNode parseNodeRoot;
	private boolean correlated = false;
	private Operator operator;
	private Tuple parentTuple;
	private GlobalQuery globalQuery;
	private boolean skipOptimization;
	
	public SubQuery() {
		this.tableReferences = new LinkedHashMap<String,GQTableRef>();
		this.databaseReferences = new HashMap<String,GQDatabaseRef>();
		this.fieldReferences = new HashMap<String,GQFieldRef>();
		outputFieldReferences = new ArrayList<GQFieldRef>();		
	}
	
	public int numLocalQueries() {
		return localQueryNodes.size();
	}
	
	public void addTableRef(String alias, GQTableRef tableRef) {
		// A reference's defining subquery is set only by the first subquery it is added to; adding
		// it elsewhere later leaves that link unchanged. Adding under an existing alias replaces
		// the earlier reference.
		if (tableRef.getDefiningSubquery() == null)
			tableRef.setDefiningSubquery(this);			
		tableReferences.put(alias, tableRef);
	}
	
	public void addDatabaseRef(String alias, GQDatabaseRef databaseRef) {
		databaseReferences.put(alias, databaseRef);
	}
	
	public void addFieldRef(String alias, GQFieldRef fieldRef) {
		fieldReferences.put(alias, fieldRef);
	}
	
	public void addDatabaseRefs(HashMap<String,GQDatabaseRef> dRs) {
	    // Copies each entry, so an alias already present is overwritten by the value from dRs.
	    Iterator<Map.Entry<String, GQDatabaseRef>> dRsIter=dRs.entrySet().iterator();
	    Map.Entry<String, GQDatabaseRef> e=null;

	    while(dRsIter.hasNext())  {
		e=dRsIter.next();
		databaseReferences.put(e.getKey(),e.getValue());
	    }
	}

	public void addOutputFieldRef(GQFieldRef fieldRef) {
		outputFieldReferences.add(fieldRef);		
	}

	public GQDatabaseRef getDBRef(String id) {
		return databaseReferences.get(id);
	}
	
	public GQTableRef getTableRef(String id) {
		return tableReferences.get(id);
	}
	
	public GQTableRef getTableRef(GQDatabaseRef dbr) {
		GQTableRef tRef;
		
		// Compares database references by identity and returns the first match in insertion order,
		// or null if none.
		for (Map.Entry<String, GQTableRef> e : tableReferences.entrySet()) {
			tRef = e.getValue();
			if (tRef.getParentDB() == dbr)
				return tRef;
		}
		return null;
	}
	
	public GQFieldRef getFieldRef(String id) {
		return fieldReferences.get(id);
	}


	public void setLogicalQueryTree(LQTree logicalQueryTree) {
		this.logicalQueryTree = logicalQueryTree;
	}


	public int getNumTableRef() {
		return tableReferences.size();
	}
	
	public int getNumFieldRef() {
		return fieldReferences.size();
	}

	public int getNumDBRef() {
		return databaseReferences.size();
	}
	
	/**
	 * Collects, in insertion order, every reference whose table is the very same object as the
	 * argument; when none match the result is empty, not null.
	 */
	public ArrayList<GQTableRef> getTableRef(AnnotatedSourceTable table) {
		Iterator<Map.Entry<String, GQTableRef>>  iter = tableReferences.entrySet().iterator();
		ArrayList<GQTableRef> tables = new ArrayList<GQTableRef>();
		
		while (iter.hasNext()) {
			GQTableRef tR = iter.next().getValue();
			if (tR.getTable() == table) {
				tables.add(tR);
			}
		}
		return tables;
	}
			

	public ArrayList<GQFieldRef> getOutputFieldReferences() {
		return outputFieldReferences;
	}

	/**
	 * Returns the map itself, so changes made by the caller change this subquery.
	 */
	public HashMap<String,GQTableRef> getTableRefs() {
		return tableReferences;
	}
	
	public HashMap<String,GQDatabaseRef> getDBRefs() {
		return databaseReferences;
	}
	
	public HashMap<String,GQFieldRef> getFieldRefs() {
		return fieldReferences;
	}

	
	public LQTree getLogicalQueryTree() {
		return this.logicalQueryTree;
	}

	
	/**
	 * Keys the result by table name rather than by alias, so two references with the same name
	 * leave only the one visited last.
	 */
	public HashMap<String, GQTableRef> filterTableRefsByDB(GQDatabaseRef dbR) {
		HashMap<String,GQTableRef> filteredRefs = new HashMap<String,GQTableRef>();
		Iterator<Map.Entry<String, GQTableRef>> iter = tableReferences.entrySet().iterator();
		
		while (iter.hasNext()) {
			GQTableRef tr = iter.next().getValue();
			if (tr.getParentDB() == dbR) {
				filteredRefs.put(tr.getName(), tr);
			}
		}
		return filteredRefs;
	}
	
	public GQTableRef getFirstTableRef() {
		// Because of insertion order, this is the first table reference that was added.
		if (tableReferences.size() >= 1) {
			Map.Entry<String, GQTableRef>  e = tableReferences.entrySet().iterator().next();
			return e.getValue();
		}
		else
			return null;
	}

	
	/**
	 * Test if this subquery uses a particular database table, also through the subqueries it
	 * holds (derived tables, views, and subqueries in conditions and expressions).
	 */
	public boolean usesTable(SourceTable dbTab) {
		// The gathered list may hold the same reference more than once and may hold nulls, which
		// are skipped. A match is either the same table object or a table with an equal full SQL
		// table name.
		ArrayList<GQTableRef> refs = new ArrayList<GQTableRef>();
		addTablesRead(refs);
		for (GQTableRef tr : refs) {
			if (tr == null) continue;
			SourceTable tab2 = tr.getTable();
			if (tab2 == dbTab || tab2.getFullSQLTableName().equals(dbTab.getFullSQLTableName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the references of the tables this subquery reads, also through the subqueries it holds.
	 */
	public void addTablesRead(ArrayList<GQTableRef> refs) {
		// Adds this level's own references first, then those found anywhere in the logical tree.
		if (tableReferences != null)
			refs.addAll(tableReferences.values());
		if (logicalQueryTree != null)
			addTablesRead(logicalQueryTree.getRoot(), refs);
	}

	private static void addTablesRead(LQNode n, ArrayList<GQTableRef> refs) {
		if (n == null)
			return;
		Object c = n.getContent();
		// A nested subquery adds its own references and walks its own tree through the public
		// method, so every nesting level is covered.
		if (c instanceof SubQuery)
			((SubQuery) c).addTablesRead(refs);
		// a table read in a derived table or view
		else if (c instanceof GQTableRef && ((GQTableRef) c).getTable() != null)
			refs.add((GQTableRef) c);
		// Visits both the child nodes and the expression nodes of n, so tables read by subqueries
		// inside conditions or expressions are found too.
		ArrayList<LQNode> nodes = new ArrayList<LQNode>();
		if (n.getChildren() != null)
			nodes.addAll(n.getChildren());
		nodes.addAll(Optimizer.expressionsOf(n));
		for (LQNode m : nodes)
			addTablesRead(m, refs);
	}
	
	public GQDatabaseRef getFirstDatabaseRef() {
		// databaseReferences is a plain HashMap, so which entry comes first depends on hashing,
		// not on the order of adding.
		if (databaseReferences.size() >= 1) {
			Map.Entry<String, GQDatabaseRef>  e = databaseReferences.entrySet().iterator().next();
			return e.getValue();
		}
		else
			return null;
	}

	/**
	 * Get the list of local queries associated with this subquery.
	 */
	public ArrayList<LocalQuery> getLocalQueries() {
		return localQueries;
	}
	
	/**
	 * Set the list of local queries associated with this subquery.
	 */
	public void setLocalQueries(ArrayList<LocalQuery> _localQueries) {
		localQueries = _localQueries;
	}
	
	public ArrayList<Object> findFieldWithTableRefs(ArrayList<AnnotatedSourceField> fieldL) {
		// Index 0 holds a count; once a field's table matches exactly one reference, indexes 1 and
		// 2 hold that table reference and that field.
		ArrayList<Object> fRef = new ArrayList<Object>(3);
		int srcTabCnt=0;
		ArrayList<GQTableRef> tL;
		
		fRef.add(new Integer(srcTabCnt)); //multiple Table on Field level
		if (fieldL != null) {
			for (int k=0;k<fieldL.size();k++) {
				AnnotatedSourceField sF = fieldL.get(k);
				tL=getTableRef((AnnotatedSourceTable)sF.getParentTable());
				// Stops at the first field whose table has more than one reference, or that
				// matches any reference after an earlier field already matched, and sets the count
				// to the total. Example: fields A and B both belong to table T, which has one
				// reference R. A gives [1, R, A]; B then gives [2, R, A] and the loop ends. Fields
				// whose table has no reference are skipped, and a null or empty list gives [0].
				if (tL.size() > 0 && srcTabCnt > 0 || tL.size() > 1) {
					//more than one table found
					fRef.set(0,new Integer(srcTabCnt+tL.size()));
					break;
				}
				if (tL.size() == 1) {
					fRef.set(0,new Integer(tL.size()));
					fRef.add(tL.get(0));
					fRef.add(sF);
					srcTabCnt+=tL.size();
				}			
			}
		}
		return fRef;
	}

	public void setOuterJoins(int outerJoins) {
		this.outerJoins = outerJoins;
	}

	public int getOuterJoins() {
		return outerJoins;
	}

	public void setParent(SubQuery parent) {
		this.parent = parent;
	}

	public SubQuery getParent() {
		return parent;
	}

	public void setParseNodeRoot(SimpleNode parseNodeRoot) {
		this.parseNodeRoot = parseNodeRoot;
	}

	public SimpleNode getParseNodeRoot() {
		return parseNodeRoot;
	}

	public ArrayList<LQNode> getLocalQueryNodes() {
		return localQueryNodes;
	}

	public void setLocalQueryNodes(ArrayList<LQNode> localQueryNodes) {
		this.localQueryNodes = localQueryNodes;
	}

	public void setOutputFieldReferences(ArrayList<GQFieldRef> outputFieldReferences) {
		this.outputFieldReferences = outputFieldReferences;
	}
	
	public String toString() {
		// Without a tree only a placeholder is returned; otherwise the SQL built from the root is
		// put on one line and wrapped in parentheses.
		LQTree tree = getLogicalQueryTree();
		if (tree == null)
			return "(SUBQUERY)";
		String sql = Optimizer.buildSQL(tree.getRoot());
		return "(" + StringFunc.oneLineSQL(sql) + ")";
	}

	public boolean hasParent() {
		return (parent != null);
	}

	public boolean isCorrelated() {
		return correlated;
	}

	public void setCorrelated(boolean correlated) {
		this.correlated = correlated;
	}
	
	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public Tuple getParentTuple() {
		return parentTuple;
	}

	public void setParentTuple(Tuple parentTuple) {
		this.parentTuple = parentTuple;
	}

	public GlobalQuery getGlobalQuery() {
		return globalQuery;
	}

	public void setGlobalQuery(GlobalQuery globalQuery) {
		this.globalQuery = globalQuery;
	}

	
	public void merge(SubQuery otherQuery) {
		// Does nothing.
	}
	
	
	public boolean hasSubquery() {
		// Needs the logical query tree to be set.
		return hasSubquery(logicalQueryTree.getRoot());
	}
	
	private boolean hasSubquery(LQNode n) {
		// If we have a subquery node (type 17) somewhere here then return "true".
		if (n == null) return false;
		// Searches depth-first and stops at the first subquery node found; the root itself counts.
		if (n.getType() == LQTreeConstants.LQ_SUBQUERY)
			return true;
		for (int i=0; i<n.getNumChildren(); i++) {
			if (hasSubquery(n.getChild(i)))
				return true;
		}
		return false;
	}
	
	public boolean isSkipOptimization() {
		return skipOptimization;
	}


	public void setSkipOptimization(boolean skipOptimization) {
		this.skipOptimization = skipOptimization;
	}
}
