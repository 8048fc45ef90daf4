/*
 * Parse-tree node with no fields or behavior of its own.
 */
package unity.parser;

class ASTOrder extends SimpleNode {

    public ASTOrder(int i) {
        super(i);
    }

    public ASTOrder(uql p, int id) {
        super(p, id);
    }
}
