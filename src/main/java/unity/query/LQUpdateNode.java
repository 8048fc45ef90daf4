package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import unity.annotation.SourceField;
import unity.annotation.SourceKey;
import unity.operators.Operator;

/**
 * Represents an UPDATE node in a local query
 */
public class LQUpdateNode extends LQNode implements Cloneable {
    
    private static final long serialVersionUID = 1L;
    private LQCondNode conditionRoot;
    
    // references to target tables
    private GQTableRef tableRef;
    
    // List of SET fields 
    private ArrayList<LQExprNode> fields;
    
    // List of nodes representing SET values
    private ArrayList<LQExprNode> values;
    
    // if set subquery is needed to fire
    private GlobalQuery nestedQuery;
    
    // contains the SELECT query needed to retrieve the primary keys of rows being updated
    private String subqueryString;
    
    // the number of primary key columns
    private int numPKFields;
    
    private ArrayList<String> pkfields;
    
    // Used for MULTI-TABLE UPDATE - i.e. (UPDATE Table1 SET Table2.field
    // WHERE Table1.key2 = Table2.key2);
    private boolean multiTable;
    
    /**
     * Creates a new empty LQUpdateNode
     */
    public LQUpdateNode() {
        this.type = 21;
        
        this.conditionRoot = null;
        this.fields  = new ArrayList<LQExprNode>();
        this.values  = new ArrayList<LQExprNode>();
        this.nestedQuery = null;
        
    }
    
    /**
     * fields and values are parallel lists kept aligned by addSet, so index i of each forms one
     * SET pair.
     */
    public Object getField(int idx) {
        return this.fields.get(idx);
    }
    
    public int getNumFields() {
        return this.fields.size();
    }
    
    public Object getValue(int idx) {
        return this.values.get(idx);
    }
    
    public String getPKField(int idx) {
        return this.pkfields.get(idx);
    }
    
    /**
     * Returns the count of key columns, not the columns themselves. It is only set by buildSQ.
     */
    public int getPKFields() {
        return this.numPKFields;
    }
    
    public String getSubqueryString() {
        return this.subqueryString;
    }
    
    public void setNestedQuery(GlobalQuery nq) {
        this.nestedQuery = nq;
    }
    
    public void addSet(LQExprNode field, LQExprNode value) {
        this.fields.add(field);
        this.values.add(value);
    }
    
    /**
     * Builds "SELECT keys, v0 as S0, v1 as S1 FROM target, others WHERE cond;" into
     * subqueryString. tableRef and conditionRoot must both be set first, and pkfields exists only
     * after this runs.
     */
    public void buildSQ(GlobalUpdate update) {
        
        StringBuffer buf = new StringBuffer(200);
        
        buf.append("SELECT ");
        
        // add primary key columns
        SourceKey pk = tableRef.getTable().getPrimaryKey();
        // The default alias is assigned before the local field name used as column prefix is read.
        if (tableRef.getAliasName() == null) tableRef.setAliasName("T0");
        String name = tableRef.getLocalFieldName();
        // Without a primary key, every column is listed so that the row can still be identified.
        if (pk == null || pk.getFields().size() == 0) { // no primary key - need to include all fields
            Iterator itr = tableRef.getTable().fieldIterator();
            SourceField field;
            int i = 0;
            this.pkfields = new ArrayList<String>();
            while (itr.hasNext()) {
                field = (SourceField)itr.next();
                buf.append( name + '.' + field.getColumnName());
                buf.append(", ");
                this.pkfields.add(field.getColumnName());
                i++;
            }
            this.numPKFields = i;
        }
        else {
            ArrayList fields = pk.getFields();
            this.pkfields = new ArrayList<String>();
            for (int i = 0; i < fields.size(); i++) {
                SourceField field = (SourceField)fields.get(i);
                buf.append( name + '.' + field.getColumnName());
                buf.append(", ");
                this.pkfields.add(field.getColumnName());
            }
            this.numPKFields = fields.size();
        }
        
        // The comparison is by identity. Other plan tables get aliases TB1, TB2 only if they
        // have none, and i counts only assigned aliases. They are given before the SET values are
        // written, so that these use the aliases too.
        int i = 0;
        for (Object t : update.getPlan().getTableRefs().values())
            if (t != tableRef && ((GQTableRef)t).getAliasName() == null) ((GQTableRef)t).setAliasName("TB" + ++i);
        
        // add SET expression fields
        if (this.fields.size() > 0) {
            // For example, SET a = 1, b = c + 1 appends "1 as S0 , c+1 as S1". The list order
            // matches fields and values.
            buf.append(this.values.get(0).generateSQL() + " as S" + 0 + " ");
        }
        
        for (i = 1; i < this.fields.size(); i++) {
            buf.append(", ");
            buf.append(this.values.get(i).generateSQL() + " as S" + i);
        }
        
        // add target table name
        buf.append(" FROM ");
        buf.append(tableRef.getParentDB().getName() + '.' + tableRef.getLocalName());
        
        Map<?, ?> trefs = update.getPlan().getTableRefs();
        for (Map.Entry<?, ?> entry : trefs.entrySet()) {
            GQTableRef tref = (GQTableRef)entry.getValue();
            if (tref != tableRef)
                buf.append(", " + tref.getParentDB().getName() + '.' + tref.getLocalName());
        }
        
        // need to modify all sub-queries found within the WHERE clause
        ArrayList<GlobalQuery> subq = update.getSubQueries();
        // Sub-query references are qualified by database name only while the WHERE text is
        // generated. They are switched back after it.
        if (subq != null) {
            Iterator<GlobalQuery> itr = subq.iterator();
            while (itr.hasNext()) {
                GlobalQuery q = itr.next();
                ArrayList<GQDatabaseRef> refs = q.getAllDBRefs();
                for (GQDatabaseRef ref: refs ) {
                    if (ref.getDatabase() != null ) ref.setUseDatabaseName(true);
                }
            }
        }
        
        // add WHERE clause
        buf.append(" WHERE " + this.conditionRoot.generateSQL() + ';');
        subqueryString = buf.toString();
        
        if (subq != null) {
            Iterator<GlobalQuery> itr = subq.iterator();
            while (itr.hasNext()) {
                GlobalQuery q = itr.next();
                ArrayList<GQDatabaseRef> refs = q.getAllDBRefs();
                for (GQDatabaseRef ref: refs ) {
                    if (ref.getDatabase() != null ) ref.setUseDatabaseName(false);
                }
            }
            // The list returned by getSubQueries is emptied once it has been used.
            subq.clear();
        }
    }
    
    /**
     * Get condition for the UPDATE node
     */
    public LQCondNode getCondition() {
        return this.conditionRoot;
    }
    
    /**
     * Set condition for the UPDATE node
     */
    public void setCondition(LQCondNode condition) {
        this.conditionRoot = condition;
    }
    
    /**
     * Returns SQL string for UPDATE node
     */
    public String generateSQL() {
        // Before buildSQ this gives the full statement. After buildSQ it gives only the "UPDATE
        // table alias SET " prefix.
        if (this.subqueryString == null) return this.toString();
        
        // once the sub-query is built only the UPDATE ... SET prefix is produced
        StringBuffer buf = new StringBuffer(100);
        buf.append("UPDATE ");
        String field = "";
        if (tableRef != null) {      
            field = tableRef.getTable().getSQLTableNameWithSchema();
            if (tableRef.getAliasName() != null) {
                field += ' ' + tableRef.getAliasName();
            }
        }
        
        buf.append(field);
        
        buf.append(" SET ");
        
        return buf.toString();
    }
    
    /**
     * Returns the full UPDATE statement with its SET list and WHERE clause
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(100);
        buf.append("UPDATE ");
        String field = "";
        if (tableRef != null) {      
            field = tableRef.getTable().getSQLTableNameWithSchema();
            if (tableRef.getAliasName() != null) {
                field += ' ' + tableRef.getAliasName();
            }
        }
        
        buf.append(field);
        
        if (fields.size() > 0) {
            buf.append(" SET ");
            buf.append(fields.get(0).generateSQL());
            buf.append(" = ");
            buf.append(values.get(0).generateSQL());
        }
        
        for (int i = 1; i < fields.size(); i++) {
            buf.append(", ");
            buf.append(fields.get(i).generateSQL());
            buf.append(" = ");
            buf.append(values.get(i).generateSQL());
        }
        
        if (this.conditionRoot != null) {
            buf.append(" WHERE " + this.conditionRoot.generateSQL());
        }
        
        return buf.toString();
    }
    
    public Operator buildOperator(Operator[] in, GlobalQuery q, SubQuery sq) throws SQLException {
        return null;
    }
    
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef reference, boolean includeSubQuery) {
        // Only the WHERE condition contributes references; the SET values add none.
        if (this.conditionRoot != null)
            return this.conditionRoot.getDatabaseRefs(reference,includeSubQuery);
        else return new HashSet<GQDatabaseRef>();
    }
    
    public void setTable(GQTableRef t) {
        this.tableRef = t;
    }
    
    public GQTableRef getTable() {
        return this.tableRef;
    }
    
    public void computeCost() {
        setCost(0);
    }
    
    public boolean isMultiTable() {
        return multiTable;
    }
    
    public void setMultiTable(boolean multiTable) {
        this.multiTable = multiTable;
    }
    
}
