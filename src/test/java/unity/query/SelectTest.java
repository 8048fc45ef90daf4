package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unity.query.QueryCheck.plan;
import static unity.query.QueryCheck.rows;
import static unity.query.QueryCheck.same;
import static unity.query.QueryCheck.sameOrdered;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;

// SELECT on one source, sent to it whole
class SelectTest extends QueryCheck {

	// projection (also TABLE.*), expressions and WHERE (AND/OR, LIKE, BETWEEN, IN, IS NULL) run as one query on the source;
	// aliases named as columns
	@Test
	void projectionAndWhere() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			String sql = "SELECT o_orderkey, o_totalprice * 2 + 1, o_custkey - 1 FROM ORDERS WHERE o_totalprice > 20 AND o_custkey <> 3";
			same(c, hsql, sql);
			List<String> p = plan(c, sql);
			assertEquals(1, p.size(), p.toString());
			assertTrue(p.get(0).startsWith("RESULTSET SCAN OrderDB") && p.get(0).contains("WHERE"), p.toString());
			same(c, hsql, "SELECT o_orderkey FROM ORDERS WHERE o_comment LIKE 'order 1%' AND o_orderkey BETWEEN 5 AND 25 OR o_orderkey IN (1, 3)");
			same(c, hsql, "SELECT o_orderkey, o_orderdate FROM ORDERS WHERE o_comment IS NULL");
			same(c, hsql, "SELECT * FROM NATION WHERE n_regionkey = 2");
			same(c, hsql, "SELECT NATION.* FROM NATION WHERE n_regionkey = 2");
			// a select-list alias named as a column of a FROM table: the column in WHERE and the select list, the alias in ORDER BY
			same(c, hsql, "SELECT n_name AS s_nationkey, s_name FROM NATION, SUPPLIER WHERE n_nationkey = s_nationkey");
			sameOrdered(c, hsql, "SELECT n_name AS s_name, s_name AS n_name FROM NATION, SUPPLIER WHERE n_nationkey = s_nationkey "
					+ "ORDER BY s_name DESC");
			sameOrdered(c, hsql, "SELECT s_name AS s_name, COUNT(*) FROM NATION, SUPPLIER WHERE n_nationkey = s_nationkey "
					+ "AND s_name <> 'x' GROUP BY s_name ORDER BY s_name DESC");
		}
	}

	// DISTINCT on one and on two columns; across sources it is computed locally
	@Test
	void distinct() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			same(c, hsql, "SELECT DISTINCT n_regionkey FROM NATION");
			same(c, hsql, "SELECT DISTINCT l_suppkey, l_quantity FROM LINEITEM WHERE l_quantity < 4");
			same(c, hsql, "SELECT DISTINCT o_comment FROM ORDERS, SUPPLIER WHERE o_custkey = s_suppkey");
			same(c, hsql, "SELECT DISTINCT n_regionkey, s_suppkey FROM NATION, SUPPLIER WHERE n_nationkey > s_nationkey AND n_regionkey < 2");
		}
	}

	// ORDER BY several keys, ASC/DESC, by name and by position, NULLs included; the alias of a
	// column also used in an earlier expression; a constant column (no position in the SQL sent)
	@Test
	void orderBy() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			sameOrdered(c, hsql, "SELECT o_orderkey, o_custkey FROM ORDERS ORDER BY o_custkey DESC, o_orderkey ASC");
			sameOrdered(c, hsql, "SELECT n_name, n_regionkey FROM NATION ORDER BY 2, 1 DESC");
			sameOrdered(c, hsql, "SELECT o_orderkey, o_comment FROM ORDERS ORDER BY o_comment, o_orderkey");
			sameOrdered(c, hsql, "SELECT n_nationkey + 1 AS k1, n_nationkey AS k FROM NATION ORDER BY k DESC");
			sameOrdered(c, hsql, "SELECT n_nationkey, 1 AS one FROM NATION ORDER BY 2 DESC, 1 LIMIT 3");
		}
	}

	// LIMIT/OFFSET and TOP, on the source and on a local result
	@Test
	void limitOffsetTop() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			sameOrdered(c, hsql, "SELECT o_orderkey FROM ORDERS ORDER BY o_orderkey LIMIT 5 OFFSET 3");
			assertEquals(rows(hsql, "SELECT o_orderkey FROM ORDERS ORDER BY o_totalprice DESC LIMIT 4"),
					rows(c, "SELECT TOP 4 o_orderkey FROM ORDERS ORDER BY o_totalprice DESC"));
			assertEquals(7, rows(c, "SELECT l_orderkey FROM LINEITEM LIMIT 7").size());
			// across sources the limit is applied locally
			sameOrdered(c, hsql, "SELECT n_name, s_name FROM NATION, SUPPLIER WHERE n_nationkey = s_nationkey "
					+ "ORDER BY s_name DESC LIMIT 2 OFFSET 1");
			sameOrdered(c, hsql, "SELECT n_name, s_name FROM NATION, SUPPLIER WHERE n_nationkey = s_nationkey "
					+ "ORDER BY s_name DESC LIMIT 2147483647 OFFSET 1");
		}
	}
}
