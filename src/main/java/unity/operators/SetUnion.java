package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.SortComparator;

/**
 * <p>Title: SetUnion</p>
 *
 * <p>Description: Produces each distinct tuple that occurs in either of two inputs sorted by the
 * given comparator (UNION). A variation of the MergeJoin, like SetIntersect and SetExcept.
 * </p>
 */
public class SetUnion extends Operator {
    private static final long serialVersionUID = 1L;
    protected SortComparator sorter;

    private Tuple tupleLeft;
    private Tuple tupleRight;
    /**
     * Both flags stay false until init pulls the first rows, so next returns false if init was not
     * called.
     */
    private boolean validLeft = false;
    private boolean validRight = false;

    public SetUnion(Operator[] operators, SortComparator sc, Relation rel) {
        super(operators, 0);
        this.sorter = sc;
        setOutputRelation(rel);
    }

    /**
     * Init the input children and pull the first tuples. If empty, the valid flags are set to
     * false.
     */
    public void init() throws SQLException {
        input[0].init();
        input[1].init();
        tupleLeft = new Tuple(input[0].getOutputRelation());
        tupleRight = new Tuple(input[1].getOutputRelation());
        validLeft = input[0].next(tupleLeft);
        validRight = input[1].next(tupleRight);
    }

    public boolean next(Tuple t) throws SQLException {
        if (!validLeft && !validRight)
            return false;

        // The smaller current row is the next output. An exhausted side never supplies it.
        int key;
        // An exhausted side's tuple still holds its last row, so it must not be compared.
        if (!validRight)
            key = -1;
        else if (!validLeft)
            key = 1;
        else
            key = sorter.sqlcompare(tupleLeft, tupleRight);

        // On equal keys the left row is copied; both sides are then skipped below.
        t.copy(key <= 0 ? tupleLeft : tupleRight);
        // The copy in t is the reference value, so both sides skip past all of its duplicates.
        while (validLeft && sorter.sqlcompare(t, tupleLeft) == 0)
            validLeft = input[0].next(tupleLeft);
        while (validRight && sorter.sqlcompare(t, tupleRight) == 0)
            validRight = input[1].next(tupleRight);

        // The output row carries this operator's relation, not the relation of the input it was
        // copied from.
        t.setRelation(outputRelation);
        incrementRowsOut();
        return true;
    }

    public String toString() {
        return getName();
    }

    public String getName() {
        return "SET UNION (sort-based)";
    }

    public String getDescription() {
        return "";
    }
}
