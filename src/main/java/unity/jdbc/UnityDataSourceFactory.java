package unity.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI object factory that rebuilds a UnityDataSource from the Reference made by
 * UnityDataSource.getReference (its url and password).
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
		if (!UnityDataSource.class.getName().equals(ref.getClassName()))
		{
			return null;
		}
		UnityDataSource ds = new UnityDataSource();
		RefAddr url = ref.get("url");
		if (url != null && url.getContent() != null)
		{
			ds.setUrl((String)url.getContent());
		}
		RefAddr password = ref.get("password");
		if (password != null && password.getContent() != null)
		{
			ds.setPassword((String)password.getContent());
		}
		return ds;
	}
}
