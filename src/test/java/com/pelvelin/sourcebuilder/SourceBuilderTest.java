package com.pelvelin.sourcebuilder;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import unity.SourceGroup;

// The source builder's jobs, driven through its own frames and menu handlers (needs a display).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SourceBuilderTest {

	/**
	 * Static fields live across the ordered tests, which build on the files and tree left by
	 * earlier tests.
	 */
	@TempDir
	static Path dir;
	static SourceBuilder sb;

	@BeforeAll
	static void start() throws Exception {
		// main returns nothing, so the window it opens is found among the frames.
		SourceBuilder.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f instanceof SourceBuilder)
				sb = (SourceBuilder) f;
		// These mem: databases outlive the connection while the JVM runs, so the sources added
		// later can reach them.
		for (String name : new String[] { "orders", "parts" })
			try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:sb" + name, "SA", "")) {
				SourceGroup.fill(c, name.equals("orders"), name.equals("parts"));
			}
	}

	@AfterAll
	static void stop() throws Exception {
		// Closing and disposing run on the event thread, where Swing expects component work to
		// happen.
		onEdt(() -> {
			((MyDataModel) get(sb, "dataSource")).closeDBConnection();
			sb.dispose();
			return null;
		});
	}

	// The window opens with its title, an empty query and the start-up message.
	@Test
	@Order(1)
	void startUpWindow() throws Exception {
		assertTrue(sb.isShowing());
		assertEquals("PelveLin Source Builder", sb.getTitle());
		assertTrue(text("messageBox").contains("query"));
	}

	// A new group, two sources extracted into it (a third of the same name is refused), the
	// tree, its info panel and paste.
	@Test
	@Order(2)
	void newGroupAndSources() throws Exception {
		Path src = newGroup("group.xml");
		assertTrue(Files.exists(src));
		assertEquals(0, treeRoot().getChildCount());

		addSource("OrderDB", "jdbc:hsqldb:mem:sborders");
		addSource("PartDB", "jdbc:hsqldb:mem:sbparts");
		assertTrue(Files.exists(dir.resolve("OrderDB.xml")) && Files.exists(dir.resolve("PartDB.xml")));
		// The group was named by a relative path: its schema files are named beside it.
		assertTrue(Files.readString(src).contains("<SchemaFile>OrderDB.xml</SchemaFile>"), Files.readString(src));
		TreeNode root = treeRoot();
		assertEquals(2, root.getChildCount());
		assertEquals(3, root.getChildAt(0).getChildCount());

		// A new source named like an existing one is refused.
		menu("New Source");
		SourceFrame frame = (SourceFrame) waitForDialog(SourceFrame.class);
		onEdt(() -> {
			((JTextField) get(frame, "txtName")).setText("OrderDB");
			((JTextField) get(frame, "txtDriver")).setText("org.hsqldb.jdbc.JDBCDriver");
			((JTextField) get(frame, "txtURL")).setText("jdbc:hsqldb:mem:sbparts");
			// This uses invokeLater, not a direct click. The refusal is a modal dialog, and a
			// click inside onEdt would block until it closed, so the dialog could never be
			// answered.
			SwingUtilities.invokeLater(((AbstractButton) get(frame, "btnAdd"))::doClick);
			return null;
		});
		// The refusal is looked for among the frame's own windows, so it is not confused with the
		// frame itself.
		waitFor(() -> java.util.Arrays.stream(frame.getOwnedWindows())
				.anyMatch(w -> w.isShowing() && texts(w).contains("already exists")));
		answer(null);
		onEdt(() -> {
			((AbstractButton) get(frame, "btnExit")).doClick();
			return null;
		});

		// Selecting a table shows its details and pastes "DB.table" into the query.
		DefaultMutableTreeNode table = (DefaultMutableTreeNode) root.getChildAt(0).getChildAt(1);
		select(table);
		assertTrue(text("messageBox").contains("# fields"));
		assertTrue(text("queryBox").startsWith("OrderDB." + table + " "), text("queryBox"));
		// A field shows its type.
		select((DefaultMutableTreeNode) table.getChildAt(0));
		assertTrue(text("messageBox").contains("Type Name"));
	}

	// A query across both sources fills the table; a header click sorts it; Clear empties the boxes.
	@Test
	@Order(3)
	void runQuery() throws Exception {
		sb.setQueryText("SELECT N.n_name, R.r_name FROM OrderDB.NATION N, PartDB.REGION R "
				+ "WHERE N.n_regionkey = R.r_regionkey ORDER BY N.n_name");
		execute();
		MyDataModel model = (MyDataModel) get(sb, "dataSource");
		assertEquals(10, model.getRowCount());
		assertEquals("NATION0", model.getValueAt(0, 0));
		onEdt(() -> {
			// Sorting the same column twice is expected to reverse the order, putting NATION9
			// first.
			model.sortColumn(0);
			model.sortColumn(0);
			return null;
		});
		assertEquals("NATION9", model.getValueAt(0, 0));

		sb.setQueryText("SELECT * FROM OrderDB.NoSuchTable");
		// execute() waits for "complete" in the message box, so the error message for a missing
		// table must contain it too.
		execute();
		assertTrue(text("messageBox").contains("NoSuchTable"), text("messageBox"));

		onEdt(() -> {
			((AbstractButton) get(sb, "clearButton")).doClick();
			return null;
		});
		assertEquals("", text("queryBox"));
	}

	// Remove Field, Remove Table and Remove Source rewrite the group's files; Refresh reloads them,
	// also while another thread reloads.
	@Test
	@Order(4)
	void removeFieldTableAndSource() throws Exception {
		DefaultMutableTreeNode order = (DefaultMutableTreeNode) treeRoot().getChildAt(0);
		DefaultMutableTreeNode table = (DefaultMutableTreeNode) order.getChildAt(0);
		int fields = table.getChildCount();
		select((DefaultMutableTreeNode) table.getChildAt(0));
		popup("removeField");
		// The menu action runs later on the event thread, so the tree is polled instead of being
		// read at once.
		waitFor(() -> treeRoot().getChildAt(0).getChildAt(0).getChildCount() == fields - 1);

		select((DefaultMutableTreeNode) treeRoot().getChildAt(0).getChildAt(0));
		menu("Remove Table");
		// Removing one of the source's three tables leaves two.
		waitFor(() -> treeRoot().getChildAt(0).getChildCount() == 2);

		select((DefaultMutableTreeNode) treeRoot().getChildAt(1));
		menu("Remove Source");
		waitFor(() -> treeRoot().getChildCount() == 1);
		menu("Refresh");
		waitFor(() -> treeRoot().getChildCount() == 1 && treeRoot().getChildAt(0).getChildCount() == 2);
		// The source dialog's thread reloading while the menu reloads leaves the group loaded.
		for (int i = 0; i < 5; i++) {
			// One reInit runs off the event thread while another runs on it. join makes each round
			// end before the next starts.
			Thread t = new Thread(() -> {
				try {
					sb.reInit(sb.getUrlUnity());
				} catch (java.io.IOException e) {
					// This error stops only the helper thread; the test itself is decided by the
					// assertion after the loop.
					throw new AssertionError(e);
				}
			});
			t.start();
			onEdt(() -> {
				sb.reInit(sb.getUrlUnity());
				return null;
			});
			t.join();
		}
		assertEquals(1, treeRoot().getChildCount(), text("messageBox"));

		// Update Source: the source is extracted again into its schema file, with the removed table;
		// a schema file named relative to the sources file is written there.
		Path src = dir.resolve("group.xml");
		// Stripping the temporary folder prefix leaves schema file names relative to group.xml.
		Files.writeString(src, Files.readString(src).replace(dir + java.io.File.separator, ""));
		menu("Refresh");
		waitFor(() -> treeRoot().getChildCount() == 1 && treeRoot().getChildAt(0).getChildCount() == 2);
		select((DefaultMutableTreeNode) treeRoot().getChildAt(0));
		popup("updateSource");
		SourceFrame frame = (SourceFrame) waitForDialog(SourceFrame.class);
		onEdt(() -> {
			// The dialog is expected to open filled in with the selected source's URL.
			assertEquals("jdbc:hsqldb:mem:sborders", ((JTextField) get(frame, "txtURL")).getText());
			((AbstractButton) get(frame, "btnAdd")).doClick();
			return null;
		});
		waitFor(() -> texts(frame).contains(UnityDriver_i18n("SourceFrame.addSuccessMessage").trim()));
		onEdt(() -> {
			((AbstractButton) get(frame, "btnExit")).doClick();
			return null;
		});
		// Three tables again, because the update extracts the table that was removed above.
		waitFor(() -> treeRoot().getChildCount() == 1 && treeRoot().getChildAt(0).getChildCount() == 3);
	}

	// With a password set, a new group and its schema files are written encrypted and load back, not
	// under another password.
	@Test
	@Order(5)
	void setPassword() throws Exception {
		menu("Set Password");
		answer("secret");
		waitFor(() -> "secret".equals(sb.getPassword()));
		Path src = newGroup("secure.xml");
		addSource("SecureDB", "jdbc:hsqldb:mem:sbparts");
		assertEquals(1, treeRoot().getChildCount());
		// ISO-8859-1 decodes any byte sequence, so reading the encrypted bytes cannot throw. A
		// plain file would contain the root tag's text.
		assertFalse(Files.readString(src, java.nio.charset.StandardCharsets.ISO_8859_1).contains("<Sources"));
		assertFalse(Files.readString(dir.resolve("SecureDB.xml"), java.nio.charset.StandardCharsets.ISO_8859_1)
				.contains("<Database"));
		// Under another password the group does not load: the root alone shows no database. It loads again
		// under its own.
		menu("Set Password");
		answer("other");
		waitFor(() -> "other".equals(sb.getPassword()));
		menu("Refresh");
		// Under the wrong password the group does not load, leaving an empty root.
		waitFor(() -> treeRoot().getChildCount() == 0);
		select((DefaultMutableTreeNode) treeRoot());
		assertTrue(text("messageBox").contains("Number of databases: 0"), text("messageBox"));
		menu("Set Password");
		answer("secret");
		menu("Refresh");
		waitFor(() -> treeRoot().getChildCount() == 1);
	}

	// The demonstration sources on the tpch server, a demo query and its description.
	@Test
	@Order(6)
	void demonstration() throws Exception {
		Server server = new Server();
		server.setAddress("localhost");
		server.setDatabaseName(0, "tpch");
		// The files are opened read-only, so running the demo query does not change the database
		// under demo/tpch.
		server.setDatabasePath(0, "file:demo/tpch;files_readonly=true");
		server.setSilent(true);
		server.setLogWriter(null);
		server.start();
		try {
			menu("Cross-Database Join Test");
			waitFor(() -> text("messageBox").contains("client-side join"));
			assertTrue(text("queryBox").startsWith("SELECT L.l_extendedprice"));
			execute();
			MyDataModel model = (MyDataModel) get(sb, "dataSource");
			assertTrue(model.getRowCount() > 0);
			assertEquals(2, treeRoot().getChildCount());
			// Sources > Unity Demo loads the built-in group, to which New Source adds nothing.
			menu("Unity Demo");
			waitFor(() -> treeRoot().getChildCount() == 2 && text("queryBox").isEmpty());
			menu("New Source");
			// Any dialog is accepted here; the next line checks that it is not a SourceFrame.
			JDialog refusal = waitForDialog(JDialog.class);
			assertFalse(refusal instanceof SourceFrame);
			assertTrue(texts(refusal).contains("create a source group"), texts(refusal));
			answer(null);
		} finally {
			// The server is shut down even when an assertion fails.
			server.shutdown();
		}
	}

	// For Access, Excel and text sources: the table exclude pattern matches the table name.
	@Test
	@Order(8)
	void accessExclude() throws Exception {
		// @Order(8) makes this run after help even though it is written first.
		AnnotatedExtractor ex = new AnnotatedExtractor();
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:sbparts", "SA", "")) {
			ex.dmd = c.getMetaData();
			ex.dbVersion = "";
			// With the include pattern "%" and the exclude pattern "PART|REGION", only SUPPLIER is
			// left. Keys are delimited names.
			assertEquals(java.util.Set.of("\"SUPPLIER\""), ex.createAnnotatedSourceTablesAccess(null,
					unity.mapping.DatabaseMapping.getDatabase(1000), c, null, "%", "PART|REGION", 0, c).keySet());
		}
	}

	// Help > Getting Started shows the help window; Help > About names the free licence.
	@Test
	@Order(7)
	void help() throws Exception {
		menu("Getting Started");
		waitFor(() -> ((Window) get(sb, "helpFrame")).isShowing());
		menu("About");
		JDialog about = waitForDialog(JDialog.class);
		assertTrue(texts(about).contains("Trial License"), texts(about));
		onEdt(() -> {
			about.dispose();
			return null;
		});
	}

	/**
	 * File > New Source Group with a file of the temporary folder, named relative to the working
	 * directory; waits until it is loaded.
	 */
	private static Path newGroup(String file) throws Exception {
		Path src = dir.resolve(file);
		menu("New Source Group");
		JDialog groupDialog = waitForDialog(SourceGroupFrame.class);
		onEdt(() -> {
			((JTextField) get(groupDialog, "txtFile")).setText(Path.of("").toAbsolutePath().relativize(src).toString());
			((AbstractButton) get(groupDialog, "okButton")).doClick();
			return null;
		});
		// Loading has finished once the group's URL names the file.
		waitFor(() -> sb.getUrlUnity().contains(file));
		return src;
	}

	private void addSource(String name, String url) throws Exception {
		menu("New Source");
		SourceFrame frame = (SourceFrame) waitForDialog(SourceFrame.class);
		onEdt(() -> {
			@SuppressWarnings("unchecked")
			JList<Object> types = (JList<Object>) get(frame, "lstSourceType");
			// The last list entry containing "HSQL" ends up selected. With none, the selection is
			// left as it was.
			for (int i = 0; i < types.getModel().getSize(); i++)
				if (types.getModel().getElementAt(i).toString().contains("HSQL"))
					types.setSelectedIndex(i);
			((JTextField) get(frame, "txtName")).setText(name);
			((JTextField) get(frame, "txtDriver")).setText("org.hsqldb.jdbc.JDBCDriver");
			((JTextField) get(frame, "txtURL")).setText(url);
			((JTextField) get(frame, "txtUserId")).setText("SA");
			((JTextField) get(frame, "txtTablesInc")).setText("%");
			((AbstractButton) get(frame, "btnAdd")).doClick();
			return null;
		});
		waitFor(() -> {
			try {
				// The resource text is trimmed so surrounding white space does not prevent the
				// match.
				return texts(frame).contains(UnityDriver_i18n("SourceFrame.addSuccessMessage").trim());
			} catch (Exception e) {
				return false;
			}
		});
		onEdt(() -> {
			((AbstractButton) get(frame, "btnExit")).doClick();
			return null;
		});
		// Waits until the source dialog has closed.
		waitFor(() -> treeRoot().toString() != null && !frame.isShowing());
		waitFor(() -> {
			for (int i = 0; i < treeRoot().getChildCount(); i++)
				if (treeRoot().getChildAt(i).toString().equals(name))
					return true;
			return false;
		});
	}

	private static String UnityDriver_i18n(String key) {
		return unity.jdbc.UnityDriver.i18n.getString(key);
	}

	private void execute() throws Exception {
		onEdt(() -> {
			sb.execute();
			return null;
		});
		// Not executing alone could already hold before the run starts; the "complete" message
		// marks that it has ended.
		waitFor(() -> !sb.isExecuting() && text("messageBox").contains("complete"));
	}

	private static TreeNode treeRoot() {
		JTree tree = (JTree) get(sb, "schemaTree");
		// Before the tree exists, an empty node stands in for it, so waits see zero children
		// instead of failing.
		return tree == null ? new DefaultMutableTreeNode() : (TreeNode) tree.getModel().getRoot();
	}

	private static void select(DefaultMutableTreeNode node) throws Exception {
		onEdt(() -> {
			((JTree) get(sb, "schemaTree")).setSelectionPath(new TreePath(node.getPath()));
			return null;
		});
	}

	private static String text(String field) {
		try {
			// The document is read on the event thread, where it is changed.
			return onEdt(() -> ((JTextPane) get(sb, field)).getDocument().getText(0,
					((JTextPane) get(sb, field)).getDocument().getLength()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks a menu item of the menu bar (any depth) by its label; the action runs on the event thread. */
	private static void menu(String label) {
		JMenuItem item = find(sb.getJMenuBar(), label);
		assertNotNull(item, label);
		// invokeLater lets a modal dialog opened by the item show without blocking the test
		// thread.
		SwingUtilities.invokeLater(item::doClick);
	}

	private static void popup(String field) {
		// Popup items are found by field name, not by label.
		JMenuItem item = (JMenuItem) get(get(sb, "menu"), field);
		SwingUtilities.invokeLater(item::doClick);
	}

	private static JMenuItem find(MenuElement e, String label) {
		if (e instanceof JMenuItem && label.equals(((JMenuItem) e).getText()))
			return (JMenuItem) e;
		for (MenuElement sub : e.getSubElements()) {
			JMenuItem found = find(sub, label);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Answers the showing option pane: types the text (if any) and presses its first button. */
	private static void answer(String input) throws Exception {
		JDialog d = waitForDialog(JDialog.class);
		onEdt(() -> {
			if (input != null)
				components(d, JTextField.class).setText(input);
			// This is the first JButton found depth-first in the dialog.
			components(d, javax.swing.JButton.class).doClick();
			return null;
		});
		waitFor(() -> !d.isShowing());
	}

	private static JDialog waitForDialog(Class<? extends JDialog> type) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found.set((JDialog) w);
			return found.get() != null;
		});
		return found.get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T components(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return (T) child;
			if (child instanceof Container) {
				T found = components((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static String texts(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component child : c.getComponents()) {
			if (child instanceof javax.swing.text.JTextComponent)
				sb.append(((javax.swing.text.JTextComponent) child).getText()).append('\n');
			else if (child instanceof javax.swing.JLabel)
				sb.append(((javax.swing.JLabel) child).getText()).append('\n');
			if (child instanceof Container)
				sb.append(texts((Container) child));
		}
		return sb.toString();
	}

	private static Object get(Object o, String name) {
		// Walks up the superclasses, since getDeclaredField on a subclass does not find fields
		// declared in a parent.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		throw new AssertionError("no field " + name);
	}

	private static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// Must not be called on the event thread, where invokeAndWait throws. Exceptions from the
		// task are rethrown here so they fail the test.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 50 ms for up to 30 seconds. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(50);
		}
	}
}
