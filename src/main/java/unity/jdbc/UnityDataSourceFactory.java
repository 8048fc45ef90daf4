package unity.jdbc;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI object factory that rebuilds a UnityDataSource from the Reference made by
 * UnityDataSource.getReference (its url, password and other properties).
 */
public class UnityDataSourceFactory implements ObjectFactory
{
	/**
	 * Returns a UnityDataSource for a Reference to one, or null for any other object, so JNDI can
	 * try other factories.
	 */
	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> environment) throws Exception
	{
		if (!(obj instanceof Reference))
		{
			return null;
		}
		Reference ref = (Reference)obj;
		// The class name must match exactly; references to any other class are left to their own
		// factories.
		if (!UnityDataSource.class.getName().equals(ref.getClassName()))
		{
			return null;
		}
		UnityDataSource ds = new UnityDataSource();
		for (Enumeration<RefAddr> e = ref.getAll(); e.hasMoreElements();)
		{
			RefAddr addr = e.nextElement();
			// Addresses with null content are skipped; every other value is set as a string
			// property named by its type.
			if (addr.getContent() != null)
			{
				ds.setProperty(addr.getType(), addr.getContent().toString());
			}
		}
		return ds;
	}
}
