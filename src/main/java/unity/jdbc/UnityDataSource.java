package unity.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * This class creates UnityConnections
 *
 */
public class UnityDataSource implements DataSource, Referenceable, Serializable, ConnectionPoolDataSource{

    private static final long serialVersionUID = 1L;
    
	protected PrintWriter logWriter = null;	

	protected static UnityDriver unityDriver;
	static {
		unityDriver = null;
		try {
			// Loading the driver once per class means every connection method shares one
			// UnityDriver. Any failure here makes class initialization fail, so no UnityDataSource
			// can be built.
			unityDriver = (UnityDriver)Class.forName("unity.jdbc.UnityDriver").newInstance();
		} catch (Exception e) {
			throw new RuntimeException(UnityDriver.i18n.getString("UnityDataSource.ErrorCannotLoadDriver"));
		}
	}
	

	protected String encoding = null;
	protected boolean pooled = true;
	protected int logintimeout = 0;

	/**
	 * Every setting meant for the driver lives here. Properties rejects null values, so each
	 * setter given null throws NullPointerException.
	 */
	protected Properties props = new Properties();

	
	/**
	 * Constructs a UnityDataSource instance. The DataSource can be configured in its 
	 * constructor.
	 */
	public UnityDataSource() {
		// Field initializers have run by now, so getLoginTimeout() is 0 and the property starts as
		// "0". The password starts empty rather than absent.
		props.setProperty("password", "");
		props.setProperty("loginTimeout", String.valueOf(getLoginTimeout()));

	}
	
	/**
	 * Returns the URL of the Unity Server
	 */
	public String getUrl() {
		return props.getProperty("url");
	}

	/**
	 * Sets the URL of the Unity Server
	 */
	public void setUrl(String url) {
		props.setProperty("url", url);
	}

	/**
	 * Gets Unity User Name
	 * @return A string representing currently configured user name
	 */
	public String getUser() {
		return props.getProperty("user");
	}

	/**
	 * Sets Unity User Name
	 */
	public void setUser(String user) {
		props.setProperty("user", user);
	}

	/**
	 * Gets Unity password
	 * @return  String containing currently configured password
	 */
	public String getPassword() {
		return props.getProperty("password");
	}

	/**
	 * Sets Unity password
	 */
	public void setPassword(String password) {
		props.setProperty("password", password);
	}

	/**
	 * Gets the value for a given property
	 *
	 * @param  key Property name
	 * @return value Property value
	 */
	public String getProperty(String key) {
		return props.getProperty(key);
	}

	/**
	 * Sets the value for a given property
	 *
	 * @param key Property name
	 * @param value Property value
	 *
	 */
	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}


	/**
	 * @return The log writer for this data source or null if logging is disabled
	 */
	public PrintWriter getLogWriter() {
		return logWriter;
	}

	/**
	 * Sets the output stream for DataSource log messages. 
	 *
	 * @param pw The new log writer, or null to disable logging
	 */
	public void setLogWriter(PrintWriter pw) {
		logWriter = pw;
	}

	/**
	 * Retrieves the Reference of this object.
	 *
	 * @return The non-null Reference of this object.
	 * @exception NamingException If a naming exception was encountered
	 *            while retrieving the reference.
	 */
	public Reference getReference() throws NamingException {
		// Only the string entries of props are copied, and the password is among them. logWriter
		// and the logintimeout field are not copied, so the timeout travels only as the
		// loginTimeout property.
		Reference ref =
			new Reference(this.getClass().getName(),
				"unity.jdbc.UnityDataSourceFactory",
				null);
		for (String key : props.stringPropertyNames()) {
			ref.add(new StringRefAddr(key, props.getProperty(key)));
		}
		return ref;
	}


	/**
	 * Creates new connection with given user name and password
	 *
	 * @return Java.sql.Connection connection to the data source
	 * @exception   java.sql.SQLException  error in connecting
	 */
	public Connection getConnection(String username, String password) throws java.sql.SQLException {
		// The copy keeps these credentials out of the configured props, so later calls still use
		// the configured user.
		Properties p = (Properties) props.clone();
		p.setProperty("user", username);
		p.setProperty("password", password);
		return getConnection(p);
	}


	/**
	 *  Creates new connection with the specified properties.
	 *
	 * @param prop connection properties
	 * @return The new connection
	 * @exception SQLException Connection error
	 */
	public Connection getConnection(Properties prop) throws SQLException {
		// The URL is read from prop, not from this data source, so prop must hold its own "url"
		// entry.
		return unityDriver.connect(prop.getProperty("url"), prop);
	}


	/**
	 *  Creates new connection to the data source using the configured properties.
	 *
	 * @return	connection
	 */
	public Connection getConnection() throws SQLException {
		// The configured props object itself goes to the driver, not a copy.
		return unityDriver.connect(props.getProperty("url"), props);
	}



	/**
	 * Specifies the maximum length of time in seconds that a UnityDataSource will wait 
	 * while attempting to connect to the data source. 
   * @param seconds the maximum amount of time in seconds that this UnityDataSource 
   *        will wait while attempting to connect to a database
	 */
	public void setLoginTimeout(int seconds) throws SQLException {
		// The field and the property are kept in step. getLoginTimeout reads only the field, so
		// setting "loginTimeout" through setProperty reaches the driver but not the getter.
		logintimeout = seconds;
		props.setProperty("loginTimeout", String.valueOf(seconds));
	}

	/**
	 * Specifies the maximum length of time in seconds that a UnityDataSource will wait 
	 * while attempting to connect to the data source. 
	 *
	 * @return maximum amount of time in seconds that this UnityDataSource will wait 
	 *         while attempting to connect to a database
	 */
	public int getLoginTimeout() {
		return logintimeout;
	}


	/**
	 * Returns an object that implements the given interface to allow access to
	 * UnityDataSource-specific to finds the target type
	 * @param  targetClass interface class to be unwrapped
	 * @return T interface to be unwrapped
	 * @throws SQLException
	 */
	@Override
	public <T> T unwrap(Class<T> targetClass) throws SQLException
	{
		try {
			// A failed cast is reported as SQLException rather than ClassCastException.
			return targetClass.cast(this);
		} catch (ClassCastException e) {
			throw new SQLException("ERROR: Failed to wrap to " +  targetClass.toString());
		}
	}

	/**
	 * Determines if a UnityDataSource object implements the interface of the given class
	 * @param  targetClass interface class to be unwrapped
	 * @return whether there is interface of the given class
	 * @throws SQLException
	 */
	@Override
	public boolean isWrapperFor(Class<?> targetClass) throws SQLException
	{
		return targetClass.isInstance(this);
	}

	/**
	 * Currently not supported in Unity
	 * @throws java.sql.SQLFeatureNotSupportedException
	 * @return Logger
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("Feature not supported: getParentLogger()");
	}
	/***************************      ConnectionPoolDataSource API       ***************************/

	/**
	 * Creates a pooled connection with the specified properties.
	 *
	 * @param properties connection properties
	 * @return the pooled connection
	 * @throws SQLException
	 */
	public PooledConnection getPooledConnection(Properties properties)
			throws SQLException {
		return new UnityPooledConnection(unityDriver.connect(properties.getProperty("url"), properties));
	}

	/**
	 * Creates a pooled connection using the configured properties.
	 *
	 * @return the pooled connection
	 * @throws SQLException
	 */
	public PooledConnection getPooledConnection() throws SQLException {
		return new UnityPooledConnection(unityDriver.connect(props.getProperty("url"), props));
	}

	/**
	 * Creates a pooled connection with the given user name and password.
	 *
	 * @param username
	 * @param password
	 * @return the pooled connection
	 * @throws SQLException
	 */
	public PooledConnection getPooledConnection(String username,
                                                String password) throws SQLException {

		// Same copy rule as getConnection(String, String). Like setProperty, put() throws
		// NullPointerException on a null user or password.
		Properties p = (Properties) props.clone();
		p.put("user", username);
		p.put("password", password);
		return getPooledConnection(p);
	}

	/**
	 * Sets the debug property
	 *
	 * @param	d "true" or "false" - show or not to show debug info
	 */

	public void setDebug(String d) {
		props.put("debug", d);
	}

	/**
	 * Sets cache on/off
	 *
	 * @param	c	"true" or "false" -- use caching or not
	 */
	public void setCache(String c) {
		props.put("cache", c);
	}

	/**
	 * Sets the mappings property
	 *
	 * @param	mp	the mappings value
	 */
	public void setMappings(String mp) {
		props.put("mappings", mp);
	}

}
