/*
 * Runs prepared statements with ? parameters through Unity, for queries that join both sources and
 * for inserts, updates and batches. The expected rows for the join come from a connection returned
 * by SourceGroup.combined() running the same SQL. Written values are checked by reading the order
 * database directly, without going through Unity. Each test gets a freshly created source group
 * because the update test writes to the order database.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.SourceGroup;

// PreparedStatement with ? parameters, for queries and updates, and its metadata
class PreparedStatementTest {

	@TempDir
	Path dir;
	SourceGroup g;

	@BeforeEach
	void setUp() throws Exception {
		// rebuilt before each test, so rows inserted or changed by one test are not seen by
		// another.
		g = SourceGroup.create(dir, null);
	}

	/**
	 * parameters are, in order, an int key, a date and a name; the third is compared with a quoted
	 * string literal.
	 */
	private static final String JOIN = "SELECT o_orderkey, o_orderdate, s_name FROM ORDERS, SUPPLIER "
			+ "WHERE o_custkey = s_suppkey AND o_orderkey < ? AND o_orderdate > ? AND s_name <> ?";

	/**
	 * rows are turned into strings and sorted because the query has no ORDER BY, so the comparison
	 * ignores row order.
	 */
	private static List<String> run(PreparedStatement ps, int key, String date, String name) throws SQLException {
		ps.setInt(1, key);
		ps.setDate(2, Date.valueOf(date));
		ps.setString(3, name);
		List<String> l = new ArrayList<>();
		try (ResultSet rs = ps.executeQuery()) {
			for (List<String> r : SourceGroup.rows(rs))
				l.add(r.toString());
		}
		l.sort(null);
		return l;
	}

	// int, date and quoted-string parameters in a query joining both sources; re-run after clearParameters; bad index refused
	@Test
	void queryAcrossSources() throws Exception {
		List<String> e1, e2;
		// the same SQL with the same values gives the rows Unity must return.
		try (Connection c = SourceGroup.combined(); PreparedStatement ps = c.prepareStatement(JOIN)) {
			e1 = run(ps, 20, "2020-02-01", "Supplier#2");
			e2 = run(ps, 30, "2020-01-01", "it's");
		}
		// makes sure the comparison below is not between two empty lists.
		assertFalse(e1.isEmpty());
		try (Connection c = DriverManager.getConnection(g.unityUrl); PreparedStatement ps = c.prepareStatement(JOIN)) {
			assertEquals(e1, run(ps, 20, "2020-02-01", "Supplier#2"));
			// after clearing, only parameters 1 and 3 are set again; parameter 2 stays unset.
			ps.clearParameters();
			// a parameter left unset after clearParameters must not run, also where it is compared locally
			ps.setInt(1, 5);
			ps.setString(3, "x");
			// next() is called too, so a failure raised at the first fetch also counts.
			assertThrows(SQLException.class, () -> ps.executeQuery().next());
			// the parameter sits in an expression over NATION and REGION, so the comparison cannot
			// be passed to one source and must still refuse an unset value.
			try (PreparedStatement local = c.prepareStatement(
					"SELECT COUNT(*) FROM NATION, REGION WHERE n_regionkey = r_regionkey AND n_nationkey + r_regionkey > ?")) {
				assertThrows(SQLException.class, () -> local.executeQuery().next());
			}
			// there are only three placeholders, so index 4 is refused.
			assertThrows(SQLException.class, () -> ps.setInt(4, 1));
			// after the refused runs the statement still works once every parameter is set; "it's"
			// needs its quote escaped.
			assertEquals(e2, run(ps, 30, "2020-01-01", "it's"));
		}
	}

	// INSERT / UPDATE / SELECT with parameters: quotes, backslashes and NULL (also a null BigDecimal) and a timestamp's milliseconds survive; a ? inside a literal or comment is no parameter; batches, one failing in the middle; a negative value after '-'; a statement left open closes with its connection
	@Test
	void update() throws Exception {
		// prepared but never closed; closing the connection must close it.
		PreparedStatement left;
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			left = c.prepareStatement("SELECT n_name FROM NATION");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO NATION VALUES (?, ?, ?)")) {
				ps.setInt(1, 40);
				ps.setString(2, "Cote d'Ivoire");
				ps.setNull(3, Types.INTEGER);
				assertEquals(1, ps.executeUpdate());
				ps.setInt(1, 41);
				// a quote and a backslash that must reach the source unchanged.
				ps.setString(2, "O'Hare\\T1");
				ps.setInt(3, 2);
				assertEquals(1, ps.executeUpdate());
			}
			try (PreparedStatement ps = c.prepareStatement("UPDATE NATION SET n_regionkey = ? WHERE n_name = ?")) {
				ps.setInt(1, 4);
				ps.setString(2, "O'Hare\\T1");
				// matching the name exactly shows the stored value kept its backslash.
				assertEquals(1, ps.executeUpdate());
				// a batch runs once per added parameter set
				ps.setInt(1, 7);
				ps.setString(2, "NATION1");
				ps.addBatch();
				ps.setString(2, "NATION2");
				ps.addBatch();
				assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
				// a failing statement stops the batch: the counts of those run before it come with the exception
				ps.setString(2, "NATION3");
				ps.addBatch();
				// a string for the integer n_regionkey makes this second entry fail, while the
				// NATION3 entry before it counts 1.
				ps.setString(1, "x");
				ps.addBatch();
				assertArrayEquals(new int[] { 1 }, assertThrows(BatchUpdateException.class, ps::executeBatch).getUpdateCounts());
			}
			try (PreparedStatement ps = c.prepareStatement("UPDATE ORDERS SET o_totalprice = ?, o_comment = ? WHERE o_orderkey = ?")) {
				ps.setBigDecimal(1, null);
				// the timestamp is written into a character column and read back below with its
				// milliseconds.
				ps.setTimestamp(2, Timestamp.valueOf("2021-03-04 05:06:07.005"));
				ps.setInt(3, 3);
				assertEquals(1, ps.executeUpdate());
			}
			try (PreparedStatement ps = c.prepareStatement(
					"SELECT n_nationkey, n_regionkey, n_name FROM NATION WHERE n_name <> 'why?' /* it's ? */ AND (n_name = ? OR n_nationkey = ?) ORDER BY n_nationkey")) {
				ps.setString(1, "Cote d'Ivoire");
				ps.setLong(2, 41);
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(40, rs.getInt(1));
					// NULL reads as 0 through getInt; wasNull tells it apart.
					assertEquals(0, rs.getInt(2));
					assertTrue(rs.wasNull());
					assertTrue(rs.next());
					assertEquals(41, rs.getInt(1));
					assertEquals(4, rs.getInt(2));
					assertEquals("O'Hare\\T1", rs.getString(3));
					assertFalse(rs.next());
				}
				// the second close made by the try-with-resources must then do nothing.
				ps.close();
				assertTrue(ps.isClosed());
			}
			try (PreparedStatement ps = c.prepareStatement("SELECT n_name FROM NATION -- key?\nWHERE n_nationkey = 2-?")) {
				// 2-? with -3 must give 2 - (-3) = 5, hence NATION5; pasting the text "2--3" would
				// start a comment instead.
				ps.setInt(1, -3);
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals("NATION5", rs.getString(1));
				}
			}
		}
		assertTrue(left.isClosed());
		assertThrows(SQLException.class, left::executeQuery);
		try (Connection c = DriverManager.getConnection(g.orderUrl, "SA", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT n_name, n_regionkey FROM NATION WHERE n_nationkey IN (1, 2, 40) ORDER BY 1")) {
			assertTrue(rs.next());
			assertEquals("Cote d'Ivoire", rs.getString(1));
			assertNull(rs.getObject(2));
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(2));
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(2));
		}
		try (Connection c = DriverManager.getConnection(g.orderUrl, "SA", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT o_totalprice, o_comment FROM ORDERS WHERE o_orderkey = 3")) {
			assertTrue(rs.next());
			assertNull(rs.getObject(1));
			// the milliseconds .005 survive into the stored text.
			assertEquals("2021-03-04 05:06:07.005", rs.getString(2));
		}
	}

	// getMetaData describes the result before the statement has run (parameters still unset)
	@Test
	void metaDataBeforeExecution() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl); PreparedStatement ps = c.prepareStatement(
				"SELECT n_name, r_name AS region, n_nationkey FROM NATION, REGION WHERE n_regionkey = r_regionkey AND n_nationkey = ?")) {
			// metadata is asked for while the one parameter is still unset.
			ResultSetMetaData md = ps.getMetaData();
			assertEquals(3, md.getColumnCount());
			// column name case is left to the driver, so it is compared ignoring case.
			assertTrue("n_name".equalsIgnoreCase(md.getColumnName(1)));
			assertTrue("region".equalsIgnoreCase(md.getColumnLabel(2)));
			assertEquals(Types.VARCHAR, md.getColumnType(2));
			assertEquals(Types.INTEGER, md.getColumnType(3));
			ps.setInt(1, 3);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("NATION3", rs.getString(1));
				// the alias is found by label in another case.
				assertEquals("REGION3", rs.getString("REGION"));
				assertFalse(rs.next());
			}
		}
	}
}
