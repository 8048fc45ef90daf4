/*
 * Parse-tree node that adds no members beyond its constructors.
 */
package unity.parser;

class ASTTable extends SimpleNode {

    public ASTTable(int i) {
        super(i);
    }

    public ASTTable(uql p, int id) {
        super(p, id);
    }
}
