package unity.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import unity.annotation.SourceTable;
import unity.jdbc.UnityDriver;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;

/**
 * Result cache keyed by string, with a background pass every 100 ms that drops expired entries and
 * entries whose query reads a table marked invalid.
 */
public class Cache {

    private int size;
    private ConcurrentHashMap<String, CacheEntry> entries;
    
    private ArrayList<SourceTable> invalidatedTables;
    
    //This guy facilitates the iteration and expiration of old cache entries
    private ScheduledExecutorService ses = null;
    private Runnable cacheUpdater = new Runnable() {        
        public void run() {
            if (entries == null || entries.size() == 0)
                return;
            
            long now = System.currentTimeMillis();
            Iterator iter = entries.entrySet().iterator();
            // Decided once per pass, so a table added during the pass is still in the list when it
            // is cleared below.
            boolean needToCheckInvalid = invalidatedTables.size() > 0;

            while (iter.hasNext()) {
                Map.Entry k = (Map.Entry) iter.next();
                CacheEntry ce = (CacheEntry) k.getValue();
                // Expiry times are absolute milliseconds, compared against
                // System.currentTimeMillis().
                if (ce.getExpiryTime() < now) {
                    iter.remove();
                    UnityDriver.debug("Entry expired (unity): " + ce.getKey() + " Time: " + ce.getExpiryTime());
                } else {
                    if (needToCheckInvalid) {
                        GlobalCommand gc = ce.getQuery();
                        // Only GlobalQuery commands can be matched to tables; other commands are
                        // never dropped by invalidation.
                        if (gc != null && gc instanceof GlobalQuery) {
                            GlobalQuery gq = (GlobalQuery) gc;
                            synchronized (invalidatedTables) {
                            for (Iterator innerIt = invalidatedTables.iterator(); innerIt.hasNext();) {
                                SourceTable st = (SourceTable) innerIt.next();
                                if (gq.usesTable(st)) {
                                    iter.remove();
                                    // Stop after removing, since a second iter.remove() on the
                                    // same element would throw IllegalStateException.
                                    break;
                                }
                            }
                            }
                        }
                    }
                }
            }

            // Each invalidation is applied to one pass only; entries added afterwards are not
            // checked against it.
            if (needToCheckInvalid)
                synchronized (invalidatedTables) {
                    invalidatedTables.clear();
                }
        }
    };

    public Cache() {
        entries = new ConcurrentHashMap<String, CacheEntry>();
        invalidatedTables = new ArrayList<SourceTable>();

        // Daemon threads, so the updater never keeps the JVM alive.
        ses = Executors.newScheduledThreadPool(1, new DaemonFactory());
        ses.scheduleAtFixedRate(cacheUpdater, 0, 100, TimeUnit.MILLISECONDS);
    }

    /**
     *@return the size of the cache
     */
    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }


    public void remove(String key) {
        entries.remove(key);
    }

    /**
     *Adds an entry into the cache
     *@param ce the CacheEntry object to add
     */
    public void add(CacheEntry ce) {
        // An entry with the same key replaces the old one.
        entries.put(ce.getKey(), ce);
    }

    /**
     *Given a key, returns the cached data
     *@param key the key to use to find the cached object
     *@return the CacheEntry that contains the data
     */
    public CacheEntry get(String key) {
        return entries.get(key);
    }

    public void close() {
        clear();
        // Stops future passes; a pass already running completes.
        ses.shutdown();
    }
    
    public void addInvalidTable(SourceTable st) {
    	if(st == null) {
    		return;
    	}
    	// Entries reading the table are dropped at once, so a query right after the update does
    	// not see them; the table is also kept for the next pass.
    	for (Iterator<CacheEntry> it = entries.values().iterator(); it.hasNext();) {
    		if (it.next().usesInvalidatedTable(st)) {
    			it.remove();
    		}
    	}
    	// Null and duplicate tables are ignored.
    	synchronized (invalidatedTables) {
    		if(!invalidatedTables.contains(st)) {
    			invalidatedTables.add(st);
    		}
    	}
    }
    
    class DaemonFactory implements ThreadFactory {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }
    }
}
