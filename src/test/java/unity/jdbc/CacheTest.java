package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.SourceGroup;

// The query cache (property cache=true), LIMIT from a cached full result, invalidation by updates
class CacheTest {

	@TempDir
	Path dir;

	private static List<List<String>> rows(Connection c, String sql) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return SourceGroup.rows(rs);
		}
	}

	// changes a name in the source database itself, behind Unity's back
	private static void rename(String url, int key, String name) throws SQLException {
		change(url, "UPDATE NATION SET n_name = ? WHERE n_nationkey = ?", name, key);
	}

	private static void change(String url, String sql, String name, int key) throws SQLException {
		try (Connection c = DriverManager.getConnection(url, "SA", ""); PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, name);
			ps.setInt(2, key);
			assertEquals(1, ps.executeUpdate());
		}
	}

	@Test
	void cache() throws Exception {
		SourceGroup g = SourceGroup.create(dir, null);
		Properties p = new Properties();
		p.setProperty("cache", "true");
		try (Connection c = DriverManager.getConnection(g.unityUrl, p)) {
			String one = "SELECT n_name FROM NATION WHERE n_nationkey = 3";
			String all = "SELECT n_nationkey, n_name FROM NATION ORDER BY n_nationkey";
			String names = "SELECT n_name FROM NATION ORDER BY n_nationkey";
			String part = "SELECT p_name FROM PART WHERE p_partkey = 1";
			// NATION read only in a subquery or a derived table
			String sub = "SELECT r_name FROM REGION WHERE r_regionkey IN (SELECT n_regionkey FROM NATION WHERE n_name = 'unity5')";
			String derived = "SELECT * FROM (SELECT n_name FROM NATION WHERE n_nationkey = 5) t";
			// a LIMIT that is not the query's own (here in a derived table) does not cut the cached result
			String limited = "SELECT n_name, r_name FROM (SELECT n_name FROM NATION ORDER BY n_nationkey LIMIT 3) t, REGION";
			assertEquals(15, rows(c, limited).size());
			assertEquals(15, rows(c, limited).size());
			assertEquals(List.of(), rows(c, sub));
			assertEquals(List.of(List.of("NATION5")), rows(c, derived));
			assertEquals(List.of(List.of("NATION3")), rows(c, one));
			assertEquals(10, rows(c, all).size());
			// LIMIT 1, 2 is not read as a count of zero rows from the cached full result
			assertEquals(List.of(List.of("1.0", "NATION1"), List.of("2.0", "NATION2")), rows(c, all + " LIMIT 1, 2"));
			assertEquals(List.of(List.of("NATION1"), List.of("NATION2")), rows(c, names + " LIMIT 2 OFFSET 1"));
			assertEquals(List.of(List.of("part b")), rows(c, part));
			rename(g.orderUrl, 3, "changed3");
			rename(g.orderUrl, 4, "changed4");
			rename(g.orderUrl, 1, "changed1");
			change(g.partUrl, "UPDATE PART SET p_name = ? WHERE p_partkey = ?", "changedpart", 1);
			// a repeated query (with or without LIMIT) is answered from the cache: the source's change is not seen
			assertEquals(List.of(List.of("NATION1"), List.of("NATION2")), rows(c, names + " LIMIT 2 OFFSET 1"));
			assertEquals(List.of(List.of("NATION3")), rows(c, one));
			// a LIMIT query is cut from the cached full result
			assertEquals(List.of(List.of("3.0", "NATION3"), List.of("4.0", "NATION4")), rows(c, all + " LIMIT 2 OFFSET 3"));
			// an update through Unity drops every entry that read NATION (also in a subquery or derived table)
			try (Statement st = c.createStatement()) {
				assertEquals(1, st.executeUpdate("UPDATE NATION SET n_name = 'unity5' WHERE n_nationkey = 5"));
			}
			assertEquals(List.of(List.of("changed3")), rows(c, one));
			assertEquals(List.of(List.of("REGION0")), rows(c, sub));
			assertEquals(List.of(List.of("unity5")), rows(c, derived));
			assertEquals(List.of(List.of("changed1"), List.of("NATION2")), rows(c, names + " LIMIT 2 OFFSET 1"));
			// entries that read only other tables stay
			assertEquals(List.of(List.of("part b")), rows(c, part));
			assertEquals(List.of(List.of("changed3"), List.of("changed4"), List.of("unity5")),
					rows(c, "SELECT n_name FROM NATION WHERE n_nationkey BETWEEN 3 AND 5 ORDER BY n_nationkey"));
			assertEquals(List.of(List.of("4.0", "changed4"), List.of("5.0", "unity5")), rows(c, all + " LIMIT 2 OFFSET 4"));
		}
	}

	// a caching rule of the sources file sets how long results that read its table stay cached
	@Test
	void cachingRuleExpiry() throws Exception {
		SourceGroup g = SourceGroup.create(dir, null);
		Files.writeString(g.sourcesFile, Files.readString(g.sourcesFile).replace("</Sources>",
				"<CachingRules><CachingRule><TableName>nation</TableName><Time>1000</Time></CachingRule></CachingRules></Sources>"));
		Properties p = new Properties();
		p.setProperty("cache", "true");
		try (Connection c = DriverManager.getConnection(g.unityUrl, p)) {
			String nation = "SELECT n_name FROM NATION WHERE n_nationkey = 2";
			String part = "SELECT p_name FROM PART WHERE p_partkey = 2";
			assertEquals(List.of(List.of("NATION2")), rows(c, nation));
			assertEquals(List.of(List.of("part c")), rows(c, part));
			rename(g.orderUrl, 2, "changed2");
			change(g.partUrl, "UPDATE PART SET p_name = ? WHERE p_partkey = ?", "changedpart", 2);
			assertEquals(List.of(List.of("NATION2")), rows(c, nation));
			Thread.sleep(1600);
			assertEquals(List.of(List.of("changed2")), rows(c, nation));
			assertEquals(List.of(List.of("part c")), rows(c, part));
		}
	}
}
