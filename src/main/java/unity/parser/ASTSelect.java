package unity.parser;

/**
 * Parse-tree node for a select list. The items are children, each optionally followed by an As.
 * SELECT * has no children and sets all; a TOP count is a Limit at child 0.
 */
class ASTSelect extends SimpleNode {

    private boolean all = false;
    private boolean distinct = false;

    public ASTSelect(int i) {
        super(i);
    }

    public ASTSelect(uql p, int id) {
        super(p, id);
    }

    /**
     * With all set, the builder lists every output field reference and skips only Limit and As
     * children.
     */
    public void setAll(boolean all) {
        this.all = all;
    }

    /** Returns true for SELECT *. */
    public boolean getAll() {
        return all;
    }

    /**
     * The builder puts a duplicate-eliminating node above the projection, below any final ORDER
     * BY.
     */
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean getDistinct() {
        return distinct;
    }

    public String toString() {
        return distinct ? "Select DISTINCT" : "Select";
    }
}
