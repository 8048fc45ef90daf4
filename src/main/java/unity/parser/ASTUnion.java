package unity.parser;

/**
 * Parse-tree node for a UNION operand. The type is "ALL" for UNION ALL; the operand clauses are children.
 */
class ASTUnion extends SimpleNode {

    /**
     * An empty type means plain UNION; toString then prints only "Union".
     */
    private String type = "";

    public ASTUnion(int i) {
        super(i);
    }

    public ASTUnion(uql p, int id) {
        super(p, id);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String toString() {
        return type.length() == 0 ? "Union" : "Union "+type;
    }
}
