/*
 * Streams the events of one Splunk JSON result reader as rows of a relation. init reads up to 500
 * events. When the relation has no columns, it builds them from the events' keys. It then turns
 * the sampled events into buffered tuples and settles the column types. next first replays that
 * buffer. Only if the sample filled completely does next go on to convert further events straight
 * from the reader into the caller's tuple. init must run before next or close, since both use the
 * rows list and iterator it sets; close releases the reader.
 */
package unity.operators;

import com.splunk.Event;
import com.splunk.ResultsReaderJson;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import splunk.conn.ServerConnection;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.engine.TypeValue;
import unity.jdbc.UnityDriver;

public class SplunkScan extends Operator {
    private static final long serialVersionUID = 1L;
  protected ArrayList<Tuple> rows;
  protected int pos;
  protected Relation relation;
  private ResultsReaderJson resultsReader;
  /**
   * True when the relation arrived without column definitions, so init must derive them from the
   * keys of sampled events.
   */
  private boolean noFieldList;
  private Iterator<Event> eventIterator;
  private boolean isComplete;
  /**
   * True when the reader ran out before 500 events were sampled; next then stops after the buffer
   * instead of reading more.
   */
  private boolean sampledAll;
  private TypeValue tv = new TypeValue();

  public SplunkScan(ResultsReaderJson rr, Relation rel) {
    resultsReader = rr;
    relation = rel;
    noFieldList = relation.getNumAttributes() == 0 || relation.getAttribute(0) == null;
    this.setOutputRelation(rel);
  }

  @Override
  public void init() throws SQLException {
    pos = 0;
    isComplete = false;
    rows = new ArrayList<Tuple>(1);

    eventIterator = resultsReader.iterator();
    if(eventIterator == null) { //no data to load
      isComplete = true;
    }


    Event evt = null;
    int i = 0, totalFlds = 0;
    if(!isComplete) {


      int sampleSize = 500;
      ArrayList<Event> tempList = new ArrayList<Event>(sampleSize);

      if(noFieldList) {
        TreeSet<String> fieldSet = new TreeSet<String>();

        // Keys are gathered in a TreeSet, so the set handed to createRelationNoTypes is sorted and
        // free of duplicates across events.
        while(i < sampleSize) { //get all the attributes after sampling sampleSize events
          evt = getNextEvent();
          if(evt == null) break;
          tempList.add(evt);
          fieldSet.addAll(evt.keySet());
          ++i;
        }
        Relation.createRelationNoTypes(relation, fieldSet);
      } else { //fields list is already known
        while(i < sampleSize) { //sample up to sampleSize events
          evt = getNextEvent();
          if(evt == null) break;
          tempList.add(evt);
          ++i;
        }
      }

      // Example: a reader with 320 events ends the loop at i=320, so sampledAll is true; with 500
      // or more, i reaches 500 and next keeps pulling events after the buffer is used up.
      sampledAll = i < sampleSize;

      Attribute[] attrs = relation.getAttributes();
      totalFlds = relation.getNumAttributes();

      // A search whose events carried no fields still gets one text placeholder column, so every
      // row has at least one attribute.
      if(totalFlds == 0) {
        attrs = new Attribute[1];
        attrs[0] = new Attribute("No_Search_Results_Returned", Types.VARCHAR, 100);
        relation.setAttributes(attrs);
      }



      rows = new ArrayList<Tuple>(tempList.size());

      //now put all the temp events into tuples
      for(int idx = 0; idx<tempList.size(); ++idx) {
        evt = tempList.get(idx);
        rows.add(ServerConnection.buildTuple(relation, attrs, totalFlds, evt, tv));
      }
    }


    //identify and set the most appropriated attribute types, to prevent mixing up different types of value for the same field.
    Relation.verifyAttributeTypes(relation, Attribute.DEFAULT_UNTYPED_SIZE);

    // Repeats the placeholder for the path where the iterator was null and the sampling block
    // above was skipped.
    if(relation.getNumAttributes() == 0) {
      Attribute[] attrs = new Attribute[1];
      attrs[0] = new Attribute("No_Search_Results_Returned", Types.VARCHAR, 100);
      relation.setAttributes(attrs);
    }

    if(UnityDriver.DEBUG) UnityDriver.debug("Query result scanner initialized. "+MemoryManager.getMemoryInfo());
  }

  private Event getNextEvent() {
    if(eventIterator.hasNext()) return eventIterator.next();
    return null;
  }



  @Override
  public boolean next(Tuple t) throws SQLException {

    // Buffered sample rows are returned in order before any new event is read.
    if(pos < rows.size()) {
      t.setValues(rows.get(pos).getValues());
      pos++;
      this.incrementRowsOut();
      return true;
    } else if(!isComplete && !sampledAll) { //don't have enough data, yet
      Event evt = getNextEvent();
      if(evt == null) return false;

      Attribute[] attrs = relation.getAttributes();
      Object[] values = t.getValues();
      // Reuses the caller's value array when it is large enough; otherwise allocates one sized to
      // the current attribute count.
      if(values == null || values.length < attrs.length) {
        values = new Object[attrs.length];
        t.setValues(values);
      }
      ServerConnection.buildTuple(t, attrs, attrs.length, evt, tv);
      this.incrementRowsOut();
      return true;
    }
    return false;
  }

  @Override
  public void close() throws SQLException {
    try{
      if(UnityDriver.DEBUG) UnityDriver.debug("Closing scanner. Result size: "+rows.size()+" "+MemoryManager.getMemoryInfo());
      if(rows != null) rows.clear();
      resultsReader.close();
    } catch (IOException ex){
      throw new SQLException(ex);
    }
  }

  @Override
    public String toString(){
    StringBuilder sb = new StringBuilder(250);
    sb.append("SPLUNK EXPORT SCAN: ");
    return sb.toString();
  }

  @Override
    public String getName() {
    return "SPLUNK EXPORT SCAN";
  }

  @Override
    public String getDescription() {
    return "SPLUNK EXPORT SCAN";
  }
}
