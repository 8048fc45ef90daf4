package unity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.pelvelin.sourcebuilder.AnnotatedExtractor;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.util.EncryptDecrypt;

/**
 * Test helper: a source group made as the source builder makes one. Two in-memory HSQLDB
 * databases, OrderDB (NATION, ORDERS, LINEITEM) and PartDB (PART, SUPPLIER, REGION), are filled
 * with a small TPC-H-like data set; their schemas are extracted with AnnotatedExtractor and
 * written, with the sources file, by the schema classes. A third database holds all six tables,
 * so that a test can compare a query across sources with the same query on one database.
 */
public final class SourceGroup {

	/**
	 * Each group and each combined database takes a new number, so its in-memory HSQLDB name is
	 * new; a reused mem: name in one JVM reaches the same database, and CREATE TABLE would fail.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger();

	/** The HSQLDB URLs of the group's two databases. */
	public final String orderUrl, partUrl;
	/** The sources file and the Unity URL that opens it. */
	public final Path sourcesFile;
	public final String unityUrl;

	private SourceGroup(Path dir, String password) throws Exception {
		// The two databases of one group share the number.
		int n = COUNT.incrementAndGet();
		orderUrl = "jdbc:hsqldb:mem:orderdb" + n;
		partUrl = "jdbc:hsqldb:mem:partdb" + n;
		try (Connection c = DriverManager.getConnection(orderUrl, "SA", "")) {
			fill(c, true, false);
		}
		try (Connection c = DriverManager.getConnection(partUrl, "SA", "")) {
			fill(c, false, true);
		}
		GlobalSchema gs = new GlobalSchema();
		gs.addDatabase(extract(dir, "OrderDB", orderUrl, password));
		gs.addDatabase(extract(dir, "PartDB", partUrl, password));
		sourcesFile = dir.resolve("sources.xml");
		try (OutputStream os = open(sourcesFile, password)) {
			os.write(gs.exportSources().getBytes(StandardCharsets.UTF_8));
		}
		// The sources file and its schema files share the folder, and the schema files are
		// recorded by file name only.
		unityUrl = "jdbc:unity://" + sourcesFile;
	}

	/**
	 * Makes a new source group in a folder; with a password its files are encrypted.
	 */
	public static SourceGroup create(Path dir, String password) throws Exception {
		return new SourceGroup(dir, password);
	}

	private static AnnotatedSourceDatabase extract(Path dir, String name, String url, String password)
			throws Exception {
		AnnotatedSourceDatabase db = new AnnotatedExtractor().extract("org.hsqldb.jdbc.JDBCDriver", url,
				"SA", "", null, name, null, "%", null, null, 2);
		Path schemaFile = dir.resolve(name + ".xml");
		db.setSchemaFile(schemaFile.getFileName().toString());
		db.exportXML(open(schemaFile, password), "UTF-8");
		return db;
	}

	private static OutputStream open(Path file, String password) throws Exception {
		OutputStream os = Files.newOutputStream(file);
		// Without a password the plain file stream is returned.
		return password == null ? os : new EncryptDecrypt(password).getEncryptStream(os);
	}

	/**
	 * A new in-memory HSQLDB database that holds all six tables and rows of the group.
	 */
	public static Connection combined() throws SQLException {
		Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:all" + COUNT.incrementAndGet(), "SA", "");
		// Values depend only on row numbers, so these rows equal those of a group's two databases
		// together.
		fill(c, true, true);
		return c;
	}

	/**
	 * Creates and fills the tables: the values follow from each row's number.
	 */
	public static void fill(Connection c, boolean orders, boolean parts) throws SQLException {
		try (Statement st = c.createStatement()) {
			if (orders) {
				st.execute("CREATE TABLE NATION (n_nationkey INT PRIMARY KEY, n_name VARCHAR(25), n_regionkey INT)");
				st.execute("CREATE TABLE ORDERS (o_orderkey INT PRIMARY KEY, o_custkey INT, o_totalprice DECIMAL(12,2), "
						+ "o_orderdate DATE, o_comment VARCHAR(40))");
				st.execute("CREATE TABLE LINEITEM (l_orderkey INT, l_linenumber INT, l_partkey INT, l_suppkey INT, "
						+ "l_quantity INT, l_extendedprice DOUBLE, PRIMARY KEY (l_orderkey, l_linenumber), "
						+ "FOREIGN KEY (l_orderkey) REFERENCES ORDERS (o_orderkey))");
				// Ten nations; n_regionkey is i % 5, so 0 to 4, the keys of REGION.
				insert(c, "INSERT INTO NATION VALUES (?, ?, ?)", 10, i -> new Object[] { i, "NATION" + i, i % 5 });
				// Thirty orders. Customer i % 7; price (100 + 11i) / 10, e.g. i = 3 gives 13.3;
				// date 9 days apart per row; comment NULL when i % 4 == 0, so 8 rows.
				insert(c, "INSERT INTO ORDERS VALUES (?, ?, ?, ?, ?)", 30, i -> new Object[] { i, i % 7,
						new java.math.BigDecimal(100 + i * 11).movePointLeft(1),
						java.sql.Date.valueOf(java.time.LocalDate.of(2020, 1, 1).plusDays(i * 9)),
						i % 4 == 0 ? null : "order " + i });
				insert(c, "INSERT INTO LINEITEM VALUES (?, ?, ?, ?, ?, ?)", 90, i -> new Object[] { i / 3,
						i % 3 + 1 + (i % 10 == 0 ? 6 : 0), i % 20, i % 5, i % 9 + 1, 10.5 * (i % 13 + 1) });
			}
			if (parts) {
				st.execute("CREATE TABLE PART (p_partkey INT PRIMARY KEY, p_name VARCHAR(30), p_retailprice DOUBLE)");
				st.execute("CREATE TABLE SUPPLIER (s_suppkey INT PRIMARY KEY, s_name VARCHAR(25), s_nationkey INT)");
				st.execute("CREATE TABLE REGION (r_regionkey INT PRIMARY KEY, r_name VARCHAR(25))");
				// Names run 'a' to 't' for the 20 rows.
				insert(c, "INSERT INTO PART VALUES (?, ?, ?)", 20, i -> new Object[] { i, "part " + (char) ('a' + i),
						900 + i * 2.5 });
				// s_nationkey 0, 2, 4, 6, 8 lies within NATION's keys 0 to 9.
				insert(c, "INSERT INTO SUPPLIER VALUES (?, ?, ?)", 5, i -> new Object[] { i, "Supplier#" + i, i * 2 });
				insert(c, "INSERT INTO REGION VALUES (?, ?)", 5, i -> new Object[] { i, "REGION" + i });
			}
		}
	}

	private interface Row {
		Object[] values(int i);
	}

	private static void insert(Connection c, String sql, int count, Row row) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < count; i++) {
				Object[] v = row.values(i);
				for (int j = 0; j < v.length; j++)
					ps.setObject(j + 1, v[j]);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * The rows of a result set as lists of strings (null stays null), in order.
	 */
	public static List<List<String>> rows(ResultSet rs) throws SQLException {
		List<List<String>> rows = new ArrayList<>();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			List<String> row = new ArrayList<>();
			for (int i = 1; i <= n; i++) {
				Object o = rs.getObject(i);
				// Every number becomes a double's string, so INT, DECIMAL and DOUBLE values from
				// different sources compare equal: 5 gives "5.0", 13.3 gives "13.3".
				row.add(o == null ? null : o instanceof Number ? String.valueOf(((Number) o).doubleValue()) : o.toString());
			}
			rows.add(row);
		}
		return rows;
	}
}
