package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.predicates.SortComparator;
import unity.query.LQNode;

/**
 * Groups an input that is sorted on the grouping expressions and computes the aggregates of each
 * group. A group is a run of input rows that the comparator finds equal. Each output row holds the
 * grouping expressions evaluated on the first row of its group, then the aggregate results.
 * Without a comparator the whole input is one group, and exactly one row is returned even for an
 * empty input (COUNT(*) gives 0).
 */
public class SortGrouper extends Operator {
    private static final long serialVersionUID = 1L;

    protected SortComparator sorter;
    protected Expression[] groupExps;
    protected Aggregate_Function[] funcs;

    private Tuple current;      // Next input row not yet added to a group
    private boolean valid;      // true while current holds a row
    /**
     * Used only without a comparator, where the first call consumes all input.
     */
    private boolean done;       // true once the single group of an ungrouped input is returned

    /**
     * @param inputOp   input sorted by sc (any input when sc is null)
     * @param sc        comparator on the grouping expressions, or null for a single group
     * @param groupExps grouping expressions
     * @param funcs     aggregate functions
     * @param rel       output relation: grouping attributes then aggregate attributes
     * @param node      query node
     */
    public SortGrouper(Operator inputOp, SortComparator sc, Expression[] groupExps, Aggregate_Function[] funcs,
                       Relation rel, LQNode node) {
        super(new Operator[] {inputOp}, 0);
        this.sorter = sc;
        this.groupExps = groupExps;
        this.funcs = funcs;
        this.queryNode = node;
        setOutputRelation(rel);
    }

    public void init() throws SQLException {
        input[0].init();
        current = new Tuple(input[0].getOutputRelation());
        valid = input[0].next(current);
        done = false;
    }

    public boolean next(Tuple tuple) throws SQLException {
        // With a comparator an empty input gives no rows; without one the first call always
        // returns a row.
        if (done || (sorter != null && !valid))
            return false;

        // A null array counts as empty, so the output row can hold only aggregates or only
        // grouping values.
        int numGroup = groupExps == null ? 0 : groupExps.length;
        int numFuncs = funcs == null ? 0 : funcs.length;
        Object[] values = new Object[numGroup + numFuncs];

        // Reset for each group so that totals of the previous group are not carried over.
        for (int j = 0; j < numFuncs; j++)
            funcs[j].reset();

        if (sorter == null) {
            // One group of every input row.
            if (valid)
                for (int i = 0; i < numGroup; i++)
                    values[i] = groupExps[i].evaluate(current);
            while (valid) {
                for (int j = 0; j < numFuncs; j++)
                    funcs[j].add(current);
                valid = input[0].next(current);
            }
            done = true;
        } else {
            // The first row is kept with its own values array, since current is refilled.
            Tuple first = new Tuple(current.getValues().clone(), current.getRelation());
            for (int i = 0; i < numGroup; i++)
                values[i] = groupExps[i].evaluate(first);
            // Rows are compared with the group's first row, not the previous row.
            do {
                for (int j = 0; j < numFuncs; j++)
                    funcs[j].add(current);
                valid = input[0].next(current);
            } while (valid && sorter.sqlcompare(first, current) == 0);
        }

        for (int j = 0; j < numFuncs; j++)
            values[numGroup + j] = funcs[j].compute();

        // A new values array is set on each call, so a row returned earlier is not overwritten.
        tuple.setValues(values);
        tuple.setRelation(outputRelation);
        incrementRowsOut();
        return true;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder(100);
        buf.append(getName());
        Relation in = input[0].getOutputRelation();
        if (groupExps != null && groupExps.length > 0) {
            buf.append(" BY ");
            for (int i = 0; i < groupExps.length; i++) {
                if (i > 0)
                    buf.append(", ");
                buf.append(groupExps[i].toString(in));
            }
        }
        if (funcs != null && funcs.length > 0) {
            buf.append(" COMPUTE ");
            for (int j = 0; j < funcs.length; j++) {
                if (j > 0)
                    buf.append(", ");
                if (outputRelation != null)
                    buf.append(funcs[j].toString(in, outputRelation.getAttribute((groupExps == null ? 0 : groupExps.length) + j)));
                else
                    buf.append(funcs[j].toString(in));
            }
        }
        return buf.toString();
    }

    public String getName() {
        return "GROUP BY (sort-based)";
    }

    public String getDescription() {
        return "";
    }
}
