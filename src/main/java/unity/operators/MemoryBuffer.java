package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;

/** MemoryBuffer
 *
 * A list-based buffer for storing tuples from the build side of the
 * join and perfoming the join. Tuple arrays are simply added into the
 * list and predicate evaluation is done via sequential scans. This class is a
 * general-purpose alternative to the HashBuffer for joins that do not
 * require a hash table.
 *
 * insert (tuple)
 * 1. buffer[next].insert (tuple); next++
 * end insert
 *
 * probe (tuple)
 * 1. for i = 0 to buffer.length
 * 2.    predicate.isEqual( buffer[next], tuple)
 *
 */
public class MemoryBuffer {

  private ArrayList <byte []> buffer;
  private JoinPredicate predicate; //the predicate: used to eval join
  private Tuple buildTuple; //tuple used in predicate eval; built from signature
  /**
   * Constructor
   * @param tuples the number of tuples expected to be stored
   * @param outputRel the output relation of the join op
   * @param pred the join predicate
   */
  public MemoryBuffer (int tuples, Relation outputRel, JoinPredicate pred) {
    // The argument only sets the initial capacity, and the list grows beyond it.
    buffer = new ArrayList <byte []> (tuples);
    predicate = pred;
    buildTuple = new Tuple (outputRel);
  }

  /**
   * Clears the buffer
   */
  public void clear () {
    buffer.clear ();
  }

  /**
   * Insert a tuple into the buffer.
   * @param b the tuple to insert (in byte format)
   */
  public void insert (byte b [] ) {
    // The array itself is stored, so setting its flag in find() changes the caller's array too.
    buffer.add (b);
  }

  /**
   * For outer joins. Adds all non-matched tuples to a result buffer passed by
   * reference from the calling method or object. This method does NOT clear
   * the contents of the array. Ugly OUTPUT parameter programming style
   * is used for efficiency.
   * NOTE: uses the tuple flag to check status of tuples
   * @param nonMatched the buffer to receive the tuples
   */
  public void getNonMatched (ArrayList <byte []> nonMatched) {
    byte b [];
    //walk the list and add non-joined tuples to buf
    for (int i = 0; i < buffer.size(); i++) {
      b = buffer.get (i);
      // A false flag means no probe matched this tuple.
      if (!Tuple.getFlag(b)) nonMatched.add(b);
    }
  }

  /**
   * Locates tuples that meet the join predicate using the specified tuple.
   * This method clears the contents of the array prior to adding new
   * tuples (if any). Ugly OUTPUT parameter programming style used for
   * efficiency.
   * @param t the original tuple (to extract join column)
   * @param result the result array
   * @throws SQLException
   */
  public void find (Tuple t, ArrayList <byte []> result)
      throws SQLException {
    // Every probe scans the whole list, so each find costs one predicate call per stored tuple.
    // The result holds only this probe's matches.
    result.clear ();
    byte b [];
    for (int i = 0; i < buffer.size(); i++) {
      b = buffer.get(i);
      //check against the join predicate
      buildTuple.setBytes (b);
      if (predicate.isEqual (buildTuple, t)) {
        //copy and move to next tuple
        result.add (b);
        // The flag lets getNonMatched() leave out this tuple later.
        Tuple.setFlag (b, true); //for right/full outer joins
      }
    }
  }
}
