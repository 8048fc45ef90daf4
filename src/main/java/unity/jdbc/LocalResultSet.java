package unity.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;
import unity.generic.jdbc.ResultSetMetaDataImpl;

/**
 * A scrollable, read-only result set over rows held in memory, one list of values per row. The
 * column names, types and sizes come from SourceFields. It carries the plan rows of EXPLAIN and
 * the rows of the database metadata.
 */
public class LocalResultSet extends ResultSetImpl
{
	/**
	 * Rows as given, read by 1-based row number in fetchRow.
	 */
	private ArrayList<? extends ArrayList<?>> data;

	/**
	 * Creates a result set over the given rows.
	 *
	 * @param rows the rows, each a list of column values in column order
	 * @param columnNames the column names; when null, the names of the fields are used
	 * @param columns the fields describing each column; when null, the columns are VARCHAR
	 */
	public LocalResultSet(ArrayList<? extends ArrayList<?>> rows, String[] columnNames,
			ArrayList<SourceField> columns) throws SQLException
	{
		// Null rows give an empty result set.
		data = (rows == null) ? new ArrayList<ArrayList<Object>>() : rows;
		// The count comes from the fields when given, else from the names; names beyond the field
		// count are ignored.
		int count = (columns != null) ? columns.size()
				: (columnNames != null) ? columnNames.length : 0;
		Attribute[] attributes = new Attribute[count];
		for (int i = 0; i < count; i++)
		{
			SourceField f = (columns != null) ? columns.get(i) : null;
			// A given name wins over the field's column name; with fewer names than fields, the
			// rest take field names.
			String name = (columnNames != null && i < columnNames.length) ? columnNames[i]
					: f.getColumnName();
			if (f != null)
			{
				attributes[i] = new Attribute(name, f.getDataType(), f.getColumnDisplaySize());
			}
			else
			{
				// Without fields every column is VARCHAR with size 0.
				attributes[i] = new Attribute(name, Types.VARCHAR, 0);
			}
		}
		relation = new Relation(attributes);
		meta = new ResultSetMetaDataImpl(relation);
		columnHeaders = meta.getColumnHeaders();
		stmt = null;
		// Cursor 0 is before the first row; the first fetchNext reads row 1.
		cursor = 0;
		currentRow = new Tuple(relation);
		_resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	@Override
	protected boolean fetchNext() throws SQLException
	{
		return fetchRow(cursor + 1);
	}

	@Override
	protected boolean fetchRow(int row) throws SQLException
	{
		// Rows are 1-based as in JDBC; 0 or past the end returns false and leaves the current row
		// as it was.
		if (row < 1 || row > data.size())
		{
			return false;
		}
		// Values are loaded in column order into the one current Tuple.
		currentRow.setValues(data.get(row - 1).toArray());
		return true;
	}

	@Override
	protected int rowCount() throws SQLException
	{
		return data.size();
	}
}
