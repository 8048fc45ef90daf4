package unity.parser;

/**
 * A node of the parse tree built by the uql parser. SimpleNode implements it; the parser
 * opens, closes and links nodes only through these methods.
 */
public interface Node {

    /** Called after the node has been made the current node. */
    public void jjtOpen();

    /** Called after all the child nodes have been added. */
    public void jjtClose();

    /** Sets the parent of this node. */
    public void jjtSetParent(Node n);

    /** Returns the parent of this node, or null for the root. */
    public Node jjtGetParent();

    /** Adds a child at position i, growing the child array when needed. */
    public void jjtAddChild(Node n, int i);

    /** Returns child i; children are numbered from 0, left to right. */
    public Node jjtGetChild(int i);

    /** Returns the number of children of this node. */
    public int jjtGetNumChildren();
}
