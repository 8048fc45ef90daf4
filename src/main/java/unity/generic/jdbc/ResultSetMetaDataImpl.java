package unity.generic.jdbc;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.jdbc.UnityResultSetMetaData;

/**
 * Metadata of a result set of the generic layer: the column names and types of its relation,
 * described as UnityResultSetMetaData describes a Unity result.
 */
public class ResultSetMetaDataImpl extends UnityResultSetMetaData {

	/**
	 * Builds the metadata of the given relation.
	 * @param relation relation describing the result set
	 */
	public ResultSetMetaDataImpl(Relation relation) throws SQLException {
		// All column names and types come from the relation; this class adds nothing to the Unity
		// metadata.
		super(relation);
	}
}
