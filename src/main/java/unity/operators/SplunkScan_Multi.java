/*
 * Streams Splunk events from a multi-result JSON reader, which delivers a sequence of result sets,
 * as rows of a relation. It follows the same sample-then-stream plan as the single-reader scan:
 * init reads up to 500 events into buffered tuples, building columns from event keys when none are
 * given, and next replays them before pulling more. The difference is the event source.
 * getNextEvent walks the current result set, and when that set runs dry it advances to the next
 * one, skipping a limited number of preview sets. isComplete is set once no set remains, and next
 * then stops pulling events.
 */
package unity.operators;

import com.splunk.Event;
import com.splunk.MultiResultsReaderJson;
import com.splunk.SearchResults;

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

public class SplunkScan_Multi extends Operator {
    private static final long serialVersionUID = 1L;
  protected ArrayList<Tuple> rows;
  protected int pos;
  protected Relation relation;
  private MultiResultsReaderJson multiResultsReader;
  private boolean noFieldList;
  /**
   * Source of result sets, advanced by both init and getNextEvent.
   */
  private Iterator<SearchResults> iterator;
  /**
   * Events of the set currently being read; still null after init when no set was found.
   */
  private Iterator<Event> eventIterator;
  private boolean isComplete;
  private boolean sampledAll;
  private TypeValue tv = new TypeValue();

  public SplunkScan_Multi(MultiResultsReaderJson mrr, Relation rel) {
    multiResultsReader = mrr;
    relation = rel;
    noFieldList = relation.getNumAttributes() == 0 || relation.getAttribute(0) == null;
    this.setOutputRelation(rel);
  }

  @Override
  public void init() throws SQLException {
    pos = 0;
    isComplete = false;
    rows = new ArrayList<Tuple>(1);

    iterator = multiResultsReader.iterator();
    int i = 0;
    while(iterator.hasNext()) { //find the first non-preview search result
      SearchResults sr = iterator.next();
      // At most 5 preview sets are skipped here. For example, with six previews in a row, the
      // first five are skipped and the sixth is used.
      if(sr.isPreview() && i < 5) {
        UnityDriver.debug("Init skipping preview search result. Relation: "+relation.getProperty("name")+" Iteration: "+i);
        ++i;
        continue;
      }

      eventIterator = sr.iterator();
      break;
    }

    // Also null when the reader had no sets at all, so nothing is sampled and next returns false
    // at once.
    if(eventIterator == null) { //no data to load
      isComplete = true;
    }


    Event evt = null;
    int totalFlds = 0;
    if(!isComplete) {
      int sampleSize = 500;
      ArrayList<Event> tempList = new ArrayList<Event>(sampleSize);

      if(noFieldList) { //this might take a while;
        // The counter was used for preview skipping, so it must be reset before it counts sampled
        // events.
        i = 0;
        TreeSet<String> fieldSet = new TreeSet<String>();

        while(i < sampleSize) { //get all the attributes after sampling sampleSize events
          evt = getNextEvent();
          if(evt == null) break;
          tempList.add(evt);
          fieldSet.addAll(evt.keySet());
          ++i;
        }
        Relation.createRelationNoTypes(relation, fieldSet);
      } else { //fields list is already known
        i = 0;
        while(i < sampleSize) { //sample up to sampleSize events
          evt = getNextEvent();
          if(evt == null) break;
          tempList.add(evt);
          ++i;
        }
      }
      // Fewer than 500 events means the sets ran out during sampling; at exactly 500, next keeps
      // streaming.
      sampledAll = i < sampleSize;

      Attribute[] attrs = relation.getAttributes();
      totalFlds = relation.getNumAttributes();

      // Gives a result with no fields one text placeholder column.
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

    // Placeholder for the path where no result set was found and sampling was skipped.
    if(relation.getNumAttributes() == 0) {
      Attribute[] attrs = new Attribute[1];
      attrs[0] = new Attribute("No_Search_Results_Returned", Types.VARCHAR, 100);
      relation.setAttributes(attrs);
    }

    if(UnityDriver.DEBUG) UnityDriver.debug("Query result scanner initialized. "+MemoryManager.getMemoryInfo());
  }

  private Event getNextEvent() {
    // Loops because a newly reached set may itself be empty. Each pass clears eventIterator, so if
    // no further set exists it stays null and the scan is marked complete.
    while(!eventIterator.hasNext()) { //find the next non-preview search result
      eventIterator = null;
      int i = 0;
      while(iterator.hasNext()) {
        SearchResults sr = iterator.next();
        // Each refill skips at most 3 previews, with the count starting afresh on every refill; a
        // fourth consecutive preview is read.
        if(sr.isPreview() && i < 3) {
          if(UnityDriver.DEBUG) UnityDriver.debug("Next: skipping preview search result. Relation: "+relation.getProperty("name")+" Count: "+i);
          ++i;
          continue;
        }
        eventIterator = sr.iterator();
        // A set whose iterator is null is passed over and the search moves on.
        if(eventIterator != null) break;
      }

      if(eventIterator == null) isComplete = true;
      // A null return tells callers that the events are exhausted.
      if(isComplete) return null;
    }

    return eventIterator.next();
  }


  @Override
  public boolean next(Tuple t) throws SQLException {

    // Buffered sample rows are returned first, in order.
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
      // Reuses the caller's value array when it fits; otherwise allocates one sized to the
      // attribute count.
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
      multiResultsReader.close();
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
