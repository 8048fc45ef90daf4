package unity.operators;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.query.LQNode;
import unity.query.SubQuery;
import unity.util.StringFunc;

/**
 * Base of the operator tree. A caller runs init, then next until it returns false, then close.
 * Operators are Serializable, so every field must be serializable or transient.
 */
public abstract class Operator implements Serializable {
    private static final long serialVersionUID = -7339525487884723365L;

    protected Operator[] input;
    protected int numInputs;
    protected Relation outputRelation;
    protected LQNode queryNode;
    /**
     * Memory budget given at construction. Joins here pass 0 and keep their own limit.
     */
    protected long MEMORY_SIZE_IN_BYTES;
    protected long rowsOut;
    protected long IOBytes;
    protected SubQuery subquery;


    public Operator() {
        this(null, 0);
    }

    public Operator(Operator[] input, long memorySizeInBytes) {
        // A null input array marks a leaf. numInputs is then 0, so close and the child loops do
        // nothing.
        if (input == null)
            numInputs = 0;
        else
            numInputs = input.length;

        this.input = input;
        this.MEMORY_SIZE_IN_BYTES = memorySizeInBytes;
        rowsOut = 0;
        IOBytes = 0;
    }

    public abstract void init() throws SQLException;

    /**
     * Get the next tuple
     *
     * @param tuple The tuple to retrieve the data
     *
     * @return boolean If true, then the operator successfully retrieved one tuple
     */
    public abstract boolean next(Tuple tuple) throws SQLException;

    /**
     * Close the operation
     */
    public void close()
              throws SQLException {
        // Close cascades to every child before the row and IO counts are logged.
        for (int i = 0; i < numInputs; i++)
            input[i].close();
        
        UnityDriver.debug("Operation: " + toString() + " " + "Rows output: " + rowsOut + " IO bytes: " + IOBytes);
    }


    /**
     * Set outputRelation
     *
     * @param rel The output relation
     */
    public void setOutputRelation(Relation rel) {
        outputRelation = rel;
    }

    /**
     * Get outputRelation
     *
     * @return Relation the output relation
     */
    public Relation getOutputRelation() {
        return outputRelation;
    }

    /**
     * Get the row size in bytes
     *
     * @return int The size of a row
     */
    public int getRowSize() {
        // 0 until an output relation has been set.
        if (outputRelation == null)
            return 0;
        else
            return outputRelation.calculateSize();
    }


    /**
     * increment by 1 the number of rows output
     */
    protected void incrementRowsOut() {
        rowsOut++;
    }

    /**
     * increment by 'num' the number of rows output
     *
     * @param num The number of rows
     */
    protected void incrementRowsOut(int num) {
        rowsOut += num;
    }

    /**
     * increment the number of IO bytes
     *
     * @param inc Number of IO bytes
     */
    protected void incrementIOBytes(long inc) {
        IOBytes += inc;
    }

    /**
     * Get the number of rows output from this operation
     *
     * @return long The number of rows output
     */
    public long getRowsOutput() {
        return rowsOut;
    }

    /**
     * IO bytes used by this operation
     *
     * @return long The IO bytes
     */
    public long getIOBytes() {
        return IOBytes;
    }

    /**
     * get the childIndex' child operator
     */
    public Operator getChild(int childIndex) {
        // No bounds check. An index past numInputs, or a leaf's null input, throws.
        return input[childIndex];
    }

    /**
     * set the childIndex' child operator
     */
    public void setChild(int childIndex, Operator child) {
        // Neither numInputs nor the output relation changes here. Joins build their output
        // relation from the children in the constructor, so a replaced child is not reflected in
        // it.
        input[childIndex] = child;
    }

    /**
     * Number of input operators
     *
     * @return int Number of input operators
     */
    public int numChildren() {
        return numInputs;
    }

    /**
     * Print the operator tree rooted at the operator
     *
     * @param root   the root operator
     * @param indent Spacing
     */
    public static void printTree(Operator root, int indent) {
        if (root == null)
            return;

        // Three spaces per tree level. Example: a grandchild at indent 2 is prefixed with 6
        // spaces.
        System.out.println(StringFunc.spaces(indent * 3) + root.toString());

        if (root.input == null)
            return;

        indent++;
        for (int i = 0; i < root.input.length; i++)
            printTree(root.input[i], indent);

    }

    /**
     * Output the operator tree rooted at the operator
     *
     * @param root     the root operator
     * @param indent   Spacing
     * @param buf      The buffer storing the operator tree
     */
    public static void outputTree(Operator root, int indent, StringBuilder buf) {
        if (root == null)
            return;

        buf.append(StringFunc.spaces(indent * 3) + root.toString() + "\n");

        if (root.input == null)
            return;

        indent++;
        for (int i = 0; i < root.input.length; i++)
            outputTree(root.input[i], indent, buf);
    }

    /**
     * getSource
     * Return the source of the operator.
     * Null if there is no query node, otherwise the database name
     * @return String Database Name
     */
    public String getSource() {
        if (queryNode != null)
            return queryNode.getDatabase().getName();
        else
            return null;
    }

    /**
     * getCost
     *
     * Get the time cost estimation for this operator
     * @return double, 0 if there is no query node
     */
    public double getCost() {
        // Estimates come from the query node and are 0 without one. Operators such as
        // NestedLoopJoin override this with their own formula.
        if (queryNode != null) {
            return queryNode.getCost();
        } else {
            return 0;
        }
    }

    /**
     * getIO
     *
     * Get the IO bytes estimation
     * @return double, 0 if there is no query node
     */
    public double getIO() {
        if (queryNode != null) {
            return queryNode.getIO();
        } else {
            return 0;
        }
    }

    /**
     * getRows
     *
     * Return the number of rows from this operator
     * @return long, 0 if there is no query node
     */
    public long getRows() {
        if (queryNode != null) {
            return queryNode.getRows();
        } else {
            return 0;
        }
    }


    /**
     * return this Operator's name
     */
    public abstract String getName();


    /**
     * return the description info of this Operator
     */
    public abstract String getDescription();

    /**
     * getQueryNode
     * Associated query node
     * @return LQNode
     */
    public LQNode getQueryNode() {
        return queryNode;
    }


    /**
     * setQueryNode
     * Associate with a query node
     */
    public void setQueryNode(LQNode queryNode) {
        this.queryNode = queryNode;
    }

    public SubQuery getSubquery() {
        return subquery;
    }

    public void setSubquery(SubQuery subquery) {
        this.subquery = subquery;
    }
}
