/*
 * A modal dialog collects a data source's settings (name, schema file path, JDBC URL and driver,
 * credentials, catalog/schema/table filters, statistics level), extracts that source's schema in
 * the background, and saves it. Construction builds the source-type list from the driver mappings,
 * lays out the form, then fills or clears the fields depending on whether setDatabase supplied a
 * database. The add button validates the fields and starts an ExtractSourceThread, which runs an
 * ExtractThread and polls a shared ExtractStatus while a Swing Timer driving RefreshAction copies
 * that status into the progress bar and message area. On success threadDoAdd writes the schema
 * XML, encrypted when the builder has a password, and for a new source also rewrites the sources
 * file before reinitializing the builder.
 */
package com.pelvelin.sourcebuilder;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.mapping.Driver;
import unity.util.EncryptDecrypt;

/**
 * Dialog for adding a new source or updating an existing one.
 */
public class SourceFrame extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Localized text appended to the messages area when writing the schema or sources file throws
     * an IOException; looked up once when the class is initialized.
     */
    private static String addFailedMessage = UnityDriver.i18n.getString("SourceFrame.addFailedMessage");

    /**
     * Localized text appended once the schema file and, when adding, the sources file have been
     * written.
     */
    private static String addSuccessMessage = UnityDriver.i18n.getString("SourceFrame.addSuccessMessage");

    /**
     * Read-only display of the sources file path; threadDoAdd takes the file to write from this
     * field's text.
     */
    private JTextField txtSources;

    private JTextField txtName;

    private JTextField txtURL;

    private JTextField txtDriver;

    /**
     * Path of the schema XML file; typing in the name field regenerates it, and threadDoAdd both
     * writes to this path and stores it on the database as its schema file.
     */
    private JTextField txtXSpec;

    private JTextField txtUserId;

    /**
     * Built as a JPasswordField in initialize, so input is masked; its text goes to the extraction
     * and onto the saved database.
     */
    private JTextField txtPassword;

    private JTextField txtSchema;

    private JTextField txtTablesInc;

    /**
     * Table exclusion pattern; filled from the chosen source type, or when editing a database that
     * has none, with a pattern that excludes names containing '$'.
     */
    private JTextField txtTablesExc;

    private JTextField txtCatalogInc;

    /**
     * Built from sources, so a row index is also an index into that array; selecting a row fills
     * the URL, driver and table exclusion fields.
     */
    private JList<Object> lstSourceType;

    private JTextArea txtMessages;

    private JButton btnXSpecBrowse;

    private JButton btnExit;

    private JButton btnAdd;

    /**
     * Column count passed to most text field constructors; the schema file field uses two fewer.
     */
    private static int fieldSize = 55;

    /**
     * Prefix for derived schema paths and the chooser's fallback directory; the constructor sets
     * it to the working directory, setSourcesFile to the sources file's parent, or to "" when that
     * parent is absent or relative.
     */
    private String startDirectory = null;

    /**
     * Last value given to setSourcesFile, also copied into txtSources.
     */
    private String sourcesFileName = "";

    /**
     * One entry per driver mapping, in the map's iteration order; the list's row numbers match
     * these indices.
     */
    private SourceFrame.Source[] sources;

    /**
     * Owning builder: parent window, holder of the loaded GlobalSchema and the encryption
     * password, and reinitialized after a save.
     */
    private SourceBuilder sb;

    /**
     * Shared by the extract worker, the ExtractSourceThread wait loop and RefreshAction; a fresh
     * instance is created for each extraction.
     */
    private ExtractStatus status;

    /**
     * Refreshes the progress display every 100 ms during an extraction; RefreshAction stops it
     * once the status reports completion.
     */
    private Timer timer;

    /**
     * The database being edited, or null when adding a new one; read by setupDisplay and by the
     * add button.
     */
    private AnnotatedSourceDatabase database;

    /**
     * Checked and set in ExtractSourceThread.run so a press while an extraction runs returns
     * without starting another.
     */
    private boolean extractInProgress = false;

    /**
     * Recomputed by setupDisplay; threadDoAdd rewrites the sources file only when it is true.
     */
    private boolean doAdd = true;

    /**
     * Directory of the last file accepted in the chooser; preferred over startDirectory when the
     * schema field is empty.
     */
    private File lastDirectory = null;

    private JLabel lbl_1;

    private JLabel lbl_2;

    private JLabel lbl_3;

    private JLabel lbl_4;

    private JLabel lbl_5;

    private JLabel lbl_6;

    private JLabel lbl_7;

    private JLabel lblMessages;

    private JLabel lblProgress;

    private JPanel progressPanel;

    private JProgressBar progressBar;

    private JPanel progressMessagePanel;

    /**
     * Shows the "processed of total" table count during extraction.
     */
    private JLabel lblCount;

    private JLabel lblLastMessage;

    /**
     * Latest status message, or the error, cut to at most 110 characters by RefreshAction.
     */
    private JLabel lblMessage;

 // Status statistics

    private JComboBox<Object> cbxStats;

    /**
     * Order matters: initSources must fill sources before initialize builds the list from it, and
     * initialize must create the fields before setupDisplay writes them. As database is still null
     * here, this first setupDisplay always takes the add path.
     */
    public SourceFrame(SourceBuilder sb) {
        super(sb);
        this.sb = sb;
        this.setSize(784, 661);
        this.setTitle(UnityDriver.i18n.getString("SourceFrame.title"));
        this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        this.setLocationRelativeTo(getRootPane());
        this.setModal(true);
        // Set before initialize so the default sources path shown in txtSources starts from the
        // working directory.
        startDirectory = System.getProperty("user.dir");
        initSources();
        initialize();
        setupDisplay();
    }

    /**
     * sets up the display for adding a new source or editing the current one
     */
    public void setupDisplay() {

        // Recomputed on every call, so one dialog can switch between add and update; call
        // setDatabase first, then this, before showing it.
        doAdd = (this.database == null);
        if (this.database != null) {
            // this is an update not add
            this.btnAdd.setText(UnityDriver.i18n.getString("SourceFrame.updateSource"));
            // Null values from the database become empty fields through setField.
            this.setField(txtName, this.database.getDatabaseName());

            this.setField(txtURL, this.database.getURL());

            this.setField(txtDriver, this.database.getJavaDriverClassName());

            // Set after the name, whose document listener has just derived a path from it, so the
            // stored schema file replaces that derived path.
            this.setField(txtXSpec, this.database.getSchemaFile());

            this.setField(txtUserId, this.database.getUserId());
            this.setField(txtPassword, this.database.getPassword());
            this.setField(txtSchema, this.database.getSchema());
            this.setField(txtTablesInc, this.database.getTableInclude());
            this.setField(txtTablesExc, this.database.getTableExclude());
            this.setField(txtCatalogInc, this.database.getCatalogInclude());
            // default to excluding table names containing '$'
            if (this.txtTablesExc.getText().equals("")) {
                this.txtTablesExc.setText(".*\\$.*");
            }
        } else {
            // this is a add not an update
            this.btnAdd.setText(UnityDriver.i18n.getString("SourceFrame.addSource"));
            // txtXSpec is cleared before txtName; the name listener only derives a path from
            // non-empty text, so the schema field stays empty.
            this.txtURL.setText("");
            this.txtDriver.setText("");
            this.txtXSpec.setText("");
            this.txtName.setText("");
            this.txtPassword.setText("");
            this.txtUserId.setText("");
            this.txtSchema.setText("");
            this.txtTablesInc.setText("");
            this.txtCatalogInc.setText("");
            this.txtTablesExc.setText("");
            // Index -1 clears the selection; the list listener returns early on a negative index,
            // so the fields just cleared are not refilled.
            this.lstSourceType.setSelectedIndex(-1);
        }
    }

    /**
     * Sets a text field, treating null as empty.
     */
    private void setField(JTextField field, String fieldVal) {
        if (fieldVal == null) {
            field.setText("");
        } else {
            field.setText(fieldVal);
        }
    }

    /**
     * Only later changes to the name use the new directory; a schema path already derived keeps
     * its old prefix.
     */
    public void setSourcesFile(String sourcesFileName) {
        this.sourcesFileName = sourcesFileName;
        this.txtSources.setText(this.sourcesFileName);
        // A bare or relative file name gives an empty start directory, so derived schema paths are
        // bare names, which are written and read beside the sources file.
        this.startDirectory = new File(this.sourcesFileName).getParent();
        // Example: "/data/cfg/sources.xml" gives "/data/cfg"; "sources.xml" has no parent and
        // "cfg/sources.xml" has the relative parent "cfg", so both give "".
        if (startDirectory == null || !new File(startDirectory).isAbsolute()) {
            this.startDirectory = "";
        }
    }

    /**
     * This method initializes GUI/frame pane
     */
    private void initialize() {
        // The content pane is a four-row GridBagLayout: the sources file bar with the exit button
        // (row 0), the type list beside the field grid (row 1), progress (row 2) and messages (row
        // 3). Each field row is a null-layout panel with its label at x=12 and its field at x=130.
        // Must run after initSources and before setupDisplay.
        FlowLayout flowlayout2 = new FlowLayout();
        flowlayout2.setAlignment(FlowLayout.LEFT);
        // Twelve cells: eleven field rows plus the add button, which is added last; a thirteenth
        // component would make GridLayout open a second column.
        GridLayout gridlayout2 = new GridLayout(12, 1);
        gridlayout2.setHgap(5);

        Font labelFont = new Font("DialogInput", Font.BOLD, 12);
        Font listFont = new Font("SansSerif", Font.PLAIN, 12);
        Font fieldFont = new Font("SansSerif", Font.PLAIN, 11);

        // Constraints for the messages area in row 3; fill BOTH together with that row's weight of
        // 1.0 lets it take the extra height.
        GridBagConstraints grbaccommitpanel = new GridBagConstraints();
        grbaccommitpanel.insets = new Insets(2, 0, 1, 0);
        grbaccommitpanel.gridy = 3;
        grbaccommitpanel.ipadx = 700;
        grbaccommitpanel.ipady = 250;
        grbaccommitpanel.fill = GridBagConstraints.BOTH;
        grbaccommitpanel.gridheight = 1;
        grbaccommitpanel.anchor = GridBagConstraints.CENTER;
        grbaccommitpanel.gridx = 0;
        // Used for the row holding the type list and the field grid (row 1).
        GridBagConstraints grbadButtonPanel = new GridBagConstraints();
        grbadButtonPanel.insets = new Insets(2, 0, 5, 0);
        grbadButtonPanel.gridy = 1;
        grbadButtonPanel.ipadx = 10;
        grbadButtonPanel.ipady = 0;
        grbadButtonPanel.anchor = GridBagConstraints.WEST;
        grbadButtonPanel.fill = GridBagConstraints.HORIZONTAL;
        grbadButtonPanel.gridx = 0;
        GridBagConstraints grbadTableServerPanel = new GridBagConstraints();
        grbadTableServerPanel.insets = new Insets(0, 0, 2, 0);
        grbadTableServerPanel.gridy = 0;
        grbadTableServerPanel.ipadx = 185;
        grbadTableServerPanel.ipady = 79;
        grbadTableServerPanel.gridwidth = 1;
        grbadTableServerPanel.fill = GridBagConstraints.HORIZONTAL;
        grbadTableServerPanel.gridx = 0;

        JPanel localPanel = new JPanel();
        GridBagLayout grbPanel = new GridBagLayout();

        // Only row 3 has weight, so resizing grows just the messages area; row 2, the progress
        // panel, gets a minimum height of 48.
        grbPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0 };
        grbPanel.columnWeights = new double[] { 1.0 };
        grbPanel.rowHeights = new int[] { 0, 0, 48, 0 };

        localPanel.setLayout(grbPanel);

        // Example: startDirectory "/work" gives "/work/sources.xml" on a system whose separator is
        // '/'; an empty startDirectory gives the bare "sources.xml".
        String defaultSource;
        if (startDirectory.equals("")) {
            defaultSource = "sources.xml";
        } else {
            defaultSource = startDirectory + System.getProperty("file.separator") + "sources.xml";
        }

        /*
            this is the parent panel for the source name, jdbc url, driver, etc
            panels.
            */

        JPanel localJPanel1 = new JPanel();
        localJPanel1.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        JPanel localJPanel2 = new JPanel();

        localJPanel2.setAlignmentX(1.0F);
        localJPanel2.setBorder(null);

        // The list shows each Source through its toString, that is, its name.
        lstSourceType = new JList<Object>(sources);

        lstSourceType.setAlignmentX(0.0F);
        lstSourceType.setFont(listFont);
        lstSourceType.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        // one source at a time
        lstSourceType.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstSourceType.addListSelectionListener(new ListSelectionListener() {

            // A negative index comes from a cleared selection; otherwise choosing a type
            // overwrites any URL, driver and table exclusion already typed.
            public void valueChanged(ListSelectionEvent arg0) {
                int i = lstSourceType.getSelectedIndex();
                if (i < 0) {
                    return;
                }
                SourceFrame.this.txtURL.setText(sources[i].defaultURL);
                SourceFrame.this.txtDriver.setText(sources[i].driverName);
                SourceFrame.this.txtTablesExc.setText(sources[i].tableExc);
                SourceFrame.this.txtURL.repaint();
                SourceFrame.this.txtDriver.repaint();

            }
        });
        // end ListSelectionListener

        localJPanel1.setLayout(new BoxLayout(localJPanel1, BoxLayout.X_AXIS));
        JLabel localJLabel = new JLabel(UnityDriver.i18n.getString("SourceFrame.sourceType"));
        localJLabel.setLabelFor(lstSourceType);
        localJLabel.setAlignmentY(0.0F);
        localJLabel.setVerticalAlignment(SwingConstants.TOP);
        localJLabel.setHorizontalAlignment(SwingConstants.LEFT);
        localJLabel.setAlignmentX(0.0F);

        localJPanel1.add(localJPanel2);
        localJPanel2.setLayout(new BoxLayout(localJPanel2, BoxLayout.Y_AXIS));
        localJPanel2.add(localJLabel);
        localJPanel2.add(lstSourceType);

        /*
                GRID TO CONTAIN THE SOURCE FIELDS
                         */

        JPanel localJPanel3 = new JPanel();

        /*
        #
        #
        # DB NAME
        #
        #
        */

        JPanel panel_1 = new JPanel();
        // With no layout manager, positions come only from setBounds; the panel's own size comes
        // from its GridLayout cell.
        panel_1.setLayout(null);

        lbl_1 = new JLabel(UnityDriver.i18n.getString("SourceFrame.nameLabel"));
        lbl_1.setBounds(12, 6, 100, 17);
        lbl_1.setFont(labelFont);
        panel_1.add(lbl_1);

        localJPanel3.setLayout(gridlayout2);
        txtName = new JTextField(fieldSize);
        txtName.setBounds(130, 5, 444, 19);
        txtName.setFont(fieldFont);
        panel_1.add(txtName);
        localJPanel3.add(panel_1);

        /*
        #
        # 
        # X SPEC - location of the schema xml file, generated from the
        # name by default.
        #
        #
        */

        JPanel localJPanel20 = new JPanel();
        localJPanel20.setLayout(null);

        lbl_4 = new JLabel(UnityDriver.i18n.getString("SourceFrame.schemaFileLabel"));
        lbl_4.setBounds(12, 6, 84, 17);
        lbl_4.setFont(labelFont);
        localJPanel20.add(lbl_4);

        txtXSpec = new JTextField(fieldSize - 2);
        txtXSpec.setBounds(130, 5, 428, 19);
        txtXSpec.setFont(fieldFont);
        localJPanel20.add(txtXSpec);

        btnXSpecBrowse = new JButton("...");
        // The button sits at the right end of the schema file field (130 + 428 = 558), which is
        // shorter than the other fields to leave it room.
        btnXSpecBrowse.setBounds(557, 5, 18, 18);
        btnXSpecBrowse.setFont(fieldFont);
        btnXSpecBrowse.setPreferredSize(new Dimension(18, 18));
        // getFile opens the chooser on the current text; a cancel or a directory choice returns
        // null and leaves the field unchanged.
        btnXSpecBrowse.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                File sourceFile = getFile(txtXSpec.getText());
                if (sourceFile != null) {
                    txtXSpec.setText(sourceFile.getPath());
                }
            }
        });
        localJPanel20.add(btnXSpecBrowse);

        localJPanel3.add(localJPanel20);

        /*
        #
        #
        # JDBC URL
        #
        #
        */

        JPanel localJPanel4 = new JPanel();
        localJPanel4.setLayout(null);

        lbl_2 = new JLabel(UnityDriver.i18n.getString("SourceFrame.urlLabel"));
        lbl_2.setBounds(12, 6, 84, 17);
        lbl_2.setFont(labelFont);
        localJPanel4.add(lbl_2);

        txtURL = new JTextField(fieldSize);
        txtURL.setHorizontalAlignment(SwingConstants.LEFT);
        txtURL.setBounds(130, 5, 444, 19);
        txtURL.setFont(fieldFont);
        localJPanel4.add(txtURL);

        localJPanel3.add(localJPanel4);

        /*
        #
        #
        # JDBC DRIVER
        #
        #
        */

        JPanel localJPanel5 = new JPanel();
        localJPanel5.setLayout(null);

        lbl_5 = new JLabel(UnityDriver.i18n.getString("SourceFrame.driverLabel"));
        lbl_5.setBounds(12, 6, 84, 17);
        lbl_5.setFont(labelFont);
        localJPanel5.add(lbl_5);

        txtDriver = new JTextField(fieldSize);
        txtDriver.setBounds(130, 5, 444, 19);
        txtDriver.setFont(fieldFont);
        localJPanel5.add(txtDriver);

        localJPanel3.add(localJPanel5);

        /*
                  USERNAME FIELD
                */

        JPanel localJPanel6 = new JPanel();
        localJPanel6.setLayout(null);

        lbl_3 = new JLabel(UnityDriver.i18n.getString("SourceFrame.userLabel"));
        lbl_3.setBounds(12, 6, 84, 17);
        lbl_3.setFont(labelFont);
        localJPanel6.add(lbl_3);

        txtUserId = new JTextField(fieldSize);
        txtUserId.setBounds(130, 5, 444, 19);
        txtUserId.setFont(fieldFont);
        localJPanel6.add(txtUserId);

        localJPanel3.add(localJPanel6);

        /*
          DB PASSWORD FIELD
        */

        JPanel localJPanelpwd = new JPanel();
        localJPanelpwd.setLayout(null);

        lbl_7 = new JLabel(UnityDriver.i18n.getString("SourceFrame.passwordLabel"));
        lbl_7.setBounds(12, 6, 84, 17);
        lbl_7.setFont(labelFont);
        localJPanelpwd.add(lbl_7);

        // Its declared type is JTextField, so the rest of the class reads it with getText like the
        // other fields.
        txtPassword = new JPasswordField(fieldSize);
        txtPassword.setBounds(130, 5, 444, 19);
        txtPassword.setFont(fieldFont);
        localJPanelpwd.add(txtPassword);

        localJPanel3.add(localJPanelpwd);

        /*
        #
        #
        # CATALOG
        #
        #
        */

        JPanel localJPanelCat = new JPanel();
        localJPanelCat.setLayout(null);

        lbl_6 = new JLabel(UnityDriver.i18n.getString("SourceFrame.catalogIncludeLabel"));
        lbl_6.setBounds(12, 6, 84, 17);
        lbl_6.setFont(labelFont);
        localJPanelCat.add(lbl_6);
        txtCatalogInc = new JTextField(fieldSize);
        txtCatalogInc.setBounds(130, 5, 444, 19);
        txtCatalogInc.setFont(fieldFont);
        localJPanelCat.add(txtCatalogInc);

        localJPanel3.add(localJPanelCat);

        /*
        #
        #
        # SCHEMA
        #
        #
        */

        JPanel localJPanelSchema = new JPanel();
        localJPanelSchema.setLayout(null);

        lbl_6 = new JLabel(UnityDriver.i18n.getString("SourceFrame.schemaLabel2"));
        lbl_6.setBounds(12, 6, 84, 17);
        lbl_6.setFont(labelFont);
        localJPanelSchema.add(lbl_6);
        txtSchema = new JTextField(fieldSize);
        txtSchema.setBounds(130, 5, 444, 19);
        txtSchema.setFont(fieldFont);
        localJPanelSchema.add(txtSchema);

        localJPanel3.add(localJPanelSchema);

        /*
        #
        #
        #  TABLES
        #
        #
        */

        JPanel localJPanelTables = new JPanel();
        localJPanelTables.setLayout(null);
        lbl_6 = new JLabel(UnityDriver.i18n.getString("SourceFrame.tableIncludeLabel"));
        lbl_6.setBounds(12, 6, 125, 17);
        lbl_6.setFont(labelFont);
        localJPanelTables.add(lbl_6);
        txtTablesInc = new JTextField(fieldSize);
        txtTablesInc.setBounds(130, 5, 444, 19);
        txtTablesInc.setFont(fieldFont);
        localJPanelTables.add(txtTablesInc);

        localJPanel3.add(localJPanelTables);

        /*
        #
        #
        # TABLES EXCLUDE
        #
        #
        */

        JPanel localJPanelTablesExc = new JPanel();
        localJPanelTablesExc.setLayout(null);
        // After this line lbl_6 refers to the table-exclude label; the earlier labels assigned to
        // it stay only in their panels.
        lbl_6 = new JLabel(UnityDriver.i18n.getString("SourceFrame.tableExcludeLabel"));
        lbl_6.setBounds(12, 6, 125, 17);
        lbl_6.setFont(labelFont);
        localJPanelTablesExc.add(lbl_6);
        txtTablesExc = new JTextField(fieldSize);
        txtTablesExc.setBounds(130, 5, 444, 19);
        txtTablesExc.setFont(fieldFont);
        localJPanelTablesExc.add(txtTablesExc);

        localJPanel3.add(localJPanelTablesExc);

        /*
          STATS LEVEL
        */

        JPanel panelStats = new JPanel();
        panelStats.setLayout(null);

        JLabel lblStats = new JLabel(UnityDriver.i18n.getString("SourceFrame.statsLabel"));
        lblStats.setBounds(12, 6, 125, 17);
        lblStats.setFont(labelFont);
        panelStats.add(lblStats);
        cbxStats = new JComboBox<Object>();
        cbxStats.setLocation(130, 3);
        cbxStats.setSize(100, 19);

        // The item order must stay as is: ExtractSourceThread passes the selected index straight
        // through as the statistics level.
        cbxStats.setModel(new DefaultComboBoxModel<Object>(new String[] {"None", "Row Counts", "All"}));
        // select row counts by default
        cbxStats.setSelectedIndex(1);
        panelStats.add(cbxStats);

        localJPanel3.add(panelStats);

        /*
          ADD DOCUMENT LISTENER
        */

        txtName.getDocument().addDocumentListener(new DocumentListener() {

            // All three callbacks derive the schema path from the name. Example: startDirectory
            // "/work" and name "sales" give "/work/sales.xml" with a '/' separator; an empty
            // startDirectory gives "sales.xml". Deleting the whole name leaves the last derived
            // path, and each keystroke in the name replaces any path typed by hand.
            public void changedUpdate(DocumentEvent arg0) {
                if (SourceFrame.this.txtName.getText().length() > 0) {
                    if (startDirectory.equals("")) {
                        SourceFrame.this.txtXSpec.setText(SourceFrame.this.txtName.getText() + ".xml");
                    } else {
                        SourceFrame.this.txtXSpec.setText(startDirectory + System.getProperty("file.separator") + SourceFrame.this.txtName.getText() + ".xml");
                    }
                }
            }

            // Deleting characters re-derives the path from what remains, as long as some text is
            // left.
            public void removeUpdate(DocumentEvent arg0) {
                if (SourceFrame.this.txtName.getText().length() > 0) {
                    if (startDirectory.equals("")) {
                        SourceFrame.this.txtXSpec.setText(SourceFrame.this.txtName.getText() + ".xml");
                    } else {
                        SourceFrame.this.txtXSpec.setText(startDirectory + System.getProperty("file.separator") + SourceFrame.this.txtName.getText() + ".xml");
                    }
                }
            }

            // Typing or pasting into the name takes this path.
            public void insertUpdate(DocumentEvent arg0) {
                if (SourceFrame.this.txtName.getText().length() > 0) {
                    if (startDirectory.equals("")) {
                        SourceFrame.this.txtXSpec.setText(SourceFrame.this.txtName.getText() + ".xml");
                    } else {
                        SourceFrame.this.txtXSpec.setText(startDirectory + System.getProperty("file.separator") + SourceFrame.this.txtName.getText() + ".xml");
                    }
                }
            }

        });

        localJPanel1.add(localJPanel3);

        /*
          ADD TO THIS TEXTAREA
        */

        JPanel jpanelTextArea = new JPanel();
        jpanelTextArea.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jpanelTextArea.setLayout(new BoxLayout(jpanelTextArea, BoxLayout.Y_AXIS));

        // Appended to by RefreshAction with status messages and by threadDoAdd with save progress;
        // emptied by clearForNewSource.
        txtMessages = new JTextArea(10, 60);

        txtMessages.setText("");
        JScrollPane scrollPane = new JScrollPane(txtMessages);
        scrollPane.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        jpanelTextArea.add(scrollPane);

        lblMessages = new JLabel(UnityDriver.i18n.getString("SourceFrame.messagesLabel"));
        scrollPane.setColumnHeaderView(lblMessages);

        /*
          BACK TO DAUGHTER FRAME
        */
        this.setContentPane(localPanel);

        // Arguments are gridx 0, gridy 0, one cell, no weight, fill 2 (HORIZONTAL), with ipadx
        // 185; ipady and anchor are changed next, anchor 11 being NORTH.
        GridBagConstraints localGridBagConstraints7 = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.SOUTH, 2, new Insets(0, 0, 5, 0), 185, 79);

        localGridBagConstraints7.ipady = 0;
        localGridBagConstraints7.gridwidth = 1;
        localGridBagConstraints7.anchor = 11;

        FlowLayout localFlowLayout3 = new FlowLayout();
        localFlowLayout3.setAlignment(FlowLayout.LEFT);
        JPanel localJPanel13 = new JPanel();
        localJPanel13.setLayout(localFlowLayout3);
        // Border style 0 is EtchedBorder.RAISED.
        localJPanel13.setBorder(BorderFactory.createEtchedBorder(0));

        // Not editable; only setSourcesFile changes it after construction, and threadDoAdd writes
        // to the file it names.
        this.txtSources = new JTextField(40);
        txtSources.setText(defaultSource);
        txtSources.setEditable(false);

        localJPanel13.add(new JLabel(UnityDriver.i18n.getString("SourceFrame.sourcesFileLabel")), null);
        localJPanel13.add(txtSources);

        btnExit = new JButton(UnityDriver.i18n.getString("SourceFrame.exitButtonLabel"));
        btnExit.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                // Only hides the dialog, so the field values and any running extraction survive
                // until it is shown again.
                setVisible(false);
            }
        });

        localJPanel13.add(btnExit);
        localPanel.add(localJPanel13, localGridBagConstraints7);
        // Places the type list and the field grid in row 1.
        localPanel.add(localJPanel1, grbadButtonPanel);
        progressPanel = new JPanel();
        GridBagConstraints gbc_progressPanel = new GridBagConstraints();
        gbc_progressPanel.insets = new Insets(0, 0, 5, 0);
        gbc_progressPanel.fill = GridBagConstraints.BOTH;
        gbc_progressPanel.gridx = 0;
        gbc_progressPanel.gridy = 2;
        localPanel.add(progressPanel, gbc_progressPanel);
        // Two rows: the line of status labels above the progress bar.
        progressPanel.setLayout(new GridLayout(2, 1, 0, 0));
        progressMessagePanel = new JPanel();
        progressPanel.add(progressMessagePanel);
        GridBagLayout gbl_progressMessagePanel = new GridBagLayout();
        gbl_progressMessagePanel.columnWidths = new int[] { 10, 42, 1, 50, 0 };
        gbl_progressMessagePanel.rowHeights = new int[] { 20, 0 };
        gbl_progressMessagePanel.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
        gbl_progressMessagePanel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
        progressMessagePanel.setLayout(gbl_progressMessagePanel);
        lblProgress = new JLabel(UnityDriver.i18n.getString("SourceFrame.progressLabel"));
        lblProgress.setFont(new Font("Tahoma", Font.BOLD, 12));
        GridBagConstraints gbc_lblProgress = new GridBagConstraints();
        gbc_lblProgress.anchor = GridBagConstraints.WEST;
        gbc_lblProgress.insets = new Insets(0, 0, 0, 5);
        gbc_lblProgress.gridx = 0;
        gbc_lblProgress.gridy = 0;
        progressMessagePanel.add(lblProgress, gbc_lblProgress);
        lblCount = new JLabel("");
        GridBagConstraints gbc_lblCount = new GridBagConstraints();
        gbc_lblCount.anchor = GridBagConstraints.NORTHWEST;
        gbc_lblCount.insets = new Insets(0, 0, 0, 5);
        gbc_lblCount.gridx = 1;
        gbc_lblCount.gridy = 0;
        progressMessagePanel.add(lblCount, gbc_lblCount);
        lblLastMessage = new JLabel(" ");
        lblLastMessage.setFont(new Font("Tahoma", Font.BOLD, 12));
        GridBagConstraints gbc_lblLastMessage = new GridBagConstraints();
        gbc_lblLastMessage.anchor = GridBagConstraints.NORTHWEST;
        gbc_lblLastMessage.insets = new Insets(0, 0, 0, 5);
        gbc_lblLastMessage.gridx = 2;
        gbc_lblLastMessage.gridy = 0;
        progressMessagePanel.add(lblLastMessage, gbc_lblLastMessage);
        lblMessage = new JLabel("");
        lblMessage.setHorizontalAlignment(SwingConstants.LEFT);
        GridBagConstraints gbc_lblMessage = new GridBagConstraints();
        gbc_lblMessage.anchor = GridBagConstraints.NORTHWEST;
        gbc_lblMessage.gridx = 3;
        gbc_lblMessage.gridy = 0;
        progressMessagePanel.add(lblMessage, gbc_lblMessage);
        // RefreshAction turns it red on an error; ExtractSourceThread sets it back to green when
        // the next extraction starts.
        progressBar = new JProgressBar();
        progressBar.setForeground(Color.GREEN);
        progressPanel.add(progressBar);
        localPanel.add(jpanelTextArea, grbaccommitpanel);
        localJPanel1.setFont(new Font("Dialog", Font.ITALIC, 12));
        localJPanel3.setFont(new Font("Dialog", Font.ITALIC, 12));

        // Its label is replaced by setupDisplay with the add or update wording.
        btnAdd = new JButton(UnityDriver.i18n.getString("SourceFrame.addSourceButton"));

        /*
          THE ADD SOURCE BUTTON
        */

        btnAdd.addActionListener(new ActionListener() {

            // Checks run in order and the first failure shows one error dialog and stops: a name,
            // required only when adding; then a schema path; then both a driver and a URL.
            public void actionPerformed(ActionEvent arg0) {
                if (SourceFrame.this.database == null && SourceFrame.this.txtName.getText().length() == 0) {
                    JOptionPane.showMessageDialog(SourceFrame.this, UnityDriver.i18n.getString("SourceFrame.errorUniqueDBName"), UnityDriver.i18n.getString("SourceFrame.errorFrameTitle"), JOptionPane.ERROR_MESSAGE);

                } else if (SourceFrame.this.txtXSpec.getText().length() == 0) {
                    JOptionPane.showMessageDialog(SourceFrame.this, UnityDriver.i18n.getString("SourceFrame.errorDBLocation"), UnityDriver.i18n.getString("SourceFrame.errorFrameTitle"), JOptionPane.ERROR_MESSAGE);
                } else if (SourceFrame.this.txtDriver.getText().length() == 0 || SourceFrame.this.txtURL.getText().length() == 0) {
                    JOptionPane.showMessageDialog(SourceFrame.this, UnityDriver.i18n.getString("SourceFrame.errorJDBCURL"), UnityDriver.i18n.getString("SourceFrame.errorFrameTitle"), JOptionPane.ERROR_MESSAGE);
                } else {
                    // A new source's name must not match a database in the builder's loaded
                    // GlobalSchema. When no schema is loaded, or the lookup throws, the check is
                    // skipped and the add goes ahead.
                    if (SourceFrame.this.database == null) {
                        try {
                            // make sure no source with this name exists yet, in the group the
                            // builder has loaded (a second connection is refused while its own is
                            // open)
                            GlobalSchema globalSchema = SourceFrame.this.sb.getSchema();

                            AnnotatedSourceDatabase otherDB = globalSchema == null ? null : globalSchema.getDB(SourceFrame.this.txtName.getText());
                            // database is null on this path, so this test is met by any match
                            // found.
                            if (otherDB != null && otherDB != SourceFrame.this.database) {

                                JOptionPane.showMessageDialog(SourceFrame.this,
                                        UnityDriver.i18n.getString("SourceFrame.errorUniqueDBName2")
                                                + SourceFrame.this.txtName.getText(),
                                        UnityDriver.i18n.getString("SourceFrame.errorFrameTitle"),
                                        JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        } catch (Exception e) {
                        }
                        doAdd();
                    } else {
                        // An update runs the same extraction; with doAdd false only the schema
                        // file is rewritten.
                        doUpdate();
                    }
                }
            }
        });
        localJPanel3.add(btnAdd);
    }

    /**
     * Clear display fields for new source.
     * 
     */
    public void clearForNewSource() {
        // Resets the progress display so one run's output does not mix with the next; each run's
        // RefreshAction starts its message index at zero.
        this.progressBar.setValue(0);
        this.lblMessage.setText("");
        this.lblCount.setText("");
        this.txtMessages.setText("");
    }

    /**
     * Sizes the array to the mapping count and fills it in the map's iteration order, one Source
     * per Driver, taking the class name, name, default URL and table exclusion.
     */
    private void initSources() {
        Map drivers = DatabaseMapping.getDrivers();
        this.sources = new SourceFrame.Source[drivers.size()];
        int i = 0;
        Iterator it = drivers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            Driver driver = (Driver) pairs.getValue();
            Source source = new Source(driver.getClassName(), driver.getName(), driver.getUrl(), driver.getTableExclude());
            sources[i] = source;
            i++;
        }
    }

    /**
     * Open file chooser popup for specifying X Schema location.
     * 
     * @param text the current file path, may be empty
     * @return the chosen file, or null if cancelled or a directory was chosen
     */
    private File getFile(String text) {

        // With text, the chooser opens on that file and preselects it; with none, it starts in
        // lastDirectory or else in startDirectory.
        JFileChooser jfileChooser;

        if (text == null || text.equals("")) {
            jfileChooser = new JFileChooser();
            if (lastDirectory != null) {
                jfileChooser.setCurrentDirectory(lastDirectory);
            } else {
                jfileChooser.setCurrentDirectory(new File(this.startDirectory));
            }
        } else {
            File file = new File(text);
            jfileChooser = new JFileChooser(file);
            jfileChooser.setSelectedFile(file);
        }
        jfileChooser.setDialogTitle(UnityDriver.i18n.getString("SourceFrame.saveTitle"));
        jfileChooser.setFileFilter(new SourceFrame.XMLFileFilter());
        // A new JFrame is passed as the parent of the save dialog.
        int returnVal = jfileChooser.showSaveDialog(new JFrame());

        // 0 is JFileChooser.APPROVE_OPTION; any other result counts as a cancel.
        if (returnVal == 0) {
            File file1 = jfileChooser.getSelectedFile();
            // A chosen directory returns null before lastDirectory is updated.
            if (file1.isDirectory()) {
                return null;
            }
            lastDirectory = jfileChooser.getCurrentDirectory();
            return file1;
        } else {
            return null;
        }
    }

    /**
     * Clears the display and starts the extraction with the builder's password; whether the
     * sources file is also written depends on the doAdd field, not on this method.
     */
    private void doAdd() {
        clearForNewSource();
        new ExtractSourceThread(sb.getPassword()).start();
    }

    /**
     * Same steps as doAdd(); threadDoAdd skips the sources file because setupDisplay set doAdd to
     * false.
     */
    private void doUpdate() {
        clearForNewSource();
        new ExtractSourceThread(sb.getPassword()).start();
    }

    /**
     * private class Source --- represents a source type from the drop down list.
     */
    private class Source {

        /**
         * JDBC driver class name copied into the driver field when this type is selected.
         */
        public String driverName;
        public String sourceName;
        /**
         * URL copied into the URL field when this type is selected.
         */
        public String defaultURL;
        /**
         * Table exclusion pattern copied into its field when this type is selected.
         */
        public String tableExc;

        public Source(String driver, String source, String url, String exc) {
            driverName = driver;
            sourceName = source;
            defaultURL = url;
            tableExc = exc;
        }

        /**
         * Returns the source name, which is what the type list shows.
         */
        public String toString() {
            return sourceName;
        }
    }

    /**
     * Runs the schema extraction in the background and saves the result.
     */
    private class ExtractSourceThread extends Thread {
        /**
         * Builder password captured when the thread is created; null makes threadDoAdd write plain
         * files.
         */
        private String password;

        public ExtractSourceThread(String password) {
            this.password = password;
        }

        @Override
        public void run() {

            // Returns at once if an earlier run has not yet cleared the flag.
            if (extractInProgress) {
                return;
            }

            extractInProgress = true;

            // Wait cursor over the dialog until setCursor(null) at the end of the run.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Resets the colour after an earlier run left the bar red.
            progressBar.setForeground(Color.GREEN);

            // Values are read once on this thread; edits made during extraction have no effect on
            // it.
            String driverName = txtDriver.getText();
            String defaultURL = txtURL.getText();
            String dbName = txtName.getText();
            String schemaName = txtSchema.getText();
            String tableInclude = txtTablesInc.getText();
            String tableExclude = txtTablesExc.getText();
            String catalogInclude = txtCatalogInc.getText();
            // Status statistics: 0=None, 1=RowCount, 2=All
            int statsLevel = cbxStats.getSelectedIndex();
           

            // Example: a catalog of "  " is trimmed and becomes null, while the name and schema
            // become null only when exactly empty; the table patterns pass through even when
            // empty.
            if (catalogInclude.trim().equals("")) {
                catalogInclude = null;
            }
            if (dbName.equals("")) {
                dbName = null;
            }
            if (schemaName.equals("")) {
                schemaName = null;
            }

            // Status Progress bar
            status = new ExtractStatus();
            // status is assigned before the timer starts, so RefreshAction always reads this run's
            // status.
            timer = new Timer(100, new RefreshAction());
            timer.start();
            ExtractThread t = new ExtractThread(status, driverName, defaultURL,
                    txtUserId.getText(), txtPassword.getText(),
                    dbName, schemaName,
                    tableInclude, tableExclude,
                    catalogInclude, statsLevel);
            // The extraction reports progress and completion only through status.
            t.start();

            // wait for the extraction to finish
            while (!status.isComplete()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // On an error nothing is written; RefreshAction has already shown the error. The save
            // runs on this background thread.
            if (!status.hasError()) {
                AnnotatedSourceDatabase db = t.getDatabase();
                threadDoAdd(db, password);
            }
            // Cleared only after the save, so a second press during the save is also ignored.
            extractInProgress = false;
            setCursor(null);
        }
    }

    /**
     * Periodically updates the progress display from the extract status.
     */
    private class RefreshAction implements ActionListener {
        /**
         * Index of the next status message to append; kept across ticks so each message is written
         * to the area once.
         */
        private int lastMessageOutput = 0;

        public void actionPerformed(ActionEvent e) {
            // Maximum is set before value so the bar's scale matches the current total.
            progressBar.setMaximum(status.getTotalTables());
            progressBar.setValue(status.getProcessedTables());

            // Example: 3 of 12 tables done shows "3 of 12".
            lblCount.setText(status.getProcessedTables() + " of " + status.getTotalTables());
            int length = 110;
            ArrayList messages = status.getMessages();
            if (messages != null && messages.size() > 0) {
                String message = status.getLastMessage();
                // Example: a 150-character message shows its first 110 characters; a 40-character
                // one shows whole.
                lblMessage.setText(message.substring(0, Math.min(length, message.length())));
            }
            if (messages != null) {
                while (lastMessageOutput < messages.size()) {
                    txtMessages.append((String) messages.get(lastMessageOutput) + '\n');
                    lastMessageOutput += 1;
                }
            }
            // An error replaces the message label text and turns the bar red.
            String error = status.getError();
            if (error != null) {
                lblMessage.setText(error.substring(0, Math.min(length, error.length())));
                progressBar.setForeground(Color.RED);
            }
            // The tick that finds the run complete still copies the last messages before stopping
            // the timer.
            if (status.isComplete()) {
                timer.stop();
            }
        }

    }

    /**
     * Writes the extracted database to its schema file and, when adding,
     * adds it to the sources file.
     * 
     * We assume there is permission to write the db and sources file.
     * 
     * @param anno  the sourc database
     * @param pwd the password used to encrypt the files, or null
     */
    private void threadDoAdd(AnnotatedSourceDatabase anno, String pwd) {

        // The sources file path comes from the displayed field, not from the sourcesFileName
        // field.
        String sourcesFileName = this.txtSources.getText();
        String docID = txtXSpec.getText();

        // if user specified username and password make sure that gets into
        // db object
        if (txtUserId.getText() != null && !txtUserId.getText().equals("")) {
            anno.setUserId(txtUserId.getText());
            anno.setPassword(txtPassword.getText());
        }

        try {
            // Write db info to file.  If successful, create source entry and write global sources file.

            txtMessages.append("Writing information into XML file.\n");

            // A relative schema file is written where the driver reads it: beside the sources file.
            OutputStream outputStream = FileManager.openOutputFile(FileManager.getSourcesPath(sourcesFileName, docID));
            // One EncryptDecrypt built from the password serves both the schema and the sources
            // file.
            EncryptDecrypt encrypt = null;
            if (pwd != null) {
                encrypt = new EncryptDecrypt(pwd);
                try {
                    // If wrapping fails, the plain stream is closed and the method returns: no
                    // sources file is written and the builder is not reinitialized.
                    outputStream = encrypt.getEncryptStream(outputStream);
                } catch (Exception e) {
                    txtMessages.append("Failed to encrypt schema file.");
                    outputStream.close();
                    return;
                }
            }

            // Stores the path as typed, which may be relative, not the resolved path it is written
            // to.
            anno.setSchemaFile(docID); //set schema = docID
            anno.exportXML(outputStream, "UTF-8");
            
            //Write Global Schema
            if (doAdd) {
                txtMessages.append("Updating sources file.\n");
                GlobalSchema gs = sb.getSchema();
                if (gs == null) {
                    gs = new GlobalSchema();
                }
                gs.addDatabase(anno);
                
                String data = gs.exportSources();
                outputStream = FileManager.openOutputFile(sourcesFileName);
                if (pwd != null) {
                    try {
                        outputStream = encrypt.getEncryptStream(outputStream);
                    } catch (Exception e) {
                        txtMessages.append("Failed to encrypt sources file.");
                    }
                }
                // The exported sources text is written as UTF-8 bytes.
                outputStream.write(data.getBytes(Charset.forName("UTF-8")));
                outputStream.close();
            }

            txtMessages.append(addSuccessMessage);
            // Reached only when both writes succeeded; reinitializes the builder with its current
            // URL.
            this.sb.reInit(sb.getUrlUnity());
        } catch (IOException ex) {
            txtMessages.append("IOException during extract: " + ex.getMessage() + '\n');
            txtMessages.append(addFailedMessage);
        }

    }

    /**
     * Chooser filter that accepts directories, so the user can navigate, and files whose extension
     * is "xml" in any letter case.
     */
    private class XMLFileFilter extends FileFilter {

        public boolean accept(File pathname) {

            if (pathname != null) {
                if (pathname.isDirectory()) {
                    return true;
                }
                String s = getExtension(pathname);
                if (s != null && s.toLowerCase().equals("xml")) {
                    return true;
                }
            }
            return false;
        }

        public String getDescription() {
            return "XML Files";
        }

        /**
         * Example: "Sales.XML" has its last dot at 5 and gives "xml"; ".xml" (dot at 0) and
         * "data." (dot last) give null; "a.b.xml" gives "xml".
         */
        public String getExtension(File file) {
            if (file != null) {
                String fileName = file.getName();
                int k = fileName.lastIndexOf('.');
                if (k > 0 && k < fileName.length() - 1) {
                    return fileName.substring(k + 1).toLowerCase();
                }
            }
            return null;
        }
    }

    /**
     * Only stores the database; setupDisplay must run afterwards to fill the fields, relabel the
     * button and set doAdd.
     */
    public void setDatabase(AnnotatedSourceDatabase anno) {
        this.database = anno;
    }

}
