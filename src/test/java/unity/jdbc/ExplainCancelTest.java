package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.SourceGroup;

// EXPLAIN plan rows, Statement.execute and cancel, debug output
class ExplainCancelTest {

	@TempDir
	static Path dir;
	static SourceGroup g;

	@BeforeAll
	static void setUp() throws Exception {
		g = SourceGroup.create(dir, null);
	}

	private static final String JOIN = "SELECT n_name, r_name FROM NATION, REGION WHERE n_regionkey = r_regionkey";

	// executeExplain gives one row per operator: ids in depth-first order, parents, sources, costs; #NP too
	@Test
	void explain() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement()) {
			ResultSet rs = ((UnityStatement) st).executeExplain(JOIN);
			ResultSetMetaData md = rs.getMetaData();
			assertEquals(12, md.getColumnCount());
			assertEquals("parentId", md.getColumnName(2));
			assertEquals("description", md.getColumnName(12));
			Set<Integer> ids = new HashSet<>();
			Set<String> sources = new HashSet<>();
			long rootTotal = -1, costs = 0;
			while (rs.next()) {
				int id = rs.getInt("id");
				// Ids run 1, 2, 3, … in row order.
				assertEquals(ids.size() + 1, id);
				// The root has parent 0. Every other parent must appear earlier, so a parent's row
				// always comes before its children.
				assertTrue(id == 1 ? rs.getInt("parentId") == 0 : ids.contains(rs.getInt("parentId")));
				ids.add(id);
				// String.valueOf turns a null source into "null", so operators without a source
				// still go into the set.
				sources.add(String.valueOf(rs.getString("source")));
				costs += rs.getLong("cost");
				if (id == 1) {
					rootTotal = rs.getLong("totalcost");
					assertEquals("100%", rs.getString("percentTotal"));
					assertFalse(rs.getString("description").startsWith(" "));
				}
			}
			// NATION lives in OrderDB and REGION in PartDB, so the plan has at least a join and
			// two scans.
			assertTrue(ids.size() >= 3, "a join and a scan on each source");
			assertTrue(sources.contains("OrderDB") && sources.contains("PartDB"), sources.toString());
			// The root's total must equal the sum of the per-operator costs, allowing a difference
			// of up to 1 per operator.
			assertTrue(Math.abs(rootTotal - costs) <= ids.size(), rootTotal + " vs " + costs);
			// EXPLAIN as a statement gives the same plan
			try (ResultSet rs2 = st.executeQuery("EXPLAIN " + JOIN)) {
				assertEquals(ids.size(), SourceGroup.rows(rs2).size());
			}
			// also after a leading comment, through executeQuery and execute
			try (ResultSet rs2 = st.executeQuery("-- plan\nEXPLAIN " + JOIN)) {
				assertEquals(ids.size(), SourceGroup.rows(rs2).size());
			}
			assertTrue(st.execute("/* plan */ EXPLAIN " + JOIN));
			assertEquals(ids.size(), SourceGroup.rows(st.getResultSet()).size());
			// a native pass-through query is one scan of its source; execute runs it as a query
			try (ResultSet rs2 = st.executeQuery("EXPLAIN #NP('OrderDB','SELECT n_name FROM NATION',1)")) {
				// Columns 2 and 3 of each row hold the operator and its source.
				assertEquals("[[RESULTSET SCAN, OrderDB]]", SourceGroup.rows(rs2).stream().map(r -> r.subList(2, 4)).toList().toString());
			}
			// A #NP query is a query, so execute returns true and leaves a result set.
			assertTrue(st.execute("#NP('OrderDB','SELECT n_name FROM NATION WHERE n_nationkey = 1',1)"));
			assertEquals("[[NATION1]]", SourceGroup.rows(st.getResultSet()).toString());
		}
	}

	// cancel from another thread: the next move of the running result set reports it; the statement runs again after
	// (also an update reading the other source)
	@Test
	void cancel() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement()) {
			// A three-way cross product leaves rows still to fetch when the cancel arrives.
			ResultSet rs = st.executeQuery("SELECT a.l_orderkey, b.l_orderkey, p_partkey FROM LINEITEM a, LINEITEM b, PART");
			assertTrue(rs.next());
			Thread t = new Thread(() -> {
				try {
					st.cancel();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			});
			t.start();
			// Waiting for the thread ensures cancel has finished before the next move.
			t.join();
			SQLException e = assertThrows(SQLException.class, () -> {
				while (rs.next()) {
				}
			});
			assertTrue(e.getMessage().contains("Cancel"), e.getMessage());
			// The same statement must work after a cancel. Region 1 holds two nations, and setting
			// n_name to itself leaves the data unchanged.
			assertEquals(2, st.executeUpdate("UPDATE NATION SET n_name = n_name WHERE n_regionkey IN (SELECT r_regionkey FROM REGION WHERE r_regionkey = 1)"));
			try (ResultSet rs2 = st.executeQuery("SELECT r_name FROM REGION")) {
				assertEquals(5, SourceGroup.rows(rs2).size());
			}
		}
	}

	// execute() tells a query (also after a comment) from an update and hands out its result set or count;
	// the previous result set is closed
	@Test
	void execute() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement()) {
			assertTrue(st.execute("/* a comment */ -- and another\n SELECT r_name FROM REGION WHERE r_regionkey = 1"));
			assertEquals(List.of(List.of("REGION1")), SourceGroup.rows(st.getResultSet()));
			// -1 means the last execute gave a result set, not a count.
			assertEquals(-1, st.getUpdateCount());
			assertFalse(st.execute("UPDATE NATION SET n_name = n_name WHERE n_nationkey < 3"));
			// After an update there is no result set.
			assertNull(st.getResultSet());
			assertEquals(3, st.getUpdateCount());
			// running the statement again closes its result set, also one joined locally
			ResultSet rs = st.executeQuery(JOIN);
			assertTrue(rs.next());
			st.executeQuery("SELECT r_name FROM REGION");
			// The earlier result set was closed by the new executeQuery.
			assertThrows(SQLException.class, rs::next);
		}
	}

	// debug=true prints the driver's debug lines; without it, nothing is printed
	@Test
	void debug() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream quiet = new ByteArrayOutputStream(), loud = new ByteArrayOutputStream();
		// Set to false first so the quiet run prints nothing, even if an earlier test left the
		// flag on.
		UnityDriver.DEBUG = false;
		try {
			// Autoflush makes every line reach the buffer before it is read.
			System.setOut(new PrintStream(quiet, true));
			try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement()) {
				SourceGroup.rows(st.executeQuery(JOIN));
			}
			System.setOut(new PrintStream(loud, true));
			try (Connection c = DriverManager.getConnection(g.unityUrl + "?debug=true"); Statement st = c.createStatement()) {
				SourceGroup.rows(st.executeQuery(JOIN));
			}
		} finally {
			System.setOut(old);
			UnityDriver.DEBUG = false;
		}
		// Without debug=true nothing at all may be printed.
		assertEquals("", quiet.toString());
		String out = loud.toString();
		assertTrue(out.contains("Parsing query: " + JOIN), out);
		assertTrue(out.contains("Closing PelveLin connection."), out);
	}
}
