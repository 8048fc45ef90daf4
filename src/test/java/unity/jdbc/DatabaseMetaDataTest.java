/*
 * Checks that the metadata of a Unity connection describes the global schema built from the two
 * source databases. It covers the product name and identifier quoting, one catalog per source,
 * tables filtered by pattern, catalog and type, and then columns, primary, foreign and index keys.
 * One source group is created before all tests and shared by them, so every test here only reads
 * it. The helpers col and columns flatten metadata result sets into strings that can be compared.
 * The columns test compares Unity's answer with the one the order source gives over its own
 * connection.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.SourceGroup;

// DatabaseMetaData of a Unity connection describes the global schema
class DatabaseMetaDataTest {

	@TempDir
	static Path dir;
	static SourceGroup g;

	@BeforeAll
	static void setUp() throws Exception {
		g = SourceGroup.create(dir, null);
	}

	// the named columns of every row, joined by "|"
	private static List<String> col(ResultSet rs, String... names) throws SQLException {
		List<String> l = new ArrayList<>();
		// the passed result set is closed here, so callers can hand in a metadata call inline.
		try (rs) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (String n : names)
					sb.append(sb.length() == 0 ? "" : "|").append(rs.getString(n));
				l.add(sb.toString());
			}
		}
		return l;
	}

	// COLUMN_NAME -> type, size, digits
	private static Map<String, String> columns(DatabaseMetaData md, String catalog, String table) throws SQLException {
		// the TreeMap keeps column names sorted, so a failed comparison prints both maps in the
		// same order.
		Map<String, String> m = new TreeMap<>();
		// a null schema and the column pattern "%" give every column of the table within the given
		// catalog.
		try (ResultSet rs = md.getColumns(catalog, null, table, "%")) {
			while (rs.next())
				m.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE") + "," + rs.getInt("COLUMN_SIZE") + ","
						+ rs.getInt("DECIMAL_DIGITS"));
		}
		return m;
	}

	// product, quoting, catalogs (one per source) and tables by pattern and type
	@Test
	void productCatalogsTables() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			DatabaseMetaData md = c.getMetaData();
			assertEquals("PelveLin", md.getDatabaseProductName());
			assertNotNull(md.getDatabaseProductVersion());
			assertEquals("\"", md.getIdentifierQuoteString());
			// catalogs are the source names, in sorted order.
			assertEquals(List.of("OrderDB", "PartDB"), col(md.getCatalogs(), "TABLE_CAT"));
			assertEquals(6, col(md.getTables(null, null, "%", null), "TABLE_NAME").size());
			assertEquals(List.of("PartDB|PART|TABLE"), col(md.getTables(null, null, "P%", null), "TABLE_CAT",
					"TABLE_NAME", "TABLE_TYPE"));
			// "_" matches any one character, so "n_tion" finds NATION.
			assertEquals(List.of("NATION"), col(md.getTables(null, null, "n_tion", new String[] { "TABLE" }), "TABLE_NAME"));
			List<String> orderTables = col(md.getTables("OrderDB", null, "%", new String[] { "TABLE" }), "TABLE_NAME");
			// the order of tables within a catalog is not asserted, so the names are sorted first.
			orderTables.sort(null);
			assertEquals(List.of("LINEITEM", "NATION", "ORDERS"), orderTables);
			assertTrue(col(md.getTables(null, null, "%", new String[] { "VIEW" }), "TABLE_NAME").isEmpty());
		}
	}

	// columns with their types and sizes as the source database reports them; column patterns
	@Test
	void columns() throws Exception {
		Map<String, String> expected;
		// the expected types and sizes come straight from the order database.
		try (Connection c = DriverManager.getConnection(g.orderUrl, "SA", "")) {
			expected = columns(c.getMetaData(), null, "ORDERS");
		}
		// guards against two empty maps comparing equal.
		assertEquals(5, expected.size());
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			DatabaseMetaData md = c.getMetaData();
			assertEquals(expected, columns(md, "OrderDB", "ORDERS"));
			// the catalog filter excludes ORDERS from PartDB, so nothing comes back.
			assertTrue(columns(md, "PartDB", "ORDERS").isEmpty());
			// the backslash makes "_" literal, so the pattern matches O_COMMENT and O_CUSTKEY
			// only.
			List<String> l = col(md.getColumns(null, null, "ORDERS", "o\\_c%"), "COLUMN_NAME", "ORDINAL_POSITION",
					"IS_NULLABLE");
			l.sort(null);
			assertEquals(List.of("O_COMMENT|5|YES", "O_CUSTKEY|2|YES"), l);
		}
	}

	// primary keys (also composite), the foreign key LINEITEM -> ORDERS, index info
	@Test
	void keys() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			DatabaseMetaData md = c.getMetaData();
			assertEquals(List.of("N_NATIONKEY|1"), col(md.getPrimaryKeys(null, null, "NATION"), "COLUMN_NAME", "KEY_SEQ"));
			// composite key: L_ORDERKEY is part 1 and L_LINENUMBER part 2.
			List<String> pk = col(md.getPrimaryKeys("OrderDB", null, "LINEITEM"), "COLUMN_NAME", "KEY_SEQ");
			pk.sort(null);
			assertEquals(List.of("L_LINENUMBER|2", "L_ORDERKEY|1"), pk);
			assertEquals(List.of("ORDERS|O_ORDERKEY|LINEITEM|L_ORDERKEY|1"), col(md.getImportedKeys(null, null, "LINEITEM"),
					"PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ"));
			// the same foreign key seen from the referenced table.
			assertEquals(List.of("LINEITEM|L_ORDERKEY"), col(md.getExportedKeys(null, null, "ORDERS"), "FKTABLE_NAME",
					"FKCOLUMN_NAME"));
			// isBeforeFirst is false on a result with no rows, so ORDERS imports no key.
			assertFalse(md.getImportedKeys(null, null, "ORDERS").isBeforeFirst());
			assertTrue(md.getImportedKeys(null, null, "LINEITEM").isBeforeFirst());
			List<String> idx = col(md.getIndexInfo(null, null, "LINEITEM", true, true), "COLUMN_NAME", "NON_UNIQUE",
					"ORDINAL_POSITION");
			idx.sort(null);
			assertEquals(List.of("L_LINENUMBER|false|2", "L_ORDERKEY|false|1"), idx);
			assertFalse(md.supportsTransactions());
		}
	}
}
