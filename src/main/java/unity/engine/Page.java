package unity.engine;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 *A simple Page of tuples.
 */
public class Page {
    /**
     * Each tuple is kept as its own byte array; only the first curTuples slots are filled.
     */
    private byte[][] tuples;
    private int maxTuples, curTuples;

    /**
     *Creates a new page with a maximum number of tuples 
     *@param maxTuples max number of tuples to fit on a page
     */
    public Page(int maxTuples, Relation r) {
        this.maxTuples = maxTuples;
        curTuples = 0;
        tuples = new byte[maxTuples][];
    }

    /**
     *Adds a tuple to the page.
     *@return The number of bytes necessary for this tuple.
     *        -1 if the tuple doesn't fit this page
     */
    public int addTuple(int tupleIdx, Tuple t) throws SQLException {
        // A full page stores nothing and reports -1.
        if (curTuples == maxTuples)
            return -1;

        tuples[curTuples] = t.getBytes();
        return tuples[curTuples++].length;
    }

    /**
     *Checks whether the current page has any space
     */
    public boolean hasSpace() {
        return curTuples < maxTuples;
    }

    /**
     *Writes the page data to the stream.
     *@param bw The OutputStream to use 
     *@return the number of bytes written
     */
    public int write(BufferedOutputStream bw) 
        throws SQLException {

        try {
            int n = 0;

            // Writes the tuples in insertion order into the buffered stream without flushing it.
            for (int i = 0; i < curTuples; ++i) {
                n += tuples[i].length;
                bw.write(tuples[i]);
            }

            return n;
        }
        catch (IOException ioe) {
            throw new SQLException(ioe);
        }
    }
    
    /**
     *Returns the bytes of the tuple at the given index
     */
    public byte[] getTuple(int idx) {
        // Slots at curTuples or above hold null.
        return tuples[idx];
    }

    public int getCount() {
        return curTuples;
    }
}
