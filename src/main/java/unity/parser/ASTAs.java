package unity.parser;

/**
 * Parse-tree node for an alias. Its child is the alias identifier; it follows the item it renames
 * until the validator moves that item under it.
 */
class ASTAs extends SimpleNode {
    /**
     * After the move, child 0 is the renamed item and the last child is the alias.
     */
    public ASTAs(int i) {
        super(i);
    }

    public ASTAs(uql p, int id) {
        super(p, id);
    }

    public String toString() {
        return "As";
    }
}
