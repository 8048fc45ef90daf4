package mongodb.conn;

import com.mongodb.MongoClient;

/**
 * Class to hold a MongoClient connection for JDBC connections.
 */
public class MongoClientConnection {

	/** Mongo client is thread safe and designed to hold multiple
	 * connections.  */
	public MongoClient client;
	
	/** Count of number of SQL connections associated with this client */
	public int count;
	
	/**
	 * Default Constructor 
	 */
	public MongoClientConnection() {;}

	@Override
	public String toString() {
		// Throws NullPointerException if called before client is assigned, since client starts as
		// null.
		return "Client: " + client.toString() + " SQL connections: " + count;
	}
	
}
