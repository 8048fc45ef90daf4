package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unity.query.QueryCheck.rows;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

// ORDER BY computed locally by MergeSort, beyond its memory (sorted runs on disk)
class SortTest extends QueryCheck {

	private static int runFiles() {
		File[] f = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("sort_run"));
		return f == null ? 0 : f.length;
	}

	// local ORDER BY keys: a column not selected, an alias of an expression (also of a number, no position), an aggregate, DISTINCT
	@Test
	void localSortKeys() throws Exception {
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			for (String sql : new String[] {
					"SELECT n_name FROM NATION, SUPPLIER WHERE n_nationkey = s_nationkey ORDER BY s_suppkey DESC",
					"SELECT n_name AS nm, s_suppkey * 2 AS dbl FROM NATION, SUPPLIER WHERE n_nationkey = s_nationkey ORDER BY dbl DESC",
					"SELECT s_name, COUNT(*) AS cnt FROM ORDERS, SUPPLIER WHERE o_custkey = s_suppkey GROUP BY s_name ORDER BY cnt, s_name DESC",
					"SELECT DISTINCT r_name FROM NATION, REGION WHERE n_regionkey = r_regionkey ORDER BY r_name DESC",
					"SELECT s_suppkey, n_name, 1 AS one FROM NATION, SUPPLIER WHERE n_nationkey = s_nationkey ORDER BY one, n_name DESC" })
				QueryCheck.sameOrdered(c, hsql, sql);
		}
	}

	// 9000 joined rows (over 1 MB, the least sort memory) sorted on three keys: runs written, merged, deleted
	@Test
	void beyondSortMemory() throws Exception {
		String sql = "SELECT l_orderkey, l_linenumber, p_name, r_name FROM LINEITEM, PART, REGION "
				+ "ORDER BY p_name DESC, l_orderkey, l_linenumber, r_name";
		List<List<String>> expected = rows(hsql, sql);
		assertEquals(9000, expected.size());
		for (String size : new String[] { "1", "100000000" }) {
			int before = runFiles();
			try (Connection c = DriverManager.getConnection(g.unityUrl + "?sort_buffer_size=" + size);
					Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
				// the runs exist while the rows are read
				int runs = -1;
				List<List<String>> actual = new ArrayList<>();
				while (rs.next()) {
					if (runs < 0)
						runs = runFiles() - before;
					List<String> row = new ArrayList<>();
					for (int i = 1; i <= 4; i++)
						row.add(rs.getObject(i) instanceof Number ? String.valueOf(rs.getDouble(i)) : rs.getString(i));
					actual.add(row);
				}
				if (size.equals("1"))
					assertTrue(runs > 0, "no sorted runs written");
				else
					assertEquals(0, runs, "runs written with memory enough");
				assertEquals(expected, actual);
			}
			assertEquals(before, runFiles(), "runs left after close");
		}
	}
}
