package unity.operators;

import java.util.ArrayList;
import java.util.Stack;

import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQTreeConstants;

/**
 * Reads JVM memory figures and assigns buffer sizes to sort, top and join nodes.
 */
public class MemoryManager {
	
	/**
	 * Returns the current amount of free memory in the java runtime
	 */
	public static long getFreeMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.freeMemory();
	}
	
	/**
	 * Returns the current amount of total memory in the java runtime
	 */
	public static long getTotalMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory();
	}
	
	/**
	 * Returns a string with all information about current memory usage
	 */
	public static String getMemoryInfo() {
		Runtime runtime = Runtime.getRuntime();
		// Integer division truncates to whole megabytes, so 1.9 MB is shown as 1 MB.
		return "Total memory: " + runtime.totalMemory()/(1024 * 1024) + " MB " +
				" Free memory: " + runtime.freeMemory()/(1024 * 1024) + " MB " +
				" Max memory: " + runtime.maxMemory()/(1024 * 1024) + " MB";		
	}
	
	/**
	 * Returns the current amount of maximum memory in the java runtime
	 */
	public static long getMaxMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.maxMemory();
	}
	
	/**
	 * Sets the memory buffer size for each join and sort operator
	 * in the query
	 */
	public static void allocateQueryMemory(LQNode root, ArrayList<LQNode> subQueries, UnityStatement stmt) {
		// Every qualifying node receives the full configured buffer size, not a share of a total.
		double responseMultiple = 2;
		
		long joinMemory;
		long sortMemory;
		// Without a statement, both the join and the sort buffers default to 20,000,000 bytes.
		if (stmt == null) {
			joinMemory = UnityConnection.DEFAULT_JOIN_BUFFER_SIZE;
			sortMemory = UnityConnection.DEFAULT_SORT_BUFFER_SIZE;
		} else {
			joinMemory = stmt.getJoinBufferSize();
			sortMemory = stmt.getSortBufferSize();
		}
		
		ArrayList<LQNode> joins = new ArrayList<LQNode>();

		// Assign sorts boxes immediately, push join out for later
		// See what type of operator we have at this node of the tree
		Stack<LQNode> queue = new Stack<LQNode>();
		// A stack gives a depth-first walk. A distributed join is skipped with continue, so its
		// subtree is not visited.
		queue.push(root);
		while (!queue.empty()) {
			LQNode curNode = queue.pop();
			if (subQueries.contains(curNode))
				continue;

			// Join node
			if (curNode.getType() == LQTreeConstants.LQ_JOIN) {
				// Joins that are distributed get no memory assigned here
				if (((LQJoinNode) curNode).hasDistributedJoin())
					continue;
				
				// Add it to the list of joins to process
				joins.add(curNode);
			}
			
			// Set the memory size of the sort tree
			int tupleSize = curNode.tupleSize();
			int tuples = curNode.numTuples();
			long responseSize = (long) (tupleSize * tuples * responseMultiple);
			// Sort and top nodes
			if (curNode.getType() == LQTreeConstants.LQ_ORDERBY || curNode.getType() == 10) {
				int approxTuplesInSortBuffer = 0;
				if (responseSize < sortMemory) { 
					// Warning - we should not use long to int
					approxTuplesInSortBuffer = (int) (tuples * responseMultiple);
				} else {
					approxTuplesInSortBuffer = (int)(sortMemory / tupleSize);	
					if (approxTuplesInSortBuffer < 1000) 
						approxTuplesInSortBuffer = 1000;
				}
				
				curNode.setMemorySize(sortMemory);
			}

			// Visit all children and process them with a
			// depth first search
			for (int i = 0; i < curNode.getNumChildren(); i++) {
				queue.push(curNode.getChild(i));
			}			
		}

		// If there are no joins in the query then just finish
		if (joins.size() == 0)
			return;
		
		// Determine the join buffer size for each join
		long usedMemory = joinMemory;
		for (int j = 0; j < joins.size(); j++) {
			LQNode join = joins.get(j);
			
			// The tuple size is the width of the left input
			int tupleSize = join.getChild(0).tupleSize();

			// The number of tuples is the size of the left input
			int tuples = join.getChild(0).numTuples();
			// The product is computed as a long so that large inputs do not overflow int.
			long responseSize = (long)((long) tupleSize * tuples * responseMultiple);

			int approxTuplesInHashTable = 0;
			// With 100-byte tuples and 50,000 rows, 10,000,000 bytes fit into 20,000,000, giving
			// 100,000 tuples. With 500,000 rows, 20,000,000 / 100 gives 200,000.
			if (responseSize > usedMemory) {
				// Cannot load all tuples into hash table, so just 
				// use mem available. If this is < 1000 just set it to the minimum of 1000
				approxTuplesInHashTable = (int)(usedMemory/tupleSize);
				if (approxTuplesInHashTable < 1000)
					approxTuplesInHashTable = 1000;	
			} else {
				approxTuplesInHashTable = (int)(tuples * responseMultiple);
			}
						
			UnityDriver.debug("Join size in tuples: " + approxTuplesInHashTable + " join size in bytes: "
					+ joinMemory);
			// Every join gets joinMemory. approxTuplesInHashTable only feeds the debug message.
			join.setMemorySize(joinMemory);
		}
	}
}
