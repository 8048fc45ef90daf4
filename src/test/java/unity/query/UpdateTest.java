package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelvelin.sourcebuilder.AnnotatedExtractor;

import unity.SourceGroup;
import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;

// Updates through the driver, checked on the source databases themselves
class UpdateTest {

	@TempDir
	Path dir;
	SourceGroup g;

	@BeforeEach
	void setUp() throws Exception {
		g = SourceGroup.create(dir, null);
	}

	// one value read from a source database directly (not through Unity)
	private static String value(String url, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	// INSERT with one row and with several rows of VALUES (NULL, negative and typed literals); the rows
	// go in together or not at all
	@Test
	void insertValues() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement()) {
			assertEquals(1, st.executeUpdate("INSERT INTO NATION (n_nationkey, n_name, n_regionkey) VALUES (20, 'N20', 3)"));
			assertEquals(2, st.executeUpdate("INSERT INTO ORDERS VALUES (100, -1, 10.25, DATE '2021-02-03', 'it''s'), "
					+ "(101, 2, -7.5, '2021-02-04', NULL)"));
			assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO REGION VALUES (13, 'R13'), (1, 'dup')"));
		}
		assertEquals("N20", value(g.orderUrl, "SELECT n_name FROM NATION WHERE n_nationkey = 20"));
		try (Connection c = DriverManager.getConnection(g.orderUrl, "SA", "")) {
			assertEquals(List.of(List.of("100.0", "-1.0", "10.25", "2021-02-03", "it's"), Arrays.asList("101.0", "2.0", "-7.5", "2021-02-04", null)),
					QueryCheck.rows(c, "SELECT * FROM ORDERS WHERE o_orderkey >= 100 ORDER BY o_orderkey"));
		}
		assertEquals("0", value(g.partUrl, "SELECT COUNT(*) FROM REGION WHERE r_regionkey = 13"));
	}

	// INSERT ... SELECT reading the other source (in one transaction), and the same source (sent as one statement,
	// unless a subquery in it reads the other source)
	@Test
	void insertSelect() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement()) {
			assertEquals(5, st.executeUpdate("INSERT INTO NATION (n_nationkey, n_name, n_regionkey) "
					+ "SELECT r_regionkey + 100, r_name, r_regionkey FROM REGION"));
			assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO NATION SELECT r_regionkey + 8, r_name, 0 FROM REGION"));
			assertEquals(3, st.executeUpdate("INSERT INTO NATION SELECT o_orderkey + 200, o_comment, 1 FROM ORDERS WHERE o_orderkey < 3"));
			assertEquals(10, st.executeUpdate("INSERT INTO NATION SELECT o_orderkey + 300, o_comment, 1 FROM ORDERS "
					+ "WHERE o_custkey IN (SELECT s_suppkey FROM SUPPLIER WHERE s_suppkey < 2)"));
		}
		assertEquals("28", value(g.orderUrl, "SELECT COUNT(*) FROM NATION"));
		assertEquals("order 2", value(g.orderUrl, "SELECT n_name FROM NATION WHERE n_nationkey = 202"));
		assertEquals("5", value(g.orderUrl, "SELECT COUNT(*) FROM NATION WHERE n_nationkey BETWEEN 100 AND 199"));
		assertEquals("REGION3", value(g.orderUrl, "SELECT n_name FROM NATION WHERE n_nationkey = 103"));
	}

	// UPDATE and DELETE with a WHERE, and with a subquery on the other source (also one with no rows, one joining
	// both sources, one returning dates, and one in a subquery on the target's source);
	// UPDATE ... FROM a table of the other source and of the same source
	@Test
	void updateDelete() throws Exception {
		String parts = "(SELECT p_partkey FROM PART WHERE p_retailprice > 940)";
		int expected;
		try (Connection c = SourceGroup.combined(); Statement st = c.createStatement()) {
			expected = st.executeUpdate("DELETE FROM LINEITEM WHERE l_partkey IN " + parts);
		}
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement()) {
			assertEquals(5, st.executeUpdate("UPDATE ORDERS SET o_comment = 'done', o_custkey = o_custkey + 10 WHERE o_orderkey < 5"));
			assertEquals(3, st.executeUpdate("DELETE FROM LINEITEM WHERE l_orderkey = 29"));
			assertEquals(expected, st.executeUpdate("DELETE FROM LINEITEM WHERE l_partkey IN " + parts));
			assertEquals(0, st.executeUpdate("DELETE FROM LINEITEM WHERE l_partkey IN (SELECT p_partkey FROM PART WHERE p_partkey < 0)"));
			assertEquals(1, st.executeUpdate("UPDATE NATION SET n_regionkey = 4 WHERE n_nationkey = 9 AND n_regionkey NOT IN "
					+ "(SELECT r_regionkey FROM REGION WHERE r_regionkey < 0)"));
			assertEquals(2, st.executeUpdate("UPDATE NATION SET n_name = 'R' WHERE n_regionkey = "
					+ "(SELECT r_regionkey FROM REGION WHERE r_name = 'REGION1')"));
			assertEquals(10, st.executeUpdate("UPDATE NATION SET n_name = r_name FROM REGION WHERE n_regionkey = r_regionkey"));
			assertEquals(2, st.executeUpdate("UPDATE ORDERS SET o_comment = n_name FROM NATION WHERE o_orderkey = n_nationkey AND n_nationkey > 7"));
			assertEquals(3, st.executeUpdate("UPDATE ORDERS SET o_comment = 'S3' WHERE o_orderkey IN "
					+ "(SELECT o_orderkey FROM ORDERS, SUPPLIER WHERE o_custkey = s_suppkey AND s_name = 'Supplier#3')"));
			// dates the subquery returns are sent as DATE literals
			assertEquals(1, st.executeUpdate("UPDATE ORDERS SET o_totalprice = 0 WHERE o_orderdate IN "
					+ "(SELECT o_orderdate FROM ORDERS, SUPPLIER WHERE o_orderkey = s_suppkey AND s_name = 'Supplier#2')"));
			assertEquals(5, st.executeUpdate("UPDATE ORDERS SET o_totalprice = 0 WHERE o_orderkey IN "
					+ "(SELECT l_orderkey FROM LINEITEM WHERE l_partkey IN (SELECT p_partkey FROM PART WHERE p_partkey = 1))"));
		}
		assertEquals("5", value(g.orderUrl, "SELECT COUNT(*) FROM ORDERS WHERE o_comment = 'done' AND o_custkey >= 10"));
		assertEquals("0", value(g.orderUrl, "SELECT COUNT(*) FROM LINEITEM WHERE l_orderkey = 29 OR l_partkey >= 17"));
		assertEquals(String.valueOf(90 - 3 - expected), value(g.orderUrl, "SELECT COUNT(*) FROM LINEITEM"));
		assertEquals("REGION1", value(g.orderUrl, "SELECT n_name FROM NATION WHERE n_nationkey = 6"));
		assertEquals("REGION4", value(g.orderUrl, "SELECT o_comment FROM ORDERS WHERE o_orderkey = 9"));
		assertEquals("0.00", value(g.orderUrl, "SELECT o_totalprice FROM ORDERS WHERE o_orderkey = 2"));
	}

	// CREATE VIEW over both sources: queried at once, and again after reopening (kept in the schema files);
	// a view with new column names on one source, read through * and by those names
	@Test
	void createView() throws Exception {
		String view = "SELECT n_name, r_name FROM NATION, REGION WHERE n_regionkey = r_regionkey";
		List<List<String>> expected;
		try (Connection c = SourceGroup.combined()) {
			expected = QueryCheck.rows(c, view + " ORDER BY n_name");
		}
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			try (Statement st = c.createStatement()) {
				st.executeUpdate("CREATE VIEW NR AS " + view);
				st.executeUpdate("CREATE VIEW N2 (nm, rk) AS SELECT n_name, n_regionkey FROM NATION WHERE n_nationkey < 2");
			}
			assertEquals(expected, QueryCheck.rows(c, "SELECT n_name, r_name FROM NR ORDER BY n_name"));
			assertEquals(List.of(List.of("NATION0", "0.0"), List.of("NATION1", "1.0")), QueryCheck.rows(c, "SELECT * FROM N2 ORDER BY nm"));
			assertEquals(List.of(List.of("NATION1")), QueryCheck.rows(c, "SELECT N2.nm FROM N2 WHERE rk = 1"));
		}
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			assertEquals(expected, QueryCheck.rows(c, "SELECT n_name, r_name FROM NR ORDER BY n_name"));
		}
	}

	// CREATE INDEX and DROP TABLE reach the table's own source
	@Test
	void indexAndDrop() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE INDEX o_cust ON ORDERS (o_custkey, o_orderdate DESC)");
			st.executeUpdate("DROP TABLE SUPPLIER");
		}
		assertEquals("2", value(g.orderUrl, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO WHERE INDEX_NAME = 'O_CUST'"));
		assertEquals("0", value(g.partUrl, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'SUPPLIER'"));
	}

	// DROP INDEX, sent in the form DROP INDEX i ON t, reaches a source that takes that form (H2)
	@Test
	void dropIndex() throws Exception {
		String url = "jdbc:h2:mem:dropindex;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE T (a INT PRIMARY KEY, b VARCHAR(10))");
			st.execute("CREATE INDEX ix ON T (b)");
		}
		AnnotatedSourceDatabase db = new AnnotatedExtractor().extract("org.h2.Driver", url, "SA", "", null, "H2DB", null, "%",
				null, null, 2);
		db.setSchemaFile("H2DB.xml");
		db.exportXML(Files.newOutputStream(dir.resolve("H2DB.xml")), "UTF-8");
		GlobalSchema gs = new GlobalSchema();
		gs.addDatabase(db);
		Files.writeString(dir.resolve("h2.xml"), gs.exportSources());
		try (Connection c = DriverManager.getConnection("jdbc:unity://" + dir.resolve("h2.xml")); Statement st = c.createStatement()) {
			st.executeUpdate("DROP INDEX ix ON T");
		}
		assertEquals("0", value(url, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = 'IX'"));
	}

	// executeUpdate with RETURN_GENERATED_KEYS hands back the source's identity value; the source statement closes with the next execution
	@Test
	void generatedKeys() throws Exception {
		try (Connection c = DriverManager.getConnection(g.partUrl, "SA", ""); Statement st = c.createStatement()) {
			st.execute("ALTER TABLE REGION ALTER COLUMN r_regionkey INT GENERATED BY DEFAULT AS IDENTITY (START WITH 50)");
		}
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement()) {
			assertEquals(1, st.executeUpdate("INSERT INTO REGION (r_name) VALUES ('AUTO')", Statement.RETURN_GENERATED_KEYS));
			Statement source;
			try (ResultSet rs = st.getGeneratedKeys()) {
				source = rs.getStatement();
				assertTrue(rs.next());
				assertEquals(50, rs.getInt(1));
				assertFalse(rs.next());
			}
			assertEquals(1, st.executeUpdate("UPDATE REGION SET r_name = 'AUTO' WHERE r_regionkey = 50"));
			assertTrue(source.isClosed());
		}
		assertEquals("AUTO", value(g.partUrl, "SELECT r_name FROM REGION WHERE r_regionkey = 50"));
	}
}
