package unity.parser;

/**
 * Parse-tree node for a join, such as LEFT OUTER JOIN. The children are the left and right table items, each
 * optionally followed by an As, then the ON condition or a Using node.
 */
class ASTJoinExpr extends SimpleNode {

    /**
     * The default has no LEFT, RIGHT, FULL or NATURAL, so the builder makes a plain keyed join.
     */
    private String type = "INNER JOIN";

    public ASTJoinExpr(int i) {
        super(i);
    }

    public ASTJoinExpr(uql p, int id) {
        super(p, id);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String toString() {
        return type;
    }
}
