/*
 * Parse-tree node with no state beyond what SimpleNode holds.
 */
package unity.parser;

class ASTRowValues extends SimpleNode {

    public ASTRowValues(int i) {
        super(i);
    }

    public ASTRowValues(uql p, int id) {
        super(p, id);
    }
}
