package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.mapping.DatabaseMapping;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.predicates.ExprSortComparator;
import unity.predicates.SortComparator;

/**
 * This class is a logical query node representation of an order by clause.
 */
public class LQOrderByNode extends LQNode {

    private static final long serialVersionUID = 1;

    // List of Expressions
    private ArrayList<LQExprNode> orderList;
    // Ascending or Descending
    private ArrayList<String> sortOrderList;
    // Indicates that the sort comparison must be done on the final result.
    // This occurs when the order by attributes have not been projected.
    private boolean projectLast;

    // Constructors
    // default empty node
    public LQOrderByNode() {
        type = LQ_ORDERBY;
        orderList = new ArrayList<>();
        sortOrderList = new ArrayList<>();
        projectLast = false;
    }

    // adds an expression to the list
    public void addExpression(LQExprNode e, String sortOrder) {
        orderList.add(e);
        sortOrderList.add(sortOrder);
    }

    // Return a SQL representation of this node
    public String generateSQL() {
        // Every expression has a direction at the same index in sortOrderList, because
        // addExpression adds to both lists together.
        if (orderList == null || orderList.size() == 0) return "";
        String SQL = orderList.get(0).generateSQL() +
                ' ' + sortOrderList.get(0);
        for (int i = 1; i < orderList.size(); i++) {
            LQExprNode e = orderList.get(i);
            SQL = SQL + ", " + e.generateSQL() + ' ' + sortOrderList.get(i);
        }
        return SQL;
    }

    //PIG
    public String generatePig(Relation schema) {
        if (orderList == null || orderList.size() == 0) return "";
        String sPIG = orderList.get(0).generatePig(schema) + ' ' + sortOrderList.get(0);

        for (int i = 1; i < orderList.size(); i++) {
            LQExprNode e = orderList.get(i);
            sPIG = sPIG + ", " + e.generatePig(schema) + ' ' + sortOrderList.get(i);
        }

        return sPIG;
    }


    // returns a string value of the contents of the node
    public String toString() {
        return "ORDER BY: " + generateSQL() + super.toString();
    }

    // returns the indication as to whether this node should be projected last
    public boolean getProjectLast() {
        return projectLast;
    }

    // Accessing
    public void setProjectLast(boolean last) {
        projectLast = last;
    }

    // builds and returns the operator wrapped by this query logical node
    public Operator buildOperator(Operator children[], GlobalQuery gQuery, SubQuery subQuery) throws SQLException {
        Relation r = children[0].getOutputRelation();
        SortComparator s = buildSortComparator(r, gQuery, subQuery);
        MergeSort op = new MergeSort(children[0], getMemorySize(), s, this);
        // set operator
        setOperator(op);
        // The sort keeps the input's columns, so the output relation is a copy of the child's.
        outputRelation = new Relation(r);
        return op;
    }

    // build the sort comparator for this order by node based on the specified relation
    public SortComparator buildSortComparator(Relation r, GlobalQuery gQuery, SubQuery subQuery) throws SQLException {
        int[] indexes = new int[orderList.size()];
        boolean ascending[] = new boolean[orderList.size()];
        boolean exprBuilt = true;
        // Attempt with attribute by attribute sort
        for (int i = 0; i < orderList.size(); i++) {
            LQExprNode node = orderList.get(i);

            // Any expression that is not type 100 turns off index-based sorting for the whole
            // list, and all entries are then built as expressions.
            if (position(node, r) >= 0) {
                indexes[i] = position(node, r);
            } else if (node.getType() != LQ_FIELD) {
                exprBuilt = false;
            } else if (exprBuilt) {
                indexes[i] = r.getAttributeIndex(node.getContent());
                // Looks up by content first, then by matching node contents; it can still be -1
                // when neither matches.
                if (indexes[i] == -1)
                    indexes[i] = r.getAttributeIndexByContents(node);
            }
            // Sorts in Ascending Order
            ascending[i] = sortOrderList.get(i).equals("ASC");
        }
        SortComparator returnCompare;
        Expression exprList[] = null;

        if (!exprBuilt) {
            exprList = new Expression[orderList.size()];

            for (int i = 0; i < orderList.size(); i++) {
                LQExprNode node = orderList.get(i);
                int attrIndex = position(node, r) >= 0 ? position(node, r) : r.getAttributeIndexByContents(node);

                // An expression already computed in the input relation is read by position instead
                // of being evaluated again.
                if (attrIndex != -1)
                    exprList[i] = new ExtractAttribute(attrIndex);
                else
                    exprList[i] = node.buildExpression(r, new Attribute(), gQuery, subQuery, null);
            }

            returnCompare = new ExprSortComparator(exprList, ascending);
        } else {
            returnCompare = new SortComparator(indexes, ascending);
        }

        return returnCompare;

    }


    // the index of the column a number after a set operation names (ORDER BY 2), else -1
    private int position(LQExprNode node, Relation r) {
        LQNode input = getNumChildren() > 0 ? getChild(0) : null;
        if (!(input instanceof LQUnionNode || input instanceof LQIntersectNode || input instanceof LQExceptNode)
                || node.getType() != LQ_NUMBER || !(node.getContent() instanceof Integer))
            return -1;
        int pos = (Integer) node.getContent();
        return pos >= 1 && pos <= r.getNumAttributes() ? pos - 1 : -1;
    }

    // gets the sort order for this node by its index
    public String getDirection(int index) {
        // The list is created in the constructor, so the "ASC" fallback only applies if it was
        // never set; an index out of range throws.
        if (sortOrderList != null) {
            return sortOrderList.get(index);
        } else {
            return "ASC";
        }
    }

    // returns the number of Orderby sub-children
    public int getOrderNumChildren() {
        return (orderList.size());
    }

    // bounds checking get method for Orderby sub children
    public LQNode getOrderChild(int i) {
        if ((i < getOrderNumChildren()) && i >= 0) {
            return ((LQNode) orderList.get(i));
        }
        return null;
    }

    // returns the number of tuples in the output relation
    public int numTuples() {
        // [TODO] Actually predict the number of tuples
        return children.get(0).numTuples();
    }

    // returns references in the order by nodes that are relevent
    public ArrayList<Object> getRequiredFields() {
        ArrayList<Object> requiredFields = new ArrayList<>();
        Object content;
        for (int i = 0; i < orderList.size(); i++) {
            LQExprNode current = orderList.get(i);
            // Only type 100 expressions add their content; computed expressions add nothing here.
            if (current.getType() == LQ_FIELD) {
                content = current.getContent();
                requiredFields.add(content);
            }
        }
        return requiredFields;
    }

    // determine the databases this subquery will need to execute on
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef globalQueryRef, boolean includeConditions) {
        HashSet<GQDatabaseRef> refs = new HashSet<>(5);
        // With no database yet, the global query's reference is used to test order by support.
        if (database == null)
            database = globalQueryRef;
        int orderLevel = DatabaseMapping.isSupported("#ORDERBY#", database, null);
        // Execute on PelveLin if order by is not fully supported by the source
        if (orderLevel != 1) {
            // add reference to the PelveLin since global query does not support order by
            database = GQDatabaseRef.PELVELIN_DBREF;
            refs.add(database);
            return refs;
        }
        if (DatabaseMapping.isMongo(database.getDatabase())) {
            // check if it nested fields
            // iterate over the order by clause to find out if it any of them are nested
            boolean nestedTypeFlag = false;
            for (int i = 0; i < orderList.size(); i++) {
                Object obj = orderList.get(i).getContent();
                if (obj == null || !(obj instanceof GQFieldRef))
                    continue;
                SourceField sourceField = ((GQFieldRef) obj).getField();
                if (sourceField == null)
                    continue;
                SourceTable sourceTable = sourceField.getParentTable();
                // if source field is nested field or the table has foreign keys then set nested field flag
                if (sourceTable != null && (sourceTable.isNestedField(sourceField) || sourceTable.getForeignKeys().size() > 0)) {
                    nestedTypeFlag = true;
                    break;
                }
            }
            // if nested type then it nested fields then add the unity jdbc flag
            if (nestedTypeFlag) {
                database = GQDatabaseRef.PELVELIN_DBREF;
                refs.add(database);
                return refs;
            }
        }
        // iterate through order by becasue they might have conditions
        if (this.orderList != null) {
            for (int i = 0; i < orderList.size(); i++) {

                //set the local reference as well
                GQDatabaseRef locRef = orderList.get(i).setDatabase(getDatabase(), includeConditions);
                if (null != locRef) {
                    refs.add(locRef);
                }
            }
        }
        return refs;
    }

    // estimates the sort cost from the child's row count and tuple size
    @Override
    public void computeCost() {
        long Nr = this.getChild(0).getRows();
        // Cost is 3 times the child's rows, times 1 plus 0.005 per tuple byte; e.g. 1000 rows of
        // 200 bytes gives 3 * 1000 * 2 = 6000.
        this.cost = 3 * Nr * (1 + 0.005 * this.getChild(0).tupleSize());
        // Sorting keeps the row count unchanged.
        this.rows = Nr;
    }

    // returns the expression list
    public ArrayList<LQExprNode> getExprList() {
        return orderList;
    }

}
