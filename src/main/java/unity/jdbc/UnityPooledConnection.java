package unity.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection over one physical UnityConnection. getConnection hands out a handle whose
 * close returns the connection to the pool (the listeners get connectionClosed) instead of closing
 * it; an error on the handle is reported through connectionErrorOccurred. close() closes the
 * physical connection.
 */
public class UnityPooledConnection implements PooledConnection
{
	private Connection physical;
	private Connection handle = null;
	private ArrayList<ConnectionEventListener> listeners = new ArrayList<ConnectionEventListener>();
	private ArrayList<StatementEventListener> statementListeners = new ArrayList<StatementEventListener>();

	/**
	 * Creates a pooled connection over the given physical connection.
	 */
	public UnityPooledConnection(Connection connection)
	{
		physical = connection;
	}

	/**
	 * Returns a new handle on the physical connection; a handle handed out before is closed
	 * first.
	 */
	@Override
	public synchronized Connection getConnection() throws SQLException
	{
		if (physical == null)
		{
			throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ErrorConnectionClosed"));
		}
		if (handle != null)
		{
			handle.close();
		}
		handle = (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, new Handle());
		return handle;
	}

	@Override
	public synchronized void close() throws SQLException
	{
		if (physical != null)
		{
			Connection c = physical;
			physical = null;
			handle = null;
			c.close();
		}
	}

	@Override
	public synchronized void addConnectionEventListener(ConnectionEventListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public synchronized void removeConnectionEventListener(ConnectionEventListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Statement listeners are kept; statements are not pooled, so no statement events occur.
	 */
	@Override
	public synchronized void addStatementEventListener(StatementEventListener listener)
	{
		statementListeners.add(listener);
	}

	@Override
	public synchronized void removeStatementEventListener(StatementEventListener listener)
	{
		statementListeners.remove(listener);
	}

	/* Tells every listener that the handle was closed or failed (sqle not null). */
	private void fireEvent(SQLException sqle)
	{
		ArrayList<ConnectionEventListener> copy;
		synchronized (this)
		{
			copy = new ArrayList<ConnectionEventListener>(listeners);
		}
		ConnectionEvent event = new ConnectionEvent(this, sqle);
		for (ConnectionEventListener l : copy)
		{
			if (sqle == null)
				l.connectionClosed(event);
			else
				l.connectionErrorOccurred(event);
		}
	}

	/* The logical connection: calls go to the physical connection until the handle is closed. */
	private class Handle implements InvocationHandler
	{
		private boolean closed = false;

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			String name = method.getName();
			if (name.equals("close"))
			{
				if (!closed)
				{
					closed = true;
					fireEvent(null);
				}
				return null;
			}
			if (name.equals("isClosed"))
			{
				return closed || physical == null || physical.isClosed();
			}
			if (name.equals("equals"))
			{
				return proxy == args[0];
			}
			if (name.equals("hashCode"))
			{
				return System.identityHashCode(proxy);
			}
			if (closed || physical == null)
			{
				throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ErrorConnectionClosed"));
			}
			try
			{
				return method.invoke(physical, args);
			}
			catch (InvocationTargetException e)
			{
				Throwable t = e.getTargetException();
				if (t instanceof SQLException && physical.isClosed())
				{
					fireEvent((SQLException)t);
				}
				throw t;
			}
		}
	}
}
