/*
 * Runs one local query against its source on a separate thread, using the global query's
 * connection, and logs the elapsed time in milliseconds.
 */
package unity.query;

import unity.jdbc.UnityDriver;

/**
 * Responsible for executing each local query on source
 * databases.
 *
 */
public class QueryThread implements Runnable {
    
    private LocalQuery localquery;
    private GlobalQuery gq;
    
    public QueryThread(LocalQuery s, GlobalQuery query) {
        this.localquery = s;
        this.gq = query;
    }
    
    public void run() {
        
        UnityDriver.debug("Started local query: " + this.localquery.getSQLQueryString());
        // Failures are not thrown from run but recorded on the local query as an error message
        // that includes the query text.
        try {
            long start = System.currentTimeMillis();
            this.localquery.execute(this.gq.getConnection());
            
            long end = System.currentTimeMillis();
            
            UnityDriver.debug("Finished query in time: " + (end - start) + "\n\t" + this.localquery.getSQLQueryString());
        } 
        catch (Exception e) {
            // need to indicate error condition to GlobalQuery
            this.localquery.setErrorMessage(UnityDriver.i18n.getString("Evaluator.QueryError") + e + " Local query executed: " + localquery.getSQLQueryString());
        }
    }
}
