package unity.cache;

import java.util.ArrayList;

import unity.annotation.SourceTable;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;

/**
 * One cached result: its key, absolute expiry time in milliseconds, the command that produced it
 * and its tuples.
 */
public class CacheEntry {

    private String key;
    private long expiryTime;
    private GlobalCommand query;    
    private ArrayList<Tuple> tuples;
    private int startTupleNum, lastTupleNum;
    private Relation relation;
    
    public CacheEntry(String key, long expiryTime) {
        this.key = key;
        this.expiryTime = expiryTime;
    }
    
    /**
     * Builds an entry with the same key, expiry, query and relation holding the rows start to
     * last (absolute row numbers, last exclusive) of ce; the loop stops at the end of ce's list,
     * so a last past the end is allowed.
     */
    public CacheEntry(CacheEntry ce, int start, int last) {
        key = ce.key;
        expiryTime = ce.expiryTime;
        query = ce.query;
        relation = ce.relation;
        startTupleNum = start;
        lastTupleNum = last;
        
        tuples = new ArrayList<Tuple>(last - start + 1);
        for (int i = (start - ce.startTupleNum); 
                i < ce.tuples.size() && i < last - ce.startTupleNum; ++i) 
            tuples.add(ce.tuples.get(i));
    }

    /**
     * Copies into a new list, so adding or removing tuples in the copy leaves ce's list unchanged;
     * the Tuple objects themselves are shared.
     */
    public CacheEntry(CacheEntry ce) {
        key = ce.key;
        expiryTime = ce.expiryTime;
        startTupleNum = ce.startTupleNum;
        lastTupleNum = ce.lastTupleNum;
        query = ce.query;
        relation = ce.relation;
        
        tuples = new ArrayList<Tuple>(ce.tuples.size());
        tuples.addAll(ce.tuples);
    }
    
    /**
     *@return get key
     */

    public String getKey() {
        return key;
    }
    
    /**
     *Set the cache entry key
     *@param k the key to set
     */
    public void setKey(String k) {
        key = k;
    }

    /**
     *Returns the expiry time
     *@return the expiry time of this entry
     */
    public long getExpiryTime() {
        return expiryTime;
    }
    
    /**
     *Setter for expiryTime
     *@param exp the expiry time to set
     */
    public void setExpiryTime(long exp) {
        expiryTime = exp;
    }
    
    public GlobalCommand getQuery() {
        return query;
    }
    
    public void setQuery(GlobalCommand gc) {
        query = gc;
    }
    
    /**
     *Gets the tuples of this cache entry 
     */
    public ArrayList<Tuple> getTuples() {
        return tuples;
    }
    
    
    public void setTuples(ArrayList<Tuple> t) {
        tuples = t;
    }
    
    
    /**
     *Returns a description of the object
     */
    public String toString() {
    	StringBuffer str  = new StringBuffer(1000);
        str.append("Key: " + key);
        str.append(" Query: " + query);
        str.append(" Tuple count: " + tuples.size() + " Start row: " + startTupleNum + " Last row: " + lastTupleNum);
        
        str.append(" Tuples: ");
        for(int i=0; i<tuples.size(); i++) {
        	str.append(tuples.get(i).toString());
        }
        return str.toString();
    }

	public int getStartTupleNum() {
		return startTupleNum;
	}

	public void setStartTupleNum(int startTupleNum) {
		this.startTupleNum = startTupleNum;
	}

	public int getLastTupleNum() {
		return lastTupleNum;
	}

	public void setLastTupleNum(int lastTupleNum) {
		this.lastTupleNum = lastTupleNum;
	}
	
	public Relation getRelation() {
		return relation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}
	
	/**
	 * True only when the query is a GlobalQuery that reads st; any other command counts as not
	 * using it.
	 */
	public boolean usesInvalidatedTable(SourceTable st) {
        if (query != null && query instanceof GlobalQuery) {
            GlobalQuery gq = (GlobalQuery) query;
            if(gq.usesTable(st)) {
            	return true;
            }
        }
        return false;
	}
}
