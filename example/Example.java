import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The driver's short example: two HSQLDB databases, described by example/sources.xml, queried as
 * one. Run from the project root (see README.md).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The two source databases live in this JVM; sources.xml and its schema files describe them.
		try (Connection orders = DriverManager.getConnection("jdbc:hsqldb:mem:exampleorders", "SA", "");
				Connection parts = DriverManager.getConnection("jdbc:hsqldb:mem:exampleparts", "SA", "")) {
			// Both tables are created and filled through the source connections, which the outer
			// try keeps open until the Unity query below has finished.
			orders.createStatement().execute("CREATE TABLE NATION (n_nationkey INT PRIMARY KEY, n_name VARCHAR(25), n_regionkey INT)");
			parts.createStatement().execute("CREATE TABLE REGION (r_regionkey INT PRIMARY KEY, r_name VARCHAR(25))");
			insert(orders, "INSERT INTO NATION VALUES (?, ?, ?)", new Object[][] { { 1, "CANADA", 1 }, { 2, "FRANCE", 2 }, { 3, "JAPAN", 3 } });
			insert(parts, "INSERT INTO REGION VALUES (?, ?)", new Object[][] { { 1, "AMERICA" }, { 2, "EUROPE" }, { 3, "ASIA" } });

			// OrderDB and PartDB are the names the query uses for the two databases; they are
			// resolved through sources.xml.
			try (Connection con = DriverManager.getConnection("jdbc:unity://example/sources.xml");
					Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("SELECT N.n_name, R.r_name FROM OrderDB.NATION N, PartDB.REGION R "
							+ "WHERE N.n_regionkey = R.r_regionkey ORDER BY N.n_name")) {
				// With the rows above, this prints "CANADA is in AMERICA", then FRANCE/EUROPE and
				// JAPAN/ASIA, in nation name order.
				while (rs.next())
					System.out.println(rs.getString(1) + " is in " + rs.getString(2));
			}
		}
	}

	/**
	 * Runs one executeUpdate per row. Each row must hold exactly as many values as the statement
	 * has placeholders, in placeholder order.
	 */
	private static void insert(Connection con, String sql, Object[][] rows) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (Object[] row : rows) {
				// JDBC parameters start at 1, so row[0] binds the first placeholder.
				for (int i = 0; i < row.length; i++)
					ps.setObject(i + 1, row[i]);
				ps.executeUpdate();
			}
		}
	}
}
