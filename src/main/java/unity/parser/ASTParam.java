/*
 * Parse-tree node whose text form is always a single question mark.
 */
package unity.parser;

class ASTParam extends SimpleNode {

    public ASTParam(int i) {
        super(i);
    }

    public ASTParam(uql p, int id) {
        super(p, id);
    }

    public String toString() {
        return "?";
    }
}
