package unity.generic.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;

/**
 * A CachedResultSet is used to hold the results returned from querying remote
 * data sources.
 */
public class CachedResultSet extends ResultSetImpl {

    public CachedResultSet(TableData rows, Relation relation, int resultSetType, 
				Statement stmt) throws SQLException {
		this.relation = relation;
		meta = new ResultSetMetaDataImpl(relation);
		this.rows = rows;
		// Headers are read from the metadata built on the line above, so the metadata must be
		// assigned first.
		this.columnHeaders = meta.getColumnHeaders();
		this.stmt = stmt;
		cursor = 0;
		currentRow = new Tuple(relation);
		_resultSetType = resultSetType;        
	}
	
}
