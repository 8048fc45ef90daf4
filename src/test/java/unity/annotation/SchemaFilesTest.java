/*
 * Checks that schemas written by the annotation classes come back through the Unity driver the
 * same as a fresh extraction, and that extraction and name lookups behave as the driver's parser
 * needs. Each test builds a SourceGroup or its own in-memory HSQLDB database, then compares either
 * a text description of a GlobalSchema or single lookups. The description from describe and key is
 * the common yardstick: two schemas match when every field, key, foreign key and join prints the
 * same.
 */
package unity.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelvelin.sourcebuilder.AnnotatedExtractor;

import unity.SourceGroup;
import unity.jdbc.UnityConnection;

// Sources and schema files written by unity.annotation are read back by the driver unchanged
class SchemaFilesTest {

	@TempDir
	Path dir;

	// everything the optimiser, parser and source builder read of a schema, as text
	private static String describe(GlobalSchema gs) {
		// Any link that points the wrong way shows up as a textual difference: ORPHAN marks a
		// field whose parent is not the table listing it, and UNPAIRED a join whose reverse's
		// reverse is not itself.
		StringBuilder b = new StringBuilder();
		for (Object o : gs.getAnnotatedDatabases()) {
			SourceDatabase db = (SourceDatabase) o;
			b.append("DB ").append(db.getDatabaseName()).append(' ').append(db.getSchemaFile()).append(' ')
					.append(db.getURL()).append(' ').append(db.getJavaDriverClassName()).append(' ')
					.append(db.getUserId()).append(' ').append(db.getPassword()).append(' ')
					.append(db.getDatabaseProductName()).append(' ').append(db.getDelimitChar()).append('\n');
			for (SourceTable t : db.getSourceTables()) {
				b.append(" T ").append(t.getFullName()).append(" rows=").append(t.getNumTuples()).append('\n');
				for (SourceField f : t.getSourceFields())
					b.append("  F ").append(f.getColumnName()).append(' ').append(f.getDataType()).append(' ')
							.append(f.getDataTypeName()).append(' ').append(f.getColumnSize()).append(' ')
							.append(f.getDecimalDigits()).append(' ').append(f.getNullable()).append(' ')
							.append(f.getOrdinalPosition()).append(" distinct=").append(f.getNumDistinctValues())
							.append(f.getParentTable() == t ? "" : " ORPHAN").append('\n');
				b.append("  PK ").append(key(t.getPrimaryKey())).append('\n');
				// The target prints both as the stored name and as the resolved table's full name,
				// so an unresolved link shows as null.
				for (SourceForeignKey fk : t.getForeignKeys())
					b.append("  FK ").append(key(fk)).append(" -> ").append(fk.getToTableName()).append(' ')
							.append(fk.getToSourceTable() == null ? null : fk.getToSourceTable().getFullName())
							.append(fk.getFieldNames()).append(key(fk.getToKey())).append('\n');
				if (t instanceof AnnotatedSourceTable)
					for (AnnotatedSourceJoin j : ((AnnotatedSourceTable) t).getJoins())
						b.append("  J ").append(j.getDescription()).append(' ').append(j.getJoinType()).append(' ')
								.append(key(j.getFromKey())).append(key(j.getToKey()))
								.append(j.getReverseJoin().getReverseJoin() == j ? "" : " UNPAIRED").append('\n');
			}
		}
		return b.toString();
	}

	/**
	 * Prints a key as its name followed by TABLE.COLUMN entries, for example a name then
	 * [LINEITEM.L_ORDERKEY, LINEITEM.L_LINENUMBER]; a missing key prints "none" and a missing
	 * field "null".
	 */
	private static String key(SourceKey k) {
		if (k == null)
			return "none";
		List<String> names = new ArrayList<>();
		for (SourceField f : k.getFields())
			names.add(f == null ? "null" : f.getParentTable().getTableName() + "." + f.getColumnName());
		return k.getName() + names;
	}

	/**
	 * Builds the expected schema with the same extractor arguments SourceGroup uses, but without
	 * writing files.
	 */
	private static GlobalSchema extracted(SourceGroup g) throws Exception {
		GlobalSchema gs = new GlobalSchema();
		String[][] dbs = { { "OrderDB", g.orderUrl }, { "PartDB", g.partUrl } };
		for (String[] d : dbs) {
			AnnotatedSourceDatabase db = new AnnotatedExtractor().extract("org.hsqldb.jdbc.JDBCDriver", d[1], "SA", "",
					null, d[0], null, "%", null, null, 2);
			// Matches the schema file name SourceGroup records, so the DB lines of both
			// descriptions agree.
			db.setSchemaFile(d[0] + ".xml");
			gs.addDatabase(db);
		}
		// Resolves foreign-key targets and joins, so the FK and J lines can be compared with the
		// loaded schema.
		gs.linkForeignKeysAndJoinsAll();
		return gs;
	}

	/**
	 * The password property is set only when one is given; the schema is taken out before the try
	 * closes the connection.
	 */
	private static GlobalSchema loaded(SourceGroup g, String password) throws Exception {
		Properties p = new Properties();
		if (password != null)
			p.setProperty("password", password);
		try (Connection c = DriverManager.getConnection(g.unityUrl, p)) {
			return c.unwrap(UnityConnection.class).getGlobalSchema();
		}
	}

	// the files of a group, plain and encrypted, load through the driver into the extracted schema
	@Test
	void roundTrip() throws Exception {
		// Runs once plain and once encrypted, each in its own folder, because SourceGroup always
		// writes sources.xml and the schema files under fixed names.
		for (String password : new String[] { null, "pw" }) {
			Path d = Files.createDirectory(dir.resolve(password == null ? "plain" : "enc"));
			SourceGroup g = SourceGroup.create(d, password);
			String expected = describe(extracted(g));
			GlobalSchema gs = loaded(g, password);
			assertEquals(expected, describe(gs));
			// the content is really there: keys, joins both ways and statistics
			SourceTable li = gs.getDB("OrderDB").getTable("LINEITEM");
			assertEquals(90, li.getNumTuples());
			assertEquals(2, li.getPrimaryKey().getFields().size());
			assertSame(gs.getDB("OrderDB").getTable("ORDERS"), li.getForeignKeys().get(0).getToSourceTable());
			// LINEITEM's one foreign key to ORDERS gives one join on each side, which the next
			// line checks from the ORDERS end.
			assertEquals(1, ((AnnotatedSourceTable) li).getJoins().size());
			assertEquals(1, ((AnnotatedSourceTable) gs.getDB("OrderDB").getTable("ORDERS")).getJoins().size());
			// L_ORDERKEY is i / 3 for i from 0 to 89, giving the 30 values 0 to 29.
			assertEquals(30, li.getField("L_ORDERKEY").getNumDistinctValues());
			if (password == null) {
				// writing what was read gives the same files
				assertEquals(Files.readString(g.sourcesFile), gs.exportSources());
				assertEquals(Files.readString(d.resolve("PartDB.xml")), gs.getDB("PartDB").toXML());
				// and a password read back keeps its spaces
				gs.getDB("PartDB").setPassword(" p w ");
				assertEquals(" p w ", gs.importSchema(new java.io.ByteArrayInputStream(
						gs.getDB("PartDB").toXML().getBytes(java.nio.charset.StandardCharsets.UTF_8))).getPassword());
			} else
				assertFalse(Files.readString(g.sourcesFile, java.nio.charset.StandardCharsets.ISO_8859_1).contains("OrderDB"));
		}
	}

	// extraction from several schemas: foreign keys name the schema of the referenced table; a table
	// of schema PUBLIC gets only its own fields; two keys to one table stay two keys, each with its rules;
	// a composite primary key has the name the database gives
	@Test
	void schemas() throws Exception {
		String url = "jdbc:hsqldb:mem:schemas";
		try (Connection c = DriverManager.getConnection(url, "SA", ""); java.sql.Statement st = c.createStatement()) {
			st.execute("CREATE SCHEMA S1");
			st.execute("CREATE SCHEMA S2");
			st.execute("CREATE TABLE S1.T (id INT PRIMARY KEY)");
			st.execute("CREATE TABLE S2.T (id INT PRIMARY KEY)");
			st.execute("CREATE TABLE S2.R (x INT REFERENCES S1.T(id) ON DELETE CASCADE, x2 INT REFERENCES S1.T(id))");
			st.execute("CREATE TABLE P (y INT REFERENCES S2.T(id))");
			st.execute("CREATE TABLE S1.P (z INT, z2 INT, CONSTRAINT P_KEY PRIMARY KEY (z, z2))");
		}
		AnnotatedSourceDatabase db = new AnnotatedExtractor().extract("org.hsqldb.jdbc.JDBCDriver", url, "SA", "",
				null, "DB", null, "%", null, null, 0);
		// Both columns of S2.R reference S1.T; they must stay two keys, and the first is the one
		// declared ON DELETE CASCADE.
		assertEquals(2, db.getTable("S2.R").getForeignKeys().size());
		SourceForeignKey fk = db.getTable("S2.R").getForeignKeys().get(0);
		assertEquals("\"PUBLIC\".\"S1\".\"T\"", fk.getToTableName());
		assertSame(db.getTable("S1.T"), fk.getToSourceTable());
		assertEquals(java.sql.DatabaseMetaData.importedKeyCascade, fk.getDeleteRule());
		// P was created without a schema, so it lives in PUBLIC; S1.P, with two fields, shares its
		// table name, and the field count of 1 shows the two are not merged.
		SourceTable p = db.getTable("PUBLIC.P");
		assertEquals("\"PUBLIC\".\"S2\".\"T\"", p.getForeignKeys().get(0).getToTableName());
		assertEquals(1, p.getNumFields());
		assertEquals("P_KEY", db.getTable("S1.P").getPrimaryKey().getName());
	}

	// lookups as the parser makes them: names compared ignoring case and delimiters, databases first
	@Test
	void lookups() throws Exception {
		// Loads the plain group straight into the temp folder; name matching ignores case and
		// double quotes.
		GlobalSchema gs = loaded(SourceGroup.create(dir, null), null);
		AnnotatedSourceDatabase order = gs.getDB("orderdb");
		assertSame(order, gs.getDB("\"OrderDB\""));
		assertNull(gs.getDB("nosuch"));
		SourceTable li = order.getTable("lineitem");
		assertSame(li, order.getTable("\"LINEITEM\""));
		assertNull(order.getTable("part"));
		assertSame(li.getField("L_ORDERKEY"), li.getField("l_orderkey"));
		assertSame(li.getField("L_ORDERKEY"), li.getField("\"l_OrderKey\""));
		assertNull(li.getField("o_orderkey"));
		assertEquals(List.of(li), gs.findTable("OrderDB.lineitem"));
		assertEquals(List.of(li), gs.findTable("\"LINEITEM\""));
		// A database qualifier limits the search: LINEITEM is only in OrderDB, so asking in PartDB
		// finds nothing.
		assertEquals(List.of(), gs.findTable("PartDB.lineitem"));
		assertTrue(gs.tableExists("partdb", "Part"));
		assertFalse(gs.tableExists("OrderDB", "Part"));
		// Only PART has a p_name column, so exactly one field is found across both databases.
		assertEquals(1, gs.findField("p_name").size());
	}
}
