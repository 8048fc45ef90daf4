package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import unity.SourceGroup;

// Test base: one source group and the combined HSQLDB database per test class; runs a query
// through a Unity connection and the same (or an HSQLDB) query on the combined database, and
// compares the rows.
abstract class QueryCheck {

	@TempDir
	static Path dir;
	static SourceGroup g;
	static Connection hsql;

	@BeforeAll
	static void setUp() throws Exception {
		g = SourceGroup.create(dir, null);
		hsql = SourceGroup.combined();
	}

	@AfterAll
	static void tearDown() throws Exception {
		hsql.close();
	}

	static List<List<String>> rows(Connection c, String sql) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return SourceGroup.rows(rs);
		}
	}

	// the same rows in any order
	static void same(Connection unity, Connection hsql, String sql) throws SQLException {
		same(unity, sql, hsql, sql);
	}

	static void same(Connection unity, String sql, Connection hsql, String hsqlSql) throws SQLException {
		assertEquals(sorted(rows(hsql, hsqlSql)), sorted(rows(unity, sql)), sql);
	}

	// the same rows in the same order
	static void sameOrdered(Connection unity, Connection hsql, String sql) throws SQLException {
		assertEquals(rows(hsql, sql), rows(unity, sql), sql);
	}

	// the operations of the plan, as EXPLAIN gives them, top first, each with its source and
	// description ("DYNAMIC HASH JOIN PelveLin ...")
	static List<String> plan(Connection unity, String sql) throws SQLException {
		List<String> ops = new ArrayList<>();
		for (List<String> r : rows(unity, "EXPLAIN " + sql))
			ops.add(r.get(2) + " " + r.get(3) + " " + String.valueOf(r.get(11)).trim());
		return ops;
	}

	private static List<String> sorted(List<List<String>> rows) {
		List<String> l = new ArrayList<>();
		for (List<String> r : rows)
			l.add(String.valueOf(r));
		l.sort(null);
		return l;
	}
}
