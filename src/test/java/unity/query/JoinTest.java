package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unity.query.QueryCheck.plan;
import static unity.query.QueryCheck.rows;
import static unity.query.QueryCheck.same;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import unity.jdbc.UnityConnection;

// Joins of tables on the two sources, computed locally
class JoinTest extends QueryCheck {

	private static boolean has(List<String> plan, String op) {
		return plan.stream().anyMatch(s -> s.startsWith(op));
	}

	// inner join (WHERE and JOIN ... ON forms) with a selection on each side; keys of two number types
	// or DECIMAL scales
	@Test
	void innerJoin() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			String sql = "SELECT n_name, r_name FROM NATION, REGION WHERE n_regionkey = r_regionkey AND n_nationkey > 2 AND r_name <> 'REGION4'";
			same(c, hsql, sql);
			List<String> p = plan(c, sql);
			assertTrue(p.stream().anyMatch(s -> s.contains("JOIN PelveLin")), p.toString());
			same(c, hsql, "SELECT n.n_name, r.r_name FROM NATION n INNER JOIN REGION r ON n.n_regionkey = r.r_regionkey WHERE r.r_regionkey < 3");
			same(c, hsql, "SELECT l_orderkey, l_linenumber, p_name FROM LINEITEM JOIN PART ON l_extendedprice = p_partkey * 10.5");
			same(c, hsql, "SELECT o_orderkey, p_partkey FROM ORDERS JOIN PART ON o_totalprice = p_partkey + 11.1");
		}
	}

	// LEFT OUTER JOIN keeps the rows without a match, with NULLs
	@Test
	void leftOuterJoin() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			String sql = "SELECT n_name, s_name FROM NATION LEFT OUTER JOIN SUPPLIER ON n_nationkey = s_nationkey";
			same(c, hsql, sql);
			assertEquals(5, rows(c, sql).stream().filter(r -> r.get(1) == null).count());
			same(c, hsql, "SELECT r_name, n_name FROM REGION LEFT JOIN NATION ON r_regionkey = n_nationkey + 3");
		}
	}

	// an ON condition with more than the key equality: the rest decides the match, inner and outer
	@Test
	void onConditionBeyondKeys() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			same(c, hsql, "SELECT n_name, s_name FROM NATION JOIN SUPPLIER ON n_nationkey = s_nationkey AND s_suppkey > 1");
			same(c, hsql, "SELECT n_name, s_name FROM NATION JOIN SUPPLIER ON n_nationkey = s_nationkey AND n_regionkey < s_suppkey");
			same(c, hsql, "SELECT n_name, s_name FROM NATION LEFT JOIN SUPPLIER ON n_nationkey = s_nationkey AND n_regionkey > 1");
		}
	}

	// NATURAL JOIN and JOIN ... USING on the common column of two derived tables; none in common
	@Test
	void naturalAndUsing() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			same(c, hsql, "SELECT a.k, n_name, s_name FROM (SELECT n_nationkey AS k, n_name FROM NATION) a "
					+ "NATURAL JOIN (SELECT s_nationkey AS k, s_name FROM SUPPLIER) b");
			same(c, hsql, "SELECT n_name, s_name FROM (SELECT n_nationkey AS k, n_name FROM NATION) a "
					+ "JOIN (SELECT s_nationkey AS k, s_name FROM SUPPLIER) b USING (k)");
			// no column in common: the product
			same(c, hsql, "SELECT r_name, n_name FROM REGION NATURAL JOIN NATION");
		}
	}

	private static List<String> nljFiles() {
		String[] f = new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("nlj_rightfile"));
		return f == null ? List.of() : Arrays.asList(f);
	}

	// three tables, two on one source and one on the other; a product beyond the nested loop
	// join's memory spools its right input to a file, deleted at close
	@Test
	void threeTables() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			same(c, hsql, "SELECT o_orderkey, l_linenumber, p_name FROM ORDERS, LINEITEM, PART "
					+ "WHERE o_orderkey = l_orderkey AND l_partkey = p_partkey AND p_retailprice > 940");
			same(c, hsql, "SELECT n_name, r_name, s_name FROM NATION JOIN REGION ON n_regionkey = r_regionkey "
					+ "JOIN SUPPLIER ON s_nationkey = n_nationkey");
			List<String> before = nljFiles();
			same(c, hsql, "SELECT l_orderkey, l_linenumber, p_name, r_name FROM LINEITEM, PART, REGION");
			List<String> left = new ArrayList<>(nljFiles());
			left.removeAll(before);
			assertEquals(List.of(), left, "right input files left after close");
		}
	}

	// pushdownjoin 1 (DistributedJoin: values as parameters) and 2 (DistributedJoinSQL: temp table);
	// a key equality followed by one with an expression
	@Test
	void distributedJoin() throws Exception {
		String two = "SELECT l_orderkey, l_linenumber, p_name FROM LINEITEM JOIN PART ON l_partkey = p_partkey WHERE p_name < 'part d'";
		String three = "SELECT o_orderkey, l_linenumber, p_name FROM ORDERS, LINEITEM, PART "
				+ "WHERE o_orderkey = l_orderkey AND l_partkey = p_partkey AND p_retailprice > 940";
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			assertTrue(!has(plan(c, two), "DISTRIBUTED JOIN"), plan(c, two).toString());
		}
		for (int mode : new int[] { UnityConnection.PUSHDOWN_JOIN_ON, UnityConnection.PUSHDOWN_JOIN_ON_WITH_DATA_TRANSFER }) {
			try (Connection c = DriverManager.getConnection(g.unityUrl + "?pushdownjoin=" + mode)) {
				List<String> p = plan(c, two);
				assertTrue(has(p, mode == UnityConnection.PUSHDOWN_JOIN_ON ? "DISTRIBUTED JOIN PelveLin"
						: "DISTRIBUTED JOIN (data moved by SQL)"), p.toString());
				same(c, hsql, two);
				same(c, hsql, three);
				same(c, hsql, "SELECT n_name, s_name FROM NATION JOIN SUPPLIER ON n_nationkey = s_nationkey AND n_regionkey = s_suppkey * 2");
			}
		}
	}
}
