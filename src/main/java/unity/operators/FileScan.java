package unity.operators;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.io.FileManager;
import unity.jdbc.UnityDriver;

/**
 *
 * <p>Title: FileScan</p>
 *
 * <p>Description: Scans a tuple file that was created with a given tuple
 * relation. </p>
 *
 * <p>Note: The input file is opened by init() and closed by close().</p>
 */

public class FileScan
    extends Operator {

  private static final long serialVersionUID = 1L;
  protected String inFileName;

  protected BufferedInputStream inFile;

  protected Relation inputRelation;

  /**
   * Output rows use the layout of rel, so the file must have been written with tuples of that same
   * relation.
   */
  public FileScan(String fileName, Relation rel) {
    inFileName = fileName;
    inputRelation = rel;
    setOutputRelation(inputRelation);
  }

  /*
   * Initialize the in-stream for scanning.
   */
  public void init() throws SQLException {
    try {
      // Any failure to open is rethrown as SQLException, so callers handle only that type. init()
      // must run before next() so inFile is open.
      inFile = FileManager.openInputFile(inFileName);
    }
    catch (Exception e) {
      throw new SQLException(e);
    }
  }

  /*
   * Scans the tuple out of the file
   */

  public boolean next(Tuple t) throws SQLException {
    // A false read means end of file. The counters below change only for tuples actually read.
    if (t.read(inFile) == false) {
      return false;
    }
    else {
      incrementRowsOut();
      // The I/O statistic grows by the byte length of the tuple just read.
      incrementIOBytes(t.getBytes().length);
      return true;
    }
  }

  /*
   * Close the file.
   */

  public void close() throws SQLException {
    try {
      FileManager.closeFile(inFile);
    }
    catch (IOException e) {
      throw new SQLException(e);
    }
  }

  public String toString() {
    StringBuilder buf = new StringBuilder(250);
    buf.append("FILE SCAN: (FileName=" + inFileName + ")");
    return buf.toString();
  }

  /**
   * <p>This method is used by the cost-based optimizer to label each node
   * in a plan tree.</p>
   * <p>
   * @return a string naming this operator.
   */
  public String getName() {
    return "FILE SCAN";
  }

  /**
   * <p>This method is used by the cost-based optimizer to label each node
   * in a plan tree.</p>
   * <p>
   * @return a string describing this operator, its inputs and its outputs.
   */
  public String getDescription() {
    return UnityDriver.i18n.getString("FileScan.Description");
  }

}
