package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.SourceGroup;

// Connecting through DriverManager, URL/Properties options and the free-version licence limit
class ConnectTest {

	@TempDir
	Path dir;

	// a cross-source count proves the whole schema was loaded and both sources answer
	private static void checkQuery(Connection c) throws SQLException {
		try (Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM LINEITEM L, PART P WHERE L.l_partkey = P.p_partkey")) {
			assertTrue(rs.next());
			// 90 lineitems match a part. This needs LINEITEM from OrderDB and PART from PartDB.
			assertEquals(90, rs.getInt(1));
		}
	}

	private static Properties props(String... kv) {
		Properties p = new Properties();
		// Arguments come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	// plain group: URL options reach the statement, the prefix ignores case, virtual is empty
	@Test
	void plainAndOptions() throws Exception {
		SourceGroup g = SourceGroup.create(dir, null);
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			checkQuery(c);
		}
		// The URL's sort_buffer_size=1000 wins over the Properties' value of 5.
		try (Connection c = DriverManager.getConnection(g.unityUrl + "?sort_buffer_size=1000&join_buffer_size=2000",
				props("sort_buffer_size", "5"))) {
			UnityStatement st = (UnityStatement) c.createStatement();
			assertEquals(1000, st.getSortBufferSize());
			assertEquals(2000, st.getJoinBufferSize());
		}
		// The prefix is written with a capital U to check that it is matched regardless of case.
		try (Connection c = DriverManager.getConnection("jdbc:Unity://" + g.sourcesFile + "?autoconnect=true")) {
			checkQuery(c);
		}
		// DEBUG is a static flag shared by all connections. The finally resets it so other tests
		// stay quiet.
		try (Connection c = DriverManager.getConnection(g.unityUrl + "?debug=true")) {
			assertTrue(UnityDriver.DEBUG);
		} finally {
			UnityDriver.DEBUG = false;
		}
		// "virtual" needs no sources file and loads no databases.
		try (Connection c = DriverManager.getConnection("jdbc:unity://virtual", new Properties())) {
			assertTrue(((UnityConnection) c).getGlobalSchema().getAnnotatedDatabases().isEmpty());
		}
		// A URL for another driver gives null, not an exception, as the JDBC Driver contract
		// requires.
		assertNull(new UnityDriver().connect("jdbc:hsqldb:mem:x", new Properties()));
	}

	// failed connects (bad buffer size, autoconnect to a dead source) must not keep the free slot
	@Test
	void failedConnectReleasesSlot() throws Exception {
		SourceGroup g = SourceGroup.create(dir, null);
		// A buffer size that is not a number is refused at connect time.
		assertThrows(SQLException.class, () -> DriverManager.getConnection(g.unityUrl + "?sort_buffer_size=big"));
		assertThrows(SQLException.class, () -> DriverManager.getConnection(g.unityUrl + "?join_buffer_size=1k"));
		// the sources file may override a database's URL; autoconnect opens every source at once
		Path bad = dir.resolve("bad.xml");
		// ifexists=true keeps HSQLDB from creating the missing database, so PartDB cannot be
		// opened.
		Files.writeString(bad, Files.readString(g.sourcesFile).replace("<SchemaFile>PartDB.xml</SchemaFile>",
				"<SchemaFile>PartDB.xml</SchemaFile><URL>jdbc:hsqldb:mem:nosuchdb;ifexists=true</URL>"));
		// Without autoconnect only the sources a query reads are opened. NATION needs OrderDB
		// alone.
		try (Connection c = DriverManager.getConnection("jdbc:unity://" + bad)) {
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM NATION")) {
				assertTrue(rs.next());
				assertEquals(10, rs.getInt(1));
			}
		}
		// With autoconnect every source is opened at once, so the dead PartDB fails the connect.
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:unity://" + bad + "?autoconnect=1"));
		// This only succeeds if every failed connect above gave back the single free slot.
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			checkQuery(c);
		}
	}

	// encrypted files open with the password as URL parameter or property, not without or with a wrong one
	@Test
	void encrypted() throws Exception {
		SourceGroup g = SourceGroup.create(dir, "pw");
		try (Connection c = DriverManager.getConnection(g.unityUrl + "?password=pw")) {
			checkQuery(c);
		}
		try (Connection c = DriverManager.getConnection(g.unityUrl, props("password", "pw"))) {
			checkQuery(c);
		}
		// a password that is only a default of the Properties counts too
		try (Connection c = DriverManager.getConnection(g.unityUrl, new Properties(props("password", "pw")))) {
			checkQuery(c);
		}
		assertThrows(SQLException.class, () -> DriverManager.getConnection(g.unityUrl));
		// An empty password counts the same as no password.
		assertThrows(SQLException.class, () -> DriverManager.getConnection(g.unityUrl, props("password", "")));
		assertThrows(SQLException.class, () -> DriverManager.getConnection(g.unityUrl + "?password=wrong"));
		try (Connection c = DriverManager.getConnection(g.unityUrl + "?password=pw")) {
			checkQuery(c);
		}
	}

	// free version: one open connection at a time in the JVM, no licence text
	@Test
	void licenceLimit() throws Exception {
		SourceGroup g = SourceGroup.create(dir, null);
		assertTrue(UnityDriver.isFreeVersion());
		assertEquals(1, UnityDriver.getConnectionLimit());
		assertThrows(SQLException.class, () -> new UnityDriver().getLicense());
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			// While c is open, a second connection is refused.
			SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(g.unityUrl));
			assertTrue(e.getMessage().contains("1 connection"), e.getMessage());
			// A virtual connection takes the slot too.
			assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:unity://virtual"));
			checkQuery(c);
		}
		// Closing c frees the slot again.
		try (Connection c = DriverManager.getConnection(g.unityUrl)) {
			checkQuery(c);
		}
	}
}
