/*
 * Parse-tree node subclass adding no fields or methods of its own.
 */
package unity.parser;

class ASTWindowFuncOrder extends SimpleNode {
    public ASTWindowFuncOrder(int i) {
        super(i);
    }

    public ASTWindowFuncOrder(uql p, int id) {
        super(p, id);
    }
}
