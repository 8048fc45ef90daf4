package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;
import unity.util.HashFunc;

/** HashBuffer
 *
 * An in-memory buffer that provides hashing and indexing of the tuples
 * held in an array byte array. Constructed using a mod hash function
 * and separate chaining for collision resolution. The top level array
 * (tuples) containing the byte arrays grows dynamically if necessary.
 * Tuple insertion (and search) is performed using the following algorithm:
 *
 * tuples[N] : global array to hold tuple byte arrays passed in by calls
 * to insert().
 * buckets[B] : global array holding heads of linked lists contained in tuples[]
 *
 * insert (tuple)
 * 1. hash(join_key/tuple_id)
 * 2. if buckets[hash] is empty, buckets[hash] points at the new tuple
 * 3. else link the new tuple to the current head
 * 4. make the new tuple the bucket head
 * end insert
 *
 * probe (tuple2)
 * 1. hash(join_key/tuple_id)
 * 2. read through bucket chain; compare tuple_ids from reference tuple
 * to tuple2. If ids match, compare join column of incoming tuple to
 * successive tuples on bucket list and return if TRUE (function of join columns
 * provided by predicate object).
 *
 */
public class HashBuffer {

  /**
   * Each bucket holds a 1-based index into tuples, and 0 means an empty bucket. Chain links stored
   * by Tuple.setNext use the same 1-based scheme, so a next value of 0 ends a chain.
   */
  private int [] buckets; //the buckets used for hashing
  private byte [] [] tuples;  //set of tuples to be hashed

  private int tableSize;   //the size of the hash table or array
  private int numTuples;   //the number of tuples in the table or array
  private JoinPredicate predicate; //the predicate: used to eval join
  private Tuple buildTuple; //tuple used in predicate eval; built from signature
  /**
   * Constructor
   * @param tuples the number of tuples expected to be stored
   * @param pred the join predicate
   * @param outputRel the input relation of the join op
   */
  public HashBuffer (int tuples, JoinPredicate pred, Relation outputRel) {
    // The bucket count and the starting tuple capacity are both the prime from HashFunc.nextPrime.
    // Bucket numbers are always computed with this tableSize.
    tableSize = HashFunc.nextPrime(tuples);
    this.tuples = new byte [tableSize] [];
    buckets = new int [tableSize];
    numTuples = 0;
    predicate = pred;
    buildTuple = new Tuple(outputRel);
  }

  /**
   * Clears the buffer
   */
  public void clear () {
    //check for empty
    if (numTuples == 0) return;
    //reset stuff
    numTuples = 0;
    // Zero marks every bucket empty. The arrays keep their current lengths.
    Arrays.fill (buckets, 0);
    Arrays.fill (tuples, null);
  }

  /**
   * Insert a tuple into the buffer.
   * @param key the join column (or hash tuple id)
   * @param b the tuple to insert (in byte format)
   */
  public void insert (int key, byte b [] ) {
    //check buffer size
    if (numTuples >= tuples.length) {
      //double the size of the tuples array
      byte newArray [] [] = new byte [tuples.length * 2] [];
      System.arraycopy (tuples, 0, newArray, 0, numTuples);
      tuples = newArray;
    }
    // The bucket uses tableSize, which never changes, so growing the tuples array never rehashes
    // existing entries.
    int bucket = HashFunc.getBucket (key, tableSize);
    int currentHead = buckets [bucket];
    //insert the byte array into the table, not the tuple
    Tuple.setId (b, key); //hash on tuple id
    // The post-increment leaves numTuples equal to this tuple's 1-based index. That index is what
    // the bucket stores. Example: the first insert goes to tuples[0] and the bucket records 1.
    tuples[numTuples++] = b;

    //setup as head, chaining any previous head
    if (currentHead == 0) { //first entry for this bucket (bucket head)
      // The new tuple's next field is not written here, so it must already read 0 to end the
      // chain.
      buckets [bucket] = numTuples;
    }
    else {  //new head linked to the previous head
      // The new tuple points at the old head and then becomes the head. Chains are therefore
      // newest-first.
      Tuple.setNext (b, currentHead);
      buckets [bucket] = numTuples;
    }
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
    //walk the buckets and add non-joined tuples to buf
    for (int i = 0; i < buckets.length; i++) {
      int index = buckets [i];
      while (index != 0) {
        // Stored links are 1-based, so subtract one to get the array slot.
        b = tuples[index-1];
        // find() sets the flag, so a false flag means no probe matched this tuple.
        if (!Tuple.getFlag(b)) nonMatched.add(b);
        index = Tuple.getNext(b);
      }
    }
  }

  /**
   * Locates tuples that match the specified key and which also meet
   * the join predicate using the key. This method clears the contents of
   * the array prior to adding new tuples (if any). Ugly
   * OUTPUT parameter programming style used for efficiency.
   * @param key the key of tuple to compare against
   * @param t the original tuple (to extract join column)
   * @param result the result array
   * @throws SQLException
   */
  public void find (int key, Tuple t, ArrayList <byte []> result)
      throws SQLException {
    // The result holds only this probe's matches.
    result.clear ();
    byte b [];
    int bucket = HashFunc.getBucket (key, tableSize);
    int index = buckets [bucket];
    while (index != 0) {
      b = tuples [index-1];
      //first compare id fields
      if (Tuple.getId (b) == key) {
        //then check the join predicate
        buildTuple.setBytes (b);
        // Different keys can share a bucket, so the cheap id test screens tuples before the
        // predicate runs.
        if (predicate.isEqual (buildTuple, t)) {
          //copy and move to next tuple
          result.add (b);
          // The flag lets getNonMatched() leave out this tuple later.
          Tuple.setFlag (b, true); //for right/full outer joins
        }
      }
      index = Tuple.getNext (b);
    }
  }

}
