package unity.query;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static unity.query.QueryCheck.rows;
import static unity.query.QueryCheck.same;
import static unity.query.QueryCheck.sameOrdered;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

// Subqueries whose inner query runs on the other source than the outer one
class SubqueryTest extends QueryCheck {

	// IN / NOT IN with the inner query on PartDB, the outer on OrderDB (also two levels deep), and the NULL rule of NOT IN
	@Test
	void in() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			// The outer rows are filtered by a list of part keys that only the inner query's
			// source can produce.
			same(c, hsql, "SELECT l_orderkey, l_linenumber FROM LINEITEM WHERE l_partkey IN (SELECT p_partkey FROM PART WHERE p_retailprice > 930)");
			same(c, hsql, "SELECT n_nationkey FROM NATION WHERE n_regionkey NOT IN (SELECT r_regionkey FROM REGION WHERE r_regionkey < 2)");
			// a NULL among the values: NOT IN is never true
			same(c, hsql, "SELECT r_name FROM REGION WHERE r_name NOT IN (SELECT o_comment FROM ORDERS)");
			// a subquery on the outer query's source holding one on the other source
			same(c, hsql, "SELECT o_orderkey FROM ORDERS WHERE o_orderkey IN (SELECT l_orderkey FROM LINEITEM WHERE l_partkey IN "
					+ "(SELECT p_partkey FROM PART WHERE p_retailprice > 940))");
		}
	}

	// correlated EXISTS / NOT EXISTS (also in a CASE and a join's ON): the inner query (also a join,
	// also of both sources, run again after EXISTS stopped it at its first row, and a UNION) reads the outer row
	@Test
	void exists() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			// The correlation names the outer table by its own name rather than by an alias.
			same(c, hsql, "SELECT n_name FROM NATION WHERE EXISTS (SELECT * FROM SUPPLIER WHERE s_nationkey = NATION.n_nationkey)");
			same(c, hsql, "SELECT n_name FROM NATION n WHERE EXISTS (SELECT * FROM SUPPLIER s, REGION r "
					+ "WHERE s.s_suppkey = r.r_regionkey AND s.s_nationkey = n.n_nationkey)");
			same(c, hsql, "SELECT n_name FROM NATION WHERE NOT EXISTS (SELECT * FROM SUPPLIER WHERE s_nationkey = NATION.n_nationkey)");
			// n_nationkey is unqualified and SUPPLIER has no such column, so it binds to the outer
			// NATION row.
			same(c, hsql, "SELECT n_name, CASE WHEN EXISTS (SELECT * FROM SUPPLIER WHERE s_nationkey = n_nationkey) THEN 1 ELSE 0 END FROM NATION");
			// EXISTS in the ON clause is evaluated per joined pair, so it decides which pairs form
			// the join.
			same(c, hsql, "SELECT s_name, n_name FROM SUPPLIER JOIN NATION ON s_nationkey = n_nationkey "
					+ "AND EXISTS (SELECT * FROM REGION WHERE r_regionkey = n_regionkey AND r_regionkey > 1)");
			same(c, hsql, "SELECT p_name FROM PART p WHERE EXISTS (SELECT * FROM LINEITEM l, SUPPLIER s "
					+ "WHERE l.l_partkey = p.p_partkey AND s.s_suppkey = l.l_suppkey)");
			// Both UNION branches read the outer row, and the union is run again for each nation.
			same(c, hsql, "SELECT n_name FROM NATION n WHERE EXISTS (SELECT o_orderkey FROM ORDERS WHERE o_custkey = n.n_nationkey "
					+ "UNION SELECT s_suppkey FROM SUPPLIER WHERE s_nationkey = n.n_nationkey)");
			// a right outer nested-loop join over more than one left block, stopped by EXISTS and run again
			same(c, hsql, "SELECT n_name FROM NATION n WHERE EXISTS (SELECT * FROM (SELECT o_orderkey AS k, l_orderkey AS lk, o_comment "
					+ "FROM ORDERS, LINEITEM) x RIGHT JOIN SUPPLIER s ON k = s_suppkey AND lk = k OR s_suppkey < 0 "
					+ "WHERE k = n.n_nationkey AND n.n_nationkey < 5 OR k IS NULL AND n.n_nationkey >= 5)");
		}
	}

	// subqueries in subqueries, the inner one reading the row of the outermost query (also when the middle
	// one reads no field of it)
	@Test
	void nested() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			// The innermost query compares with o_orderkey two levels up, so both subqueries run
			// again for each order.
			same(c, hsql, "SELECT o_orderkey, (SELECT COUNT(*) FROM LINEITEM WHERE l_orderkey = o_orderkey AND l_partkey = "
					+ "(SELECT MAX(p_partkey) FROM PART WHERE p_partkey < o_orderkey)) FROM ORDERS");
			// the middle query (sent whole to PartDB without) runs again for each row of the outermost
			same(c, hsql, "SELECT o_orderkey FROM ORDERS o WHERE EXISTS (SELECT * FROM SUPPLIER s WHERE EXISTS "
					+ "(SELECT * FROM REGION WHERE r_regionkey = s.s_suppkey AND r_regionkey = o.o_custkey))");
		}
	}

	// ANY and ALL against the other source's values; over no rows ALL is true (also for a NULL) and ANY false
	@Test
	void anyAll() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			same(c, hsql, "SELECT o_orderkey FROM ORDERS WHERE o_orderkey > ALL (SELECT s_nationkey FROM SUPPLIER)");
			same(c, hsql, "SELECT o_orderkey FROM ORDERS WHERE o_orderkey = ANY (SELECT r_regionkey FROM REGION WHERE r_regionkey > 2)");
			// No supplier has s_suppkey > 100, so ALL over no rows keeps every order and ANY below
			// keeps none.
			same(c, hsql, "SELECT o_orderkey FROM ORDERS WHERE o_orderkey > ALL (SELECT s_nationkey FROM SUPPLIER WHERE s_suppkey > 100)");
			same(c, hsql, "SELECT o_orderkey FROM ORDERS WHERE o_orderkey < ANY (SELECT s_nationkey FROM SUPPLIER WHERE s_suppkey > 100)");
			// Over no rows, ALL is true even for orders whose o_comment is NULL.
			same(c, hsql, "SELECT o_orderkey FROM ORDERS WHERE o_comment > ALL (SELECT s_name FROM SUPPLIER WHERE s_suppkey > 100)");
		}
	}

	// scalar subqueries in SELECT (also correlated, with LIMIT, over an outer join run again for each row, and ordered by its
	// alias) and WHERE (also inside an expression, and one on the outer query's table under another alias); one giving more
	// than one row is an error
	@Test
	void scalar() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			same(c, hsql, "SELECT o_orderkey, (SELECT MAX(p_retailprice) FROM PART) FROM ORDERS WHERE o_orderkey < 3");
			same(c, hsql, "SELECT p_partkey FROM PART WHERE p_partkey > (SELECT AVG(l_quantity) FROM LINEITEM)");
			same(c, hsql, "SELECT n_name FROM NATION WHERE n_nationkey = (SELECT MAX(r_regionkey) FROM REGION) + 3");
			same(c, hsql, "SELECT n_name, (SELECT COUNT(*) FROM SUPPLIER WHERE s_nationkey = NATION.n_nationkey) FROM NATION");
			// Several orders can match one nation; LIMIT 1 after the ordering keeps the subquery
			// scalar.
			same(c, hsql, "SELECT n_name, (SELECT o_totalprice FROM ORDERS WHERE o_custkey = n.n_nationkey "
					+ "ORDER BY o_totalprice DESC LIMIT 1) FROM NATION n");
			// COUNT(s_name) skips the NULLs of unmatched left rows, so a line item with no
			// supplier above it adds 0.
			same(c, hsql, "SELECT p_name, (SELECT COUNT(s_name) FROM LINEITEM l LEFT JOIN SUPPLIER s ON s_suppkey > l_suppkey + 2 "
					+ "WHERE l_partkey = p.p_partkey) FROM PART p");
			// ORDERS appears inside and outside under different aliases; u.o_custkey must bind to
			// the inner row and a.o_custkey to the outer.
			same(c, hsql, "SELECT a.o_orderkey FROM ORDERS a WHERE a.o_custkey IN (SELECT p_partkey FROM PART) "
					+ "AND a.o_orderkey <> (SELECT SUM(u.o_custkey) FROM ORDERS u WHERE u.o_orderkey = a.o_custkey)");
			// The order of rows is checked here because the query sorts by the subquery's alias.
			sameOrdered(c, hsql, "SELECT n_name, (SELECT COUNT(*) FROM SUPPLIER WHERE s_nationkey <= n_nationkey) AS c FROM NATION "
					+ "ORDER BY c DESC, n_name");
			// PART holds more than one row, so this scalar subquery returns several values per
			// outer row and must fail; rows is used because there is no result to compare.
			assertThrows(SQLException.class, () -> rows(c, "SELECT o_orderkey, (SELECT p_partkey FROM PART) FROM ORDERS"));
		}
	}

	// derived table in FROM joined with a table of the other source, and one sent whole to its source
	// with columns named as the table has them
	@Test
	void derivedTable() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			// The filter t.q > 20 works on the sum computed inside the derived table.
			same(c, hsql, "SELECT t.k, p_name FROM (SELECT l_partkey AS k, SUM(l_quantity) AS q FROM LINEITEM GROUP BY l_partkey) t, PART "
					+ "WHERE t.k = p_partkey AND t.q > 20");
			// N_REGIONKEY and d.n_regionkey differ only in case, and unquoted SQL names match
			// regardless of case.
			same(c, hsql, "SELECT * FROM (SELECT n_name, N_REGIONKEY FROM NATION) d WHERE d.n_regionkey = 2");
		}
	}
}
