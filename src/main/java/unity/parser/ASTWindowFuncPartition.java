/*
 * Parse-tree node whose constructors just pass arguments to SimpleNode.
 */
package unity.parser;

class ASTWindowFuncPartition extends SimpleNode{
    public ASTWindowFuncPartition(int i) {
        super(i);
    }

    public ASTWindowFuncPartition(uql p, int id) {
        super(p, id);
    }
}
