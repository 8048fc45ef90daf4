package unity.jdbc;

import java.sql.SQLException;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceTable;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/**
 * DatabaseMetaData of a UnityConnection: the global schema as one database. Each source
 * database is a catalog, named as queries name it, holding the schemas and tables of that
 * source. Identifiers are quoted with double quotes.
 */
public class UnityDatabaseMetaData extends DatabaseMetaDataImpl
{
	private UnityConnection con;

	/**
	 * Creates the metadata of the given connection over its global schema.
	 */
	public UnityDatabaseMetaData(GlobalSchema schema, UnityConnection con)
	{
		super(con, null, schema);
		// Kept to read the user property of the connection.
		this.con = con;
	}

	/**
	 * A table's catalog is the name of its source database.
	 */
	@Override
	protected String catalogOf(SourceDatabase db, SourceTable table)
	{
		// The table is not consulted: every table of a source shares that source's catalog.
		return db.getDatabaseName();
	}

	@Override
	public String getDatabaseProductName() throws SQLException
	{
		// Product and driver names are fixed text; both versions come from getVersion.
		return "PelveLin";
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException
	{
		return UnityDriver.getVersion();
	}

	@Override
	public String getDriverName() throws SQLException
	{
		return "PelveLin JDBC Driver";
	}

	@Override
	public String getDriverVersion() throws SQLException
	{
		return UnityDriver.getVersion();
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException
	{
		return "\"";
	}

	@Override
	public String getURL() throws SQLException
	{
		return schema.getSourcesURL();
	}

	@Override
	public String getUserName() throws SQLException
	{
		// The user property of the connection's merged properties.
		return con.getProperty("user");
	}

	/**
	 * Connections are limited by the licence: the free version allows one at a time.
	 */
	@Override
	public int getMaxConnections() throws SQLException
	{
		// 1 without a licence, the licensed amount for a client licence, otherwise
		// Integer.MAX_VALUE.
		return UnityDriver.getConnectionLimit();
	}
}
