/*
 * Logical-plan node for an INSERT statement: it collects target field references and value
 * expressions, renders INSERT SQL, and optionally appends the SQL of a nested query. Values go to
 * the first row until addRow is called; from then on each addValue goes to the newest extra row.
 * getInsertRows returns the first row followed by the extras. No operator is built, so the node
 * serves SQL generation and row extraction.
 */
package unity.query;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unity.annotation.SourceField;
import unity.operators.Operator;

/**
 * Used to insert tuples into databases.
 *
 */
public class LQInsertNode extends LQNode implements Cloneable
{
    private static final long serialVersionUID = 1L;

	protected GQTableRef sourceTable;

    protected ArrayList<GQFieldRef> insertFields;
    protected ArrayList<Object> insertValues;
    protected GlobalQuery nestedQuery;
    
    protected boolean multiInsert;
    /**
     * Stays null until the first addRow; holds every row after the first, in call order.
     */
    protected ArrayList<ArrayList<Object>> moreRows;

    public LQInsertNode()
    {
        type = 22;

        insertFields = new ArrayList<GQFieldRef>();
        insertValues = new ArrayList<Object>();
        nestedQuery = null;
    }

    public void setNestedQuery(GlobalQuery query)
    {
        nestedQuery = query;
    }

    public GlobalQuery getNestedQuery()
    {
        return nestedQuery;
    }

    public void addField(GQFieldRef field)
    {
        insertFields.add(field);
    }

    /**
     * Adds one field reference per column of the table, in the order the table's field iterator
     * yields them.
     */
    public void addFields(GQTableRef table, HashMap<String, GQFieldRef> fields)
    {
        Iterator iter = table.getTable().fieldIterator();
        while (iter.hasNext()) {
            addField(table.getFieldRef((SourceField) iter.next()));
        }
    }

    public void addValue(LQExprNode node)
    {
        // Values go to the row most recently opened by addRow. For example, addValue(a), addRow(),
        // addValue(b) gives rows [[a], [b]].
        if(moreRows != null)
            moreRows.get(moreRows.size() -1).add(node);
        else
            insertValues.add(node);
    }
        
    public void addRow(){
        if(moreRows ==null)
            moreRows = new ArrayList<ArrayList<Object>>();
        ArrayList<Object> newRow =  new ArrayList<Object>();
        moreRows.add(newRow);
        // Once set, generateBaseSQL leaves out the VALUES clause, and the rows are read through
        // getInsertRows instead.
        multiInsert = true;
    }
    

    public String toString()
    {
        StringBuffer ret = new StringBuffer(100);
        ret.append(generateBaseSQL());
        ret.append('\n');
        ret.append(generateSubQuerySQL());

        return ret.toString();
    }

    public String generateSubQuerySQL()
    {
        // The nested query's SQL is rebuilt from the root of its logical tree and prefixed with a
        // space.
        if (nestedQuery != null) { return ' ' + Optimizer.buildSQL(nestedQuery.getLogicalQueryTree().getRoot()); }

        return "";
    }

    public String generateSQL()
    {
        return toString();
    }

    public String generateBaseSQL()
    {
        String tableName = "";
        // With no source table, the statement reads "INSERT INTO " followed by no name.
        if (sourceTable != null)
        {
            tableName = sourceTable.getLocalName();
        }
        
        StringBuffer ret = new StringBuffer(100);
        ret.append("INSERT INTO ");
        ret.append(tableName);

        if (insertFields != null && insertFields.size() > 0)
        {
            ret.append(" (");

            // The loop stops one short so the last column is appended without a trailing
            // separator, e.g. three fields give "(a, b, c)".
            for (int ii = 0; ii < insertFields.size() - 1; ++ii)
            {
                ret.append(insertFields.get(ii).getField().getSQLColumnName());
                ret.append(", ");
            }

            ret.append(insertFields.get(insertFields.size() - 1).getField().getSQLColumnName());
            ret.append(')');
        }

        // Only single-row inserts print their values inline.
        if (!multiInsert && insertValues != null && insertValues.size() > 0)
        {
            ret.append(" VALUES (");

            for (int ii = 0; ii < insertValues.size() - 1; ++ii)
            {
                ret.append(((LQExprNode) insertValues.get(ii)).generateSQL());
                ret.append(", ");
            }

            ret.append(((LQExprNode) insertValues.get(insertValues.size() - 1)).generateSQL());
            ret.append(')');
        }

        return ret.toString();
    }

    public Operator buildOperator(Operator[] children, GlobalQuery query, SubQuery sub) throws SQLException
    {
        return null;
    }

    public GQTableRef getSourceTable()
    {
        return sourceTable;
    }

    public void setSourceTable(GQTableRef sourceTable)
    {
        this.sourceTable = sourceTable;
    }


    public void computeCost()
    {
        // Requires a first child. Cost is rows × (1 + 0.005 × tupleSize); 1000 rows of 200 bytes
        // give 1000 × 2 = 2000.
        long r = getChild(0).getRows();
        cost  = r * (1 + 0.005 *  getChild(0).tupleSize());
        rows = r;
        
    }

    public ArrayList<GQFieldRef> getInsertFields()
    {
        return this.insertFields;
    }

    public ArrayList<Object> getInsertValues()
    {
        return this.insertValues;
    }

    public boolean getMultiInsert(){
        return multiInsert;
    }

    /**
     * A new outer list is returned each call, but the inner row lists are the node's own, so edits
     * to them change the node.
     */
    public ArrayList<ArrayList<Object>> getInsertRows(){
        if (moreRows == null)
        {
            ArrayList<ArrayList<Object>> one = new ArrayList<ArrayList<Object>>(1);
            one.add(insertValues);
            return one;
        }
        ArrayList<ArrayList<Object>> many = new ArrayList<ArrayList<Object>>(moreRows.size()+1);
        many.add(insertValues);
        many.addAll(moreRows);
        return many;
    }

    
    public int getFieldType(int col)
    {
        // Columns past the declared field list default to VARCHAR; with no field list, every
        // column does.
        if(col < insertFields.size())
        {
            return insertFields.get(col).getField().getDataType();
        } else{
            return Types.VARCHAR;
        }
    }
}
