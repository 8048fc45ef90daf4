/*
 * Runs one ServerConnection.getRecords call for a batch on a pool thread and reports the outcome
 * through status, results and error. getRecordsBatched polls status, marks RESULTS_READY batches
 * as COMPLETE, and reads results or error after the pool has terminated.
 */
package snow.conn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;

public class ServiceNowRetrieveDataThread extends Thread 
{
	// Values sent to thread
	private String url;
	private String tablename;
	private HashMap<String,Object> parameters;
	private Relation table;
	private Properties properties;
	private String query;
	
	// Returned values from thread
	private ArrayList<Tuple> results;
	private String error;
	
	public static enum Status
	{
		RUNNING,
		NO_RESULTS,
		RESULTS_READY,
		ERROR,
		COMPLETE
	};
	/**
	 * Volatile because it is written on the pool thread and polled from the caller. It is null
	 * until run starts; results and error are assigned before it, so a reader that sees the new
	 * status also sees them.
	 */
	private volatile Status status;
		
	public ServiceNowRetrieveDataThread( 
			String url, String tablename,
			HashMap<String,Object> parameters,
			Relation table,
			Properties properties,
			String query )
	{
		this.url = url;
		this.tablename = tablename;
		this.parameters = parameters;
		this.table = table;
		this.properties = properties;
		this.query = query;
	}
	
	@Override
	public void run()
	{
		UnityDriver.debug( "ServiceNow query executed: " + query );
		
		try {
		long start = System.currentTimeMillis();
		status = Status.RUNNING;
		results = null;
		results = ServerConnection.getRecords( url, tablename, parameters, table, properties );
		// A null or empty batch reports NO_RESULTS, which stops further windows from being issued.
		if( results == null || results.size() == 0 )
			status = Status.NO_RESULTS;
		else
			status = Status.RESULTS_READY;
		
		if( UnityDriver.DEBUG )
			UnityDriver.debug( "Query execution complete. Status: " + status + " Execution time: " + (System.currentTimeMillis() - start ) + " Query: " + query );

		}
		catch( Exception e )
		{
			error = "Error retrieving results for query: " + query + " Error: " + e;
			status = Status.ERROR;
			if(  UnityDriver.DEBUG )
				System.out.println( error );
		}
	}
	
	public ArrayList<Tuple> getResults()
	{
		return results;
	}

	public void setResults( ArrayList<Tuple> results )
	{
		this.results = results;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus( Status status )
	{
		this.status = status;
	}

	public String getError()
	{
		return error;
	}
}
