package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import unity.engine.Tuple;
import unity.io.FileManager;
import unity.predicates.SortComparator;
import unity.query.LQNode;

/**
 * External merge sort. Input rows are buffered until the memory budget is used, then the buffer is
 * sorted and written to a temporary file as a run. When all rows fit, they are returned from
 * memory. Otherwise the runs are merged (in several passes when there are more than
 * MAX_MERGE_RUNS). Duplicates are kept, and equal rows come out adjacent.
 * Rows are written to the run files as serialized value arrays, so every value keeps its class.
 * A budget of 0 keeps every row in memory.
 */
public class MergeSort extends Operator {
    private static final long serialVersionUID = 1L;

    /**
     * Largest number of runs merged at once; each open run holds one file buffer and one row.
     */
    private static final int MAX_MERGE_RUNS = 64;

    protected SortComparator sorter;

    private transient ArrayList<Tuple> buffer;  // Sorted rows, when they fit in memory
    private int pos;                            // Next row of buffer to return
    private transient ArrayList<String> runs;   // Temporary files holding sorted runs
    private transient RunReader[] readers;      // Runs of the final merge, null when in memory

    /**
     * @param inputOp   input operator
     * @param memBytes  memory budget in bytes
     * @param sc        comparator on Tuples
     * @param node      query node used for cost
     */
    public MergeSort(Operator inputOp, long memBytes, SortComparator sc, LQNode node) {
        super(new Operator[] {inputOp}, memBytes);
        this.sorter = sc;
        this.queryNode = node;
        setOutputRelation(inputOp.getOutputRelation());
    }

    /**
     * Reads and sorts the whole input, writing sorted runs to temporary files when the rows
     * exceed the memory budget, and opens the runs for the final merge.
     */
    public void init() throws SQLException {
        closeRuns();
        input[0].init();
        buffer = new ArrayList<Tuple>();
        runs = new ArrayList<String>();
        pos = 0;

        long used = 0;
        Tuple t = new Tuple(outputRelation);
        while (input[0].next(t)) {
            // The values are copied because the caller's tuple and its array may be reused.
            Object[] values = t.getValues().clone();
            buffer.add(new Tuple(values, outputRelation));
            used += estimateSize(values);
            if (MEMORY_SIZE_IN_BYTES > 0 && used >= MEMORY_SIZE_IN_BYTES) {
                runs.add(writeRun(buffer));
                buffer.clear();
                used = 0;
            }
        }

        if (runs.isEmpty()) {
            Collections.sort(buffer, sorter);
            return;
        }

        if (!buffer.isEmpty())
            runs.add(writeRun(buffer));
        buffer = null;

        // Merge groups of runs into longer runs until one merge can take them all.
        while (runs.size() > MAX_MERGE_RUNS) {
            ArrayList<String> merged = new ArrayList<String>();
            for (int i = 0; i < runs.size(); i += MAX_MERGE_RUNS) {
                RunReader[] group = openRuns(runs.subList(i, Math.min(i + MAX_MERGE_RUNS, runs.size())));
                String name = FileManager.createTempFileName("sort_run");
                ObjectOutputStream out = null;
                BufferedOutputStream file = null;
                try {
                    file = FileManager.openOutputFile(name);
                    out = new ObjectOutputStream(file);
                    Tuple row;
                    while ((row = nextMerged(group)) != null)
                        writeRow(out, row.getValues());
                    out.writeObject(null);
                    out.flush();
                    FileManager.closeFile(file);
                } catch (IOException e) {
                    throw new SQLException(e);
                }
                merged.add(name);
            }
            runs = merged;
        }
        readers = openRuns(runs);
    }

    public boolean next(Tuple tuple) throws SQLException {
        Tuple row;
        if (readers != null) {
            row = nextMerged(readers);
            if (row == null)
                return false;
        } else {
            if (buffer == null || pos >= buffer.size())
                return false;
            row = buffer.get(pos);
            // Returned rows are released, as nothing reads them again.
            buffer.set(pos++, null);
        }
        tuple.setValues(row.getValues());
        tuple.setRelation(outputRelation);
        incrementRowsOut();
        return true;
    }

    /**
     * Closes and deletes the run files, then closes the input.
     */
    public void close() throws SQLException {
        closeRuns();
        buffer = null;
        super.close();
    }

    /**
     * Sorts the rows and writes them to a new temporary file.
     *
     * @return the file name
     */
    private String writeRun(ArrayList<Tuple> rows) throws SQLException {
        Collections.sort(rows, sorter);
        String name = FileManager.createTempFileName("sort_run");
        try {
            BufferedOutputStream file = FileManager.openOutputFile(name);
            ObjectOutputStream out = new ObjectOutputStream(file);
            for (int i = 0; i < rows.size(); i++)
                writeRow(out, rows.get(i).getValues());
            // A null marks the end of the run.
            out.writeObject(null);
            out.flush();
            FileManager.closeFile(file);
        } catch (IOException e) {
            throw new SQLException(e);
        }
        return name;
    }

    private void writeRow(ObjectOutputStream out, Object[] values) throws IOException {
        out.writeObject(values);
        // Forget the written objects, or the stream would keep every row of the run.
        out.reset();
        incrementIOBytes(estimateSize(values));
    }

    private RunReader[] openRuns(java.util.List<String> names) throws SQLException {
        RunReader[] group = new RunReader[names.size()];
        for (int i = 0; i < group.length; i++) {
            group[i] = new RunReader(names.get(i));
            group[i].advance();
        }
        return group;
    }

    /**
     * Returns the smallest current row of the runs and advances its run, or null when all runs
     * are exhausted.
     */
    private Tuple nextMerged(RunReader[] group) throws SQLException {
        int min = -1;
        for (int i = 0; i < group.length; i++) {
            if (group[i].row != null && (min < 0 || sorter.sqlcompare(group[i].row, group[min].row) < 0))
                min = i;
        }
        if (min < 0)
            return null;
        Tuple row = group[min].row;
        group[min].advance();
        return row;
    }

    private void closeRuns() {
        if (readers != null) {
            for (int i = 0; i < readers.length; i++)
                readers[i].close();
            readers = null;
        }
        if (runs != null) {
            for (int i = 0; i < runs.size(); i++)
                FileManager.deleteFile(runs.get(i));
            runs = null;
        }
    }

    /**
     * Approximate heap size of a row's values.
     */
    private static long estimateSize(Object[] values) {
        long size = 16 + 8L * values.length;
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v instanceof String)
                size += 40 + 2L * ((String) v).length();
            else if (v instanceof byte[])
                size += 16 + ((byte[]) v).length;
            else if (v != null)
                size += 24;
        }
        return size;
    }

    /**
     * Reads the rows of one run file in order. The file is deleted once it is exhausted.
     */
    private class RunReader {
        private final String name;
        private BufferedInputStream file;
        private ObjectInputStream in;
        private Tuple row;      // Current row, null once the run is exhausted

        RunReader(String name) throws SQLException {
            this.name = name;
            try {
                file = FileManager.openInputFile(name);
                in = new ObjectInputStream(file);
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }

        void advance() throws SQLException {
            if (in == null) {
                row = null;
                return;
            }
            try {
                Object[] values = (Object[]) in.readObject();
                if (values != null) {
                    row = new Tuple(values, outputRelation);
                    incrementIOBytes(estimateSize(values));
                    return;
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new SQLException(e);
            }
            row = null;
            close();
        }

        void close() {
            if (in != null) {
                try {
                    FileManager.closeFile(file);
                } catch (IOException e) {
                }
                in = null;
                FileManager.deleteFile(name);
            }
        }
    }

    public String toString() {
        StringBuilder buf = new StringBuilder(100);
        buf.append(getName());
        if (sorter != null && input[0].getOutputRelation() != null)
            buf.append(": ").append(sorter.toString(input[0].getOutputRelation()));
        return buf.toString();
    }

    public String getName() {
        return "MERGE SORT";
    }

    public String getDescription() {
        return "";
    }
}
