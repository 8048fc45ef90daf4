package unity.operators;

import java.sql.SQLException;
import java.util.Arrays;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.predicates.JoinPredicate;

/**
 * Merge join of two inputs that must both be sorted on the join predicate. Left tuples sharing one
 * join value are buffered, and each right tuple with that value is paired with every buffered
 * tuple.
 */
public class MergeJoin extends Operator {
	private static final long serialVersionUID = 1L;

	/**
	 * Initial number of left tuples with one join value that can be held; init sizes the buffer
	 * from this and it grows when a group is larger.
	 */
	private int MERGE_BUFFER_SIZE = 10000; // values from left which can be bufferred
	private Tuple tup[];
	private Tuple buffer[];
	private boolean inBuffer;
	private int numInBuffer;
	private int curBufferPosition;
	private boolean endLeft;
	private JoinPredicate pred;

	public MergeJoin(Operator[] operatorArr, JoinPredicate pred) {
		super(operatorArr, 0);

		this.pred = pred;
		
		/* set output relation */
		Relation outputRel = new Relation(input[0].getOutputRelation());
		// Output schema is left attributes followed by right, the same order outputJoinTuple
		// merges them in.
		outputRel.mergeRelation(input[1].getOutputRelation());
		setOutputRelation(outputRel);
	}

	public void init() throws SQLException {
		tup = new Tuple[numInputs];

		/* initialize input operators and tuple holders */
		for (int i = 0; i < numInputs; i++) {
			input[i].init();
			tup[i] = new Tuple(input[i].getOutputRelation());
		}

		/* fill up tuple holders with rows */
		endLeft = false;
		for (int i = 0; i < numInputs; i++)
			if (!input[i].next(tup[i]))
				endLeft = true;

		buffer = new Tuple[MERGE_BUFFER_SIZE];
		inBuffer = false;
	}

	/* returns false if inputs are consumed; assumes inputs are ordered */
	/* matches rows from input1 to tuples from input2 on predicate */
	public boolean next(Tuple rtup) throws SQLException {
		while (!endLeft || inBuffer) {
			if (inBuffer) {
				/* scan for tuples in buffer table which match tup[1] */
				while(true) {
					if (curBufferPosition < numInBuffer)
						return outputJoinTuple(buffer[curBufferPosition++], tup[1], rtup);

					// The buffer has been paired with the current right tuple, so rewind it so the
					// next right tuple is paired with the same left group.
					curBufferPosition = 0;
					if (!input[1].next(tup[1])) {
						inBuffer = false;
						return false;
					}
					// All buffered tuples share one key, so buffer[0] stands for the group. A
					// right tuple with another key ends the group and stays in tup[1] for the
					// merge step.
					if (!pred.isEqual(buffer[0], tup[1])) {
						inBuffer = false;
						break;
					}
				}
			} else {
				/* move up tups until they match using merge-join */
				while(true) {
					/* advance row from input[0] if its value is less than input[1] */
					if (pred.isLessThan(tup[0], tup[1])) {
						if (!input[0].next(tup[0]))
							return false;
					/* advance row from input[1] if its value is less than input[0] */
					} else if (pred.isLessThan(tup[1], tup[0])) {
						if (!input[1].next(tup[1]))
							return false;
					/* on match, break out of loop and go to buffered check */
					} else if (pred.isEqual(tup[0], tup[1])) {
							/* buffer tup[0] */
							numInBuffer = 0;

							// loop through all tuples in left (input[0]) which match right (input[1])
							do {
								if (numInBuffer == buffer.length)
									buffer = Arrays.copyOf(buffer, buffer.length * 2);
								buffer[numInBuffer++] = tup[0];
								// A fresh Tuple is needed because the buffer keeps the reference,
								// and reading into the old one would overwrite a buffered entry.
								tup[0] = new Tuple();
								if (!input[0].next(tup[0])) {
									// The buffered group is still emitted, because inBuffer is set
									// below and the outer loop runs while inBuffer.
									endLeft = true;
									break;
								}
							} while (pred.isEqual(tup[0], tup[1]));

							inBuffer = true;
							curBufferPosition = 0;
							break;
					} else
                        break;
				}
			}
		}

		return !endLeft;
	}

	private boolean outputJoinTuple(Tuple left, Tuple right, Tuple merged) throws SQLException {
		incrementRowsOut();

		merged.mergeTuple(left, right, getOutputRelation(), true);
		
		return true;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder(250);
		buf.append("MERGE JOIN: ");
		buf.append(pred.toString(input[0].getOutputRelation(),input[1].getOutputRelation()));
		return buf.toString();
	}
	
	
	public String getName() {
		return "MERGE JOIN";
	}
	
	public String getDescription() {
		return UnityDriver.i18n.getString("MergeJoin.Description");
	}
}
