package unity.parser;

/**
 * Parse-tree node for an arithmetic or concatenation operator; a unary minus has one child.
 */
class ASTArith_Op extends SimpleNode {

    private String op;

    public ASTArith_Op(int i) {
        super(i);
    }

    public ASTArith_Op(uql p, int id) {
        super(p, id);
    }

    /**
     * The operator text becomes the content of the LQ_ARITH node unchanged.
     */
    public void setOp(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }

    public String toString() {
        return "Arith_Op: "+op;
    }
}
