package unity.engine;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Structure used to temporarily store query results coming from the server.
 * It provides easy access to rows of data.  However, it can be set to only
 * return a single row of data.  It does this by passing back responses to
 * a queries from the server.
 */
public class TableData {
	private IServerConnection connection;
	private long statementId;

	/**
	 * Only created when buffering. Index i holds row i+1.
	 */
	protected ArrayList<byte[]> rows;
	protected boolean dataComplete;
	private boolean buffering;
	private long lastRowIndex;

	protected Relation relation;

	/**
	 * Initializes this instance using the given connection.
	 *
	 * @param connection An instance of a IServerConnection for this object to use.
	 * @param buffering Whether rows are buffered locally.
	 * @param statementId Id of the statement whose results are read.
	 */
	public TableData(IServerConnection connection, boolean buffering, long statementId) {
		this.connection = connection;
		dataComplete = false;
		this.buffering = buffering;
		// -1 means the last row has not yet been fetched from the connection.
		lastRowIndex = -1;
		this.statementId = statementId;

		// assume 100 rows in buffer
		if (this.buffering) {
			rows = new ArrayList<byte[]>(100);
		}
	}

	/**
	 * Returns the row specified using the given Tuple object.  TableData
	 * keeps an list of byte arrays where each index in the List corresponds to
	 * the row number-1.  If the index does not exist, and the data is not
	 * considered complete, then TableData requests more data from the connection.
	 *
	 * @param row Row number to get.
	 * @param tuple Tuple object will be update via setData to contain the values
	 *        for the give row.
	 * @return True if we were successfully able to retrieve the Tuple
	 *         specified from TableData.
	 */
	public boolean get(int row, Tuple tuple) throws SQLException {
		// Rows are 1-based. 0 and negatives never match.
		if (row < 1) {
			return false;
		}

		if (buffering) {
			int index = row - 1;
			// if need further data
			if (index >= rows.size()) {
				// if there is no more data then return
				if (dataComplete) {
					return false;
				}

				// request data
				int rowsNeeded = index - rows.size();

				for (int i = 0; i < rowsNeeded+1; i++) {
					if (connection.next(statementId, tuple)) {
						rows.add(tuple.getBytes());
					} else {
						// Once the source runs out, later calls past the end return false without
						// asking the connection again.
						dataComplete = true;
						return false;
					}
				}

				if (index >= rows.size() && dataComplete) {
					return false;
				}
			}

			tuple.setBytes(rows.get(index));

			return true;
		} else {
			// Unbuffered reads go straight to the connection by row number.
			return connection.get(statementId, row, tuple);
		}
	}

	/**
	 * Adds one to the last row index and returns that value.  That value is the 
	 * index for the next tuple.
	 * @param tuple Tuple object used to read the remaining rows.
	 * @return The row number after the last row.
	 */
	public int afterLast(Tuple tuple) throws SQLException {
		if (buffering) {
			if (dataComplete) {
				return rows.size() + 1;
			}
			// Reads all remaining rows into the buffer, so later get calls need no connection
			// traffic.
			while (next(tuple)) {
				rows.add(tuple.getBytes());
			}
			dataComplete = true;
			return rows.size() + 1;
		} else {
			if (lastRowIndex != -1) {
				// The value from getLast is cached, so the connection is asked only once.
				return (int)lastRowIndex+1;
			}
		}
		lastRowIndex = connection.getLast(statementId);
		return (int)lastRowIndex+1;
	}

	/**
	 * Get to the next row of information.
	 * @param tuple the tuple to get the information
	 * @return True there is a next tuple.
	 */
	public boolean next(Tuple tuple) throws SQLException {
		try {
			return connection.next(statementId, tuple);
		} catch (Exception ioe) {
			throw new SQLException(ioe);
		}
	}

	/**
	 * Set the Relation for this object.
	 * @param relation The Relation to use.
	 */
	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	/**
	 * Clears any data that is currently cached.
	 */
	public void clear() {
		// Only empties the buffer. dataComplete is left unchanged, so with buffering a later get
		// past the end may return false without refetching.
		if (rows != null) {
			rows.clear();
		}
	}	

}
