package unity.operators;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import unity.engine.Page;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.io.FileManager;
import unity.predicates.JoinPredicate;
import unity.util.HashFunc;

/** PageHashTable
 *
 * A dynamic, disk-based hash table designed for use with bucketed
 * relations. This hash table differs from a standard dynamic hash table in a
 * variety of ways. Most notably: no directory is required; additional storage
 * is simply chained onto a "bucket" after the intial hash table storage has
 * been exhausted. This technique effectively converts all disk I/O into page
 * I/O (reading or writing a partitoned bucket page-wise).
 */

public class PageHashTable {

  /*Partitions of the Hash Table */
  protected HashPartition partitions [];
  private int numPartitions;

  /**The source schema for tuples to be inserted in this table*/
  protected Relation relation;

  //memory tracking and allocation
  private long memorySizeInBytes;
  /**
   * This is the sum of the tuple sizes held in memory pages across all partitions. purge()
   * subtracts a partition's share when it goes to disk.
   */
  private long memoryUsedInBytes;

  /*Partition states*/
  public final static int IS_EMPTY = 0;   //no pages allocated yet
  /**
   * A partition moves from IS_EMPTY to IS_EXPANDING on its first add(). purge(), or
   * init(IS_FROZEN), makes it IS_FROZEN. clear() returns it to IS_EMPTY.
   */
  public final static int IS_EXPANDING = 1; //getting new pages for storage
  public final static int IS_FROZEN = 2; //storage is truncated in row form on disk

  /**The data structures used to interface to tuples and schema*/
  private int offsets [];
  /**
   * These scratch arrays are shared by every insert and passed to convertToBytes.
   */
  private byte dataEncodings [] [];

  protected Operator operator; //to obtain I/O stats for the operator
  protected String tableName;  //for creating temporary file names

  /**
   * Constructs a new PageHashTable.
   * @param numParts   number of partitions to use
   * @param memory   userspec memory allocation for overall table
   * @param inputRel the Relation of tuples to be stored in the table
   * @param oprtr the operator that receives the I/O statistics
   * @param name the table name used for temporary file names
   */
  public PageHashTable (int numParts, long memory, Relation inputRel,
      Operator oprtr, String name) {
    // Every partition is created up front in IS_EMPTY with no temp file.
    partitions = new HashPartition [numParts];
    relation = inputRel;
    numPartitions = numParts;
    memoryUsedInBytes = 0;
    memorySizeInBytes = memory;
    //build the encodings
    offsets = new int [inputRel.getNumAttributes()];
    dataEncodings = new byte [inputRel.getNumAttributes()] [];
    //for computing page I/Os and temp file names
    operator = oprtr;
    tableName = name;
    for (int i = 0; i < numParts; i++) {
      partitions [i] = new HashPartition (i);
    }
  }

  /**
   * Clears all tuples from the table.
   */
  public void clear () {
    for (int i = 0; i < numPartitions; i++) {
      partitions [i].clear ();
    }
    return;
  }

  /**
   * Closes all partitions in the specified state
   * @param state the state
   */
  public void close (int state) throws SQLException {
    for (int i = 0; i < numPartitions; i++) {
      // Only partitions in the given state are closed, for example the frozen ones that have an
      // open output file.
      if (partitions [i].getState() ==  state) partitions[i].close ();
    }
  }

  /**
   * Flushes and purges the specified partition from memory and truncates
   * all remaining storage. Opens the storage file in preparation for disk
   * storage of additional tuples.
   */
  public void purge (int partition) throws SQLException {
    partitions [partition].purge ();
  }

  /**
   * Inserts the specified tuple into the partition specified by the hash
   * key.
   * @param  key the hash key (an int or long) to use
   * @param  t  the Tuple to insert
   * @return true there is additional room to insert more pages false otherwise
   */
  public boolean insert (int key, Tuple t) throws SQLException {
    //extract partition based on key
    int part = HashFunc.getPartition (key, numPartitions);
    //compute the encodings only once for the table
    t.convertToBytes (offsets, dataEncodings);
    // The key is stored in the tuple id so that buildHashTable() can recover it from the bytes
    // with Tuple.getId.
    t.setId (key); //set key
    HashPartition hp = partitions [part];
    //now add tuple to partition and return insert status
    hp.add (key, t);
    // The tuple is already stored when this is tested, so false means the budget has just been
    // passed. Example: with a budget of 1000 and 990 used, a 20-byte tuple makes 1010 and returns
    // false. Writes to a frozen partition do not count.
    return (memoryUsedInBytes <= memorySizeInBytes);
  }

  /**
   * Retrieves the number of tuples of the specified partition
   * @param  partition the number of the partition to access
   * @return the number items stored in the partition
   */
  public int getTuples (int partition) {
    return partitions [partition].getTuples();
  }

  /**
   * Retrieves the file name associated with the specified partition
   * @param  partition the number of the partition to access
   * @return the file name
   */
  public String getFileName (int partition) {
    return partitions [partition].getFileName();
  }

  /**
   * Initializes the specified bucket and sets it to the specified state
   * in prep for insert operations.
   * @param  partition the number of the partition to init or initialize
   * @param  state the state to set
   */
  public void initPartition (int partition, int state) throws SQLException {
    partitions [partition].init (state);
  }

  /**
   * Probes the partition specified by the key for set of tuples that meet the
   * join predicate (if there is no predicate, ie {} used, then result
   * contains all tuples)
   * @param partition the partition number
   * @param key the hash key for the build key retrieved from tuple
   * @param t the probe tuple (it's key property is checked)
   * @param result the array to hold the results
   * @throws SQLException
   */
  public void probeHashTable (int partition, int key, Tuple t,
        ArrayList <byte []> result) throws SQLException {
    partitions [partition].probeHashTable (key, t,result);
  }

  /**
   * Builds a hash table for the tuples stored in a partition; inner loop of
   * algorithm computes hash and stores byte[] array in hash table appropriately.
   * @param partition the partition number
   * @param pred the predicate to use in join evaluation
   */
  public void buildHashTable (int partition, JoinPredicate pred) {
    partitions [partition].buildHashTable (pred);
  }

  /**
   * Retrieves the hash table from the specified partition
   * @param partition the partition to get
   * @return the associated hash table or null
   */
  public HashBuffer getHashTable(int partition) {
    // This stays null until buildHashTable() runs on a partition that is not empty.
    return partitions [partition].hashTable;
  }

  /**
   * Class HashPartition
   *
   * Represents the hash partitions within the table. Supports three states:
   * IS_EMPTY, IS_EXPANDING and IS_FROZEN. Within each partition
   * (address range) of the table, tuples are stored in an linked list of pages.
   */

  private class HashPartition {

    private LinkedList <Page> pages;   //the pages bucket storage
    private int state;
    private int tupCnt;  //tuples in bucket

    private String fileName; //the temp file to store the bucket
    private BufferedOutputStream outFile; //out-stream for adding tuples to disk
    private int num; //the bucket number
    private int memUsedInBytes; //the memory used by this partition
    protected HashBuffer hashTable; //hash table of tuples for join

    /**
     * Page capacity is counted in tuples, not bytes.
     */
    private static final int PAGE_SIZE_IN_TUPLES = 100; //heuristic

    /**
     * Builds a hash partition.
     * @param num the partition number
     */
    public HashPartition (int num) {
      pages = new LinkedList <Page> ();
      tupCnt = 0;
      // An empty name means no temp file exists. clear() relies on this before deleting.
      fileName = "";
      outFile = null;
      state = IS_EMPTY;
      this.num = num;
      hashTable = null;
      memUsedInBytes = 0;
    }

    /**
     * Retrieves the state of the bucket
     * @return the state value
     */
    public int getState () {
      return state;
    }

    /**
     * Retrieves the number of tuples in the bucket
     * @return the tuple count
     */
    public int getTuples () {
      return tupCnt;
    }

    /**
     * Retrieves the file name for this bucket
     * @return the file name
     */
    public String getFileName () {
      return fileName;
    }

    /**
     * Clears the bucket and resets value
     */
    public void clear () {
      pages.clear();
      if (hashTable != null) hashTable.clear ();
      tupCnt = 0;
      memoryUsedInBytes -= memUsedInBytes;
      memUsedInBytes = 0;
      state = IS_EMPTY;
      if (!fileName.equals("")) {
        FileManager.deleteFile (fileName);
      }
      return;
    }

    /**
     * Write pages to the file for this bucket.
     */
    public void flush () throws SQLException {
      ListIterator iter = pages.listIterator(0);
      Page p;
      while (iter.hasNext()) {
        p = (Page) iter.next();
        // write() returns the bytes written, which go into the operator's I/O statistics.
        operator.incrementIOBytes (p.write(outFile) );
      }
      // The memory counters are not changed here. purge() adjusts them.
      pages.clear();  //free memory
    }

    /**
     * Close temp file for writing
     */
    public void close () throws SQLException {
      try {
        FileManager.closeFile (outFile);
      }
      catch (Exception e) {
        throw new SQLException (e);
      }
    }

    /**
     * Write pages to the file and get ready for more capability.
     */
    public void purge() throws SQLException {
      try {
        //create the temp file
        fileName = FileManager.createTempFileName
            ("bucket_" + tableName + "_" + num);
        // The file is opened before flush() because flush() writes to outFile.
        outFile = FileManager.openOutputFile(fileName);
        //write any pages to the file and initialize
        if (pages.size () >= 1) flush();
        // After freezing, later adds go straight to disk and this partition's bytes return to the
        // table budget.
        state = IS_FROZEN;
        memoryUsedInBytes -= memUsedInBytes;
        memUsedInBytes = 0;
      }
      catch (Exception e) {
        throw new SQLException (e);
      }
    }

    /**
     * Initializes a new bucket for tuple processing.
     */
    public void init(int state) throws SQLException {
      try {
        //create the temp file
        fileName = FileManager.createTempFileName
            ("bucket_" + tableName + "_" + num);
        // If the open fails, the exception is thrown before the state changes.
        outFile = FileManager.openOutputFile(fileName);
      }
      catch (IOException e) {
        throw new SQLException (e);
      }
      this.state = state;
      //a frozen or expanding bucket still gets one page in memory
      if (this.state == IS_FROZEN || this.state == IS_EXPANDING) {
        Page p = new Page (PAGE_SIZE_IN_TUPLES, relation);
        pages.addLast (p);
      }
    }

    /**
     * Adds a tuples to the partition. If in memory and there is no page, a new
     * page is allocated. Note that we dont consider adding a page to the end
     * of list for large tuples. This introduces on average t/2 unused bytes,
     * where t is the size of the tuple, per partition.
     * @param key the hash key for the build key retrieved from tuple
     * @param t the tuple to add
     */
    public boolean add (int key, Tuple t) throws SQLException {
      Page p = null;
      boolean result = false;
      // The count includes tuples written to disk, and buildHashTable() sizes its HashBuffer from
      // it.
      tupCnt++;
      // The first add allocates a page, switches to IS_EXPANDING and then falls through to store
      // the tuple.
      if (state == IS_EMPTY) { //need a new page - in memory
        p = new Page (PAGE_SIZE_IN_TUPLES, relation);
        pages.addLast (p);
        state = IS_EXPANDING;
      }
      else if (state == IS_FROZEN) { //write it immediately and return
        // A frozen partition never puts tuples in memory, so the memory counters stay unchanged.
        t.write (outFile); //write tuple directly to disk file
        operator.incrementIOBytes (t.getSize());
        return result;
      }
      else if (state == IS_EXPANDING) {
        p = pages.getLast();
        // Only the last page is checked for room, and a full page always gets a new page appended
        // after it.
        if (!p.hasSpace()) {  //no more room
          p = new Page (PAGE_SIZE_IN_TUPLES, relation); //add it
          pages.addLast (p);
        }
      }
      //add the tuple to the page
      int tupleSize = p.addTuple (key, t);
      //track memory growth
      memUsedInBytes += tupleSize;
      // The partition and table counters grow together so purge() can subtract the exact share.
      memoryUsedInBytes +=  tupleSize;
      return result;
    }

    /**
     * Builds a hash table for the tuples stored in the current partition; inner
     * loop of algorithm computes hash and stores byte[] array in hash table
     * appropriately.
     * @param pred the predicate to use in join evaluation
     */
    public void buildHashTable (JoinPredicate pred) {
      // An empty partition keeps hashTable null, so probes find nothing.
      if (state == IS_EMPTY) return; //return immediately
      hashTable = new HashBuffer (tupCnt, pred, relation); //new hash table
      ListIterator iter = pages.listIterator (0);
      Page p;
      while (iter.hasNext()) {
        p = (Page) iter.next();
        for (int i = 0; i < p.getCount(); i++) {
          byte b [] = p.getTuple (i);
          // The id holds the key that insert() stored in the tuple.
          hashTable.insert (Tuple.getId (b), b); //this simply inserts the bytes
        }
      }
      // The byte arrays now live in the HashBuffer, and the memory counters are not reduced.
      pages.clear(); //let GC do its stuff
    }

    //verify non-null pointer to prevent exception
    /**
     * Probes the partition looking for tuples that meet the join.
     * @param key the hash key for the build key retrieved from tuple
     * @param t the probe tuple (it's key property is checked)
     * @param result the array to hold the results
     * @throws SQLException
     */
    public void probeHashTable (int key, Tuple t, ArrayList <byte []> result)
        throws SQLException {
      // The result list is not cleared on this path and keeps whatever the caller passed in.
      if (hashTable == null) return; //there is nothing for the probe to match
      hashTable.find (key, t, result);
    }

    /**
     * String rep of the partition
     */
    public String toString () {
      StringBuilder sb = new StringBuilder (500);
      ListIterator iter = pages.listIterator (0);
      int pageNum = 0;
      while (iter.hasNext()) {
        Page p = (Page) iter.next();
        sb.append ("Page " + pageNum + ":\n" + p.toString() + "\n");
        pageNum++;
      }
      return sb.toString();
    }
  }
}
