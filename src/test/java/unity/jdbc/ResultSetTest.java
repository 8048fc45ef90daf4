/*
 * Checks the driver's JDBC result sets against one shared group of sources built once in a
 * temporary directory. Each test opens its own connection and statement from the group's URL and
 * closes them through try-with-resources. The tests cover cursor moves on forward-only and
 * scroll-insensitive results, conversions between column types in the getters, and the metadata of
 * a join across two sources. The NATION query returns ten rows with keys 0 to 9, so row n carries
 * key n-1 in every cursor check.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.SourceGroup;

// ResultSet navigation, typed getters and UnityResultSetMetaData
class ResultSetTest {

	@TempDir
	static Path dir;
	/**
	 * Shared by every test: only its unityUrl is read, and SourceGroup.rows is used once for the
	 * metadata test.
	 */
	static SourceGroup g;

	@BeforeAll
	static void setUp() throws Exception {
		g = SourceGroup.create(dir, null);
	}

	/**
	 * The ORDER BY makes the key of each row predictable: row 1 has key 0 and row 10 has key 9.
	 */
	private static final String NATIONS = "SELECT n_nationkey, n_name FROM NATION ORDER BY n_nationkey";

	// forward-only: reads every row once; moving back or jumping is refused
	@Test
	void forwardOnly() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(NATIONS)) {
			assertEquals(ResultSet.TYPE_FORWARD_ONLY, rs.getType());
			// Keys start at 0 while getRow is 1-based, so the key is read before n is incremented
			// and the row number after it.
			int n = 0;
			while (rs.next()) {
				assertEquals(n, rs.getInt(1));
				assertEquals(++n, rs.getRow());
				// All six repositioning calls are tried on a live row in the middle of the result,
				// where they must throw rather than return false.
				if (n == 2) {
					assertThrows(SQLException.class, rs::previous);
					assertThrows(SQLException.class, rs::first);
					assertThrows(SQLException.class, () -> rs.absolute(5));
					assertThrows(SQLException.class, () -> rs.relative(1));
					assertThrows(SQLException.class, rs::afterLast);
					assertThrows(SQLException.class, rs::beforeFirst);
				}
			}
			assertEquals(10, n);
			// A second next after the end keeps returning false instead of throwing.
			assertFalse(rs.next());
		}
	}

	// scroll-insensitive: every move, its result and the position tests
	@Test
	void scrollInsensitive() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl);
				Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				ResultSet rs = st.executeQuery(NATIONS)) {
			assertTrue(rs.isBeforeFirst());
			assertEquals(0, rs.getRow());
			assertTrue(rs.last());
			assertEquals(9, rs.getInt(1));
			assertEquals(10, rs.getRow());
			assertTrue(rs.isLast());
			assertTrue(rs.first());
			assertTrue(rs.isFirst());
			assertEquals(0, rs.getInt(1));
			// absolute(5) lands on row 5, which has key 4.
			assertTrue(rs.absolute(5));
			assertEquals(4, rs.getInt(1));
			// A negative absolute counts from the end: -2 on ten rows is row 9, key 8.
			assertTrue(rs.absolute(-2));
			assertEquals(8, rs.getInt(1));
			assertEquals(9, rs.getRow());
			// From row 9, relative(-3) is row 6 (key 5), then relative(2) is row 8 (key 7) and
			// previous is row 7 (key 6).
			assertTrue(rs.relative(-3));
			assertEquals(5, rs.getInt(1));
			assertTrue(rs.relative(2));
			assertEquals(7, rs.getInt(1));
			assertTrue(rs.previous());
			assertEquals(6, rs.getInt(1));
			assertFalse(rs.isFirst() || rs.isLast());
			// absolute(0) puts the cursor before the first row and reports false.
			assertFalse(rs.absolute(0));
			assertTrue(rs.isBeforeFirst());

			// A negative position past the start clamps to before-first, where getRow is 0 and
			// reading a column throws.
			assertFalse(rs.absolute(-15));
			assertTrue(rs.isBeforeFirst());
			assertEquals(0, rs.getRow());
			assertThrows(SQLException.class, () -> rs.getInt(1));
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
			// previous from the first row moves to before-first and returns false.
			assertFalse(rs.previous());
			assertTrue(rs.isBeforeFirst());

			// Row 11 is one past the ten rows, so the cursor ends after the last row.
			assertFalse(rs.absolute(11));
			assertTrue(rs.isAfterLast());
			rs.beforeFirst();
			assertTrue(rs.isBeforeFirst());
			// relative(3) counts from before-first, landing on row 3 (key 2); relative(20) then
			// runs past the end.
			assertTrue(rs.relative(3));
			assertEquals(2, rs.getInt(1));
			assertFalse(rs.relative(20));
			assertTrue(rs.isAfterLast());
			rs.afterLast();
			assertTrue(rs.isAfterLast());
			assertEquals(0, rs.getRow());
			assertTrue(rs.previous());
			assertEquals(9, rs.getInt(1));
			assertTrue(rs.isLast());
			assertFalse(rs.next());
			assertTrue(rs.isAfterLast());
		}
	}

	// getters convert: int from DECIMAL, string from a number, a reader from text, dates (also from SQL text), booleans from numbers and numbers from booleans, NULL and wasNull; bad text is an SQLException
	@Test
	void typedGetters() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT o_orderkey, o_totalprice, o_orderdate, o_comment, o_custkey, '2020-01-05' AS s, TRUE AS t "
						+ "FROM ORDERS WHERE o_orderkey IN (4, 7) ORDER BY o_orderkey")) {
			assertTrue(rs.next());
			assertEquals("4", rs.getString(1));
			// The DECIMAL 14.4 read as an int comes back as 14.
			assertEquals(14, rs.getInt(2));
			assertEquals(14.4, rs.getDouble(2), 1e-9);
			assertEquals(0, new BigDecimal("14.4").compareTo(rs.getBigDecimal("O_TOTALPRICE")));
			assertEquals(Date.valueOf("2020-02-06"), rs.getDate(3));
			// Order 4 has a NULL comment, so getString returns null and wasNull is set until the
			// next getter reads a non-NULL value.
			assertNull(rs.getString(4));
			assertTrue(rs.wasNull());
			assertEquals(4L, rs.getLong(5));
			assertFalse(rs.wasNull());
			assertNull(rs.getString(4));
			// A nonzero number reads as true; order 7's o_custkey reads as false below.
			assertTrue(rs.getBoolean(5));
			assertFalse(rs.wasNull());
			// The text literal '2020-01-05' in column s converts to a Date, but reading the same
			// text as an int throws.
			assertEquals(Date.valueOf("2020-01-05"), rs.getDate("s"));
			assertEquals(1, rs.getInt("t"));
			assertEquals(1.0, rs.getDouble("t"));
			assertThrows(SQLException.class, () -> rs.getInt("s"));
			assertTrue(rs.next());
			assertFalse(rs.getBoolean("o_custkey"));
			assertEquals("order 7", rs.getString("o_Comment"));
			assertEquals('o', rs.getCharacterStream(4).read());
			assertEquals(4, rs.findColumn("O_COMMENT"));
			// Column lookup ignores case and accepts a leading space.
			assertEquals(2, rs.findColumn(" o_totalprice"));
			assertThrows(SQLException.class, () -> rs.findColumn("o_nothing"));
			assertFalse(rs.next());
		}
	}

	// metadata of a join across sources: count, names and aliases, types, tables; an aliased expression has no base column
	@Test
	void metaData() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT o.o_orderkey AS k, o_totalprice, p_name, o_orderdate, o.o_orderkey + 1 AS k1 "
						+ "FROM ORDERS o, PART WHERE o.o_orderkey = p_partkey")) {
			ResultSetMetaData md = rs.getMetaData();
			assertEquals(5, md.getColumnCount());
			assertTrue("k".equalsIgnoreCase(md.getColumnLabel(1)));
			assertTrue("o_orderkey".equalsIgnoreCase(md.getColumnName(1)));
			assertTrue("p_name".equalsIgnoreCase(md.getColumnName(3)));
			assertEquals(Types.INTEGER, md.getColumnType(1));
			assertEquals(Types.DECIMAL, md.getColumnType(2));
			assertEquals(2, md.getScale(2));
			assertEquals(Types.VARCHAR, md.getColumnType(3));
			assertEquals(Types.DATE, md.getColumnType(4));
			// A column of an aliased table reports the alias as its table, while PART, having no
			// alias, reports its own name.
			assertTrue("o".equalsIgnoreCase(md.getTableName(2)));
			assertTrue("part".equalsIgnoreCase(md.getTableName(3)));
			assertEquals("", md.getSchemaName(3));
			assertEquals("PUBLIC", md.getCatalogName(3));
			// An aliased expression reports its alias as its column name.
			assertTrue("k1".equalsIgnoreCase(md.getColumnName(5)));
			assertEquals("", md.getTableName(5));
			assertEquals(20, SourceGroup.rows(rs).size());
		}
	}
}
