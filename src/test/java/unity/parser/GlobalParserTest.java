/*
 * Parses SQL through GlobalParser against one global schema and compares each result against fixed
 * text. Queries are checked through their logical query tree printed on a single line, and updates
 * and definitions through their type code and the SQL they generate. Errors are checked against
 * messages from the driver's resource bundle. A final test edits a parse tree from
 * PTreeBuilderValidater by hand and rebuilds the logical tree from it.
 */
package unity.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.SourceGroup;
import unity.annotation.GlobalSchema;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.query.LQInsertNode;
import unity.query.LQNode;

public class GlobalParserTest {

	/**
	 * Read once from a Unity connection in schema and used by every parse after that connection is
	 * closed.
	 */
	private static GlobalSchema gs;

	/**
	 * The temporary directory is passed as a parameter here, so it exists only for this setup
	 * method.
	 */
	@BeforeAll
	static void schema(@TempDir Path dir) throws Exception {
		SourceGroup g = SourceGroup.create(dir, null);
		try (Connection con = DriverManager.getConnection(g.unityUrl)) {
			gs = ((UnityConnection) con).getGlobalSchema();
		}
	}

	private static GlobalQuery query(String sql) throws SQLException {
		// A second constructor argument of true validates names against the schema; the errors
		// test passes false to show an unknown field going through.
		return new GlobalParser(false, true).parse(sql, gs);
	}

	// the logical tree on one line, single spaces
	private static String tree(String sql) throws SQLException {
		// Tree output spans several lines with indentation; collapsing every run of whitespace to
		// one space lets each expected tree be written as a single string.
		return query(sql).getLogicalQueryTree().toString().replaceAll("\\s+", " ").trim();
	}

	private static String update(String sql, int type) throws SQLException {
		// The type code is checked first, with the SQL as the failure message, and then the
		// generated SQL is normalised the way tree normalises query trees.
		GlobalUpdate gu = new GlobalParser(false, true).parseUpdate(sql, gs);
		assertEquals(type, gu.getType(), sql);
		return gu.generateSQL().replaceAll("\\s+", " ").trim();
	}

	private static String error(String sql, boolean isUpdate) {
		// assertThrows returns the exception it caught, so the helper can hand back its message
		// for exact comparison.
		return assertThrows(SQLException.class, () -> {
			if (isUpdate)
				new GlobalParser(false, true).parseUpdate(sql, gs);
			else
				query(sql);
		}, sql).getMessage();
	}

	// SELECT list and clauses: DISTINCT, TOP, aliases (with and without AS), *, WHERE, GROUP BY,
	// HAVING, ORDER BY, both LIMIT forms, CASE, CAST, INTERVAL, DATE, window, trailing ';' and '--' comment,
	// an integer beyond a long
	@Test
	void select() throws Exception {
		// Each tree prints top down: the outer PROJECT, then the PROJECT sent to the source,
		// marked with that source.
		assertEquals("DISTINCT PROJECT: \"n_name\" PROJECT: \"n_name\" (source: OrderDB)",
				tree("select distinct n_name from nation"));
		// TOP 3 becomes a LIMIT node above the projection, and both alias forms (with and without
		// AS) show as nm and k.
		assertEquals("LIMIT 3 PROJECT: nm, k PROJECT: nm, k (source: OrderDB)",
				tree("SELECT TOP 3 n_name AS nm, n_nationkey k FROM NATION n"));
		// The * expands to the table's three columns, and the trailing ';' is accepted.
		assertEquals("PROJECT: \"N_NATIONKEY\", \"N_NAME\", \"N_REGIONKEY\" "
				+ "PROJECT: \"N_NATIONKEY\", \"N_NAME\", \"N_REGIONKEY\" (source: OrderDB)", tree("SELECT * FROM NATION;"));
		// The nodes run ORDER BY, PROJECT, HAVING, GROUPBY, the computed COUNT(*), and the WHERE
		// as SELECT; the source projection also carries n_nationkey because the WHERE needs it.
		assertEquals("ORDER BY: \"NATION\".\"N_REGIONKEY\" DESC PROJECT: \"n_regionkey\", COUNT(*) "
				+ "HAVING: COUNT(*) > 1 GROUPBY: \"NATION\".\"N_REGIONKEY\" Computed functions: COUNT(*) "
				+ "SELECT: \"NATION\".\"N_NATIONKEY\" > 2 PROJECT: \"n_regionkey\", \"n_nationkey\" (source: OrderDB)",
				tree("SELECT n_regionkey, COUNT(*) FROM NATION WHERE n_nationkey > 2 GROUP BY n_regionkey "
						+ "HAVING COUNT(*) > 1 ORDER BY n_regionkey DESC"));
		assertTrue(tree("SELECT n_name FROM NATION ORDER BY n_name LIMIT 5 OFFSET 2")
				.startsWith("LIMIT 5 OFFSET 2 ORDER BY: \"NATION\".\"N_NAME\" ASC PROJECT"));
		// In the two-number form the first number is the offset and the second the count, so "2,
		// 5" prints as LIMIT 5 OFFSET 2.
		assertTrue(tree("SELECT n_name FROM NATION LIMIT 2, 5").startsWith("LIMIT 5 OFFSET 2 PROJECT"));
		// The derived table prints as a SUBQUERY node with its row count, 10 for NATION.
		assertTrue(tree("SELECT d.x FROM (SELECT n_name AS x FROM NATION) d")
				.startsWith("PROJECT: x SUBQUERY (size: 10) PROJECT: x"));
		assertTrue(tree("SELECT COUNT(DISTINCT n_regionkey), -n_nationkey, n_nationkey * 2 + 1, n_name || 'x' "
				+ "FROM NATION GROUP BY n_nationkey, n_name").startsWith("PROJECT: COUNT(DISTINCT \"n_regionkey\"), "
				+ "-\"n_nationkey\", (\"n_nationkey\" * 2) + 1, \"n_name\" || 'x'"));
		assertTrue(tree("SELECT CASE WHEN n_nationkey > 5 THEN 'big' ELSE 'small' END, "
				+ "CASE n_regionkey WHEN 1 THEN 'a' END, CAST(n_nationkey AS VARCHAR(10)) FROM NATION")
				.startsWith("PROJECT: CASE WHEN \"NATION\".\"N_NATIONKEY\" > 5 THEN 'big' ELSE 'small' END, "
						+ "CASE \"NATION\".\"N_REGIONKEY\" WHEN 1 THEN 'a' END, CAST(\"n_nationkey\",VARCHAR(10))"));
		// The interval count prints quoted, and the DATE literal becomes a CAST of its text.
		assertTrue(tree("SELECT o_orderdate + INTERVAL 3 DAY FROM ORDERS WHERE o_orderdate > DATE '2020-01-01'")
				.startsWith("PROJECT: \"o_orderdate\" + INTERVAL '3' DAY SELECT: \"ORDERS\".\"O_ORDERDATE\" > "
						+ "CAST('2020-01-01' AS DATE)"));
		// A SELECT without FROM reads from an EMPTY ROW node.
		assertEquals("PROJECT: 1 + 2 EMPTY ROW", tree("SELECT 1 + 2"));
		// An integer literal too large for a long stays as its digits.
		assertEquals("PROJECT: 99999999999999999999999 EMPTY ROW", tree("SELECT 99999999999999999999999"));
		assertTrue(tree("SELECT n_name FROM NATION WHERE n_nationkey = 1 -- 1").contains("\"N_NATIONKEY\" = 1 PROJECT"));
		// The third argument of #NP does not appear in the printed node.
		assertEquals("NP(OrderDB, NATION)", tree("#NP('OrderDB','NATION',5)"));
		GlobalQuery gq = query("SELECT n_name, ROW_NUMBER() OVER (PARTITION BY n_regionkey ORDER BY n_name) FROM NATION");
		assertEquals("\"NATION\".\"N_NAME\", ROW_NUMBER() OVER (PARTITION BY \"NATION\".\"N_REGIONKEY\" "
				+ "ORDER BY \"NATION\".\"N_NAME\" ASC)",
				gq.getSubQueries().get(0).getLogicalQueryTree().getRoot().generateSQL());
		// conditions: BETWEEN, NOT BETWEEN, IS NOT NULL, IN list, NOT IN, LIKE, OR
		assertTrue(tree("SELECT n_name FROM NATION WHERE n_nationkey NOT BETWEEN 2 AND 4 AND n_name IS NOT NULL "
				+ "OR n_nationkey IN (1, 2) OR n_nationkey NOT IN (3) AND n_name LIKE 'N%'").startsWith(
				"PROJECT: \"n_name\" SELECT: (NOT ((\"NATION\".\"N_NATIONKEY\" >= 2 AND \"NATION\".\"N_NATIONKEY\" <= 4)) "
				+ "AND \"NATION\".\"N_NAME\" IS NOT NULL) OR \"NATION\".\"N_NATIONKEY\" = 1 OR \"NATION\".\"N_NATIONKEY\" = 2 "
				+ "OR (\"NATION\".\"N_NATIONKEY\" <> 3 AND \"NATION\".\"N_NAME\" LIKE 'N%')"));
		// '?' parameters are numbered left to right, the one in the subquery too
		gq = query("SELECT n_name FROM NATION WHERE n_nationkey > ? AND n_regionkey IN "
				+ "(SELECT r_regionkey FROM REGION WHERE r_name = ?) ORDER BY n_name LIMIT ?");
		// The three parameters are set out of order: 1 is the n_nationkey bound, 2 the r_name in
		// the subquery and 3 the LIMIT, so 7, 8 and 4 must land in those places.
		gq.setParameter(1, Types.INTEGER, (Object) 7);
		gq.setParameter(3, Types.INTEGER, (Object) 4);
		gq.setParameter(2, Types.INTEGER, (Object) 8);
		String t = gq.getLogicalQueryTree().toString().replaceAll("\\s+", " ");
		assertTrue(t.contains("\"NATION\".\"N_NATIONKEY\" > 7") && t.contains("\"REGION\".\"R_NAME\" = 8)")
				&& t.startsWith("LIMIT 4 "), t);
		// A query with one '?' refuses to return parameter 2.
		assertThrows(SQLException.class, () -> query("SELECT n_name FROM NATION WHERE n_nationkey = ?").getParameter(2));
	}

	// FROM: joins ON, LEFT OUTER, NATURAL, USING, alias.*, qualified names; UNION ALL, INTERSECT, EXCEPT
	@Test
	void joinsAndSetOperations() throws Exception {
		// The ORDERS projection also carries O_CUSTKEY because the join condition needs it, even
		// though only o_orderkey is selected.
		assertEquals("PROJECT: \"N_NATIONKEY\", \"N_NAME\", \"N_REGIONKEY\", \"o_orderkey\" "
				+ "JOIN: n.\"N_NATIONKEY\" = o.\"O_CUSTKEY\" type: Dynamic Hash "
				+ "PROJECT: \"N_NATIONKEY\", \"N_NAME\", \"N_REGIONKEY\" (source: OrderDB) "
				+ "PROJECT: \"o_orderkey\", \"O_CUSTKEY\" (source: OrderDB)",
				tree("SELECT n.*, o_orderkey FROM NATION n INNER JOIN ORDERS o ON n.n_nationkey = o.o_custkey"));
		assertTrue(tree("SELECT n_name FROM NATION LEFT JOIN REGION ON n_regionkey = r_regionkey").startsWith(
				"PROJECT: \"n_name\" LEFT OUTER JOIN: \"NATION\".\"N_REGIONKEY\" = \"REGION\".\"R_REGIONKEY\""));
		// joins nest to the left
		assertTrue(tree("SELECT a.n_name, b.r_name, s.s_name FROM NATION a LEFT OUTER JOIN REGION b "
				+ "ON a.n_regionkey = b.r_regionkey RIGHT JOIN SUPPLIER s ON s.s_nationkey = a.n_nationkey").startsWith(
				"PROJECT: \"N_NAME\", \"R_NAME\", \"S_NAME\" RIGHT OUTER JOIN: s.\"S_NATIONKEY\" = a.\"N_NATIONKEY\" "
				+ "type: Dynamic Hash LEFT OUTER JOIN: a.\"N_REGIONKEY\" = b.\"R_REGIONKEY\""));
		// A NATURAL JOIN prints no condition before its type.
		assertTrue(tree("SELECT n_name FROM NATION NATURAL JOIN REGION").startsWith("PROJECT: \"n_name\" JOIN: type"));
		// USING (n_nationkey) becomes an equality between the column of each alias.
		assertTrue(tree("SELECT a.n_name FROM NATION a JOIN NATION b USING (n_nationkey)")
				.startsWith("PROJECT: \"N_NAME\" JOIN: a.\"N_NATIONKEY\" = b.\"N_NATIONKEY\""));
		// A name qualified with the source and table resolves like the plain table name.
		assertEquals("PROJECT: \"N_NAME\" PROJECT: \"N_NAME\" (source: OrderDB)",
				tree("SELECT OrderDB.NATION.n_name FROM OrderDB.NATION"));
		assertTrue(tree("SELECT n_name FROM NATION, REGION WHERE n_regionkey = r_regionkey").contains("JOIN"));
		// The two operands come from different sources, so each keeps its own projection pair
		// under the UNION ALL.
		assertEquals("UNION ALL (source: PelveLin) PROJECT: \"n_name\" (source: OrderDB) PROJECT: \"n_name\" "
				+ "(source: OrderDB) PROJECT: \"r_name\" (source: PartDB) PROJECT: \"r_name\" (source: PartDB)",
				tree("SELECT n_name FROM NATION UNION ALL SELECT r_name FROM REGION"));
		// An ORDER BY and LIMIT after a UNION apply to the whole union and sit above it.
		String t = tree("SELECT n_name FROM NATION UNION SELECT r_name FROM REGION ORDER BY n_name DESC LIMIT 3");
		assertTrue(t.startsWith("LIMIT 3 ORDER BY: \"NATION\".\"N_NAME\" DESC UNION (source: PelveLin)"), t);
		assertTrue(tree("SELECT n_name FROM NATION INTERSECT SELECT r_name FROM REGION").startsWith("INTERSECT "));
		// both operands in one source: merged into one subquery
		GlobalQuery gq = query("SELECT n_name FROM NATION MINUS SELECT n_name FROM NATION WHERE n_nationkey < 3");
		assertEquals(1, gq.getSubQueries().size());
		assertTrue(gq.getLogicalQueryTree().toString().startsWith("EXCEPT  (source: OrderDB)"));
	}

	// subqueries: IN, scalar, EXISTS / NOT EXISTS correlated (qualified and not), ANY, ALL
	@Test
	void subqueries() throws Exception {
		// The subquery is kept as SQL text, with every name quoted and upper-cased.
		assertTrue(tree("SELECT n_name FROM NATION WHERE n_nationkey IN (SELECT o_custkey FROM ORDERS)").startsWith(
				"PROJECT: \"n_name\" SELECT: \"NATION\".\"N_NATIONKEY\" IN (SELECT \"ORDERS\".\"O_CUSTKEY\" FROM \"ORDERS\")"));
		// a TOP in a subquery limits the subquery
		assertTrue(tree("SELECT n_name FROM NATION WHERE n_nationkey IN (SELECT TOP 2 o_custkey FROM ORDERS "
				+ "ORDER BY o_custkey)").contains("IN (SELECT \"ORDERS\".\"O_CUSTKEY\" FROM \"ORDERS\" "
				+ "ORDER BY \"ORDERS\".\"O_CUSTKEY\" ASC LIMIT 2)"));
		assertTrue(tree("SELECT n_name FROM NATION WHERE n_nationkey = (SELECT MAX(o_custkey) FROM ORDERS)")
				.contains("= (SELECT MAX(\"ORDERS\".\"O_CUSTKEY\") FROM \"ORDERS\")"));
		assertTrue(tree("SELECT n_name FROM NATION WHERE n_nationkey > ALL (SELECT o_custkey FROM ORDERS)")
				.contains("\"NATION\".\"N_NATIONKEY\" > ALL (SELECT"));
		// SOME prints as ANY.
		assertTrue(tree("SELECT n_name FROM NATION WHERE n_nationkey = SOME (SELECT o_custkey FROM ORDERS)")
				.contains("\"NATION\".\"N_NATIONKEY\" = ANY (SELECT"));
		// an outer column named without its table is found in the enclosing query and projected there
		assertEquals("PROJECT: \"n_name\" SELECT: EXISTS (SELECT \"ORDERS\".\"O_ORDERKEY\", \"ORDERS\".\"O_CUSTKEY\", "
				+ "\"ORDERS\".\"O_TOTALPRICE\", \"ORDERS\".\"O_ORDERDATE\", \"ORDERS\".\"O_COMMENT\" FROM \"ORDERS\" "
				+ "WHERE \"ORDERS\".\"O_CUSTKEY\" = \"NATION\".\"N_NATIONKEY\") "
				+ "PROJECT: \"n_name\", \"n_nationkey\" (source: OrderDB)",
				tree("SELECT n_name FROM NATION WHERE EXISTS (SELECT * FROM ORDERS WHERE o_custkey = n_nationkey)"));
		// NOT EXISTS prints as NOT around the EXISTS, keeping the aliases o and n.
		assertTrue(tree("SELECT n_name FROM NATION n WHERE NOT EXISTS (SELECT o_orderkey FROM ORDERS o "
				+ "WHERE o.o_custkey = n.n_nationkey)").contains("NOT (EXISTS (SELECT o.\"O_ORDERKEY\" FROM \"ORDERS\" o "
				+ "WHERE o.\"O_CUSTKEY\" = n.\"N_NATIONKEY\"))"));
	}

	// INSERT rows and INSERT ... SELECT, UPSERT, UPDATE (alias, parameters), DELETE
	@Test
	void updates() throws Exception {
		String sql = "INSERT INTO NATION VALUES (50, 'X', 1), (51, 'Y', 2)";
		// With no column list, all three NATION columns are filled in from the schema; for this
		// multi-row form, code 26, the generated SQL ends before VALUES, and the rows are read
		// from the insert node below.
		assertEquals("INSERT INTO \"NATION\" (\"N_NATIONKEY\", \"N_NAME\", \"N_REGIONKEY\")", update(sql, 26));
		LQNode insert = new GlobalParser(false, true).parseUpdate(sql, gs).getPlan().getLogicalQueryTree().getRoot();
		assertEquals("[[50, 'X', 1], [51, 'Y', 2]]", ((LQInsertNode) insert).getInsertRows().toString());
		// A column list, with either VALUES or a SELECT, gives code 22, and '?' parameters stay as
		// they are.
		assertEquals("INSERT INTO \"NATION\" (\"N_NATIONKEY\", \"N_NAME\") VALUES (?, ?)",
				update("INSERT INTO NATION (n_nationkey, n_name) VALUES (?, ?)", 22));
		assertEquals("INSERT INTO \"NATION\" (\"N_NATIONKEY\", \"N_NAME\") SELECT \"REGION\".\"R_REGIONKEY\" + 100, "
				+ "\"REGION\".\"R_NAME\" FROM \"REGION\"",
				update("INSERT INTO NATION (n_nationkey, n_name) SELECT r_regionkey + 100, r_name FROM REGION", 22));
		assertEquals("UPSERT INTO \"NATION\" (\"N_NATIONKEY\", \"N_NAME\", \"N_REGIONKEY\") VALUES (1, 'Z', 3)",
				update("UPSERT INTO NATION VALUES (1, 'Z', 3)", 25));
		assertEquals("UPDATE \"NATION\" SET \"NATION\".\"N_NAME\" = 'Q' WHERE \"NATION\".\"N_NATIONKEY\" = 1",
				update("UPDATE NATION SET n_name = 'Q' WHERE n_nationkey = 1", 21));
		// With an alias, the SET columns and the WHERE are qualified with the alias even where the
		// statement leaves them bare.
		assertEquals("UPDATE \"NATION\" n SET n.\"N_NAME\" = 'Q', n.\"N_REGIONKEY\" = ? WHERE n.\"N_NATIONKEY\" = ?",
				update("UPDATE NATION n SET n_name = 'Q', n_regionkey = ? WHERE n.n_nationkey = ?", 21));
		// Only the start is compared; the trailing ';' is accepted.
		assertTrue(update("DELETE FROM NATION n WHERE n.n_nationkey > 5;", 20)
				.startsWith("DELETE FROM \"NATION\" n WHERE n.\"N_NATIONKEY\" > 5"));
	}

	// CREATE VIEW, CREATE [UNIQUE] INDEX (ASC/DESC, USING), DROP TABLE, DROP INDEX
	@Test
	void definitions() throws Exception {
		// The view's column list is taken from the SELECT list.
		assertTrue(update("CREATE VIEW v1 AS SELECT n_name FROM NATION", 50)
				.startsWith("CREATE VIEW v1 (\"n_name\") AS SELECT \"NATION\".\"N_NAME\" FROM \"NATION\""));
		// Keywords may be lower case, and a column without a direction gets ASC.
		assertEquals("CREATE UNIQUE INDEX ix ON \"NATION\" (n_name DESC, n_regionkey ASC)",
				update("create unique index ix on NATION (n_name desc, n_regionkey)", 51));
		assertEquals("CREATE INDEX ix ON \"NATION\" (n_name ASC) USING BTREE",
				update("CREATE INDEX ix ON NATION (n_name) USING BTREE", 51));
		assertEquals("DROP TABLE \"NATION\"", update("DROP TABLE NATION", 60));
		assertEquals("DROP INDEX ix ON \"NATION\"", update("DROP INDEX ix ON NATION", 61));
	}

	// the validator's and the parser's errors carry the driver's messages
	@Test
	void errors() throws Exception {
		// Each validation message is a bundle string with the offending name appended.
		String noTable = UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNonExistingTable");
		String badField = UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldNotValid");
		assertEquals(noTable + "NOTABLE", error("SELECT x FROM NOTABLE", false));
		// The same missing-table message comes from a query and from an update.
		assertEquals(noTable + "NOTABLE", error("INSERT INTO NOTABLE VALUES (1)", true));
		assertEquals(badField + "n_foo", error("SELECT n_foo FROM NATION", false));
		// An unknown outer column inside a correlated EXISTS is reported by its name.
		assertEquals(badField + "n_bogus",
				error("SELECT n_name FROM NATION WHERE EXISTS (SELECT * FROM ORDERS WHERE o_custkey = n_bogus)", false));
		assertEquals(badField + "n_bad", error("UPDATE NATION SET n_bad = 1", true));
		assertEquals(UnityDriver.i18n.getString("PTreeBuilderValidater.IdentifierAmbiguous") + "x.* "
				+ UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNoTableFound"), error("SELECT x.* FROM NATION", false));
		// An unqualified column found in both aliases of the same table is ambiguous.
		assertEquals(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldAmbiguous") + "n_nationkey",
				error("SELECT n_nationkey FROM NATION n1, NATION n2", false));
		// Two values against NATION's three columns give a message with no name appended.
		assertEquals(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch"),
				error("INSERT INTO NATION VALUES (50, 'X')", true));
		assertTrue(error("SELECT FROM NATION", false)
				.startsWith(UnityDriver.i18n.getString("PTreeBuilderValidater.ParseError")));
		assertTrue(error("SELECT n_name FROM NATION LIMIT 1.5", false)
				.startsWith(UnityDriver.i18n.getString("PTreeBuilderValidater.ParseError")));
		// A TOP count of 99999999999, larger than an int holds, is refused with the number
		// appended, while the same kind of literal in a SELECT list parses.
		assertEquals(UnityDriver.i18n.getString("PTreeBuilderValidater.ParseError") + "99999999999",
				error("SELECT TOP 99999999999 n_name FROM NATION", false));
		assertTrue(error("SELECT n_name FROM NATION WHERE n_name = [x]", false).startsWith(
				UnityDriver.i18n.getString("PTreeBuilderValidater.ParseError") + "unity.parser.TokenMgrError"));
		// A SELECT passed to parseUpdate gives this fixed English message rather than a bundle
		// string.
		assertEquals("Invalid SQL statement entered.", error("SELECT n_name FROM NATION", true));
		// without schema validation an unknown field passes to the source
		assertEquals("PROJECT: n_foo PROJECT: n_foo (source: OrderDB)", new GlobalParser(false, false)
				.parse("SELECT n_foo FROM NATION", gs).getLogicalQueryTree().toString().replaceAll("\\s+", " ").trim());
	}

	// parser.md §5: a TRUE literal in any case is true; a LIMIT found at child j of the select is moved out
	@Test
	void slips() throws Exception {
		// TRUE and True both print as lower-case true, and FALSE as false.
		assertTrue(tree("SELECT n_name FROM NATION WHERE TRUE").contains("SELECT: true"));
		assertTrue(tree("SELECT n_name FROM NATION WHERE n_name = 'x' OR True").contains("OR true"));
		assertTrue(tree("SELECT n_name FROM NATION WHERE FALSE").contains("SELECT: false"));
		// PTreeBuilderValidater is used directly here so the parse tree can be edited before the
		// logical tree is built.
		PTreeBuilderValidater p = new PTreeBuilderValidater(gs, true);
		SimpleNode root = p.buildPTree("SELECT TOP 2 n_name, n_regionkey FROM NATION");
		SimpleNode select = (SimpleNode) root.jjtGetChild(0);
		// The TOP clause is parsed as child 0 of the select node; moving it to the end checks that
		// buildLQTree finds the limit at any child position.
		Node limit = select.jjtRemoveChild(0);
		select.jjtAddChild(limit, select.jjtGetNumChildren());
		assertEquals("LIMIT 2 PROJECT: \"n_name\", \"n_regionkey\" PROJECT: \"n_name\", \"n_regionkey\" (source: OrderDB)",
				p.buildLQTree(root, false).getLogicalQueryTree().toString().replaceAll("\\s+", " ").trim());
	}
}
