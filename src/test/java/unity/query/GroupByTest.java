package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unity.query.QueryCheck.plan;
import static unity.query.QueryCheck.same;
import static unity.query.QueryCheck.sameOrdered;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

// GROUP BY, aggregates and HAVING, sent to one source or computed locally
class GroupByTest extends QueryCheck {

	// on one source the grouping is part of the query the source runs (also GROUP BY an alias)
	@Test
	void pushedToSource() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			String sql = "SELECT n_regionkey, COUNT(*), SUM(n_nationkey), AVG(n_nationkey), MIN(n_name), MAX(n_name) "
					+ "FROM NATION GROUP BY n_regionkey";
			same(c, hsql, sql);
			List<String> p = plan(c, sql);
			assertEquals(1, p.size(), p.toString());
			assertTrue(p.get(0).contains("GROUP BY"), p.toString());
			same(c, hsql, "SELECT l_orderkey, COUNT(*), SUM(l_quantity), COUNT(DISTINCT l_suppkey) FROM LINEITEM "
					+ "GROUP BY l_orderkey HAVING SUM(l_quantity) > 15");
			same(c, "SELECT n_regionkey / 2 AS m, COUNT(*) FROM NATION GROUP BY m", hsql,
					"SELECT n_regionkey / 2, COUNT(*) FROM NATION GROUP BY n_regionkey / 2");
			// a column of that name comes before the alias
			same(c, hsql, "SELECT n_regionkey + 0 AS n_nationkey, COUNT(*) FROM NATION GROUP BY n_nationkey, n_regionkey");
		}
	}

	// across sources SortGrouper groups the joined rows: every aggregate (also of SMALLINT), HAVING, NULLs, no GROUP BY,
	// same-named columns, a simple CASE
	@Test
	void computedLocally() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			String sql = "SELECT p_name, COUNT(*), SUM(l_quantity), AVG(l_extendedprice), MIN(l_orderkey), MAX(l_orderkey), "
					+ "COUNT(DISTINCT l_suppkey) FROM LINEITEM, PART WHERE l_partkey = p_partkey GROUP BY p_name HAVING COUNT(*) > 4";
			same(c, hsql, sql);
			List<String> p = plan(c, sql);
			assertTrue(p.stream().anyMatch(s -> s.startsWith("GROUP BY (sort-based) PelveLin")), p.toString());
			same(c, hsql, "SELECT r_name, COUNT(DISTINCT n_regionkey), AVG(n_nationkey * 1.0) FROM NATION, REGION "
					+ "WHERE n_regionkey = r_regionkey GROUP BY r_name HAVING MAX(n_nationkey) >= 7");
			sameOrdered(c, hsql, "SELECT o_custkey, COUNT(o_comment), SUM(o_totalprice), MIN(o_orderdate), MAX(s_name) "
					+ "FROM ORDERS, SUPPLIER WHERE o_custkey = s_suppkey GROUP BY o_custkey ORDER BY o_custkey");
			same(c, hsql, "SELECT COUNT(*), SUM(l_quantity), MAX(p_retailprice), MIN(p_name) FROM LINEITEM, PART WHERE l_partkey = p_partkey");
			// the alias of an expression in GROUP BY and HAVING
			same(c, "SELECT s_suppkey / 2 AS m, COUNT(*) AS cnt FROM ORDERS, SUPPLIER WHERE o_custkey = s_suppkey GROUP BY m HAVING cnt > 4",
					hsql, "SELECT s_suppkey / 2, COUNT(*) FROM ORDERS, SUPPLIER WHERE o_custkey = s_suppkey GROUP BY s_suppkey / 2 HAVING COUNT(*) > 4");
			// a grouped column named qualified in WHERE and unqualified in the select list and GROUP BY
			sameOrdered(c, hsql, "SELECT n_regionkey AS k FROM NATION, REGION WHERE NATION.n_regionkey = r_regionkey "
					+ "GROUP BY n_regionkey ORDER BY k");
			// a simple CASE in GROUP BY
			same(c, hsql, "SELECT CASE r_regionkey WHEN 1 THEN 10 ELSE 20 END, COUNT(*) FROM NATION, REGION "
					+ "WHERE n_regionkey = r_regionkey GROUP BY CASE r_regionkey WHEN 1 THEN 10 ELSE 20 END");
			// SMALLINT sums and averages are integers, as of INTEGER, also AVG(DISTINCT)
			same(c, hsql, "SELECT r_name, AVG(DISTINCT n_nationkey) FROM NATION, REGION WHERE n_regionkey = r_regionkey GROUP BY r_name");
			same(c, hsql, "SELECT s_suppkey, AVG(CAST(o_orderkey AS SMALLINT)) FROM ORDERS, SUPPLIER WHERE o_custkey = s_suppkey GROUP BY s_suppkey");
			try (Statement st = c.createStatement();
					ResultSet rs = st.executeQuery("SELECT SUM(CAST(s_suppkey AS SMALLINT)) FROM ORDERS, SUPPLIER WHERE o_orderkey = s_suppkey")) {
				assertTrue(rs.next());
				assertEquals(10L, rs.getObject(1));
			}
			// aggregates of same-named columns of two tables, also in HAVING
			same(c, hsql, "SELECT a.r, SUM(b.k), SUM(a.k), COUNT(b.k) FROM (SELECT n_regionkey AS r, n_nationkey AS k FROM NATION) a "
					+ "LEFT JOIN (SELECT s_nationkey AS k FROM SUPPLIER) b ON a.r = b.k GROUP BY a.r HAVING SUM(a.k) > 5");
			// groups of one and of no non-null value after a group with values: BIT_AND/OR/XOR give the value or NULL, VAR_SAMP NULL, VARIANCE 0
			same(c, "SELECT r_regionkey, BIT_AND(n_nationkey), BIT_OR(n_nationkey), BIT_XOR(n_nationkey), VAR_SAMP(n_nationkey), VARIANCE(n_nationkey) "
					+ "FROM REGION LEFT JOIN NATION ON r_regionkey = n_regionkey AND n_nationkey < 3 GROUP BY r_regionkey", hsql,
					"SELECT r_regionkey, MAX(n_nationkey), MAX(n_nationkey), MAX(n_nationkey), VAR_SAMP(n_nationkey), VARIANCE(n_nationkey) "
					+ "FROM REGION LEFT JOIN NATION ON r_regionkey = n_regionkey AND n_nationkey < 3 GROUP BY r_regionkey");
			// no rows: one row of 0 counts and NULLs; with GROUP BY no row
			same(c, hsql, "SELECT COUNT(*), COUNT(s_name), SUM(n_nationkey), AVG(n_nationkey), MIN(s_name), MAX(n_name) "
					+ "FROM NATION, SUPPLIER WHERE n_nationkey = s_nationkey AND s_suppkey > 10");
			same(c, hsql, "SELECT n_regionkey, COUNT(*) FROM NATION, SUPPLIER WHERE n_nationkey = s_nationkey AND s_suppkey > 10 "
					+ "GROUP BY n_regionkey");
		}
	}
}
