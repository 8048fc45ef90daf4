package unity.parser;

import java.util.ArrayList;

/**
 * Parse-tree node for the USING column list of a join. The names are kept as text, not as
 * identifier children, so that they are not validated as fields of one table.
 */
class ASTUsing extends SimpleNode {

    /**
     * Names keep their parse order and duplicates; each becomes one equality of the join
     * condition.
     */
    private ArrayList<String> columns = new ArrayList<String>();

    public ASTUsing(int i) {
        super(i);
    }

    public ASTUsing(uql p, int id) {
        super(p, id);
    }

    public void addColumn(String name) {
        columns.add(name);
    }

    public ArrayList<String> getColumns() {
        return columns;
    }

    public String toString() {
        return "Using: "+columns;
    }
}
