package unity.parser;

import java.nio.file.*;
import java.sql.*;
import org.junit.jupiter.api.Test;
import unity.SourceGroup;
import unity.annotation.GlobalSchema;
import unity.jdbc.UnityConnection;
import unity.query.*;

public class GlobalParserScratchTest {
	@Test
	void scratch() throws Exception {
		Path dir = Files.createTempDirectory("gps");
		SourceGroup g = SourceGroup.create(dir, null);
		GlobalSchema gs;
		try (Connection con = DriverManager.getConnection(g.unityUrl)) {
			gs = ((UnityConnection) con).getGlobalSchema();
			for (String q : new String[]{"SELECT n_name FROM NATION WHERE EXISTS (SELECT * FROM ORDERS WHERE o_custkey = n_nationkey)",
				"SELECT n_name FROM NATION n WHERE NOT EXISTS (SELECT o_orderkey FROM ORDERS o WHERE o.o_custkey = n_nationkey AND o_totalprice > 10)"}) {
				try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(q)) { System.out.println("U: " + SourceGroup.rows(rs)); }
				try (Connection c = SourceGroup.combined(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(q)) { System.out.println("H: " + SourceGroup.rows(rs)); }
			}
		}
		for (String sql : Files.readAllLines(Paths.get("/tmp/gps.sql"))) {
			if (sql.isBlank()) continue;
			System.out.println("=== " + sql);
			try {
				if (sql.startsWith("U ")) {
					GlobalUpdate gu = new GlobalParser(false, true).parseUpdate(sql.substring(2), gs);
					System.out.println("type=" + gu.getType() + " sql=" + gu.generateSQL());
					System.out.print(gu.getPlan().getLogicalQueryTree());
				} else {
					GlobalQuery gq = new GlobalParser(false, true).parse(sql, gs);
					System.out.print(gq.getLogicalQueryTree());
					for (SubQuery sq : gq.getSubQueries()) System.out.println("SQ: " + sq.getLogicalQueryTree().getRoot().generateSQL());
				}
			} catch (Throwable t) { System.out.println("ERR " + t); }
		}
	}
}
