package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import snow.conn.ServerConnection;
import snow.conn.ServiceNowRetrieveDataThread;
import snow.query.SNowQuery;

import unity.engine.Relation;
import unity.engine.Tuple;

public class ServiceNowScan extends Operator {
	private static final long serialVersionUID = 1L;


	protected ArrayList<Tuple> rows;
	protected int pos;
	protected Relation relation;
	protected String url;
	protected String tableName;
	protected HashMap<String, Object> parameters;
	protected Properties properties;
	private HashMap<String, Object> basicParams;
	private int batchSize;
	private int limit;
	private int firstrow;
	private int savedLimit;
	private int lastrow;
	private volatile boolean done;
	private volatile boolean moreThreads;
	private int numThreads;
	private ExecutorService executor;
	private List<ServiceNowRetrieveDataThread> threads;
	private int threadPos;

	public ServiceNowScan(String url, String tableName,
			HashMap<String, Object> parameters, Relation relation,
			Properties properties) {
		super();
		this.url = url;
		this.tableName = tableName;
		this.parameters = parameters;
		this.relation = relation;
		this.properties = properties;
		this.setOutputRelation(relation);
		
		// Create basic parameters excluding __limit and __last_row
		basicParams = new HashMap<String, Object>();
		basicParams.putAll(parameters);
		basicParams.remove("__limit");
		basicParams.remove("__last_row");
		
		batchSize = SNowQuery.getBatchSize(this.properties);
		limit = SNowQuery.getLimit(parameters);
		firstrow = SNowQuery.getOffset(parameters);
		savedLimit = limit;
		lastrow = batchSize;
		done = false;
		moreThreads = true;
		numThreads = ServerConnection.getThreads(properties);
		
		executor = Executors.newFixedThreadPool(numThreads);
		threads = Collections.synchronizedList(new ArrayList<ServiceNowRetrieveDataThread>());
		threadPos = 0;
	}

	/**
	 * Each call requests the next batch, rows firstrow to firstrow+batchSize, and advances
	 * firstrow; once firstrow reaches the saved limit, no more batches are started. With batchSize
	 * 100 and limit 250, the batches start at 0, 100 and 200.
	 */
	private synchronized ServiceNowRetrieveDataThread createThread() throws SQLException {
		// Create a new thread
		if(moreThreads || done){
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.putAll(basicParams);
			params.put("__first_row", ""+firstrow);
			params.put("__last_row", ""+(lastrow+firstrow));
			firstrow += batchSize;
			if(firstrow >= savedLimit)
				moreThreads = false;
			
			ServiceNowRetrieveDataThread t = new ServiceNowRetrieveDataThread(url, tableName,
					params, relation, properties, url+" Parameters: "+params);
			threads.add(t);
			t.start();
			return t;
		}
		return null;
	}
	
	/**
	 * Blocks until the thread for this position ends, then clears its slot so its rows can be
	 * freed. Returns null when no thread exists at this position or no rows are left, and marks
	 * the scan done in the latter case.
	 */
	private ArrayList<Tuple> getThreadResults(int threadPos) throws SQLException{
		// Get the results from a specific thread
		if(threadPos >= threads.size())
			return null;
		
		ServiceNowRetrieveDataThread thread = threads.get(threadPos);
		try{
			thread.join();
		} catch(InterruptedException ie){
			Thread.currentThread().interrupt();
			throw new SQLException("Interrupted while waiting for results.", ie);
		}
		// Null the thread in threads.
		threads.set(threadPos, null);
		
		
		if(thread.getStatus() == ServiceNowRetrieveDataThread.Status.COMPLETE ||
				thread.getStatus() == ServiceNowRetrieveDataThread.Status.RESULTS_READY){
			ArrayList<Tuple> rows = (ArrayList<Tuple>)thread.getResults();
			
			if(rows != null){
				// Null the result set to free up memory.
				thread.setResults(null);
				return rows;

			}else{
				// No results left to retrieve.
				done = true;
			}
		}else if(thread.getStatus() == ServiceNowRetrieveDataThread.Status.NO_RESULTS){
			done = true;
		}else if(thread.getStatus() == ServiceNowRetrieveDataThread.Status.ERROR){
			throw new SQLException(thread.getError());
		}
		
		// TODO: Add thread.interrupt() to kill a running thread immediately and
		// call executor.shutdownNow() to cancel all remaining runnables.
		return null;
	}
	
	@Override
	public void init() throws SQLException {	
		// Execute a number of initial threads equal to the number of threads.
		for(int i = 0; i < numThreads; i++){
			createThread();
		}
		
		// Grab the first set of results.
		rows = getThreadResults(0);
		pos = 0;
		

		
	}

	@Override
	public boolean next(Tuple tuple) throws SQLException {
		if(done)
			return false;
		
		// Move to the next query results.
		if(pos >= rows.size()) 
		{	
			// When the last query result doesn't have any results, no new threads should be created.
			for(int i = threadPos; i < threads.size(); i++)
			{
				if(threads.get(i) != null && (threads.get(i).getStatus() == ServiceNowRetrieveDataThread.Status.NO_RESULTS || threads.get(i).getStatus() == ServiceNowRetrieveDataThread.Status.ERROR))
					moreThreads = false;
			}
			
			// create new numThreads - unreturned threads
			for(int i = 0; i <= numThreads-(threads.size()-threadPos); i++){
				createThread();
			}
			
			threadPos++;
			rows = getThreadResults(threadPos);
			pos = 0;
			if(done || rows == null){
				done = true;
				return false;
			}
		}
		
		// Set tuple values to array list values
		tuple.setValues(rows.get(pos).getValues());
		pos++;
		
		incrementRowsOut();
		return true;
	}

	@Override
	public void close() throws SQLException {
	}

	/**
	 * Returns Operator information as a string.
	 */
	public String toString() {
		StringBuilder toReturn = new StringBuilder(250); // for better
															// efficiency set
															// the length so it
															// wont need to
															// resize from
															// default 16
		toReturn.append("SERVICENOW SCAN: ");
		
		return toReturn.toString();
	}

	/**
	 * Returns the name of the operator.
	 */
	public String getName() {
		return "SERVICENOW SCAN";
	}

	/**
	 * Returns the description of an Operator.
	 */
	public String getDescription() {
		return "SERVICENOW SCAN";
	}

	private class RetrieveThread extends Thread{
		public void run(){
			int threadCount = 0;
			int totalThreads = numThreads;
			
			// Loop around until done returns true and we stop retrieving new results.
			while(!done){
				// Does a new thread need to be created.
				if(moreThreads){
					// Is the number of threads sliding window < numthreads.
					if(threads.size() - threadPos < totalThreads){
						ServiceNowRetrieveDataThread thread = null;
						try {
							thread = createThread();
						} catch (SQLException e) {
							
							e.printStackTrace();
						}
						executor.execute(thread);
						threadCount++;
					}
				}
			
				Thread.yield();
			}
			executor.shutdown();
			// Wait until all threads are finished
			while (!executor.isTerminated()) {
			}	
		}
	}
}
