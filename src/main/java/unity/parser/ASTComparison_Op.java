package unity.parser;

/**
 * Parse-tree node for a comparison (=, <, IN, LIKE, IS NULL, = ANY, ...). The operands are children.
 */
class ASTComparison_Op extends SimpleNode {

    private String op;

    public ASTComparison_Op(int i) {
        super(i);
    }

    public ASTComparison_Op(uql p, int id) {
        super(p, id);
    }

    /**
     * For IS [NOT] NULL the builder keeps the text after its first three characters.
     */
    public void setOp(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }

    public String toString() {
        return "Comparison_Op: "+op;
    }
}
