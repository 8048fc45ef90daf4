package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static unity.query.QueryCheck.rows;
import static unity.query.QueryCheck.same;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

// Functions and operators computed locally (unity.functions), over a join of the two sources,
// so that no source computes them; one test per function family
class ExpressionTest extends QueryCheck {

	// orders 0-4 with suppliers 0-4: o_custkey = s_suppkey = i, o_comment NULL for 0 and 4
	static final String OS = " FROM ORDERS JOIN SUPPLIER ON o_orderkey = s_suppkey";
	// suppliers 0-4 with nations 0,2,4,6,8 of regions 0,2,4,1,3
	static final String NS = " FROM NATION JOIN SUPPLIER ON n_nationkey = s_nationkey";

	// the values of the expressions, one row per supplier in s_suppkey order
	private static List<List<String>> values(Connection c, String exprs, String from) throws SQLException {
		return rows(c, "SELECT " + exprs + from + " ORDER BY s_suppkey");
	}

	private static List<List<String>> expect(String... rows) {
		List<List<String>> l = new ArrayList<>();
		for (String r : rows)
			l.add(Arrays.asList(r.split("\\|", -1)).stream().map(v -> v.equals("null") ? null : v).toList());
		return l;
	}

	@Test
	void caseExpressions() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			assertEquals(expect("none|null", "order 1|one", "order 2|two", "late|null", "none|null"),
					values(c, "CASE WHEN o_comment IS NULL THEN 'none' WHEN s_suppkey > 2 THEN 'late' ELSE o_comment END, "
							+ "CASE s_suppkey WHEN 1 THEN 'one' WHEN 2 THEN 'two' END", OS));
			assertEquals(expect("Supplier#1", "Supplier#2"), values(c, "s_name", NS
					+ " WHERE CASE WHEN n_regionkey > s_suppkey THEN 'big' ELSE 'small' END = 'big'"));
			// numbers of two types compare as numbers (10 < 7 is no string comparison)
			same(c, hsql, "SELECT p_partkey FROM PART, ORDERS WHERE p_partkey = o_orderkey "
					+ "AND CASE WHEN p_partkey > 0 THEN o_orderkey ELSE o_totalprice END < 7 AND CASE p_partkey WHEN 0 THEN o_totalprice ELSE o_orderkey END < 7");
		}
	}

	@Test
	void castExpressions() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			assertEquals(expect("0|10.0|12.0|2020-03-01|0.0", "1|11.0|13.0|2020-03-01|0.25", "2|12.0|14.0|2020-03-01|0.5",
					"3|13.0|15.0|2020-03-01|0.75", "4|14.0|16.0|2020-03-01|1.0"),
					values(c, "CAST(s_suppkey AS VARCHAR(10)), CAST(o_totalprice AS INTEGER), CAST('12' AS INTEGER) + s_suppkey, "
							+ "CAST('2020-03-01' AS DATE), CAST(s_suppkey AS DOUBLE) / 4", OS));
			same(c, hsql, "SELECT s_suppkey, CAST(o_orderdate AS VARCHAR(10)), CAST(s_suppkey AS BOOLEAN)" + OS);
			// a DOUBLE cast to DECIMAL keeps its decimal digits (0.1, not 0.1000000000000000055511...)
			assertEquals(expect("0.1"), values(c, "CAST(CAST(s_suppkey AS DOUBLE) / 10 AS DECIMAL) || ''", OS + " WHERE s_suppkey = 1"));
			// a timestamp keeps its fraction of a second
			same(c, hsql, "SELECT s_suppkey, TIMESTAMP '2020-01-01 10:11:12.5'" + OS
					+ " WHERE TIMESTAMP '2020-01-01 00:00:00.5' > o_orderdate");
		}
	}

	// date parts (also of a timestamp), date +/- INTERVAL (also in WHERE), DATEDIFF, DATEADD, ADD_MONTHS, TO_CHAR
	@Test
	void dateFunctionsAndIntervals() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			same(c, hsql, "SELECT o_orderkey, YEAR(o_orderdate), DAY(o_orderdate), DAYOFYEAR(o_orderdate), DAYOFWEEK(o_orderdate), "
					+ "o_orderdate + INTERVAL '3' DAY, o_orderdate - INTERVAL '1' MONTH, "
					+ "DATEDIFF('day', o_orderdate, DATE '2020-03-01'), DATEDIFF('quarter', o_orderdate, DATE '2020-10-01'), "
					+ "DATEDIFF('day', o_orderdate, NULL)" + OS);
			// MICROSECOND intervals of a second or more carry into the seconds; a text of hours and minutes cast to INTERVAL adds both
			assertEquals(expect("2020-01-01 09:59:58.5|2020-01-01 10:00:03.0|2020-01-01 11:30:00.0"), values(c, "TIMESTAMP '2020-01-01 10:00:00' - INTERVAL '1500000' MICROSECOND, "
					+ "TIMESTAMP '2020-01-01 10:00:00' + INTERVAL '3000000' MICROSECOND, TIMESTAMP '2020-01-01 10:00:00' + CAST('1:30' AS INTERVAL)", OS + " WHERE s_suppkey = 1"));
			same(c, hsql, "SELECT o_orderkey" + OS + " WHERE o_orderdate + INTERVAL '10' DAY > DATE '2020-01-25'");
			assertEquals(expect("10.0|12.0|10:11", "10.0|12.0|10:11", "10.0|12.0|10:11", "10.0|12.0|10:11", "10.0|12.0|10:11"), values(c,
					"HOUR(TIMESTAMP '2020-01-01 10:11:12'), SECOND(TIMESTAMP '2020-01-01 10:11:12'), TO_CHAR(TIMESTAMP '2020-01-01 10:11:12', 'HH:mm')", OS));
			same(c, hsql, "SELECT s_suppkey, DATEADD('hour', 5, TIMESTAMP '2020-01-01 10:00:00'), "
					+ "DATEDIFF('minute', TIMESTAMP '2020-01-01 10:00:00', TIMESTAMP '2020-01-01 12:30:00')" + OS);
			assertEquals(expect("2020/01/01|2020-03-01|2020-01-06", "2020/01/10|2020-03-10|2020-01-15",
					"2020/01/19|2020-03-19|2020-01-24", "2020/01/28|2020-03-28|2020-02-02", "2020/02/06|2020-04-06|2020-02-11"),
					values(c, "TO_CHAR(o_orderdate, 'yyyy/MM/dd'), ADD_MONTHS(o_orderdate, 2), DATEADD('day', 5, o_orderdate)", OS));
		}
	}

	// SUBSTRING from a start before 1 counts the positions before 1 toward the length
	@Test
	void stringFunctions() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			same(c, hsql, "SELECT s_name, UPPER(o_comment), SUBSTRING(s_name, 2, 4), LEFT(s_name, 3), INSTR(s_name, '#'), "
					+ "CONCAT(s_name, o_comment), s_name || '-' || o_comment, TRIM(' ' || s_name || '  '), SUBSTRING(s_name, 3), "
					+ "SUBSTRING(s_name, 0, 3), SUBSTRING(s_name, -1, 3)" + OS);
			same(c, hsql, "SELECT s_name, n_name" + NS + " WHERE UPPER(s_name) LIKE 'SUPP%' AND SUBSTRING(n_name, 7, 1) = '4'");
		}
	}

	// number functions and + - * / % (integer and decimal), unary minus, GREATEST/LEAST of mixed number types; division by
	// zero is an SQLException; integers compared with decimal constants
	@Test
	void numberFunctionsAndArithmetic() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			String e = "SELECT s_suppkey, FLOOR(o_totalprice), SIGN(s_suppkey - 2), EXP(s_suppkey), DEGREES(s_suppkey), "
					+ "TAN(s_suppkey), GREATEST(s_suppkey, o_custkey, 2), LEAST(s_suppkey, o_custkey), o_totalprice * s_suppkey, "
					+ "o_totalprice / 2, %s, -s_suppkey, s_suppkey + o_custkey * 2" + OS;
			same(c, String.format(e, "s_suppkey % 3"), hsql, String.format(e, "MOD(s_suppkey, 3)"));
			same(c, hsql, "SELECT s_suppkey, s_suppkey / 2, 7 / s_suppkey, GREATEST(s_suppkey, 2.5) + 1, LEAST(s_suppkey, 2.5) * 2, SIGN(s_suppkey - 2.5)" + OS
					+ " WHERE s_suppkey > 0");
			assertThrows(SQLException.class, () -> rows(c, "SELECT 7 / s_suppkey" + OS));
			assertThrows(SQLException.class, () -> rows(c, "SELECT 7 % s_suppkey" + OS));
			// decimals of other scales are equal (11.10 = 11.1)
			assertEquals(expect("1.0"), values(c, "s_suppkey", OS + " WHERE o_totalprice = s_suppkey + 10.1"));
			// an integer compared with a decimal constant keeps the fraction (2 = 2.5 is false)
			same(c, hsql, "SELECT s_suppkey" + OS + " WHERE o_custkey + s_suppkey IN (2, 4.5) OR o_custkey * s_suppkey = 2.5");
		}
	}

	// IFNULL, NVL, ISNULL; NULL through arithmetic, concatenation, GREATEST and LEAST (in any place); NULL <> x and NULL NOT LIKE x are not true
	@Test
	void nullHandling() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			assertEquals(expect("Supplier#0|none|x|null|null", "order 1|order 1|order 1|null|order 1x",
					"order 2|order 2|order 2|null|order 2x", "order 3|order 3|order 3|null|order 3x", "Supplier#4|none|x|null|null"),
					values(c, "IFNULL(o_comment, s_name), NVL(o_comment, 'none'), ISNULL(o_comment, 'x'), o_custkey + NULL, "
							+ "o_comment || 'x'", OS));
			assertEquals(expect("0.0", "4.0"), values(c, "s_suppkey", OS + " WHERE IFNULL(o_comment, s_name) LIKE 'Supp%'"));
			assertEquals(expect("null|null|null", "order 1|order 1|order 1", "order 2|order 2|order 2", "order 3|order 3|order 3",
					"null|null|null"), values(c, "GREATEST(o_comment, 'order 0'), GREATEST('order 0', o_comment), LEAST('z', o_comment)", OS));
			assertEquals(expect("1.0", "2.0", "3.0"), values(c, "s_suppkey", OS + " WHERE o_comment <> s_name"));
			assertEquals(expect("1.0", "2.0", "3.0"), values(c, "s_suppkey", OS + " WHERE o_comment NOT LIKE s_name"));
		}
	}

	// RANK() OVER: order, ties (rank skips), partitions, inside an expression, ordered by a subquery, with GROUP BY
	@Test
	void rankOver() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			assertEquals(expect("1.0|3.0", "3.0|1.0", "5.0|1.0", "2.0|2.0", "4.0|2.0"), values(c,
					"RANK() OVER (ORDER BY n_regionkey), RANK() OVER (PARTITION BY s_suppkey % 2 ORDER BY n_regionkey DESC)", NS));
			// inside other expressions
			assertEquals(expect("5.0|lo", "4.0|lo", "3.0|hi", "7.0|lo", "6.0|hi"), values(c, "RANK() OVER (ORDER BY n_regionkey DESC) + s_suppkey, "
					+ "CASE WHEN RANK() OVER (ORDER BY n_regionkey) > 3 THEN 'hi' ELSE 'lo' END", NS));
			// ordered by a subquery
			assertEquals(expect("5.0", "3.0", "1.0", "4.0", "2.0"), values(c,
					"RANK() OVER (ORDER BY (SELECT COUNT(*) FROM REGION WHERE r_regionkey < n_regionkey) DESC)", NS));
			List<String> ranks = new ArrayList<>();
			for (List<String> r : rows(c, "SELECT n_name, RANK() OVER (ORDER BY r_regionkey DESC) FROM NATION JOIN REGION "
					+ "ON n_regionkey = r_regionkey ORDER BY n_name"))
				ranks.add(r.get(1));
			assertEquals(List.of("9.0", "7.0", "5.0", "3.0", "1.0", "9.0", "7.0", "5.0", "3.0", "1.0"), ranks);
			// on one source too (HSQLDB has no window functions: computed locally)
			ranks.clear();
			for (List<String> r : rows(c, "SELECT n_name, RANK() OVER (ORDER BY n_regionkey) FROM NATION ORDER BY n_name"))
				ranks.add(r.get(1));
			assertEquals(List.of("1.0", "3.0", "5.0", "7.0", "9.0", "1.0", "3.0", "5.0", "7.0", "9.0"), ranks);
			// over the groups of a GROUP BY, ordered by an aggregate
			assertEquals(expect("Supplier#0|1.0", "Supplier#1|1.0", "Supplier#2|3.0", "Supplier#3|3.0", "Supplier#4|3.0"),
					rows(c, "SELECT s_name, RANK() OVER (ORDER BY COUNT(*) DESC) FROM ORDERS, SUPPLIER WHERE o_custkey = s_suppkey "
							+ "GROUP BY s_name ORDER BY s_name"));
		}
	}
}
