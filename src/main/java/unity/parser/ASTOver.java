/*
 * Parse-tree node that simply forwards both constructors to SimpleNode.
 */
package unity.parser;

class ASTOver extends SimpleNode {

    public ASTOver(int i) {
        super(i);
    }

    public ASTOver(uql p, int id) {
        super(p, id);
    }

}
