package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.SourceGroup;

// UnityDataSource plain, pooled and through a JNDI reference
class DataSourceTest {

	@TempDir
	Path dir;

	private static int nations(Connection c) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM NATION")) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	// plain getConnection: the default empty password means plain files; a set password decrypts
	@Test
	void plain() throws Exception {
		UnityDataSource ds = new UnityDataSource();
		// This group gets its own subdirectory because the encrypted group is created in dir
		// itself.
		ds.setUrl(SourceGroup.create(Files.createDirectory(dir.resolve("plain")), null).unityUrl);
		try (Connection c = ds.getConnection()) {
			assertEquals(10, nations(c));
		}
		// a user's password does not stop plain files from loading
		try (Connection c = ds.getConnection("SA", "secret")) {
			assertEquals(10, nations(c));
		}
		UnityDataSource enc = new UnityDataSource();
		enc.setUrl(SourceGroup.create(dir, "pw").unityUrl);
		// The data source has no password set, so the encrypted files cannot be read.
		assertThrows(SQLException.class, () -> enc.getConnection());
		// a password given to one call decrypts for that call only
		try (Connection c = enc.getConnection("SA", "pw")) {
			assertEquals(10, nations(c));
		}
		// The password given to the earlier call was not stored on the data source.
		assertThrows(SQLException.class, () -> enc.getConnection());
		enc.setPassword("pw");
		try (Connection c = enc.getConnection()) {
			assertEquals(10, nations(c));
		}
	}

	// pooled: closing the handle fires connectionClosed and keeps the physical connection for a new handle
	@Test
	void pooled() throws Exception {
		UnityDataSource ds = new UnityDataSource();
		ds.setUrl(SourceGroup.create(dir, null).unityUrl);
		List<String> events = new ArrayList<>();
		PooledConnection pc = ds.getPooledConnection();
		try {
			pc.addConnectionEventListener(new ConnectionEventListener() {
				public void connectionClosed(ConnectionEvent e) {
					events.add("closed");
					assertTrue(e.getSource() == pc);
				}

				public void connectionErrorOccurred(ConnectionEvent e) {
					events.add("error");
				}
			});
			Connection h = pc.getConnection();
			assertEquals(10, nations(h));
			h.close();
			// A second close of the handle is a no-op: it fires no second event.
			h.close();
			assertEquals(List.of("closed"), events);
			assertTrue(h.isClosed());
			assertThrows(SQLException.class, () -> h.createStatement());
			// the physical connection still holds the only free slot
			assertThrows(SQLException.class, () -> ds.getConnection());
			// The same physical connection gives out a fresh, working handle.
			Connection h2 = pc.getConnection();
			assertEquals(10, nations(h2));
		} finally {
			// Closing the pooled connection releases the slot, so the plain getConnection below
			// can succeed.
			pc.close();
		}
		try (Connection c = ds.getConnection()) {
			assertEquals(10, nations(c));
		}
	}

	// JNDI: the reference rebuilds a data source with the same URL, password and options
	@Test
	void jndiReference() throws Exception {
		UnityDataSource ds = new UnityDataSource();
		ds.setUrl(SourceGroup.create(dir, "pw").unityUrl);
		ds.setPassword("pw");
		// The cache option must travel through the Reference and come back as the property
		// "cache".
		ds.setCache("true");
		Reference ref = ds.getReference();
		UnityDataSourceFactory f = new UnityDataSourceFactory();
		DataSource back = (DataSource) f.getObjectInstance(ref, null, null, null);
		try (Connection c = back.getConnection()) {
			assertEquals(10, nations(c));
			assertEquals("true", c.unwrap(UnityConnection.class).getProperty("cache"));
		}
		// Objects that are not a Reference to a UnityDataSource give null, as the JNDI
		// ObjectFactory contract requires.
		assertNull(f.getObjectInstance("not a reference", null, null, null));
		assertNull(f.getObjectInstance(new Reference("java.lang.String"), null, null, null));
	}
}
