package com.pelvelin.sourcebuilder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal dialog that picks the sources file of a source group, for File > New Source Group and
 * File > Load Source Group.
 */
public class SourceGroupFrame extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField txtFile = new JTextField(40);
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	private String fileName;

	public SourceGroupFrame(SourceBuilder owner) {
		// The dialog is modal, so setVisible(true) blocks until it is hidden; callers read
		// getFileName after it returns.
		super(owner, "Source Group", true);
		// Hiding keeps the dialog for reuse. Closing it with the window button leaves fileName
		// null, like Cancel.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(e -> browse());
		okButton.addActionListener(e -> {
			String name = txtFile.getText().trim();
			// A blank entry keeps the dialog open.
			if (name.equals(""))
				return;
			// ".xml" is added unless the name already ends with it in any case: "group" becomes
			// "group.xml", and "Group.XML" stays as is.
			fileName = name.toLowerCase().endsWith(".xml") ? name : name + ".xml";
			setVisible(false);
		});
		cancelButton.addActionListener(e -> setVisible(false));

		JPanel filePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filePanel.add(new JLabel("Sources file:"));
		filePanel.add(txtFile);
		filePanel.add(browseButton);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		getContentPane().add(filePanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Enter in the text field presses OK.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(owner);
	}

	private void browse() {
		// The chooser starts in the working directory.
		JFileChooser chooser = new JFileChooser(new File(".").getAbsoluteFile());
		chooser.setFileFilter(new FileNameExtensionFilter("Sources file (*.xml)", "xml"));
		// A save dialog lets a new file name be typed as well as an existing file be picked.
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			txtFile.setText(chooser.getSelectedFile().getPath());
	}

	/**
	 * Shows the dialog; the chosen file is forgotten each time, so closing or Cancel gives null.
	 */
	public void setVisible(boolean visible) {
		// Reset before super.setVisible, which blocks while the modal dialog is open. A reset
		// after it would wipe out the choice just made.
		if (visible)
			fileName = null;
		super.setVisible(visible);
	}

	/**
	 * Returns the sources file chosen the last time the dialog was shown.
	 * 
	 * @return the path, or null when the dialog was cancelled
	 */
	public String getFileName() {
		return fileName;
	}
}
