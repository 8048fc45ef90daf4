package com.pelvelin.sourcebuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.io.FileManager;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.util.EncryptDecrypt;

/**
 * Table model of the source builder: holds the connection to the source group, the rows of the
 * last query, and rewrites the group's files when a source, table or field is removed.
 */
public class MyDataModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private UnityConnection con;
	private String url;
	private String[] columnNames = new String[0];
	private ArrayList<Object[]> rows = new ArrayList<Object[]>();
	private int sortedColumn = -1;
	private boolean ascending;

	/**
	 * Connects to the source group named by a Unity URL.
	 * 
	 * @param url the URL, with its debug and password parameters
	 * @throws SQLException if the group cannot be opened
	 */
	public void makeDBConnection(String url) throws SQLException {
		this.url = url;
		// The URL must be handled by the Unity driver; a connection from any other driver fails
		// this cast.
		con = (UnityConnection) DriverManager.getConnection(url);
	}

	public void close() throws SQLException {
		if (con != null)
			con.close();
		// Null marks "not connected" for getSchema and for the query and update methods.
		con = null;
	}

	/**
	 * Closes the connection, ignoring a failure, as the program exits.
	 */
	public void closeDBConnection() {
		try {
			close();
		} catch (SQLException e) {
			UnityDriver.debugException(e);
		}
	}

	/**
	 * Returns the global schema of the connected group, or null when not connected.
	 * 
	 * @return the schema
	 */
	public GlobalSchema getSchema() {
		return con == null ? null : con.getGlobalSchema();
	}

	/**
	 * Returns the source databases of the connected group, or null when not connected.
	 * 
	 * @return the databases
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<AnnotatedSourceDatabase> getDatabases() {
		GlobalSchema gs = getSchema();
		return gs == null ? null : gs.getAnnotatedDatabases();
	}

	/**
	 * Runs a query and shows its rows; errors are written to the message box. Reading stops
	 * when the user stops the query.
	 */
	public void doQuery(String query, long startTime, JTextPane box, SourceBuilder sb) {
		if (con == null) {
			SourceBuilder.append(box, "Not connected to a source group.\n");
			return;
		}
		// These start empty, so a failed query still replaces the table and clears the previous
		// rows.
		String[] names = new String[0];
		ArrayList<Object[]> data = new ArrayList<Object[]>();
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			ResultSetMetaData md = rs.getMetaData();
			names = new String[md.getColumnCount()];
			for (int i = 0; i < names.length; i++)
				names[i] = md.getColumnLabel(i + 1);
			// isExecuting is checked before each next(), so a stop takes effect between rows. The
			// rows read so far are kept and shown.
			while (sb.isExecuting() && rs.next()) {
				Object[] row = new Object[names.length];
				for (int i = 0; i < names.length; i++)
					row[i] = rs.getObject(i + 1);
				data.add(row);
			}
			if (!sb.isExecuting())
				SourceBuilder.append(box, "User stopped query.\n");
		} catch (SQLException e) {
			SourceBuilder.append(box, e.getMessage() + "\n");
		}
		// Called on success, stop and error alike, so the table always reflects this query.
		setData(names, data);
	}

	/**
	 * Runs an update and writes its row count or error to the message box.
	 */
	public void doExecuteUpdate(String query, long startTime, JTextPane box) {
		if (con == null) {
			SourceBuilder.append(box, "Not connected to a source group.\n");
			return;
		}
		try (Statement stmt = con.createStatement()) {
			int count = stmt.executeUpdate(query);
			SourceBuilder.append(box, "Rows affected: " + count + "\n");
		} catch (SQLException e) {
			SourceBuilder.append(box, e.getMessage() + "\n");
		}
	}

	private void setData(String[] names, ArrayList<Object[]> data) {
		// The model fields change only on the event thread. The structure event clears the sort,
		// because the columns may differ.
		Runnable swap = () -> {
			columnNames = names;
			rows = data;
			sortedColumn = -1;
			fireTableStructureChanged();
		};
		// The caller reads the row count as soon as this returns, so the swap waits for the
		// event thread.
		try {
			// invokeAndWait throws an Error when called from the event thread, so that case runs
			// the swap directly.
			if (SwingUtilities.isEventDispatchThread())
				swap.run();
			else
				SwingUtilities.invokeAndWait(swap);
		} catch (Exception e) {
			UnityDriver.debugException(e);
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	public Object getValueAt(int row, int col) {
		return rows.get(row)[col];
	}

	/**
	 * Sorts the rows on a column, ascending first and descending when sorted again. Nulls come
	 * first.
	 * 
	 * @param col the model column
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortColumn(int col) {
		// Sorting the same column again flips the order; a new column starts ascending. Column 2,
		// column 2, then column 3 gives ascending, descending, ascending.
		ascending = col == sortedColumn ? !ascending : true;
		sortedColumn = col;
		Comparator<Object[]> cmp = (a, b) -> {
			Object x = a[col], y = b[col];
			// Nulls sort first when ascending. The reversed comparator puts them last when
			// descending.
			if (x == null || y == null)
				return x == null ? (y == null ? 0 : -1) : 1;
			// Values of the same Comparable class use their natural order, so Integer 9 comes
			// before 10. Mixed or non-Comparable values compare as text, where "10" comes before
			// "9".
			if (x.getClass() == y.getClass() && x instanceof Comparable)
				return ((Comparable) x).compareTo(y);
			return x.toString().compareTo(y.toString());
		};
		// Collections.sort is stable, so rows with equal values keep their previous relative
		// order.
		Collections.sort(rows, ascending ? cmp : cmp.reversed());
		fireTableDataChanged();
	}

	/**
	 * Writes a sources file that lists no database.
	 * 
	 * @param fileName the sources file
	 * @param password the password to encrypt it with, or null
	 * @throws IOException if it cannot be written
	 */
	public void createEmptySourceGroup(String fileName, String password) throws IOException {
		// A new GlobalSchema exports a sources file that lists no database.
		writeFile(fileName, new GlobalSchema().exportSources(), password);
	}

	/**
	 * Removes a source database from the group's sources file; an unknown name is ignored.
	 * 
	 * @param db the database name
	 * @throws IOException if the file cannot be written
	 */
	public void removeDatabase(String db) throws IOException {
		GlobalSchema gs = getSchema();
		// The file is rewritten only when a database was actually removed. The group's own
		// password is used, so an encrypted group stays encrypted.
		if (gs != null && gs.removeDatabase(db))
			writeFile(UnityDriver.getURLFilePath(gs.getSourcesURL()), gs.exportSources(), getPassword());
	}

	/**
	 * Removes a table from its database's schema file.
	 */
	public void removeTable(String db, String table) throws IOException {
		AnnotatedSourceDatabase adb = getDatabase(db);
		if (adb != null && adb.removeTable(table))
			writeSchema(adb);
	}

	/**
	 * Removes a field from its table in the database's schema file.
	 */
	public void removeField(String db, String table, String field) throws IOException {
		AnnotatedSourceDatabase adb = getDatabase(db);
		if (adb == null)
			return;
		AnnotatedSourceTable at = (AnnotatedSourceTable) adb.getTable(table);
		if (at != null && at.removeField(field))
			writeSchema(adb);
	}

	private AnnotatedSourceDatabase getDatabase(String db) {
		GlobalSchema gs = getSchema();
		return gs == null ? null : gs.getDB(db);
	}

	private void writeSchema(AnnotatedSourceDatabase adb) throws IOException {
		// The schema file name is resolved against the location of the sources file.
		String path = FileManager.getSourcesPath(getSchema().getSourcesURL(), adb.getSchemaFile());
		adb.exportXML(openOutput(path, getPassword()), "UTF-8");
	}

	private static void writeFile(String fileName, String data, String password) throws IOException {
		try (OutputStream os = openOutput(fileName, password)) {
			os.write(data.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static OutputStream openOutput(String fileName, String password) throws IOException {
		OutputStream os = FileManager.openOutputFile(fileName);
		// A null or empty password writes plain text.
		if (password == null || password.equals(""))
			return os;
		try {
			return new EncryptDecrypt(password).getEncryptStream(os);
		} catch (Exception e) {
			// The file stream is closed before rethrowing, keeping the cause, so a failed cipher
			// setup does not leave the file open.
			os.close();
			throw new IOException("Failed to encrypt " + fileName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The password the group was opened with: the URL's password parameter, or null.
	 */
	private String getPassword() {
		// The value runs from just after "password=" (9 characters) to the next '&' or the end of
		// the URL, taken as is without URL decoding. "...?debug=false&password=abc&x=1" gives
		// "abc".
		int i = url == null ? -1 : url.indexOf("password=");
		if (i < 0)
			return null;
		String pw = url.substring(i + 9);
		int amp = pw.indexOf('&');
		return amp < 0 ? pw : pw.substring(0, amp);
	}
}
