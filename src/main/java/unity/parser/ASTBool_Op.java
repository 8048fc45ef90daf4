package unity.parser;

/**
 * Parse-tree node for AND, OR or XOR over its two children.
 */
class ASTBool_Op extends SimpleNode {

    private String op;

    public ASTBool_Op(int i) {
        super(i);
    }

    public ASTBool_Op(uql p, int id) {
        super(p, id);
    }

    /**
     * The builder upper-cases the text; anything but OR or XOR is built as AND.
     */
    public void setOp(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }

    public String toString() {
        return "Bool_Op: "+op;
    }
}
