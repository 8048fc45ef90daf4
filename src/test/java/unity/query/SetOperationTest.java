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

// UNION, UNION ALL, INTERSECT, EXCEPT of queries on the two sources
class SetOperationTest extends QueryCheck {

	// each operator removes or keeps duplicates as SQL says; the set operation runs locally
	@Test
	void acrossSources() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			String[][] cases = { { "UNION", "SET UNION" }, { "UNION ALL", "APPEND (UNION ALL)" }, { "INTERSECT", "SET INTERSECT" },
					{ "EXCEPT", "SET EXCEPT" } };
			for (String[] op : cases) {
				String sql = "SELECT n_regionkey FROM NATION " + op[0] + " SELECT s_suppkey FROM SUPPLIER WHERE s_suppkey > 1";
				same(c, hsql, sql);
				List<String> p = plan(c, sql);
				assertTrue(p.get(0).startsWith(op[1]) && p.get(0).contains("PelveLin"), p.toString());
			}
			same(c, hsql, "SELECT n_nationkey FROM NATION EXCEPT SELECT s_nationkey FROM SUPPLIER");
			// left values past the right side's last one, each once
			same(c, hsql, "SELECT n_regionkey FROM NATION EXCEPT SELECT s_suppkey FROM SUPPLIER WHERE s_suppkey < 2");
			// NULLs count as equal in set operations
			same(c, hsql, "SELECT o_comment FROM ORDERS INTERSECT SELECT CASE WHEN s_suppkey = 1 THEN 'order 1' END FROM SUPPLIER");
			same(c, hsql, "SELECT o_comment FROM ORDERS EXCEPT SELECT CASE WHEN s_suppkey = 1 THEN 'order 1' END FROM SUPPLIER");
			// an INTEGER column beside a sum the source returns as BIGINT
			same(c, hsql, "SELECT s_nationkey FROM SUPPLIER UNION SELECT n_nationkey + 1 FROM NATION");
			// a CASE column has the type of its values, a scalar subquery that of its select item
			same(c, hsql, "SELECT o_custkey FROM ORDERS INTERSECT SELECT CASE WHEN s_suppkey > 2 THEN s_suppkey END FROM SUPPLIER");
			same(c, hsql, "SELECT l_linenumber FROM LINEITEM UNION SELECT (SELECT MAX(r_regionkey) FROM REGION) FROM PART");
			same(c, hsql, "SELECT n_regionkey FROM NATION UNION SELECT r_regionkey FROM REGION UNION ALL SELECT s_suppkey FROM SUPPLIER");
			// INTERSECT binds tighter than UNION and EXCEPT, also after two operands on one source
			same(c, hsql, "SELECT n_nationkey FROM NATION UNION ALL SELECT s_nationkey FROM SUPPLIER INTERSECT SELECT r_regionkey FROM REGION");
			same(c, hsql, "SELECT n_nationkey FROM NATION WHERE n_nationkey < 3 UNION SELECT n_regionkey FROM NATION INTERSECT SELECT s_nationkey FROM SUPPLIER");
			same(c, hsql, "SELECT n_name, n_regionkey FROM NATION WHERE n_nationkey < 3 UNION ALL SELECT r_name, r_regionkey FROM REGION");
		}
	}

	// a TOP in the second operand limits that operand alone, across sources and on one source
	@Test
	void topInOperand() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			assertEquals(11, rows(c, "SELECT n_name FROM NATION UNION SELECT TOP 1 r_name FROM REGION").size());
			assertEquals(3, rows(c, "SELECT n_name FROM NATION WHERE n_nationkey < 2 UNION SELECT TOP 1 n_name FROM NATION WHERE n_nationkey > 7").size());
		}
	}

	// ORDER BY after a set operation sorts the whole result, also of UNION ALL of two number types,
	// by an alias when sent to one source, and by the position of a field the first operand selects twice
	@Test
	void orderBy() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			sameOrdered(c, hsql, "SELECT s_name AS a FROM SUPPLIER UNION SELECT r_name FROM REGION ORDER BY a DESC");
			sameOrdered(c, hsql, "SELECT o_totalprice FROM ORDERS WHERE o_orderkey < 4 UNION ALL "
					+ "SELECT p_retailprice FROM PART WHERE p_partkey < 3 ORDER BY 1 DESC");
			sameOrdered(c, hsql, "SELECT n_name, n_regionkey FROM NATION WHERE n_regionkey < 2 UNION "
					+ "SELECT r_name, r_regionkey FROM REGION ORDER BY n_regionkey DESC, n_name");
			sameOrdered(c, hsql, "SELECT n_name, n_regionkey FROM NATION WHERE n_regionkey < 2 UNION "
					+ "SELECT r_name, r_regionkey FROM REGION ORDER BY 2, 1 DESC");
			for (String t : new String[] { "n_nationkey, n_regionkey FROM NATION", "s_suppkey, s_nationkey FROM SUPPLIER" })
				sameOrdered(c, hsql, "SELECT r_regionkey, r_regionkey FROM REGION UNION ALL SELECT " + t + " ORDER BY 2, 1");
		}
	}
}
