package unity.parser;

/**
 * Parse-tree node for a string literal, kept with its single quotes.
 */
class ASTString extends SimpleNode {

    private String value;

    public ASTString(int i) {
        super(i);
    }

    public ASTString(uql p, int id) {
        super(p, id);
    }

    /**
     * The quotes are kept, so the literal reaches its LQ_TEXT node with its quotes.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return "String: "+value;
    }
}
