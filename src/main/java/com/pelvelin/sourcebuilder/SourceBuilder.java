/*
 * Builds a desktop window for browsing a virtualized set of databases and running queries against
 * them through the unity JDBC driver. The left pane holds a tree of databases, tables and fields
 * built from the current data model's schema. Selecting a node shows its attributes as HTML in the
 * message box and, for tables and fields, inserts the dotted name into the query text at the
 * caret. Executing hands the query text to a background QueryThread that calls the data model and
 * appends timings to the message box, while a shared volatile flag and thread reference tell the
 * execute button whether to start or stop. Menu and popup actions edit the source group through
 * the data model or the source dialogs and then call reInit, which rebuilds the connection URL,
 * replaces the data model and results table, and rebuilds the tree.
 */
package com.pelvelin.sourcebuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleContext;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

/**
 * Single main window that owns the data model read by the tree, the results table, the query
 * thread and the menu; each reload swaps that model for a new one.
 */
public class SourceBuilder extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Initial window size applied by main before the frame is maximized.
	 */
	private static int FrameWidth = 800;
	private static int FrameHeight = 600;
	/**
	 * Prefix that reInit searches for case-insensitively and strips; the menu also prepends it to
	 * a chosen source group file name to form urlUnity.
	 */
	private static String baseUnityURL = "jdbc:unity://";

	private ViewTree schemaTree;
	private DataTable dataTable;
	private JTextPane queryBox;
	private JTextPane messageBox;
	private JButton execButton;
	private JButton clearButton;

	/**
	 * The current data model; updateDataModel closes and replaces it on every reload, so other
	 * parts read it through this field rather than keep their own reference.
	 */
	private MyDataModel dataSource;
	/**
	 * Written on the event thread by execute() and by the query thread when it ends, hence
	 * volatile; true means the execute button currently shows the stop label.
	 */
	private volatile boolean queryExecuting;
	/**
	 * The most recently started query thread; a finishing thread resets the button only if it is
	 * still this one.
	 */
	private volatile QueryThread queryThread;

	/**
	 * Connection URL for the data model; the empty string means no source is loaded, and
	 * updateDataModel then skips connecting.
	 */
	private String urlUnity = "";
	/**
	 * Sources file of the current group; null before any group is chosen and set to the empty
	 * string for a built-in integration, and the New Source action refuses both.
	 */
	private String sourceFileName = null;

	private static JScrollPane treeView;
	private JSplitPane splitPane;
	private JScrollPane dataView;
	private JPanel dataPanel;

	private SourceGroupFrame sourceGroupFrame;
	private SourceFrame sourceFrame;
	private Menu menu;
	/**
	 * Most recent tree selection, set by the tree listener; the popup menu and the Remove Table
	 * and Remove Field actions read it rather than the node under the mouse.
	 */
	private DefaultMutableTreeNode lastSelectedNode = null;
	/**
	 * False when the resolved sources file lies inside a jar; the editing actions check it and
	 * show an error instead of modifying the source.
	 */
	private boolean canUpdate = true;

	private JScrollPane queryScrollPane;
	private JScrollPane messageScrollPane;
	private HelpFrame helpFrame;

	/**
	 * Backing document of the query box; the tree listener inserts names into it at the caret.
	 */
	private DefaultStyledDocument querydoc;
	private DefaultStyledDocument messagedoc;

	// the user's password, appended to the connection URL when set
	private String db_password;

	/**
	 * Creates and configures the window, then attaches the source group and source dialogs, which
	 * receive this window; both are assigned before setVisible because menu actions dereference
	 * them.
	 */
	public static void main(String[] args) throws IOException,
			NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException {

		SourceBuilder sb = new SourceBuilder("");

		// set window size

		sb.setSize(FrameWidth, FrameHeight);

		sb.setTitle(UnityDriver.i18n
				.getString("SourceBuilder.frameTitle"));
		sb.setDefaultCloseOperation(EXIT_ON_CLOSE);
		sb.setLocationRelativeTo(sb.getRootPane());
		sb.sourceGroupFrame = new SourceGroupFrame(sb);
		sb.sourceFrame =new SourceFrame(sb);
		// 6 is Frame.MAXIMIZED_BOTH, the horizontal and vertical maximize bits combined, so the
		// window opens maximized over the size set above.
		sb.setExtendedState(6);
		sb.setVisible(true);

		// put focus on the query box:

		sb.focusQueryBox();

	}

	// returns true if query execution in progress
	public boolean isExecuting() {
		return queryExecuting;
	}

	// constructor of SourceBuilder. Initializes everything

	@SuppressWarnings("deprecation")
	public SourceBuilder(String s) throws IOException {
		// set the window icon
		setIconImage(Toolkit
				.getDefaultToolkit()
				.getImage(
						SourceBuilder.class
								.getResource("/resources/unityIcon.png")));
		helpFrame = new HelpFrame();

		setFont(new Font("Arial", Font.BOLD, 12));
		
		// catch close event while panel is open
		addWindowListener(new WindowCloser());

		// The frame itself also opens the tree popup on a popup-trigger click outside its child
		// components.
		addMouseListener(new PopupListener());

		// Builds the right-hand query panel as a single GridBag column, then places the tree pane
		// and that panel in a horizontal split. The query and message boxes must exist before
		// updateDataModel runs, because it writes to both of them.
		Container c = getContentPane();

		BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		Font f = new Font("SansSerif", Font.PLAIN, 12);

		// Create the PelveLin query panel

		JPanel queryPanel = new JPanel();
		// Seven rows, top to bottom: query label, query editor, buttons, messages label, message
		// box, results label and results panel; only the last row has a non-zero weight, so extra
		// height goes to the results table while the editor and message box keep heights of at
		// least 100 and 150 pixels.
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[] { 535, 0 };
		gbl_panel.rowHeights = new int[] { 14, 100, 33, 14, 150, 0, 18, 0 };
		gbl_panel.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				1.0, Double.MIN_VALUE };
		queryPanel.setLayout(gbl_panel);
		GridBagConstraints gbc_queryScrollPane;
		GridBagConstraints gbc_lblNewLabel_1;

		JLabel lblNewLabel = new JLabel(
				UnityDriver.i18n.getString("SourceBuilder.queryButton"),
				SwingConstants.LEFT);
		lblNewLabel.setFont(new Font("Tahoma", Font.BOLD, 13));
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblNewLabel.insets = new Insets(0, 5, 5, 0);
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		queryPanel.add(lblNewLabel, gbc_lblNewLabel);

		queryScrollPane = new JScrollPane();
		gbc_queryScrollPane = new GridBagConstraints();
		gbc_queryScrollPane.fill = GridBagConstraints.BOTH;
		gbc_queryScrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_queryScrollPane.gridx = 0;
		gbc_queryScrollPane.gridy = 1;
		queryPanel.add(queryScrollPane, gbc_queryScrollPane);

		// One style context is shared by the query and message documents.
		StyleContext styleContext = new StyleContext();
		querydoc = new DefaultStyledDocument(styleContext);
		queryBox = new JTextPane(querydoc);
		queryScrollPane.setViewportView(queryBox);
		queryBox.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null,
				null, null));
		queryBox.setFont(f);
		queryBox.setText("");
		queryBox.setCaretPosition(0);
		// A popup-trigger click in the query box also opens the tree popup, which reads the last
		// tree selection.
		queryBox.addMouseListener(new PopupListener());

		// Add the clear and execute buttons

		clearButton = new JButton(
				UnityDriver.i18n.getString("SourceBuilder.clearButton"));
		clearButton.setFont(new Font("Tahoma", Font.BOLD, 13));
		execButton = new JButton(
				UnityDriver.i18n.getString("SourceBuilder.executeButton"));
		execButton.setFont(new Font("Tahoma", Font.BOLD, 13));
		// Green marks the idle state; execute() switches between a green execute label and a red
		// stop label.
		execButton.setForeground(Color.green);

		// add the button listeners and activate button text
		execButton.addActionListener(new ButtonListener());
		// Both buttons share one listener class, which tells them apart by event source.
		clearButton.addActionListener(new ButtonListener());

		JPanel subButtons = new JPanel();
		subButtons.add(execButton);
		subButtons.add(clearButton);
		GridBagConstraints gbc_subButtons = new GridBagConstraints();
		gbc_subButtons.fill = GridBagConstraints.HORIZONTAL;
		gbc_subButtons.insets = new Insets(0, 0, 5, 0);
		gbc_subButtons.gridx = 0;
		gbc_subButtons.gridy = 2;
		queryPanel.add(subButtons, gbc_subButtons);

		// Create the messages panel

		GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
		gbc_lblNewLabel_2.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblNewLabel_2.insets = new Insets(0, 5, 5, 0);
		gbc_lblNewLabel_2.gridx = 0;
		gbc_lblNewLabel_2.gridy = 3;
		JLabel label = new JLabel(
				UnityDriver.i18n.getString("SourceBuilder.messagesLabel"));
		label.setFont(new Font("Tahoma", Font.BOLD, 13));
		queryPanel.add(label, gbc_lblNewLabel_2);

		messageScrollPane = new JScrollPane();
		GridBagConstraints gbc_messageScrollPane = new GridBagConstraints();
		gbc_messageScrollPane.fill = GridBagConstraints.BOTH;
		gbc_messageScrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_messageScrollPane.gridx = 0;
		gbc_messageScrollPane.gridy = 4;
		queryPanel.add(messageScrollPane, gbc_messageScrollPane);

		messagedoc = new DefaultStyledDocument(styleContext);
		messageBox = new JTextPane(messagedoc);
		// The message box renders HTML, which is why messages elsewhere use tags such as br, h3
		// and table for layout.
		messageBox.setContentType("text/html");
		messageScrollPane.setViewportView(messageBox);
		messageBox.setEditable(false);
		messageBox.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null,
				null, null));
		messageBox.setFont(f);

		// Create the table in which the results of the query are displayed

		gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblNewLabel_1.insets = new Insets(0, 5, 5, 0);
		gbc_lblNewLabel_1.gridx = 0;
		gbc_lblNewLabel_1.gridy = 5;
		JLabel lblNewLabel_1 = new JLabel(
				UnityDriver.i18n.getString("SourceBuilder.resultsLabel"));
		lblNewLabel_1.setFont(new Font("Tahoma", Font.BOLD, 13));
		queryPanel.add(lblNewLabel_1, gbc_lblNewLabel_1);
		lblNewLabel_1.setHorizontalAlignment(SwingConstants.LEFT);
		// Creates the first data model and results table; urlUnity is still empty here, so no
		// connection is made yet.
		updateDataModel();

		dataPanel = new JPanel();
		dataPanel.setLayout(new BoxLayout(dataPanel, BoxLayout.Y_AXIS));
		// Wraps the table created by updateDataModel; reInit later swaps in each replacement table
		// with setViewportView.
		dataView = new JScrollPane(dataTable);
		dataView.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null,
				null, null));
		dataPanel.add(dataView);
		GridBagConstraints gbc_dataPanel = new GridBagConstraints();
		gbc_dataPanel.fill = GridBagConstraints.BOTH;
		gbc_dataPanel.gridx = 0;
		gbc_dataPanel.gridy = 6;
		queryPanel.add(dataPanel, gbc_dataPanel);

		// Split the panels up
		treeView = new JScrollPane(schemaTree);
		splitPane = new JSplitPane(
				JSplitPane.HORIZONTAL_SPLIT);

		splitPane.setLeftComponent(treeView);
		splitPane.setRightComponent(queryPanel);
		// Divider starts 240 pixels from the left; the 200 by 200 minimum keeps the tree pane from
		// collapsing when the divider is dragged.
		splitPane.setDividerLocation(240);
		treeView.setMinimumSize(new Dimension(200, 200));
		c.add(splitPane);
		queryExecuting = false;

		menu = new Menu();
		setJMenuBar(menu);

	}

	// set connection string

	public void setUnityURL(String url) {
		// Only stores the URL; the model uses it once updateDataModel or reInit runs.
		urlUnity = url;
	}

	// sets up data table with new data model

	@SuppressWarnings("deprecation")
	public void updateDataModel() {
		// create a data model and table component for displaying results

		try {
			// Resets both text boxes, closes any previous model, then builds a fresh model and a
			// fresh DataTable bound to it. The new table is not yet in the scroll pane, so callers
			// other than the constructor must install it, as reInit does. A SQLException from
			// connecting replaces the message with the error text, and the new model stays in
			// place without a connection.
			messageBox.setText(UnityDriver.i18n
					.getString("SourceBuilder.messageText"));
			messageBox.setCaretPosition(0);

			queryBox.setText("");
			if (dataSource != null)
				dataSource.close();

			dataSource = new MyDataModel();
			dataTable = new DataTable(dataSource);

			if (!urlUnity.equals("")) {
				dataSource.makeDBConnection(urlUnity);
			}

		} catch (SQLException sqle) {
			messageBox.setText(UnityDriver.i18n
					.getString("SourceBuilder.errorConnection")
					+ sqle);
		}
	}

	// checks to ensure new URL is good and updates tree display. Synchronized: the source
	// dialog's extraction thread reloads while the menu may reload on the event thread, and two
	// reloads at once left a connection open that blocked every later one.
	@SuppressWarnings("deprecation")
	public synchronized void reInit(String url) throws IOException {
		String newUrl = null;

		// default to allow sources to be updated
		// disabled when the sources file is inside a jar
		canUpdate = true;

		String u = url;

		if (u != null && !u.equals("")) {
			// extract sources file
			int start = u.toLowerCase().indexOf(baseUnityURL);
			newUrl = u.substring(start + baseUnityURL.length());
			int ampindex = newUrl.indexOf("?");
			if (ampindex > 0)
				newUrl = newUrl.substring(0, ampindex);

			if (canUpdate || urlUnity.equals("")) {

				if (newUrl != null) {

					newUrl = FileManager.getXMLFile(newUrl, this.getClass()
							.getClassLoader());

					// A file resolved inside a jar cannot be edited, so its last four characters,
					// such as .xml, are replaced with JAR.xml (UnityDemo.xml becomes
					// UnityDemoJAR.xml) and editing actions are disabled.
					if (newUrl.contains("jar:")) {
						newUrl = newUrl.substring(0, newUrl.length() - 4)
								+ "JAR.xml";
						canUpdate = false;
					} else
						canUpdate = true;

					// A bare path gets the driver prefix and ?debug=true, so a stored password is
					// then added with an ampersand as a second parameter; a path already carrying
					// the prefix is used as it is.
					if (newUrl.indexOf("jdbc:unity://") < 0) {
						newUrl = "jdbc:unity://" + newUrl + "?debug=true";
					}
					if (db_password != null) {
						newUrl = newUrl + "&password=" + db_password;
					}

					setUnityURL(newUrl);
				}

			}
			// updateDataModel connects with the new urlUnity and builds a new table, which has to
			// be placed in the viewport here or the view would keep showing the table of the
			// closed model.
			updateDataModel();
			dataTable.setModel(dataSource);
			dataView.setViewportView(dataTable);
			// The tree is built after the new model has connected, since it reads the databases
			// from that model.
			schemaTree = buildTree();

			treeView.setViewportView(schemaTree);

		}

	}

	/**
	 * Focus is granted only to a showing window, which is why main calls this after setVisible.
	 */
	public void focusQueryBox() {
		queryBox.requestFocusInWindow();
	}

	/**
	 * Builds a four-level tree: the root label, one child per database, its tables by full name
	 * and each table's fields by column name, in the order the schema lists return them. If the
	 * model has no databases list, the tree holds the root alone. Node labels are the bare names,
	 * which the tree listener later uses to look the schema objects up again.
	 */
	private ViewTree buildTree() {
		// build the tree...
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("Databases (Virtualized)");
		ArrayList<AnnotatedSourceDatabase> dbs = dataSource.getDatabases();

		if (dbs != null) {

			for (int i = 0; i < dbs.size(); i++) {
				// get the DB node

				AnnotatedSourceDatabase db = dbs.get(i);
				DefaultMutableTreeNode masterDBChild = new DefaultMutableTreeNode(
						db.getDatabaseName());
				top.add(masterDBChild);

				// add the tables
				for (SourceTable at : db.getSourceTablesByName()) {
					DefaultMutableTreeNode tableChild = new DefaultMutableTreeNode(
							at.getFullName());
					masterDBChild.add(tableChild);

					for (SourceField af : at.getSourceFieldsByName()) {
						DefaultMutableTreeNode fieldChild = new DefaultMutableTreeNode(
								af.getColumnName());
						tableChild.add(fieldChild);
					}
				}
			}
		}
		return new ViewTree(top);
	}

	/**
	 * Adds text at the end of a JTextArea or JTextPane without replacing what is there; any other
	 * text component is left unchanged. For a pane, the text goes into the document as a plain
	 * string with no attributes.
	 */
	public static void append(JTextComponent comp, String str) {
		if (comp instanceof JTextArea) {
			((JTextArea) comp).append(str);
		} else if (comp instanceof JTextPane) {
			Document doc = ((JTextPane) comp).getDocument();
			try {
				doc.insertString(doc.getLength(), str, null);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
	}

	// queries the data source
	@SuppressWarnings("deprecation")
	public void execute() {
		// if query in progress, then switch back to "execute"

		if (queryExecuting) {
			// Stop branch: only the flag and the button change; the running QueryThread is not
			// interrupted and still appends its results when it completes.
			messageBox.setText("User stopped query.\n");

			execButton.setText(UnityDriver.i18n
					.getString("SourceBuilder.executeButton"));
			execButton.setForeground(Color.green);
			queryExecuting = false;
		} else {
			messageBox.setText("Executing query...<br/>\n");

			execButton.setText(UnityDriver.i18n
					.getString("SourceBuilder.stopButton"));
			execButton.setForeground(Color.red);
			// The flag is set before the thread starts, so a second click while the query runs
			// takes the stop branch. The query text is captured now, so later edits to the box do
			// not affect this run.
			queryExecuting = true;
			queryThread = new QueryThread(queryBox.getText());
			queryThread.start();

		}

		execButton.repaint();
	}

	public void setQueryText(String qtext) {
		queryBox.setText(qtext);
	}

	public String getUrlUnity() {
		return urlUnity;
	}
	
	public String getPassword() {
		return db_password;
	}

	/**
	 * Returns null only when no model exists yet; otherwise it passes on whatever the current
	 * model returns.
	 */
	public GlobalSchema getSchema() {
		if (dataSource == null)
			return null;
		else
			return dataSource.getSchema();
	}

	// listen for the click of the button

	private class ButtonListener implements ActionListener {
		/**
		 * Execute toggles between starting and stopping a query; Clear sets the message box to an
		 * empty HTML paragraph, empties the query text and returns focus to the editor.
		 */
		public void actionPerformed(ActionEvent evt) {
			Object button = evt.getSource();

			if (button == execButton)
				execute();

			else if (button == clearButton) {
				messageBox
						.setText("<p></p>");
				queryBox.setText("");
				focusQueryBox();

			}
		}
	}

	/**
	 * Runs one query off the event thread against whichever data model is current when it runs.
	 */
	private class QueryThread extends Thread {

		private String query;

		public QueryThread(String query) {
			this.query = query;
		}

		@SuppressWarnings("deprecation")
		public void run() {

			// The flag is set by execute() before the thread starts, and cleared at the end only
			// by the latest query thread. execute() reads it to decide between starting and
			// stopping.
			long startTime = System.currentTimeMillis();

			// The statement kind is chosen from the trimmed, lowercased text: select, explain and
			// translate go through doQuery, whose row count is reported afterwards; anything else
			// goes through doExecuteUpdate. For example "  Explain SELECT ..." becomes "explain
			// select ..." and takes the query path.
			if (query.toLowerCase().trim().startsWith("select")
					|| query.toLowerCase().trim().startsWith("explain")
					|| query.toLowerCase().trim().startsWith("translate")) {
				dataSource.doQuery(query, startTime, messageBox,
						SourceBuilder.this);
				// Timing starts before the call, so the reported time covers everything done
				// inside doQuery.
				long endTime = System.currentTimeMillis();

				append(messageBox,
						"Number of results: " + dataSource.getRowCount()
								+ "\n");
				append(messageBox, "Query complete.\n");
				append(messageBox, "Query Exection time is "
						+ (endTime - startTime) + " ms.");
			}

			else {
				dataSource.doExecuteUpdate(query, startTime,
						messageBox);

				long endTime = System.currentTimeMillis();

				append(messageBox, "Execution complete.\n");
				append(messageBox, "Execution time is " + (endTime - startTime)
						+ " ms.");

			}

			if (queryThread == this) {
				queryExecuting = false;
				execButton.setText(UnityDriver.i18n
						.getString("SourceBuilder.executeButton"));
				execButton.setForeground(Color.green);
			}

		}
	}

	/**
	 * Schema tree with single selection, whose listener both shows node details and inserts names
	 * into the query; lastSelectedText keeps the text of the latest selection for the menu
	 * actions.
	 */
	private class ViewTree extends JTree {

		private static final long serialVersionUID = 1L;
		private String lastSelectedText = null;

		@SuppressWarnings("deprecation")
		public ViewTree(DefaultMutableTreeNode tree) {
			super(tree);
			getSelectionModel().setSelectionMode(
					TreeSelectionModel.SINGLE_TREE_SELECTION);
			addTreeSelectionListener(new MyTreeListener());
			setRootVisible(true);
			// Databases are expanded so their tables show; tables stay collapsed, hiding fields
			// until the user opens them.
			expandTree();
			addMouseListener(new PopupListener());

			setCellRenderer(new TreeCellRenderer());
		}

		@SuppressWarnings("deprecation")
		public void expandTree() {
			// Walks only the root's direct children, so the expansion reaches the database level
			// and no further.
			Enumeration<?> e = ((DefaultMutableTreeNode) getModel().getRoot())
					.children();
			while (e.hasMoreElements()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e
						.nextElement();

				setExpandedState(new TreePath(node.getPath()), true);
			}
		}

		/**
		 * For the root and database nodes this is the node label; for tables and fields it is the
		 * dotted path that was inserted into the query, such as OrderDB.Lineitem.
		 */
		public String getSelectedText() {
			return lastSelectedText;
		}

		// listens for tree selection events to change text

		private class MyTreeListener implements TreeSelectionListener {
			@SuppressWarnings("deprecation")
			public void valueChanged(TreeSelectionEvent e) {
				// Null when the change cleared the selection; nothing is shown then.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
				if (node == null) {
					return;
				}

				lastSelectedNode = node;
				lastSelectedText = node.toString();

				Object nodeInfo = node.getUserObject();
				StringBuffer output;
				
				// Counted from the node's level below the root, as the popup does: a field is 0, a
				// table 1, a database 2 and the root 3, whether or not the node has children.
				int level = 3 - node.getLevel();
				// Schema objects are looked up again by the label text of the node and its
				// ancestors; a lookup that returns null leaves just the heading, without the
				// attribute table.
				GlobalSchema gs = dataSource.getSchema();

				switch (level) {
				case 0: {		// field
					output = new StringBuffer("<h3>Field: "+
							nodeInfo.toString() + "</h3>");

					// A field needs both a parent and a grandparent.
					if (node.getParent() != null && node.getParent().getParent() != null) {
						AnnotatedSourceDatabase adb = gs.getDB(node.getParent().getParent().toString());
						if (adb != null) {
							AnnotatedSourceTable at = (AnnotatedSourceTable) adb.getTable(node.getParent().toString());
							if (at != null) {
								AnnotatedSourceField af = (AnnotatedSourceField) at.getField(nodeInfo.toString());
								if (af != null) {
									output.append("<table border=1><tr><th>Attribute</th><th>Value</th></tr>");
									output.append("<tr><td>Name</td><td>" + af.getColumnName() + "</td></tr>");
									output.append("<tr><td>Type</td><td>" + af.getDataType() + "</td></tr>");
									output.append("<tr><td>Type Name</td><td>" + af.getDataTypeName() + "</td></tr>");
									output.append("<tr><td>Size</td><td>" + af.getColumnSize() + "</td></tr>");
									output.append("<tr><td>Comment</td><td>" + af.getRemarks() + "</td></tr>");
									output.append("</table>");
								}
							}
						}
						messageBox.setText(output.toString());
					}

					break;
				}
				
				case 1: {		// table
					output = new StringBuffer("<h3>Table: "+
							nodeInfo.toString() + "</h3>");

					// The parent is the database node, whose label names the database to search.
					AnnotatedSourceDatabase adb = gs.getDB(node.getParent().toString());
					if (adb != null) {
						AnnotatedSourceTable at = (AnnotatedSourceTable) adb.getTable(nodeInfo.toString());
						if (at != null) {
							output.append("<table border=1><tr><th>Attribute</th><th>Value</th></tr>");
							output.append("<tr><td>Name</td><td>" + at.getTableName() + "</td></tr>");
							output.append("<tr><td># fields</td><td>" + at.getNumFields() + "</td></tr>");
							output.append("<tr><td>Reference name</td><td>" + at.getUnityFullSQLTableName() + "</td></tr>");
							
							output.append("</table>");
						}
					}
					messageBox.setText(output.toString());
					break;
				}
				
				case 2: {		// database
					output = new StringBuffer("<h3>Database: "+
							nodeInfo.toString() + "</h3>");

					AnnotatedSourceDatabase adb = gs.getDB(nodeInfo.toString());
					if (adb != null) {
						output.append("<table border=1><tr><th>Attribute</th><th>Value</th></tr>");
						output.append("<tr><td>Name</td><td>" + adb.getDatabaseName() + "</td></tr>");
						output.append("<tr><td>System name</td><td>" + adb.getSystemDatabaseName() + "</td></tr>");
						output.append("<tr><td>Product name</td><td>" + adb.getDatabaseProductName() + "</td></tr>");
						output.append("<tr><td>Version</td><td>" + adb.getDatabaseProductVersion() + "</td></tr>");
						output.append("<tr><td>Database id</td><td>" + adb.getDatabaseId() + "</td></tr>");
						output.append("<tr><td>Driver name</td><td>" + adb.getDriverName() + "</td></tr>");
						output.append("<tr><td>URL</td><td>" + adb.getURL() + "</td></tr>");
						output.append("<tr><td>User id</td><td>" + adb.getUserId() + "</td></tr>");
						output.append("<tr><td>Schema file</td><td>" + adb.getSchemaFile() + "</td></tr>");

						output.append("</table>");
					}
					messageBox.setText(output.toString());
					break;					
				}
				
				// virtual database node
				case 3: {
					output = new StringBuffer("<h3>Virtual Databases Summary</h3>");

					// A group that failed to load shows the root alone, with no schema.
					output.append("Number of databases: " + (gs == null ? 0 : gs.getAnnotatedDatabases().size()));
					messageBox.setText(output.toString());
					break;					
				}
			}

				// Scrolls the details back to the top after each replacement.
				messageBox.setCaretPosition(0);
				
				// Root (level 0) and database (level 1) selections stop here; only tables and
				// fields insert text.
				if (node.getLevel() < 2)
					return;
				
				// Prefixes each ancestor label up to, but not including, the root. Example: field
				// l_partkey under table Lineitem in database OrderDB gives l_partkey, then
				// Lineitem.l_partkey, then OrderDB.Lineitem.l_partkey; the loop stops at the root,
				// whose parent is null.
				String queryInfo = node.toString();
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();
				
				while (parentNode != null && parentNode.getParent() != null)  {
					queryInfo = parentNode.toString() + "."	+ queryInfo;
					parentNode = (DefaultMutableTreeNode) parentNode.getParent();
				}
				// Inserted at the caret with a trailing space, so clicking a table and then a
				// field builds a space-separated list in the query text.
				try {
					// insert the column name into the correct location of the
					// query text
					SourceBuilder.this.querydoc.insertString(
							queryBox.getCaretPosition(), queryInfo + " ", null);
				} catch (Exception e1) {
				}
				focusQueryBox();
				// The menu actions divide this dotted name with StringFunc.divideId and use its
				// parts as database, table or field names.
				lastSelectedText = queryInfo;
			}
		}
	}

	// Actions from the Menu

	private class Menu extends JMenuBar {

		private static final long serialVersionUID = 1L;
		private JPopupMenu popupMenu;
		private JMenuItem addSource;
		private JMenuItem removeSource;
		private JMenuItem updateSource;
		private JMenuItem removeTable;
		private JMenuItem removeField;

		private JMenuItem mnuRefresh;
		private JMenuItem mnuHelp;
		private JMenuItem mnuHelpStart;

		/**
		 * File menu labels; each is also the action command MenuListener compares against, so
		 * renaming one here requires the same change there.
		 */
		String[] fileItems = { "New Source Group", "Load Source Group", "New Source",
				"Remove Source", "Remove Table", "Refresh", "Set Password", "Exit" };
		/**
		 * menuLabel, queries, english and sources are parallel arrays: entry i of each belongs to
		 * the same demo, and the constructor indexes the other three up to menuLabel.length, so
		 * all four keep the same length and order.
		 */
		String[] menuLabel = { "Cross-Database Join Test",
				"ORDER BY Test", "Optimizer Test (Distributed Join)",
				"Expression Test", "GROUP BY test",
				"Performance Benchmark Test" };
		String[] queries = {
				"SELECT L.l_extendedprice, P.p_retailprice, L.l_partkey\n"
						+ " FROM OrderDB.Lineitem L, PartDB.Part P\n"
						+ " WHERE P.p_partkey = L.l_partkey AND L.l_partkey < 10;",
				"SELECT PartDB.Part.p_name, OrderDB.LineItem.l_orderkey\n"
						+ " FROM PartDB.Part, OrderDB.Lineitem\n"
						+ " WHERE PartDB.Part.p_partkey = "
						+ "OrderDB.Lineitem.l_partkey AND "
						+ "OrderDB.Lineitem.l_linenumber > 6\n"
						+ " ORDER BY PartDB.Part.p_name;",
				"SELECT P.p_name, L.l_orderkey, S.s_name\n"
						+ " FROM PartDB.PART P, OrderDB.LINEITEM L, PartDB.SUPPLIER S\n"
						+ " WHERE S.s_suppkey = 3 AND P.p_partkey = "
						+ "L.l_partkey AND S.s_suppkey = L.l_suppkey;",
				"SELECT N.N_nationkey+5 AS MyAttrName\n"
						+ " FROM orderDB.nation as N, partDB.region as R\n"
						+ " WHERE N.n_nationkey +10 < 20 and "
						+ "R.r_regionkey = N.n_regionkey;",
				"SELECT COUNT(N.n_nationkey)\n"
						+ " FROM orderDB.nation N, partDB.region R\n"
						+ " WHERE R.r_regionkey = N.n_regionkey\n"
						+ " GROUP BY N.n_regionkey;",
				"SELECT L.L_ExtendedPrice, P.p_retailprice, L.l_partkey\n"
						+ " FROM OrderDB.LINEITEM L, PartDB.Part P, OrderDB.Orders O\n"
						+ " WHERE P.p_partkey = L.l_partkey and "
						+ "L.l_orderkey = O.o_orderkey and "
						+ "L.l_orderkey < 1000000;" };
		String[] english = {
				"A Unity test containing a large client-side join.",
				"This query demonstrates the capability to order the results of a query on the client-side.",
				"Demonstrates Optimizer Selecting a Distributed Query and Pushing Selection Down to Source.\n"
						+ "Pushing down the selection S.s_suppkey = 3 allows the system to execute the joins of\n"
						+ " SUPPLIER, LINEITEM, and PART in a staged fashion.\n"
						+ "This increases performance as the entire LINEITEM or PART table does not have to be retrieved from the source.\n"
						+ "This results in up to 10 times speed improvement!",
				"Shows expressions in SELECT clause executed on client-side.",
				"Shows GROUP BY clause executed on client-side.",
				"Performance test requiring large client-side joins on 100 MB TPC-H database.\n"
						+ "Shows benefit of fast hash join implementation." };
		String[] sources = { 
				"jdbc:Unity://test/xspec/UnityDemo.xml",
				"jdbc:Unity://test/xspec/UnityDemo.xml",
				"jdbc:Unity://test/xspec/UnityDemo.xml",
				"jdbc:Unity://test/xspec/UnityDemo.xml",
				"jdbc:Unity://test/xspec/UnityDemo.xml",
				"jdbc:Unity://test/xspec/UnityDemo.xml", };
		/**
		 * Parallel pair for the Sources submenu: each label maps to the connection URL at the same
		 * index.
		 */
		String[] menuSource = { "Unity Demo"};
		String[] menuSources = { "jdbc:Unity://test/xspec/UnityDemo.xml"};

		/**
		 * Lookup tables filled in the constructor and keyed by menu label, so MenuListener can map
		 * an item's text back to its query, description and source.
		 */
		HashMap<String, String> query = new HashMap<String, String>();
		HashMap<String, String> eng = new HashMap<String, String>();
		HashMap<String, String> source = new HashMap<String, String>();
		HashMap<String, String> integrations = new HashMap<String, String>();

		// set up the menu

		@SuppressWarnings("deprecation")
		public Menu() {
			// Builds File, Demonstration and Help menus plus the tree popup; every item shares one
			// MenuListener, which tells them apart by label text or, for some popup items, by
			// source object.
			JMenu fileMenu = new JMenu("File");

			JMenu demoMenu = new JMenu("Demonstration");
			JMenu helpMenu = new JMenu("Help");
			JMenu menuLabelSub = new JMenu("Queries");
			JMenu menuSourcesSub = new JMenu("Sources");

			for (int i = 0; i < menuSource.length; i++)
				integrations.put(menuSource[i], menuSources[i]);

			for (int i = 0; i < menuLabel.length; i++) {
				query.put(menuLabel[i], queries[i]);
				eng.put(menuLabel[i], english[i]);
				source.put(menuLabel[i], sources[i]);
			}

			MenuListener l = new MenuListener();

			for (int i = 0; i < fileItems.length; i++) {
				JMenuItem m = new JMenuItem(fileItems[i]);
				m.addActionListener(l);
				fileMenu.add(m);
			}

			for (int i = 0; i < menuLabel.length; i++) {
				JMenuItem m = new JMenuItem(menuLabel[i]);
				m.addActionListener(l);
				menuLabelSub.add(m);
			}

			for (int i = 0; i < menuSource.length; i++) {
				JMenuItem m = new JMenuItem(menuSource[i]);
				m.addActionListener(l);
				menuSourcesSub.add(m);
			}

			demoMenu.add(menuLabelSub);
			demoMenu.add(menuSourcesSub);

			// add the menus to the options

			this.add(fileMenu);
			this.add(demoMenu);

			mnuHelpStart = new JMenuItem("Getting Started");
			mnuHelpStart.addActionListener(l);
			helpMenu.add(mnuHelpStart);
			mnuHelp = new JMenuItem("About");
			mnuHelp.addActionListener(l);
			helpMenu.add(mnuHelp);

			this.add(helpMenu);

			// set up the tree popup menu

			popupMenu = new JPopupMenu();

			// The popup is built here but shown by popup(), which hides the entries that do not
			// fit the selected level.
			addSource = new JMenuItem("Add Source");
			addSource.addActionListener(l);
			popupMenu.add(addSource);
			removeSource = new JMenuItem("Remove Source");
			removeSource.addActionListener(l);
			popupMenu.add(removeSource);
			updateSource = new JMenuItem("Update Source");
			updateSource.addActionListener(l);
			popupMenu.add(updateSource);

			removeTable = new JMenuItem("Remove Table");
			removeTable.addActionListener(l);
			popupMenu.add(removeTable);
			removeField = new JMenuItem("Remove Field");
			removeField.addActionListener(l);
			popupMenu.add(removeField);

			mnuRefresh = new JMenuItem("Refresh");
			mnuRefresh.addActionListener(l);
			popupMenu.add(mnuRefresh);
		}

		public void popup(MouseEvent e) {

			// Chooses entries and height by the level of the last tree selection: no selection or
			// the root shows Add Source and Refresh in 50 pixels; a database also shows Remove and
			// Update Source at 100; a table shows Remove Table and Update Source at 125; a field
			// adds Remove Field at 150.
			if (lastSelectedNode == null || lastSelectedNode.getLevel() == 0) {
				removeSource.setVisible(false);
				updateSource.setVisible(false);

				removeTable.setVisible(false);
				removeField.setVisible(false);
				popupMenu.setPopupSize(200, 50);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}

			else if (lastSelectedNode.getLevel() == 1) {
				removeSource.setVisible(true);
				updateSource.setVisible(true);

				removeTable.setVisible(false);
				removeField.setVisible(false);
				popupMenu.setPopupSize(200, 100);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());

			}

			else if (lastSelectedNode.getLevel() == 2) {
				removeTable.setVisible(true);
				updateSource.setVisible(true);

				removeField.setVisible(false);
				popupMenu.setPopupSize(200, 125);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());

			}

			else if (lastSelectedNode.getLevel() == 3) {
				removeTable.setVisible(true);
				updateSource.setVisible(true);

				removeField.setVisible(true);
				popupMenu.setPopupSize(200, 150);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());

			}

		}

		private class MenuListener implements ActionListener {

			@SuppressWarnings("deprecation")
			public void actionPerformed(ActionEvent e) {
				// Dispatches on the item text first, then on the item object for popup entries;
				// Refresh and Remove Table arrive from both the File menu and the popup and are
				// handled by text alone, and unmatched text falls through to the Sources and
				// Queries lookups. Each editing branch that goes ahead ends in reInit so tree and
				// model reflect the change; an IOException from a reload is shown in the message
				// box.
				String text = e.getActionCommand();
				Object command = e.getSource();

				try {

					if (text.equals("Exit")) {
						System.exit(0);
						return;
					}

					else if (text.equals("About")) {
						String version = UnityDriver.getVersion();
						String license = "Trial License";
						try {
							// Falls back to the trial text when the driver cannot report a
							// license.
							license = new UnityDriver().getLicense();
						} catch (SQLException sqle) {

						}
						JOptionPane.showMessageDialog(null, version + "\n" + license,
								"About PelveLin", JOptionPane.PLAIN_MESSAGE);
						return;

					}

					else if (text.equals("Set Password")) {
						String input = JOptionPane
								.showInputDialog(null,
										"Enter password: ",
										"Enter Password for System",
										JOptionPane.PLAIN_MESSAGE);
						// A cancelled or empty input leaves any earlier password in place; the new
						// value enters the URL from the next reInit on.
						if (input != null && !input.equals("")) {
							db_password = input;
						}
						return;

					} else if (text.equals("Getting Started")) {
						helpFrame.setSize(750, 650);
						helpFrame.setLocationRelativeTo(getRootPane());
						helpFrame.setVisible(true);
						return;
					}

					else if (text.equals("New Source Group")) {

						// The chosen file name is read as soon as setVisible returns; choosing the
						// group already loaded does nothing, and a new name first creates an empty
						// group with the current password and then reloads from it.
						sourceGroupFrame.setVisible(true);
						String src = sourceGroupFrame.getFileName();
						if (src != null && !src.equals(sourceFileName)) {
								dataSource.createEmptySourceGroup(src, getPassword());
								sourceFileName = src;							
								urlUnity = baseUnityURL + src;
								reInit(urlUnity);
						}

						return;
					}
					else if (text.equals("Load Source Group")) {

						sourceGroupFrame.setVisible(true);
						String src = sourceGroupFrame.getFileName();
						if (src != null && !src.equals(sourceFileName)) {
							sourceFileName = src;
							urlUnity = baseUnityURL + src;
							reInit(urlUnity);
						}

						return;
					}

					else if (text.equals("New Source") || command == addSource) {
						// Adding needs an editable group: jar-based sources and the built-in
						// integrations, whose sourceFileName is empty, are refused. After the
						// dialog, reInit reloads so an added source appears in the tree.
						if (!canUpdate) {
							JOptionPane
									.showMessageDialog(null,
											"You cannot update the demo source in the PelveLin.jar.",
											"Error: Unable to modify source",
											JOptionPane.ERROR_MESSAGE);
							return;
						}

						else if (sourceFileName == null || sourceFileName.equals("")) {
							JOptionPane.showMessageDialog(null, "You must create a source group before adding sources.",
									"Error: Unable to add source", JOptionPane.ERROR_MESSAGE);
							return;
						}
						sourceFrame.setDatabase(null);
						sourceFrame.setSourcesFile(sourceFileName);
						sourceFrame.setupDisplay();
						sourceFrame.clearForNewSource();
						sourceFrame.setVisible(true);
						reInit(urlUnity);
				
						return;
					}

					else if (text.equals("Refresh")) {
						reInit(urlUnity);
						return;
					}

					else if (text.equals("Remove Source")) {

						if (!canUpdate) {
							JOptionPane
									.showMessageDialog(null,
											"You cannot update the demo source in the PelveLin.jar.",
											"Error: Unable to modify source",
											JOptionPane.ERROR_MESSAGE);
							return;
						}

						// Goes ahead only when the selection text divides into a single part, as a
						// database label does; table and field selections hold dotted paths and
						// are ignored.
						String tn = schemaTree.getSelectedText();

						if (tn == null)
							return;
						String tnParts[] = StringFunc.divideId(tn);
						if (tnParts.length != 1) {
							return;
						}
						dataSource.removeDatabase(tnParts[0]);

						reInit(urlUnity);
						return;
					} else if (text.equals("Update Source") || command == updateSource) {
						if (!canUpdate) {
							JOptionPane
									.showMessageDialog(null,
											"You cannot update the demo source in the PelveLin.jar.",
											"Error: Unable to modify source",
											JOptionPane.ERROR_MESSAGE);
							return;
						}

						String tn = schemaTree.getSelectedText();

						if (tn == null)
							return;
						String tnParts[] = StringFunc.divideId(tn);
						GlobalSchema gs = dataSource.getSchema();
						// The first part of the divided selection text is taken as the database
						// name, so this works from a database, table or field selection; it relies
						// on the current model having a schema.
						AnnotatedSourceDatabase adb = gs.getDB(tnParts[0]);
						if (adb == null)
							return;

						sourceFrame.setDatabase(adb);
						sourceFrame.setupDisplay();
						sourceFrame.setSourcesFile(sourceFileName);
						sourceFrame.clearForNewSource();
						sourceFrame.setVisible(true);
						reInit(urlUnity);
					}

					else if (text.equals("Remove Table")) {
						if (!canUpdate) {
							JOptionPane
									.showMessageDialog(null,
											"You cannot update the demo source in the PelveLin.jar.",
											"Error: Unable to modify source",
											JOptionPane.ERROR_MESSAGE);
							return;
						}

						String tn = schemaTree.getSelectedText();

						if (tn == null)
							return;
						// Acts only on a table selection. The names come from the tree path, as a
						// table label may itself hold dots ("PUBLIC"."T").
						Object tnParts[] = lastSelectedNode.getUserObjectPath();
						// A path of root, database and table has length 3; index 1 is the database
						// and index 2 the table.
						if (tnParts.length != 3) {
							return;
						}
						dataSource.removeTable(tnParts[1].toString(), tnParts[2].toString());

						reInit(urlUnity);

					}

					else if (command == removeField) {
						if (!canUpdate) {
							JOptionPane
									.showMessageDialog(null,
											"You cannot update the demo source in the PelveLin.jar.",
											"Error: Unable to modify source",
											JOptionPane.ERROR_MESSAGE);
							return;
						}

						String tn = schemaTree.getSelectedText();

						if (tn == null)
							return;
						// Acts only on a field selection: database, table and field from the tree path.
						Object tnParts[] = lastSelectedNode.getUserObjectPath();
						// A path of root, database, table and field: indexes 1 to 3 name them.
						if (tnParts.length != 4) {
							return;
						}

						dataSource.removeField(tnParts[1].toString(), tnParts[2].toString(),
								tnParts[3].toString());
						reInit(urlUnity);

					}

					else if (integrations.get(text) != null) {
						// user selected an integration
						sourceFileName = "";
						reInit(integrations.get(text));

					} else {
						// user selected a demo
						String q = query.get(text);
						if (q == null) {
							messageBox.setText("");
						} else {
							reInit(source.get(text));
							queryBox.setText(q);
							String msg = eng.get(text);
							sourceFileName = UnityDriver.getURLFilePath(source.get(text));

							// The probe opens an HSQLDB server connection to the local tpch
							// database and runs one query; any failure, including a missing driver
							// class, shows the start-up hint and skips the description, though the
							// query text is already filled in.
							try {
								// ensure demo source has been started							
								Class.forName("org.hsqldb.jdbcDriver");
								Connection con = DriverManager
										.getConnection("jdbc:hsqldb:hsql://localhost/tpch");
								Statement st = con.createStatement();
								st.executeQuery("SELECT * FROM Nation");
								st.close();
								con.close();
							} catch (Exception ec) {
								messageBox
										.setText("Test database not started.  Make sure to start the database using the script in the installation directory.");
								return;
							}

							if (msg == null) {
								messageBox.setText("");
							} else {
								messageBox.setText(msg);
							}
						}

					} 
				} catch (IOException ioe) {
					messageBox.setText(ioe.toString());
				}

			}
		}
	}

	/**
	 * Picks icon and font by depth: the root and databases get bold 14-point headings with their
	 * own icons, tables plain 11-point text with the table icon, and fields or anything deeper the
	 * field icon. The icons load once, when the renderer is built, from class path resources.
	 */
	private class TreeCellRenderer extends DefaultTreeCellRenderer {

		private static final long serialVersionUID = 1L;
		private ImageIcon viewIcon, dbIcon, fieldIcon, tableIcon;
		private Font heading1, basicFont;

		public TreeCellRenderer() {
			super();
			viewIcon = new ImageIcon(
					SourceBuilder.class.getResource("/resources/iconview.png"));
			dbIcon = new ImageIcon(
					SourceBuilder.class.getResource("/resources/icondb.png"));
			tableIcon = new ImageIcon(
					SourceBuilder.class.getResource("/resources/icontable.png"));
			fieldIcon = new ImageIcon(
					SourceBuilder.class.getResource("/resources/iconfield.png"));
			heading1 = new Font("Arial", Font.BOLD, 14);
			basicFont = new Font("Arial", Font.PLAIN, 11);
		}

		@SuppressWarnings("deprecation")
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			// The superclass call sets the label text and selection colors first; only the icon
			// and font are then overridden.
			super.getTreeCellRendererComponent(tree, value, sel, expanded,
					leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

			switch (node.getLevel()) {
			case 0:
				setIcon(viewIcon);
				setFont(heading1);
				break;
			case 1:
				setIcon(dbIcon);
				setFont(heading1);
				break;
			case 2:
				setIcon(tableIcon);
				setFont(basicFont);
				break;
			default:
				setIcon(fieldIcon);
				setFont(basicFont);
				break;

			}

			return this;

		}

	}

	/**
	 * Checks both press and release because platforms differ on which of the two reports the popup
	 * trigger.
	 */
	private class PopupListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {

				menu.popup(e);
			}

		}
	}

	/**
	 * Closes the current model's connection before exiting, so that cleanup runs before the
	 * process ends.
	 */
	private class WindowCloser extends WindowAdapter {

		public void windowClosing(WindowEvent e) {

			dataSource.closeDBConnection();
			System.exit(0);
		}
	}

	/**
	 * Results table that picks renderers per cell from the model's values and sorts by a column on
	 * a header click.
	 */
	private class DataTable extends JTable {
		private static final long serialVersionUID = 1L;
		MyDataModel mydataModel;

		public DataTable(MyDataModel mydataModel) {
			super(mydataModel);

			getTableHeader().addMouseListener(new HeaderSortListener());
			this.mydataModel = mydataModel;
			setRowHeight(20);

		}

		public TableCellRenderer getCellRenderer(int row, int column) {

			// determine what kind of column it is.
			Object val = mydataModel.getValueAt(row, convertColumnIndexToModel(column));

			// The renderer is chosen per cell from its value, not per column, so a column mixing
			// numbers and other values renders each cell differently. Float and Double cells get a
			// new DecimalFormatRenderer on each call; everything else uses the default renderer
			// for the column.
			if (val instanceof Float || val instanceof Double)
				try {
					return new DecimalFormatRenderer();
				} catch (Exception e) {
					return null;
				}
			else {
				try {
					return super.getCellRenderer(row, column);
				} catch (Exception e) {
					return null;
				}
			}
		}

		/*
		 * Returns the cell editor appropriate.
		 */
		public TableCellEditor getCellEditor(int row, int column) {

			// determine what kind of column it is.
			Object val = mydataModel.getValueAt(row, convertColumnIndexToModel(column));

			if (val == null)
				return super.getCellEditor(row, column);
			else {
				return super.getCellEditor(row, column);
			}
		}

		private class HeaderSortListener extends MouseAdapter {
			// sort by column of header after a single click.

			public void mouseClicked(MouseEvent e) {

				// getColumnIndexAtX returns -1 when the click is past the last column; the view
				// index is converted to the model index so sorting hits the right column after the
				// user reorders columns.
				int index = DataTable.this.getColumnModel()
						.getColumnIndexAtX(e.getX());

				if (e.getClickCount() == 1 && index != -1) {

					mydataModel.sortColumn(convertColumnIndexToModel(index));
				}
			}
		}

	}

	static class DecimalFormatRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		/**
		 * Shows at most nine fraction digits and drops trailing zeros: 2.5 stays 2.5, 1.0 becomes
		 * 1 and 3.14159265358979 rounds to 3.141592654.
		 */
		private static final DecimalFormat formatter = new DecimalFormat(
				"#.#########");

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// Formats the value into a string before passing it on, so the cell shows the
			// formatted text; DataTable hands this renderer only Float or Double values.
			return super.getTableCellRendererComponent(table,
					formatter.format(value), isSelected, hasFocus, row, column);
		}
	}

}
