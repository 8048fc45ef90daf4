package unity.operators;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.predicates.JoinPredicate;
import unity.query.LQNode;
import unity.util.HashFunc;

/**
 * This operator joins two relations using a dynamic hash join. 
 * Left is the build/inner relation, and right is the probe/outer relation.
 */
public class DynamicHashJoin extends Operator {
	private static final long serialVersionUID = 1L;
	
	// Number of partitions to divide the hash join into
	private int numPartitions = 31;
	
	// Values originally passed in
	private JoinPredicate pred;
	private Relation inner;
	private Relation outer;
	
	// If true then this is an outer join.
	private boolean isLeftOuterJoin;
	private boolean isRightOuterJoin;
	private Tuple nullLeftTuple;
	private Tuple nullRightTuple;
	
	// Various temp objects
	private PageHashTable innerHashTable;
	/**
	 * Partitions 0 to frozen-1 are spilled to disk. Purging always freezes the next number up, so
	 * frozen partitions are always the lowest ones.
	 */
	private int frozen; // Tells us which partitions are frozen
	private PageHashTable outerHashTable;
	private boolean processingFrozen;
	private int partitionNum;
	
	private boolean processingProbe; // Flag to tell if we are checking matches for a probe value
	private ArrayList<byte[]> matches; // Tuples which match a probe value
	private int curLoc; // Position in the matches vector
	private Tuple probeTuple; // Tuple to use for storing probe data
	private Tuple buildTuple; // Tuple to use for storing build data
	private boolean clearedHashTable;
	
	// File input used to read spilled tuples for hash partitions
	private BufferedInputStream probeFile;
	private boolean leftBuild;
	
	// Hash partition being built
	private HashBuffer hashTable;
	private boolean partitionInputDone;
	private boolean joinComplete;
	private boolean probeInputFinished;
	
	/**
	 * Class constructor which creates a dynamic hash join operator
	 * @param inputs Left (build) and right (probe) inputs
	 * @param pred Join predicate to output left oriented tuples joined with right oriented tuples (e.g. left.joinId = right.joinId)
	 * @param memorySize Memory size for the operator
	 * @param isLeftOuterJoin true if this is a left outer join
	 * @param isRightOuterJoin true if this is a right outer join
	 * @param node The query node from which this operator is formed
	 */
	public DynamicHashJoin(Operator[] inputs, JoinPredicate pred, long memorySize, boolean isLeftOuterJoin, boolean isRightOuterJoin, LQNode node) {
		super(inputs, memorySize);
		this.pred = pred;
		matches = new ArrayList<byte[]>();
		this.queryNode = node;
		
		// input[0] is the left/build side and input[1] the right/probe side.
		this.inner = input[0].getOutputRelation();
		this.outer = input[1].getOutputRelation();
		// Output columns are always the inner columns followed by the outer ones, whichever side
		// builds a hash table later.
		Relation projection = new Relation(inner);
		projection.mergeRelation(outer);
		setOutputRelation(projection);
		
		// Tell if this is an outer join or not
		this.isLeftOuterJoin = isLeftOuterJoin;
		this.isRightOuterJoin = isRightOuterJoin;
		
		// If this is a left outer join, generate the default NULL right tuple
		// to return if no match is obtained
		if (this.isLeftOuterJoin) {
			// All-null partner for unmatched rows on the preserved side; its width is that of the
			// other side.
			Object[] values = new Object[outer.getNumAttributes()];
			Arrays.fill(values, null);
			nullRightTuple = new Tuple(values, outer);
		}
		
		// Same for right outer joins
		if (this.isRightOuterJoin) {
			Object[] values = new Object[inner.getNumAttributes()];
			Arrays.fill(values, null);
			nullLeftTuple = new Tuple(values, inner);
		}
	}
	
	/**
	 * Partitions the inner input and prepares the outer partitions
	 * for any partitions which were frozen.
	 */
	public void init() throws SQLException {
		// The inner side is partitioned first because frozen must be final before the outer
		// partitions are prepared.
		input[0].init();
		innerHashTable = new PageHashTable(numPartitions, MEMORY_SIZE_IN_BYTES, input[0].getOutputRelation(),
						this, "inner_" + hashCode());
		frozen = 0;  // Tells us which partitions are frozen
		
		// Partition the inner input
		partitionInner(input[0]);
				
		// The outer table gets no memory budget. Only frozen partitions are initialized, because
		// probe rows for other partitions are joined at once.
		outerHashTable = new PageHashTable(numPartitions, 0, input[1].getOutputRelation(), 
						this, "outer_" + hashCode());
		
		// Prepare the outer input and its partitions for the frozen partitions
		input[1].init();
		for (int i = 0; i < frozen; i++) {
			outerHashTable.initPartition(i, 2);
		}
		
		// In the in-memory phase the inner side always builds, so matches hold inner tuple bytes.
		processingFrozen = false;
		leftBuild = true;
		probeTuple = new Tuple(outer);
		buildTuple = new Tuple(inner);
		clearedHashTable = false;
		joinComplete = false;
		probeInputFinished = false;
		// A run stopped early (EXISTS reads one row) may leave matches of its last probe row.
		processingProbe = false;
		matches.clear();
	}

	/**
	 * Closes all input streams used for input (spilled files and base table input)
	 */
	public void close() throws SQLException {
		super.close();
		UnityDriver.debug("Operation: " + this.toString() + " Rows output: " + rowsOut + " IO bytes: " + IOBytes);
		cleanup();
	}
	
	public boolean next(Tuple output) throws SQLException {
		if (joinComplete)
			return false;
		
		outerLoop:
		while (true) {		
			// See if we are reading tuples for the probe value
			if (processingProbe) {
				// curLoc is advanced before use, so curLoc-1 is the current match. Once curLoc
				// equals the size, all matches have been returned.
				if (curLoc == matches.size()) {
					processingProbe = false;
					matches.clear();
				} else {
					curLoc++;
					incrementRowsOut();
					// Whichever side built, the left tuple is passed first so columns follow the
					// output relation.
					if (leftBuild) {
						buildTuple.setBytes(matches.get(curLoc - 1));
						return outputJoinTuple(buildTuple, probeTuple, output);					
					} else {
						buildTuple.setBytes(matches.get(curLoc - 1));
						return outputJoinTuple(probeTuple, buildTuple, output);					
					}
				}
			}
			
			if (processingFrozen) {
				if (!partitionInputDone) {
					// Process the next entry in the probe file
					while (probeTuple.read(probeFile)) {
						// Process the next tuple
						int key;
						// The key comes from the probe side: the right input's key when the left
						// side built, and the left input's key otherwise.
						if (leftBuild) 
							key = pred.getHashKeyInput2(probeTuple);
						else 
							key = pred.getHashKeyInput1(probeTuple);
						
						// Read from the hash table
						hashTable.find(key, probeTuple, matches);
						// A probe row with no match gets a null partner only when the probe side
						// is the preserved side. Preserved build-side rows are handled after the
						// probe file ends.
						if (isLeftOuterJoin && !leftBuild) {
							if (matches.size() == 0) 
								matches.add(nullRightTuple.getBytes());
						} else if (isRightOuterJoin && leftBuild) {
							if (matches.size() == 0) 
								matches.add(nullLeftTuple.getBytes());
						}
						
						curLoc = 0;
						processingProbe = true;							
						
						if (matches.size() > 0)
							continue outerLoop;
					}
					
					// When here we have finished the probe partition
					// Do any additional processing required for outer joins
					try { FileManager.closeFile(probeFile); } catch (IOException ex) {}

					curLoc = 0;
					matches.clear();					
					// Unmatched rows of a preserved build side are returned with the null tuple as
					// partner. partitionInputDone makes the next pass move on to the next
					// partition.
					if (isLeftOuterJoin && leftBuild) {
						// Left is the build/inner table
						hashTable.getNonMatched(matches);
						processingProbe = true;
						probeTuple = nullRightTuple;
						probeFile = null;
						partitionInputDone = true;
						continue;
					} else if (isRightOuterJoin && !leftBuild) {
						// Add non matched right side
						hashTable.getNonMatched(matches);
						processingProbe = true;
						probeTuple = nullLeftTuple;
						probeFile = null;
						partitionInputDone = true;
						continue;
					}					
				}
				
				// Moves on to the next frozen partition. setupPartition skips partitions that
				// cannot produce output.
				partitionNum++;
				if (!setupPartition()) {
					joinComplete = true;
					cleanup();
					return false;
				}
			} else {
				// Read through the tuples
				while (!probeInputFinished && input[1].next(probeTuple)) {
					// A status of 1 marks a null join key. Such a row never probes and is
					// returned, with a null left side, only for a right outer join.
					int hashKey = pred.getHashKeyInput2(probeTuple);
					// Tuple with a null join key
					if (probeTuple.getStatus() == 1) {
						if (!isRightOuterJoin)
							continue;
						curLoc = 0;
						processingProbe = true;							
						matches.add(nullLeftTuple.getBytes());
						continue outerLoop;
					}
					
					// Check if the hash key is in a partition that is being spilled
					int partNum = HashFunc.getPartition(hashKey, numPartitions);
					
					// This row's partition was spilled, so it is written to the outer partition
					// file and joined in the frozen phase.
					if (partNum < frozen) {
						// Add the tuple to be spilled, we have to write it to
						// the disk so we dont want to make any futher calculations using
						// this tuple
						outerHashTable.insert(hashKey, probeTuple);
					} else {		
						// This partition has been loaded into memory - see if we can
						// find any matches
						innerHashTable.probeHashTable(partNum, hashKey, probeTuple, matches);
						// Right outer join: an unmatched probe row is still output, with nulls on
						// the left.
						if (isRightOuterJoin) {
							if (matches.size() == 0)
								matches.add(nullLeftTuple.getBytes());
						}
						
						if (matches.size() > 0) {
							curLoc = 0;
							processingProbe = true;
							continue outerLoop;
						}
					}
				}
				
				// Stops input[1].next being called again when the loop comes back here after
				// returning the unmatched inner rows.
				probeInputFinished = true;
				
				// clearedHashTable ensures the unmatched in-memory inner rows are returned only
				// once.
				if (isLeftOuterJoin && !clearedHashTable) {
					// Add the non matched tuples of the in-memory hash tables
					matches.clear();
					
					// Only partitions numbered frozen and above have in-memory hash tables.
					for (int h = frozen; h < this.numPartitions; h++) {
						HashBuffer hashBuffer = innerHashTable.getHashTable(h);
						if (hashBuffer != null)
							hashBuffer.getNonMatched(matches);
					}
					
					processingProbe = true;
					probeTuple = nullRightTuple;
					clearedHashTable = true;
					curLoc = 0;
					continue;
				}

				// Done reading input to the join
				input[1].close();
				
				// Close the output buffers that were created for spilled partitions
				outerHashTable.close(2);
				
				// Continue processing any partitions which were frozen
				processingFrozen = true;
				// Frozen partitions are processed in order starting from 0.
				partitionNum = 0;
				if (!setupPartition()) {
					// Clear the temp tables we have generated
					cleanup();
					joinComplete = true;
					return false;
				}
			}
		}
	}
	
	/**
	 * Partition the inner relation into the hash partitions.
	 */
	private void partitionInner(Operator inner) throws SQLException {
		// Now partition the build (inner) input. Load each entry into the hash table
		Tuple tuple = new Tuple(this.inner);
		while (inner.next(tuple)) {
			// Calculate the hash for the value
			int hashKey = pred.getHashKeyInput1(tuple);
			
			// Tuple with a null join key
			if (tuple.getStatus() == 1) {
				// Inner rows with a null key are kept, under key 0, only for left outer joins,
				// where every inner row must appear in the output.
				if (!isLeftOuterJoin)
					continue;
				// Add the tuple at the first position in the build/inner table
				hashKey = 0;
			}
			
			// A full buffer freezes another partition to free space.
			if (!innerHashTable.insert(hashKey, tuple)) {
				// Not enough buffer space to store the row, so the partition has
				// to be spilled to disk.
				purge();
			}			
		}

		// Done reading input to the join
		inner.close();
		
		// Close the output buffers that were created for this partition
		// but do not delete the input files
		innerHashTable.close(2);

		UnityDriver.debug("Finished partitioning inner input for hash join. Frozen partitions: " + this.frozen +
				" Total partitions: " + numPartitions);

		// Create the hash tables for all partitions which were not frozen
		for (int i = this.frozen; i < numPartitions; i++) {
			// Hash tables are built only for partitions that stayed in memory.
			innerHashTable.buildHashTable(i, this.pred);
		}		
	}
	
	/**
	 * Opens all input streams and initializes any variables required to process a frozen partition
	 * Returns true if a partition was successfully set up and false otherwise
	 */
	private boolean setupPartition() throws SQLException {
		// Loads the smaller side of the next frozen partition that can produce output into
		// hashTable and opens the other side as probeFile. Returns false once every frozen
		// partition is done.
		BufferedInputStream innerFile = null;
		
		// Close the existing probe file if there is one
		if (probeFile != null) {
			try { FileManager.closeFile(probeFile); } catch (IOException ex) { throw new SQLException(ex.getMessage()); }
		}
			
		// A partition is used if both sides have rows, or if only the side preserved by the outer
		// join has rows.
		while (this.partitionNum < frozen) {	
			// Setup the next partition so it is ready to be joined
			// If each partition has at least one input and it is an outer join
			// for the corressponding side then there is a potential match
			// Once partition is read into memory build reverse join predicate if build is on right side
			int innerTuples = innerHashTable.getTuples(partitionNum);
			int outerTuples = outerHashTable.getTuples(partitionNum);
			
			// If both partitions have tuples then there is a potential match
			if (innerTuples > 0 && outerTuples > 0 || (innerTuples > 0 && isLeftOuterJoin) ||
					outerTuples > 0 && isRightOuterJoin) {
				partitionInputDone = false;
				
				// Relation and size of the input used to build the hash table
				Relation build;
				int buildTuples;
				// The side with fewer rows builds, and ties build on the left. With 500 inner and
				// 200 outer rows, the right side builds and the left side probes.
				if (outerTuples < innerTuples) {
					// Right side is used to build hash table
					try {						
						innerFile = FileManager.openInputFile(outerHashTable.getFileName(partitionNum));
						probeFile = FileManager.openInputFile(innerHashTable.getFileName(partitionNum));
						build = outer;
					} catch (Exception ex) {
						// Cleanup any temp files and buffers
						try { if (innerFile != null) FileManager.closeFile(innerFile); } catch (Exception e) { throw new SQLException(e); }
						throw new SQLException(ex);
					}
					
					// Left is probe input
					buildTuples = outerTuples;
					leftBuild = false;
				} else {
					// Left side is used to build hash table					
					try {
						probeFile = FileManager.openInputFile(outerHashTable.getFileName(partitionNum));						
						innerFile = FileManager.openInputFile(innerHashTable.getFileName(partitionNum));						
						build = inner;
					} catch (Exception ex) {
						// Cleanup any temp files and buffers
						try { if (innerFile != null) FileManager.closeFile(innerFile); } catch (Exception e) { throw new SQLException(e); }
						throw new SQLException(ex);
					}
					
					// Right is probe input
					buildTuples = innerTuples;
					leftBuild = true;

				}
				
				// Create the hash table used to join the input
				JoinPredicate pred = this.pred;
				// When the right side builds, the predicate is inverted so the build side is first
				// for HashBuffer.
				if (!leftBuild) pred = pred.inversePredicate();
				hashTable = new HashBuffer(buildTuples, pred, build);
				
				// Read the tuples into memory and build the hash table
				Tuple tuple;
				if (leftBuild) {
					tuple = new Tuple(inner);
					probeTuple = new Tuple(this.outer);
					buildTuple = new Tuple(inner);
				} else {
					tuple = new Tuple(this.outer);
					probeTuple = new Tuple(inner);
					buildTuple = new Tuple(this.outer);
				}
				
				int key;
				byte[] b;
				while (tuple.read(innerFile)) {
					// Keys use the original predicate with input1 for left tuples and input2 for
					// right tuples, matching the probe-side key choice.
					if (leftBuild)
						key = this.pred.getHashKeyInput1(tuple);
					else
						key = this.pred.getHashKeyInput2(tuple);
					// Cannot reuse the byte[] because the array is stored 
					// in the hash table
					b = new byte[tuple.getBytes().length];
					System.arraycopy(tuple.getBytes(), 0, b, 0, b.length);
					hashTable.insert(key, b);
					
					// Add the tuples IO to our total
					incrementIOBytes(b.length);
				}
				
				// Close the file reading the hash table and return
				try {
					FileManager.closeFile(innerFile);
				} catch (IOException ex) { }
				
				return true;
			}
						
			partitionNum++;
		}

		return false;
	}
	
	/**
	 * Clears any partition buffers and files created during join processing
	 */
	private void cleanup() throws SQLException {
		// Cleanup all files used in this join
		if (probeFile != null) {
			try { FileManager.closeFile(probeFile); } catch (IOException ex) { }
			probeFile = null;
		}
		
		if (this.innerHashTable != null)
			this.innerHashTable.clear();
		
		if (this.outerHashTable != null)
			this.outerHashTable.clear();
	}
	
	/**
	 * Purges a single hash bucket in response to the out of memory warning
	 */
	private void purge() throws SQLException {
		// Freezes partition number frozen and then increments it. With frozen at 0, partition 0 is
		// purged and frozen becomes 1.
		int tempFrozen = frozen++;
		innerHashTable.purge(tempFrozen);
	}
	
	
	/**
	 * Merges the joined tuple together in the correct order
	 * and sets up the relation to match the correct ordering
	 */
	private boolean outputJoinTuple(Tuple temp1, Tuple temp2, Tuple output) throws SQLException {
		// temp1 must be the left-side tuple and temp2 the right-side tuple.
		output.mergeTuple(temp1, temp2, getOutputRelation(), true);
		return true;
	}

	/**
	 * Returns the operators information
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(250);
		sb.append("DYNAMIC HASH JOIN: ");
		sb.append(pred.toString(inner, outer));
		sb.append("   (BufferSizeInBytes=" + MEMORY_SIZE_IN_BYTES + " ; IsLeftOuter=" +
				this.isLeftOuterJoin + " ; IsRightOuter=" + this.isRightOuterJoin + ")");
		return sb.toString();
	}
	
	public String getName() {
		return "DYNAMIC HASH JOIN";
	}
	
	public String getDescription() {
		return this.toString();
	}
	
	/**
	 * Returns the estimated processing cost for this operator
	 * CPU cost and IO are currently rolled up into one generic cost value,
	 * however this should be split apart in the future so standard cost
	 * equations can be applied
	 */
	public double getCost() {
		long leftRows = input[0].getRows();
		long rightRows = input[1].getRows();
		int leftRowSize = input[0].getRowSize();
		
		// Fixed base of 200 plus one unit per row on both sides. IO, weighted by .005, is added
		// only when the left input does not fit in memory.
		double cost = 200;
		if ((leftRows * leftRowSize) < MEMORY_SIZE_IN_BYTES) {
			// Can be done fully in memory
			cost += (leftRows + rightRows) * 1;
		} else {
			cost += (leftRows + rightRows) * 1;
			
			// Add the IO cost
			cost += getIO() * .005;			
		}
		
		return cost;
	}
	
	public double getIO() {
		long leftRows = input[0].getRows();
		long rightRows = input[1].getRows();
		int leftRowSize = input[0].getRowSize();
		int rightRowSize = input[1].getRowSize();
		if ((leftRows * leftRowSize) < MEMORY_SIZE_IN_BYTES) {
			// Can be done fully in memory
			return 0;
		} else {
			// With 1000 left rows of 100 bytes and 2000 right rows of 50 bytes, this gives 3 ×
			// (100000 + 100000) = 600000.
			return 3 * (leftRows * leftRowSize + rightRows * rightRowSize);
		}		
	}
}
