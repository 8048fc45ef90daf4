package mongodb.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 *
 * <p>
 * This implements an XA-enabled connection for a client application.
 * A XAConnection object is always enlisted in a transaction context.
 * </p>
 *    
 */
public class MongoXAConnection extends MongoPooledConnection implements XAConnection {
	
	private XAResource resource;
	
	/** Constructor */
    public MongoXAConnection (Connection connection) {
    	// The parent must be set up first, because the XA resource is given this object as soon as
    	// it is built.
    	super(connection);
    	resource = new MongoXAResource(this);
    }
	
	/*
	 * (non-Javadoc)
	 * @see javax.sql.XAConnection#getXAResource()
	 */
	@Override
	public XAResource getXAResource ()
	throws SQLException {
		// The same resource is returned on every call; it is made once per connection in the
		// constructor.
		return resource;
	}
	
}
