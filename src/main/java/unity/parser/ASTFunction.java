package unity.parser;

/**
 * Parse-tree node for a function call. The arguments are children (none for f() and COUNT(*)),
 * then an Over for a window function. distinct is set for COUNT(DISTINCT x) and the like.
 */
class ASTFunction extends SimpleNode {

    private String name;
    private boolean distinct = false;

    public ASTFunction(int i) {
        super(i);
    }

    public ASTFunction(uql p, int id) {
        super(p, id);
    }

    /**
     * The builder upper-cases the name before testing whether it is an aggregate.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The flag is copied to the logical node for every function, not only aggregates.
     */
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean getDistinct() {
        return distinct;
    }

    public String toString() {
        return "Function: "+name;
    }
}
