package unity.parser;

/**
 * Parse-tree node for an integer literal, kept as its token text.
 */
class ASTInteger extends SimpleNode {

    private String value;

    public ASTInteger(int i) {
        super(i);
    }

    public ASTInteger(uql p, int id) {
        super(p, id);
    }

    /**
     * The builder parses it as BigDecimal: up to Long.MAX_VALUE it becomes an Integer or a Long.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return "Integer: "+value;
    }
}
