/*
 * Builds a minimal driver on the generic JDBC layer and checks how it reads rows. Server is an
 * in-memory IServerConnection with three rows, looked up by 1-based row number and counted per
 * statement id. MiniConnection installs the server and URL, and MiniStatement wraps each query in
 * a TableData and CachedResultSet over the fixed two-column RELATION. The tests then drive
 * forward-only and scroll-insensitive result sets and the connection limit through standard JDBC
 * calls.
 */
package unity.generic.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

import unity.annotation.SourceDatabase;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.query.GlobalCommand;

// A driver built on the generic layer hands in its IServerConnection and reads rows through it
class GenericDriverTest {

	static final Relation RELATION = new Relation(new Attribute[] { new Attribute("id", Types.INTEGER, 4),
			new Attribute("name", Types.VARCHAR, 10) });

	// the driver's server: one table of three rows, read per statement id
	static class Server implements IServerConnection {
		final Object[][] data = { { 1, "one" }, { 2, "two" }, { 3, null } };
		final Map<Long, Integer> read = new HashMap<>();
		final Set<Long> closedStatements = new HashSet<>();
		boolean closed;
		int fetchSize;

		public void connect(Properties p) {
		}

		public boolean next(long id, Tuple t) {
			// Each call adds one to this statement's counter, so the first call reads row 1; the
			// counter keeps rising past the end, so a query reusing the id gets no rows.
			int i = read.merge(id, 1, Integer::sum);
			return get(id, i, t);
		}

		public boolean get(long id, int row, Tuple t) {
			// Rows are 1-based: 0, or 4 with three rows, returns false without touching the tuple.
			if (row < 1 || row > data.length)
				return false;
			// The row is cloned so a tuple never shares an array with data.
			t.setValues(data[row - 1].clone());
			return true;
		}

		public int getLast(long id) {
			return data.length;
		}

		public void close() {
			closed = true;
		}

		public void closeStatement(long id) {
			closedStatements.add(id);
		}

		public String getUserName() {
			return "sa";
		}

		public SourceDatabase getDatabase() {
			return null;
		}

		public void setFetchSize(int size, int resultSetType) {
			fetchSize = size;
		}

		public GlobalCommand getCommand(long id) {
			return null;
		}
	}

	// the driver's statement runs the query on the server and returns a CachedResultSet over its rows
	static class MiniStatement extends StatementImpl {
		MiniStatement(Connection c, IServerConnection s, int type, int concurrency) {
			super(c, s, type, concurrency);
		}

		@Override
		public ResultSet executeQuery(String sql) throws SQLException {
			// The second argument is true only for scrollable types; _results keeps the set so the
			// statement can return it from getResultSet.
			TableData td = new TableData(con, _resultSetType != ResultSet.TYPE_FORWARD_ONLY, statementId);
			td.setRelation(RELATION);
			return _results = new CachedResultSet(td, RELATION, _resultSetType, this);
		}
	}

	static class MiniConnection extends ConnectionImpl {
		MiniConnection(Server s) throws SQLException {
			super();
			connection = s;
			url = "jdbc:mini:";
			s.connect(new Properties());
		}

		@Override
		public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
			// The base call's result is dropped; it is kept for its checks on type and
			// concurrency, which the scrollable test shows refusing sensitive and updatable
			// requests.
			super.createStatement(type, concurrency, holdability);
			return new MiniStatement(this, connection, type, concurrency);
		}
	}

	// forward-only: rows, typed getters, NULL, names, an empty result; closing releases the statement and
	// the server
	@Test
	void forwardOnly() throws Exception {
		Server s = new Server();
		Connection c = new MiniConnection(s);
		Statement st = c.createStatement();
		assertTrue(st.execute("SELECT * FROM t"));
		ResultSet rs = st.getResultSet();
		assertTrue(rs instanceof CachedResultSet);
		assertEquals(2, rs.getMetaData().getColumnCount());
		assertEquals("name", rs.getMetaData().getColumnName(2));
		assertTrue(rs.next());
		// Column names match regardless of case: "ID" finds the "id" attribute.
		assertEquals(1, rs.getInt("ID"));
		assertEquals("one", rs.getString(2));
		assertThrows(SQLException.class, rs::previous);
		assertTrue(rs.next());
		assertEquals("2", rs.getString(1));
		assertTrue(rs.next());
		assertNull(rs.getString("name"));
		assertTrue(rs.wasNull());
		assertFalse(rs.next());
		// After the end, next keeps returning false rather than throwing.
		assertFalse(rs.next());
		st.close();
		assertTrue(s.closedStatements.contains(((StatementImpl) st).getStatementId()));
		assertTrue(rs.isClosed());
		// a statement run again once the server has given all its rows: no rows, so not on the first
		Statement st2 = c.createStatement();
		for (ResultSet all = st2.executeQuery("SELECT * FROM t"); all.next();)
			;
		// Same statement, same id: its server counter is past 3, so this set is empty.
		ResultSet empty = st2.executeQuery("SELECT * FROM t");
		assertFalse(empty.next());
		assertFalse(empty.isFirst());
		c.close();
		assertTrue(s.closed);
	}

	// scroll-insensitive: buffered rows, moves in both directions, positions; unsupported types refused
	@Test
	void scrollable() throws Exception {
		Server s = new Server();
		try (Connection c = new MiniConnection(s)) {
			assertThrows(SQLException.class, () -> c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY));
			assertThrows(SQLException.class, () -> c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
			Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			st.setFetchSize(50);
			assertEquals(50, s.fetchSize);
			assertThrows(SQLException.class, () -> st.setFetchSize(-1));
			ResultSet rs = st.executeQuery("SELECT * FROM t");
			assertTrue(rs.isBeforeFirst());
			assertTrue(rs.last());
			assertEquals(3, rs.getRow());
			assertTrue(rs.isLast());
			// With three rows, -3 counts back from the last to row 1.
			assertTrue(rs.absolute(-3));
			assertEquals("one", rs.getString(2));
			assertTrue(rs.isFirst());
			assertTrue(rs.relative(1));
			assertEquals(2, rs.getInt(1));
			assertTrue(rs.previous());
			assertFalse(rs.previous());
			assertTrue(rs.isBeforeFirst());
			assertThrows(SQLException.class, () -> rs.getInt(1));
			// Beyond the last row the cursor is after the end, where getRow gives 0 and previous
			// returns to row 3.
			assertFalse(rs.absolute(5));
			assertTrue(rs.isAfterLast());
			assertEquals(0, rs.getRow());
			assertTrue(rs.previous());
			assertEquals(3, rs.getInt(1));
			rs.beforeFirst();
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			st.close();
		}
	}

	// the free version allows one generic connection at a time; a closed one frees its slot once
	@Test
	void connectionLimit() throws Exception {
		Connection c1 = new MiniConnection(new Server());
		assertThrows(SQLException.class, () -> new MiniConnection(new Server()));
		c1.close();
		// Closing twice and then opening c2 succeeds while a third still fails, so the second
		// close did not free an extra slot.
		c1.close();
		Connection c2 = new MiniConnection(new Server());
		assertThrows(SQLException.class, () -> new MiniConnection(new Server()));
		c2.close();
	}
}
