package unity.parser;

/**
 * Parse-tree node for a floating point literal, kept as its token text.
 */
class ASTFloat extends SimpleNode {

    private String value;

    public ASTFloat(int i) {
        super(i);
    }

    public ASTFloat(uql p, int id) {
        super(p, id);
    }

    /**
     * The builder parses the text with new BigDecimal, so it must be a decimal literal.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return "Float: "+value;
    }
}
