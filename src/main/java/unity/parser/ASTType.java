package unity.parser;

/**
 * Parse-tree node for the target type of CAST(expression AS type), such as VARCHAR(20). It is the
 * second child of the CAST function node.
 */
class ASTType extends SimpleNode {

    private String name;

    public ASTType(int i) {
        super(i);
    }

    public ASTType(uql p, int id) {
        super(p, id);
    }

    /**
     * The builder passes the whole name as text, including any length, such as VARCHAR(20).
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return "Type: "+name;
    }
}
