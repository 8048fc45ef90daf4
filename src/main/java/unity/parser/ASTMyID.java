package unity.parser;

/**
 * Parse-tree node for an identifier: the whole dotted token text, such as db.t.col or t.*.
 */
class ASTMyID extends SimpleNode {

    private String name;

    public ASTMyID(int i) {
        super(i);
    }

    public ASTMyID(uql p, int id) {
        super(p, id);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        // "Identifier: " is 12 characters; LQTreeBuilder.aliasText strips them with substring(12),
        // so this text must not change.
        return "Identifier: "+name;
    }
}
