/*
 * Parse-tree node type with nothing but two delegating constructors.
 */
package unity.parser;

class ASTWindowFuncArgs extends SimpleNode {
    public ASTWindowFuncArgs(int i) {
        super(i);
    }

    public ASTWindowFuncArgs(uql p, int id) {
        super(p, id);
    }
}
