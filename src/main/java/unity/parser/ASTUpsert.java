/*
 * Parse-tree node defining only constructors that delegate to SimpleNode.
 */
package unity.parser;

class ASTUpsert extends SimpleNode {

    public ASTUpsert(int i) {
        super(i);
    }

    public ASTUpsert(uql p, int id) {
        super(p, id);
    }
}
