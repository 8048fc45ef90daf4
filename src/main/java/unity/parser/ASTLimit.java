package unity.parser;

/**
 * Parse-tree node for LIMIT, OFFSET or TOP. Type 0 has the children [count, offset?]; any other
 * type (LIMIT offset, count) has [offset, count].
 */
class ASTLimit extends SimpleNode {

    /**
     * 0 by default, which puts the count at child 0 and an optional offset at child 1.
     */
    private int type = 0;

    public ASTLimit(int i) {
        super(i);
    }

    public ASTLimit(uql p, int id) {
        super(p, id);
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
