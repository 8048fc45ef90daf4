package unity.query;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import unity.engine.Relation;
import unity.operators.Operator;
import unity.util.StringFunc;

/**
 * Holds information about nodes in the logical query tree.
 * Base class for all logical query tree nodes.
 */
@SuppressWarnings("unused")
public abstract class LQNode implements LQTreeConstants, Serializable {

    private static final long serialVersionUID = 1;

    // Variables
    //
    // Node Information
    protected int type;
    // Parent
    protected LQNode parent;
    // Pointers to Children
    protected ArrayList<LQNode> children;
    // Local content
    protected Object content;
    // Global reference
    protected Object reference;
    // Associated Database (if applicable)
    protected GQDatabaseRef database;
    // Relation produced by the node
    protected Relation outputRelation;
    // Predetermined memory size
    protected long memorySize;
    // Operator created by this tree
    protected Operator op;
    // Indicates that this node could be the root of a hypergraph
    protected boolean isHGRootCandidate;
    // Rows is the number of rows produced in the node, cost its estimated cost and iobytes its I/O estimate
    protected long rows;
    protected double cost;
    protected long iobytes;
    // indicates if the query required a distributed join resulting into loading
    // data to pelvelin database 
    protected boolean hasDistributedJoin;
    // all join nodes of the same SQ that could be combined as hypergraph
    protected ArrayList<LQNode> joinNodes;

    // Construction
    //
    // default constructor
    public LQNode() {
        type = -1;
        parent = null;
        outputRelation = null;
        // initialize the first hypergraph root candidate
        isHGRootCandidate = false;
    }

    // copy constructor - shallow copy plus parent
    public LQNode(LQNode source) {
        // The children list is copied into a new list but the child nodes themselves are shared,
        // and their parent still points at the source node.
        type = source.type;
        if (source.children != null)
            children = new ArrayList<>(source.children);
        parent = source.parent;
        content = source.content;
        reference = source.reference;
        database = source.database;
    }

    // sets the Operator created by this node during node building phase
    public void setOperator(Operator op) {
        this.op = op;
    }

    // get method for the operator created by the builder function
    public Operator getOperator() {
        return op;
    }

    // returns a copy this node
    public Object clone() {
        // A CloneNotSupportedException is printed and null is returned, so callers must handle a
        // null clone.
        try {
            // Do not clone instructions
            if (this.getType() == 145)
                return this;
            // Object.clone gives a field-by-field copy, so the clone shares the children list,
            // parent, content and other references with this node.
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            cnse.printStackTrace();
            return null;
        }
    }

    // sets the memory size for this node
    public void setMemorySize(long size) {
        memorySize = size;
    }

    // returns the memory size of the node
    public long getMemorySize() {
        // Any size below 1000000 is raised to 1000000, so an unset or zero memory size still
        // yields a usable budget; e.g. 0 gives 1000000 and 5000000 stays 5000000.
        return (memorySize < 1000000) ? 1000000 : memorySize;
    }

    // Accessing
    //
    // set type
    public void setType(int type) {
        this.type = type;
    }

    // get type
    public int getType() {
        return type;
    }

    // Non-filtering get method for parent
    public LQNode getParent() {
        return parent;
    }

    // set the parent
    public void setParent(LQNode p) {
        parent = p;
    }

    // Does this node have children?
    public boolean hasChildren() {
        return getNumChildren() != 0;
    }

    // Number of children
    public int getNumChildren() {
        return children == null ? 0 : children.size();
    }

    // bounds checking get method for children
    public LQNode getChild(int i) {
        if ((i < getNumChildren()) && i >= 0) {
            return (children.get(i));
        }
        return null;
    }

    //get child if only one
    public LQNode getChild() {
        // Only checks that the list exists, so an empty list makes get(0) throw rather than return
        // null.
        if (children != null) {
            return (children.get(0));
        } else {
            return null;
        }
    }

    // gets all children
    public ArrayList<LQNode> getChildren() {
        return children;
    }

    // Retrieve the index of a child
    public int indexOfChild(LQNode child) {
        return children == null ? -1 : children.indexOf(child);
    }

    // Are there is a given child
    public boolean containsChild(LQNode child) {
        return children == null ? false : children.contains(child);
    }

    // Add child
    public void addChild(LQNode child) {
        if (children == null)
            children = new ArrayList<>(2);
        children.add(child);
        // Null children are allowed in the list; only non-null ones get their parent set.
        if (child != null)
            child.setParent(this);
    }

    // Add child without setting the parent nodes
    public void addChildNoParent(LQNode child) {
        if (children == null)
            children = new ArrayList<>(2);
        children.add(child);
    }

    // Remove child
    public void removeChild(int i) {
        // Negative indexes are not rejected here and reach ArrayList.remove.
        if (children != null && i < children.size())
            children.remove(i);
    }

    // get method for the content
    public Object getContent() {
        return content;
    }

    // set method for the content
    public void setContent(Object content) {
        this.content = content;
    }

    // get method for the reference
    public Object getReference() {

        return reference;

    }

    // set method for the reference
    public void setReference(Object reference) {
        this.reference = reference;
    }

    // replaces a given node with another in an LQTree
    public void replaceChild(LQNode oldNode, LQNode newNode) {
        // Children are matched with equals, so only the first matching slot is replaced; a node
        // not found leaves the tree unchanged.
        int index = indexOfChild(oldNode);
        if (index == -1)
            return;
        children.set(index, newNode);
        if (newNode != null)
            newNode.setParent(this);
    }

    // swap parent and child
    public static void swapParentChild(LQNode parent, LQNode child, LQTree parentNode) {
        // The grandparent's slot that held the parent now holds the child; with no grandparent the
        // child becomes parentless.
        LQNode temp1 = parent.getParent();
        if (temp1 != null) {
            int index = temp1.indexOfChild(parent);
            temp1.setChild(index, child);
        } else {
            child.setParent(null);
        }
        // The child's first child is saved before being overwritten, then handed to the old
        // parent, so the parent takes the child's place and the child's old subtree hangs under
        // the parent.
        temp1 = child.getChild();
        child.setChild(0, parent);
        parent.setChild(0, temp1);
        // Check to see if this swap has placed a new root in the query tree
        if (parentNode != null && parentNode.getRoot() == parent) {
            parentNode.setRoot(child);
        }
    }

    /**
     * No bounds or null-list check is done here: the index must already exist in the children
     * list.
     */
    public void setChild(int index, LQNode child) {
        children.set(index, child);
        if (child != null) {
            child.setParent(this);
        }
    }

    // returns a list of every field required
    public ArrayList<Object> getRequiredFields() {
        // The base version collects only what the children report; subclasses add their own
        // fields.
        ArrayList<Object> requiredFields = new ArrayList<>();
        Object content;
        // recurse through the children to get the required fields
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                requiredFields.addAll(children.get(i).getRequiredFields());
            }
        }
        return requiredFields;
    }

    // replaces the reference in the tree rooted at this node
    public static void replaceContent(LQNode rootNode, Object content, GQFieldRef newItem) {
        if (rootNode == null)
            return;
        // Content is matched by identity, not equals, so only the exact object instance is
        // replaced in every node of the subtree.
        if (rootNode.getContent() == content)
            rootNode.setContent(newItem);
        for (int i = 0; i < rootNode.getNumChildren(); i++) {
            replaceContent(rootNode.getChild(i), content, newItem);
        }
    }

    // convert an arraylist of references to a Set of references
    public static Set<GQFieldRef> getRequiredFieldRefs(ArrayList<Object> requiredFields) {
        // Besides each field reference, one level of its reference is also added: a referenced
        // field, or the content and reference of a referenced expression node.
        Set<GQFieldRef> fields = new HashSet<>(requiredFields.size());
        for (Object fieldRef : requiredFields) {
            if (fieldRef instanceof GQFieldRef) {
                fields.add((GQFieldRef) fieldRef);
                Object reference = ((GQFieldRef) fieldRef).getReference();
                if (reference != null) {
                    if (reference instanceof GQFieldRef) {
                        fields.add((GQFieldRef) reference);
                    } else if (reference instanceof LQExprNode) {
                        Object orContent = ((LQExprNode) reference).getContent();
                        if (orContent instanceof GQFieldRef) {
                            fields.add((GQFieldRef) orContent);
                        }
                        Object orReference = ((LQExprNode) reference).getReference();
                        if (orReference instanceof GQFieldRef) {
                            fields.add((GQFieldRef) orReference);
                        }
                    }
                }
            }
        }
        return fields;
    }


    // Returns an estimate of the required number of tuples needed to execute
    public int numTuples() {
        // Default 0
        //[TODO] Really needs to return the number of tuples. Not 0
        return 0;
    }

    //returns an estimate of the number of bytes of an tuple before
    // the execution of the operator
    public int tupleSize() {
        // Default 0
        //[TODO] Really needs to return the est
        return 0;
    }

    // get the output relation for this node
    public Relation getOutputRelation() {
        return outputRelation;
    }

    // set the output relation for this node
    public void setOutputRelation(Relation r) {
        outputRelation = r;
    }

    // This function returns the SQL string version of this set of logical query nodes.
    public abstract String generateSQL();

    // This function returns the PIG string version of this set of logical query nodes.
    public String generatePig(Relation schema) {
        return "PIG OP NOT TRANSLATED";
    }

    // This function builds an Operator based on this logical query node.
    public abstract Operator buildOperator(Operator[] children, GlobalQuery gQuery, SubQuery subQuery) throws java.sql.SQLException;

    // Find Expression Node
    public static ArrayList<LQExprNode> getAllExprNodes(LQNode content) {
        ArrayList<LQExprNode> toReturn = new ArrayList<>();
        if (content == null)
            return toReturn;
        // Add GroupBy Expressions
        if (content instanceof LQGroupByNode) {
            LQGroupByNode isGroupBy = (LQGroupByNode) content;
            toReturn.addAll(isGroupBy.getExpressions());
            toReturn.addAll(isGroupBy.getFunctionList());
        } else if (content instanceof LQProjNode) {
            // Add ProjNode Expressions
            LQProjNode isProjNode = (LQProjNode) content;
            toReturn.addAll(isProjNode.getExpressions());
        } else if (content instanceof LQExprNode && content.type == LQ_FIELD) {
            // Add Field References
            toReturn.add((LQExprNode) content);
        } else if (content instanceof LQExprNode && content.type == LQ_ALIAS) {
            // Recurse on Nested Functions
            toReturn.addAll(LQNode.getAllExprNodes(content.getChild(0)));
        } else {
            // Recurse through all children
            for (int i = 0; i < content.getNumChildren(); i++) {
                toReturn.addAll(LQNode.getAllExprNodes(content.getChild(i)));
            }
        }
        return toReturn;
    }

    // Candidate for hypergraph root
    public void setHGRootCandidate() {
        isHGRootCandidate = true;
    }

    public String toString() {
        if (database != null) {
            StringBuffer buf = new StringBuffer(100);
            buf.append(" (source: ");
            buf.append(database.getName());
            buf.append(')');
            return (buf.toString());
        }
        return "";
    }

    // returns true if a node is a descendant of another
    public static boolean isDescendant(LQNode root, LQNode child) {
        // The identity check comes before the null check, so isDescendant(null, null) is true.
        if (root == child) return true;
        if (root == null) return false;
        for (int i = 0; i < root.getNumChildren(); i++) {
            if (isDescendant(root.getChild(i), child)) return true;
        }
        return false;
    }

    public GQDatabaseRef getDatabase() {
        return database;
    }

    public void setDatabase(GQDatabaseRef ref) {
        this.database = ref;
    }

    // sets the child databases and the databases itself.
    public GQDatabaseRef setDatabase(GQDatabaseRef globalQueryRef, boolean includeConditions) {
        // Put all the reference in the child
        HashSet<GQDatabaseRef> childRefs = getChildDatabaseReferences(globalQueryRef, includeConditions);
        // set the database according to the database references - which could be one or unity
        setDatabaseByRefs(childRefs);

        HashSet<GQDatabaseRef> localRefs = getDatabaseRefs(globalQueryRef, includeConditions);
        // add the local references
        for (GQDatabaseRef thisRef : localRefs) {
            if (thisRef == null)
                continue;
            // find out whether the reference source set already contain the current reference
            // if true then set the flag
            boolean flag = false;
            // Duplicates are detected by comparing the underlying database object by identity, not
            // by equals on the reference.
            for (GQDatabaseRef thatRef : childRefs) {
                if (thatRef.getDatabase() == thisRef.getDatabase()) {
                    flag = true;
                    break;
                }
            }
            // if flag equals false then add the current reference to the reference set
            if (!flag)
                childRefs.add(thisRef);
        }

        setDatabaseByRefs(childRefs);
        return this.database;
    }

    // sets the database by a set of references - takes the references and sets the database
    // to pelveLin if there is more than one, or to the reference if there is exactly one, otherwise leaves it unchanged
    private void setDatabaseByRefs(HashSet<GQDatabaseRef> childRefs) {
        // More than one distinct database pushes the node onto the PelveLin reference; an empty
        // set leaves the current database unchanged.
        if (childRefs.size() > 1) {
            this.database = GQDatabaseRef.PELVELIN_DBREF;
        } else if (childRefs.size() == 1) {
            this.database = childRefs.iterator().next();
        }
    }

    // get the local reference for the database
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef globalQueryRef) {
        return getDatabaseRefs(globalQueryRef, false);
    }

    // returns the local references, by default an empty set
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef globalQueryRef, boolean includeConditions) {
        // create a hashset and set the capacity to just one value
        // returns the hashset
        return new HashSet<>(1);
    }

    // returns a set of child references for databases
    protected HashSet<GQDatabaseRef> getChildDatabaseReferences(GQDatabaseRef globalQueryRef, boolean includeConditions) {
        HashSet<GQDatabaseRef> refs = new HashSet<>(5);
        // iterate over the children to obtain the references
        for (int i = 0; i < getNumChildren(); i++) {
            // Calling setDatabase on each child recurses down the whole subtree, so a child must
            // not be null.
            GQDatabaseRef childRef = getChild(i).setDatabase(globalQueryRef, includeConditions);
            if (childRef != null) {
                // we check for redundant items only if refs size is > 0
                boolean flag = false;
                for (GQDatabaseRef thatRef : refs) {
                    if (thatRef.getDatabase() == childRef.getDatabase()) {
                        flag = true;
                        break;
                    }
                }
                // if flag is false then add the child ref
                if (!flag)
                    refs.add(childRef);
            }
        }

        return refs;
    }

    // does this node contain another that has a certain type
    public boolean contains(int type) {
        if (getType() == type)
            return true;

        if (getChildren() != null) {
            for (LQNode child : getChildren()) {
                if (child.contains(type)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Finds a node of a specified type
    public LQNode findNodeType(int type) {
        // Check for self
        if (getType() == type)
            return this;

        // Check for children
        if (getChildren() != null) {
            for (LQNode child : getChildren()) {
                if (child == null) {
                    continue;
                }
                LQNode node = child.findNodeType(type);
                if (node != null)
                    return node;
            }
        }

        // No Node Found;
        return null;
    }

    // checks to see if this node contains an equality attribute
    public String containsEqualAttr(String attribute) {
        if (getType() == LQ_OR) {
            //TODO altough we could potentially do a deeper analysis on the query, it may not worth the extra work
            // so we are not digging down subqueries
            return null;
        }

        // Only type 114 nodes whose content equals "=" are checked; either side may hold the
        // field, and the other side is returned with quotes removed.
        if (getType() == LQ_COMPARISON && getContent().equals("=")) {
            // we need to find out whether the left variable is an attribute and right is a constant
            LQNode leftOp = getChild(0);
            LQNode rightOp = getChild(1);
            // Assumes both children exist and that a type 100 node holds a GQFieldRef; otherwise
            // this throws.
            if (leftOp.getType() == LQ_FIELD && ((GQFieldRef) leftOp.getContent()).getName().equals(attribute))
                return StringFunc.removeQuotes(rightOp.getContent().toString());
                //we need to find out whether the right value operator is the attribute
            else if (rightOp.getType() == LQ_FIELD && ((GQFieldRef) rightOp.getContent()).getName().equals(attribute))
                return StringFunc.removeQuotes(leftOp.getContent().toString());
        }

        if (getChildren() != null) {
            for (LQNode child : getChildren()) {
                String retColName = child.containsEqualAttr(attribute);
                if (retColName != null)
                    return retColName;
            }
        }
        return null;
    }

    public long getRows() {
        return this.rows;
    }

    public void setRows(long rows) {
        this.rows = rows;
    }

    //Refreshes and returns the cost to be returned
    public double getCost() {
        // A cost of exactly 0 counts as not yet computed, so a real zero cost triggers computeCost
        // on every call.
        if (this.cost == 0)
            computeCost();
        return this.cost;
    }

    public double getSubtreeCost() {
        // result varaible
        double retcost = this.cost;
        LQNode current = null;
        //For all children that this node has: ( 0 if non children nodes )
        for (int i = 0; i < this.getNumChildren(); i++) {
            current = this.getChild(i);
            retcost += current.getCost();
        }
        return retcost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public abstract void computeCost();

    public void calculateCosts() {
        // Children are costed first because computeCost in subclasses reads child rows.
        for (int i = 0; i < this.getNumChildren(); i++) {
            getChild(i).calculateCosts();
        }
        computeCost();
    }

    public long getIO() {
        return this.iobytes;
    }

    public void setIO(long io) {
        this.iobytes = io;
    }

    // returns the distributed join flag
    public boolean hasDistributedJoin() {
        return hasDistributedJoin;
    }
    // sets the distributed join flag
    public void setHasDistributedJoin(boolean value) {
        this.hasDistributedJoin = value;
    }
    // returns the joinNodes list
    public ArrayList<LQNode> getJoinNodes() {
        return joinNodes;
    }
    //initializes joinNodes and adds node to it
    public void addJoinNodes(LQNode node) {
        if (null == joinNodes)
            joinNodes = new ArrayList<>(1);
        joinNodes.add(node);
    }

    public GQTableRef getFirstTableReference() {
        if (this instanceof LQProjNode) {
            // could be something like table.*
            ArrayList<LQExprNode> exprs = ((LQProjNode) this).getExpressions();
            if (exprs != null) {
                GQFieldRef fieldRef = exprs.get(0).getFieldReference();
                if (fieldRef != null)
                    return fieldRef.getTableReference();
            }
        } else if (this instanceof LQExprNode && this.getContent() instanceof GQFieldRef) {
            // for field or arithmetic op (+, -, etc)
            if (null != this)
                return ((GQFieldRef) this.getContent()).getTable();
        }
        return null;
    }

    // returns a gq fieldref if the node has a field
    public GQFieldRef getFieldReference() {
        Object content = getContent();
        if (content == null)
            return null;
        if (content instanceof GQFieldRef) {
            return (GQFieldRef) content;
        }
        return null;
    }

}
