package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * UNION ALL: returns every row of the first input, then every row of the second input. The output
 * relation is the first input's; rows of the second input are relabelled with it.
 */
public class AppendOp extends Operator {
    private static final long serialVersionUID = 1L;

    private int current;    // Index of the input being read, 2 when both are exhausted

    public AppendOp(Operator first, Operator second) {
        super(new Operator[] {first, second}, 0);
        setOutputRelation(first.getOutputRelation());
    }

    public void init() throws SQLException {
        input[0].init();
        input[1].init();
        current = 0;
    }

    public boolean next(Tuple tuple) throws SQLException {
        while (current < 2) {
            if (input[current].next(tuple)) {
                tuple.setRelation(outputRelation);
                incrementRowsOut();
                return true;
            }
            current++;
        }
        return false;
    }

    public String toString() {
        return getName();
    }

    public String getName() {
        return "APPEND (UNION ALL)";
    }

    public String getDescription() {
        return "";
    }
}
