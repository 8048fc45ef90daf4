package unity.query;

import java.io.Serializable;

import unity.annotation.AnnotatedSourceDatabase;

/**
 * A Reference to a database during global query parsing.
 * Unique only within query only not much else to it.  It is
 * necessary to pass this from one query node to another the
 * addition of subqueries into from clauses is further making
 * the database instance and its name in the query less tied 
 * together.
 * 
 */

public class GQDatabaseRef implements Serializable, Comparable<GQDatabaseRef>
{
	private static final long serialVersionUID = 1L;
	/**
	 * DatabaseRef for pelvelin is a safe guard in case something is not supported in any of the systems the systems that the query should route to
	 * 
	 */
	public static final GQDatabaseRef PELVELIN_DBREF = new GQDatabaseRef(null,"PelveLin");
		
	/**
	 * the local database that this refers to
	 */
	private AnnotatedSourceDatabase sourceDatabase;
	/**
	 * the name of the database as it was referenced in the query
	 * NOTE: not necessarily actual database name
	 */
	private String referenceName;
	
	/**
	 * if true the table output string will contain the name of the databases instead of the actual database name
	 * by default this is false.
	 */
	private boolean useDatabaseName = false;
	
	
	public GQDatabaseRef(AnnotatedSourceDatabase pDB, String pRefName)
	{
		sourceDatabase = pDB;
		referenceName = pRefName;
	}


	
	public String getName()
	{
		return referenceName;
	}
	
	public AnnotatedSourceDatabase getDatabase()
	{
		return sourceDatabase;
	}
	
	@Override
	public String toString()
	{
		return referenceName;
	}
	
	@Override
	public boolean equals(Object object)
	{
		if(this == object)
		{
			return true;
		}
		if(object == null)
		{
			return false;
		}
		if (!(object instanceof GQDatabaseRef))
		{
			return false;
		}
		// A subclass instance is never equal, even when it points at the same database.
		if(this.getClass() != object.getClass())
		{
			return false;
		}	
		GQDatabaseRef temp = (GQDatabaseRef)object;
		//just make sure the references are the same.
		return (sourceDatabase == temp.sourceDatabase);
	}
	
	/**
	 * Returns 0 for equal refs and 1 otherwise, so it gives no ordering between refs.
	 */
	public int compareTo(GQDatabaseRef object)
	{
		if(this.equals(object))
		{
			return 0;
		}
		else 
		{
			return 1;
		}
	}
	public int hashCode()
	{
	   return System.identityHashCode(sourceDatabase);
	}

	public boolean isUseDatabaseName() 
	{
		return useDatabaseName;
	}


	public void setUseDatabaseName(boolean useDatabaseName) 
	{
		this.useDatabaseName = useDatabaseName;
	}
	
}
