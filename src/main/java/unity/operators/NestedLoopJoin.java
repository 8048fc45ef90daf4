package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.io.FileManager;
import unity.predicates.JoinPredicate;
import unity.query.LQNode;
import unity.util.HashFunc;

/**
 * Block nested loop join. Left tuples are read into memory up to memorySizeInBytes, and each right
 * tuple is probed against them. If the whole left fits, the right is read once. Otherwise the
 * right is written to a temp file on the first pass and reread for each later left block.
 * Equi-joins probe a hash buffer.
 */
public class NestedLoopJoin extends Operator {
    private static final long serialVersionUID = 1L;

    private JoinPredicate pred;
    private Tuple tupleLeft;
    private Tuple tupleRight;
    private MemoryBuffer bufferLeft;
    private HashBuffer hashLeft;
    private boolean isHashLeft;
    private long memorySizeInBytes;
    private long memoryUsedInBytes;
    private int bufferSize;
    private boolean onePass;			// does the join complete in one pass?
    private boolean firstPass;			// first time through the scan of the right
    private BufferedOutputStream outFile;
    private String rightFileName;
    private BufferedInputStream inFile;
    private boolean isLeftOuterJoin;
    private boolean isRightOuterJoin;
    private Tuple nullRightTuple;
    private Tuple nullLeftTuple;
    private Relation left;
    private Relation right;
    private boolean emptyRight;
    private ArrayList<byte[]> matches;
    private int curLoc;
    private boolean doneLeftJoin;		// if left outer join, is phase 2 done?
    private int bufferCount;
    private boolean resetRight;
    private boolean joinDone;
    private ArrayList<BitSet> rightMatches; // bit sets saying if each right tuple had a match
    /**
     * Each BitSet holds right-outer match flags for 65536 (64 * 1024) right tuples. rightMatches
     * grows by one set per further range of tuple indexes.
     */
    private static int BIT_SET_SIZE = 64 * 1024;
    private int tupleIndex;
    private boolean lastPass;
    private Tuple buildTuple;

    public NestedLoopJoin(Operator[] operatorArr, JoinPredicate pred, int memorySizeInBytes,
                          LQNode qNode) {
        this(operatorArr, pred, memorySizeInBytes, false, false, qNode);
    }

    public NestedLoopJoin(Operator[] operatorArr, JoinPredicate pred, int memorySizeInBytes,
                          boolean isLeftOuterJoin, boolean isRightOuterJoin) {
        this(operatorArr, pred, memorySizeInBytes, isLeftOuterJoin, isRightOuterJoin, null);
    }

    /**
     * Constructor
     *
     * @param operatorArr The two children
     * @param pred        The join predicate
     * @param memorySizeInBytes  The maximum number of memory size inBytes used
     * @param isLeftOuterJoin Whether it's a left-outer-join
     * @param isRightOuterJoin Whether it's a right-outer-join
     * @param qNode       The associated query node
     */

    public NestedLoopJoin(Operator[] operatorArr, JoinPredicate pred, int memorySizeInBytes,
                          boolean isLeftOuterJoin, boolean isRightOuterJoin, LQNode qNode) {
        super(operatorArr, 0);

        this.pred = pred;
        queryNode = qNode;
        this.memorySizeInBytes = memorySizeInBytes;
        // Initial capacity handed to the left buffers. The memory limit is enforced separately by
        // fillLeftBuffer.
        bufferSize = 16000;
        this.isLeftOuterJoin = isLeftOuterJoin;
        this.isRightOuterJoin = isRightOuterJoin;
        doneLeftJoin = false;
        joinDone = false;
        lastPass = false;

        left = input[0].getOutputRelation();
        tupleLeft = new Tuple(left);
        buildTuple = new Tuple(left);
        right = input[1].getOutputRelation();
        tupleRight = new Tuple(right);

        Relation outputRel = new Relation(left);
        outputRel.mergeRelation(right);
        setOutputRelation(outputRel);

        if (isLeftOuterJoin) {
            /* null tuple for when right tuple not matched in a left outer join */
            Object ob[] = new Object[right.getNumAttributes()];
            Arrays.fill(ob,null);

            // All-null right side used to pad left rows that find no match in a left outer join.
            nullRightTuple = new Tuple(ob, right);
        }
        
        if (isRightOuterJoin) {
            /* null tuple for when right tuple not matched in a right outer join */
            Object ob[] = new Object[left.getNumAttributes()];
            Arrays.fill(ob,null);

            nullLeftTuple = new Tuple(ob, left);
        }
    }

    public void init()
            throws SQLException {
        input[0].init();
        input[1].init();
        // a join run again (a correlated subquery's, for each outer row) starts anew
        joinDone = false;
        doneLeftJoin = false;
        resetRight = false;
        lastPass = false;
        tupleIndex = 0;
        tupleRight = new Tuple(right);	// the last run may have left it on nullRightTuple

        // get first tuple from right
        if (!input[1].next(tupleRight))
            emptyRight = true;
        else {
            emptyRight = false;

            // A null predicate is a cross product, and it always uses MemoryBuffer.
            if (pred != null)
                isHashLeft = pred.isEquiJoin();
            
            if (isHashLeft)
                hashLeft = new HashBuffer(bufferSize, pred, left);
            else
                bufferLeft = new MemoryBuffer(bufferSize, left, pred);

            // True when the left ran out within the memory budget, so the whole left is buffered
            // and the right needs only one scan.
            onePass = fillLeftBuffer();
            matches = new ArrayList<byte[]>();
            // Matches for the first right tuple are found here, and next emits them before reading
            // more.
            getProbeMatches();

            if (onePass) {
                // a right outer join will need an returned probe tuples that do not
                // match any left tuples
                if (isRightOuterJoin && matches.size() == 0)
                   matches.add(nullLeftTuple.getBytes());
            } else {
                // more than one-pass
                // make a file for the right input. while filling the left buffer
                // from input, check for matches and place them in the match vector.
                rightFileName = FileManager.createTempFileName("nlj_rightfile");
                // With several passes, a right tuple unmatched in one block may match in a later
                // one. Flags are therefore kept per right tuple across passes, and null-left rows
                // are emitted only on the last pass.
                if (isRightOuterJoin) {
                    // initialize anticipated right outer join flags
                    rightMatches = new ArrayList<BitSet>(1);
                    BitSet bs = new BitSet(BIT_SET_SIZE);

                    rightMatches.add(bs);

                    // tupleIndex is still 0 here, naming the first right tuple.
                    if (matches.size() > 0)
                       setRightMatchFlag(tupleIndex);
                }

                try {
                    outFile = FileManager.openOutputFile(rightFileName);
                } catch (IOException ex) {
                    throw new SQLException(ex);
                }
            }

            firstPass = true;
        }
    }

    public boolean next(Tuple rowTuple)
            throws SQLException {
        // if done, cleanup and return
        if (joinDone)
            return false;

        // Empty right: an inner join yields nothing, and a left outer join returns each left row
        // with null right values.
        if (emptyRight) {
            // if right input is empty (and it's a left outer join),
            // just spit out the left_tup - nullRightTuple merging.
            if (!isLeftOuterJoin)
                return false;

            if (input[0].next(tupleLeft)) {
                rowTuple.mergeTuple(tupleLeft, nullRightTuple, getOutputRelation(), true);
                incrementRowsOut();
                return true;
            } else
                return false;
        }

        while (true) {
            // matches holds serialized left tuples paired with the current tupleRight, and curLoc
            // is the next one to emit.
            if (curLoc < matches.size()) {
                // there are still more tuples to output
                buildTuple.setBytes(matches.get(curLoc++));
                rowTuple.mergeTuple(buildTuple, tupleRight, getOutputRelation(), true);
                incrementRowsOut();
                return true;
            }

            // have output all the tuples matching the current tupleRight
            if (onePass) {
                // get next tuple from the right
                if (input[1].next(tupleRight)) {
                    getProbeMatches();

                    if (isRightOuterJoin && matches.size() == 0)
                        matches.add(nullLeftTuple.getBytes());
                } else {
                    // store the left joined tuples that do not have a right match
                    if (!doneLeftJoin) {
                        if (isLeftOuterJoin) {
                            // Pointing tupleRight at the null tuple lets the output step at the
                            // top of the loop emit unmatched left rows padded with nulls.
                            tupleRight = nullRightTuple;	// used for merging in the null right tuple

                            matches.clear();
                            if (isHashLeft)
                                hashLeft.getNonMatched(matches);
                            else
                                bufferLeft.getNonMatched(matches);

                            curLoc = 0;
                        }

                        doneLeftJoin = true;
                    } else {
                        joinDone = true;
                        return false;
                    }
                }
            } else {
                // reset the right tuple file and scan the left input
                if (resetRight) {
                    if (isLeftOuterJoin && !doneLeftJoin) {
                        doneLeftJoin = true;

                        matches.clear();
                        if (isHashLeft)
                            hashLeft.getNonMatched(matches);
                        else
                            bufferLeft.getNonMatched(matches);

                        if (matches.size() > 0) {
                            curLoc = 0;
                            tupleRight = nullRightTuple;
                            // resetRight stays true, so this branch is entered again once these
                            // rows are out, and doneLeftJoin then skips re-emitting them.
                            continue;
                        }
                    }

                    resetRight = false;
                    doneLeftJoin = false;

                    // reopen the right file
                    try {
                        inFile = FileManager.openInputFile(rightFileName);
                    } catch (IOException ex) {
                        throw new SQLException(ex);
                    }

                    boolean eofLeft = fillLeftBuffer();
                    // A new Tuple is needed because tupleRight may still be nullRightTuple, which
                    // reading would overwrite.
                    tupleRight = new Tuple(right);
                    tupleIndex = 0;

                    // No left tuples remain. A right outer join makes one more scan with an empty
                    // buffer, so every right tuple finds no match and those never flagged get the
                    // null left tuple.
                    if (bufferCount == 0) {
                        // if this is a right outer join, we need to get one more
                        // pass of all right tuples that do not match any left tuple
                        if (!isRightOuterJoin || lastPass) {
                            joinDone = true;
                            return false;
                        }

                        lastPass = true;
                        continue;
                    }

                    // If this block holds the last left rows, unflagged right tuples are emitted
                    // with null left values during this scan.
                    lastPass = eofLeft;
                }

                // the right file may still be open
                if (firstPass) {
                    // write the right to file and check for matches
                    tupleRight.write(outFile);
                    incrementIOBytes(tupleRight.getSize());

                    if (input[1].next(tupleRight)) {
                        getProbeMatches();
                        tupleIndex++;

                        // flag the right tuple if it has a match
                        if (isRightOuterJoin && matches.size() > 0)
                            setRightMatchFlag(tupleIndex);
                    } else {
                        // After spooling, later passes read the right only from the file.
                        input[1].close();
                        try {
                            FileManager.closeFile(outFile);
                        } catch (IOException ex) {
                            throw new SQLException(ex);
                        }

                        resetRight= true;
                        firstPass = false;
                    }
                } else {
                    if (tupleRight.read(inFile)) {
                        getProbeMatches();
                        incrementIOBytes(tupleRight.getSize());

                        if (isRightOuterJoin) {
                            // if had a match, set flag, else if last pass and no flag, output matches.
                            if (matches.size() > 0)
                                setRightMatchFlag(tupleIndex);
                            else if (lastPass) {
                                // have last pass and no match
                                // if wasn't matched, return it with the null left tuple
                                if (!getRightMatchFlag(tupleIndex))
                                    matches.add(nullLeftTuple.getBytes());
                            }
                        }

                        tupleIndex++;
                    } else {
                        try {
                            FileManager.closeFile(inFile);
                        } catch (IOException ex) {
                            throw new SQLException(ex);
                        }

                        resetRight = true;
                    }
                }
            }
        }
    }

    public void close()
            throws SQLException {
        super.close();

        if (isHashLeft)
            hashLeft.clear();
        else if (bufferLeft != null)
            bufferLeft.clear();

        // The right input's temporary file is deleted, also when the rows were not all read.
        try {
            FileManager.closeFile(outFile);
            FileManager.closeFile(inFile);
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
        FileManager.deleteFile(rightFileName);
    }

    /**
     * getRightMatchBitSet
     *
     * @param num int
     * @return BitSet
     */
    private BitSet getRightMatchBitSet(int num) {
        // Right tuples are indexed in increasing order, so at most one new BitSet is ever needed
        // past the end.
        int num2 = HashFunc.getHighBitValue(num, 16, BIT_SET_SIZE);

        BitSet bs = null;

        if (num2 >= rightMatches.size()) {
            bs = new BitSet(BIT_SET_SIZE);
            rightMatches.add(bs);
        } else
            bs = rightMatches.get(num2);

        return bs;
    }

    /**
     * set a right tuple as having a match in the left
     *
     * @param num int
     */
    private void setRightMatchFlag(int num) {
        int num1 = HashFunc.getBucket(num, BIT_SET_SIZE);
        getRightMatchBitSet(num).set(num1);
    }

    private boolean getRightMatchFlag(int num) {
        int num1 = HashFunc.getBucket(num, BIT_SET_SIZE);

        return getRightMatchBitSet(num).get(num1);
    }

    /**
     * get left tuples which match the current right tuple
     */
    private void getProbeMatches()
            throws SQLException {
        if (isHashLeft) {
            int hashKey = pred.getHashKeyInput2(tupleRight);
            hashLeft.find(hashKey, tupleRight, matches);
        } else
            bufferLeft.find(tupleRight, matches);

        curLoc = 0;
    }

    /**
     * Read left tuples into buffer
     *
     * @return boolean  True if left is exhausted
     */
    private boolean fillLeftBuffer()
            throws SQLException {
        boolean eofLeft = false;
        bufferCount = 0;

        memoryUsedInBytes = 0;
        if (isHashLeft)
            hashLeft.clear();
        else
            bufferLeft.clear();

        // At least one tuple is inserted before the budget is checked, so a block can exceed
        // memorySizeInBytes by its last tuple. Example: with a budget of 1000 and tuples of 300
        // bytes, a block holds 4 tuples (1200 bytes).
        do {
            eofLeft = !input[0].next(tupleLeft);
            if (eofLeft)
                return eofLeft;

            int hashKey = isHashLeft ? pred.getHashKeyInput1(tupleLeft) : 0;
            int len = tupleLeft.getBytes().length;

            // The copy keeps the buffered entry separate from tupleLeft, which is refilled on
            // every iteration.
            byte bytes[] = new byte[len];

            System.arraycopy(tupleLeft.getBytes() , 0, bytes, 0, bytes.length);
            memoryUsedInBytes += bytes.length;
            bufferCount++;

            if (isHashLeft)
                hashLeft.insert(hashKey, bytes);
            else
                bufferLeft.insert(bytes);
        } while (memoryUsedInBytes < memorySizeInBytes);

        // Reached only when the budget is filled, so this returns false and more left rows may
        // remain.
        return eofLeft;
    }


    public String toString() {
        StringBuilder buf = new StringBuilder(250);
        buf.append("NESTED LOOP JOIN: ");
        if (pred != null)
            buf.append(pred.toString(input[0].getOutputRelation(), input[1].getOutputRelation()));
        else
            buf.append("CROSS-PRODUCT");
        buf.append("   (BufferSizeInBytes=" + memorySizeInBytes + ")");
        return buf.toString();
    }


    public String getName() {
        return "NESTED LOOP JOIN";
    }

    public String getDescription() {
        return toString();
    }

    @Override
    public double getCost() {
        double cost = 0.0;
        long rows1 = input[0].getRows();
        long rows2 = input[1].getRows();
        int rowsize1 = input[0].getRowSize();

        // If the left fits in memory, the cost is rows1*rows2 comparisons. Otherwise the estimated
        // IO bytes are added at weight 0.005. Example: 100 rows of 50 bytes is 5000 bytes, which
        // fits a budget of 8000, so the cost is 100*rows2.
        if (rows1 * rowsize1 <= memorySizeInBytes) {
            cost += rows1 * rows2 * 1.0;
        } else {
            cost += rows1 * rows2 * 1.0 + this.getIO()
                    * 0.005;
        }

        return cost;
    }

    @Override
    public double getIO() {
        long rows1 = input[0].getRows();
        long rows2 = input[1].getRows();
        int rowsize1 = input[0].getRowSize();
        int rowsize2 = input[1].getRowSize();

        if (rows1 * rowsize1 < MEMORY_SIZE_IN_BYTES) {
            return 0;
        } else {
            // The right bytes are reread once per left block. Example: 1000 right bytes with 20000
            // left bytes and a budget of 10000 gives 1000*3 + rowsize1.
            return (rows2 * rowsize2) * (1.0 + (rows1 * rowsize1) * 1.0 / memorySizeInBytes)
                    + rowsize1;
        }
    }
}
