package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.SourceGroup;

// D6: subqueries whose inner query runs on the other source than the outer one
class SubqueryTest {

	@TempDir
	static Path dir;
	static SourceGroup g;

	@BeforeAll
	static void setUp() throws Exception {
		g = SourceGroup.create(dir, null);
	}

	private static void check(String sql) throws Exception {
		List<List<String>> expected, actual;
		try (Connection c = SourceGroup.combined(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			expected = SourceGroup.rows(rs);
		}
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			actual = SourceGroup.rows(rs);
		}
		assertEquals(sorted(expected), sorted(actual), sql);
	}

	private static List<String> sorted(List<List<String>> rows) {
		List<String> l = new ArrayList<>();
		for (List<String> r : rows)
			l.add(String.valueOf(r));
		l.sort(null);
		return l;
	}

	// IN / NOT IN with the inner query on PartDB, the outer on OrderDB
	@Test
	void in() throws Exception {
		check("SELECT l_orderkey, l_linenumber FROM LINEITEM WHERE l_partkey IN (SELECT p_partkey FROM PART WHERE p_retailprice > 930)");
		check("SELECT n_nationkey FROM NATION WHERE n_regionkey NOT IN (SELECT r_regionkey FROM REGION WHERE r_regionkey < 2)");
	}

	// correlated EXISTS / NOT EXISTS: the inner query reads the outer row
	@Test
	void exists() throws Exception {
		check("SELECT n_name FROM NATION WHERE EXISTS (SELECT * FROM SUPPLIER WHERE s_nationkey = NATION.n_nationkey)");
		check("SELECT n_name FROM NATION WHERE NOT EXISTS (SELECT * FROM SUPPLIER WHERE s_nationkey = NATION.n_nationkey)");
	}

	// ANY and ALL comparisons against the other source's values
	@Test
	void anyAll() throws Exception {
		check("SELECT o_orderkey FROM ORDERS WHERE o_orderkey > ALL (SELECT s_nationkey FROM SUPPLIER)");
		check("SELECT o_orderkey FROM ORDERS WHERE o_orderkey = ANY (SELECT r_regionkey FROM REGION WHERE r_regionkey > 2)");
	}

	// scalar subqueries in SELECT and WHERE
	@Test
	void scalar() throws Exception {
		check("SELECT o_orderkey, (SELECT MAX(p_retailprice) FROM PART) FROM ORDERS WHERE o_orderkey < 3");
		check("SELECT p_partkey FROM PART WHERE p_partkey > (SELECT AVG(l_quantity) FROM LINEITEM)");
	}

	// derived table in FROM joined with a table of the other source
	@Test
	void derivedTable() throws Exception {
		check("SELECT t.k, p_name FROM (SELECT l_partkey AS k, SUM(l_quantity) AS q FROM LINEITEM GROUP BY l_partkey) t, PART "
				+ "WHERE t.k = p_partkey AND t.q > 20");
	}
}
