package com.pelvelin.sourcebuilder;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * The Getting Started window: the help page from the class path. Closing it only hides it.
 */
public class HelpFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	public HelpFrame() throws IOException {
		super("Getting Started");
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// The leading slash looks the page up from the class path root, not from this class's
		// package.
		URL page = HelpFrame.class.getResource("/resources/help/gettingstarted.html");
		// getResource gives null when the page is missing. This check stops a frame with an empty
		// pane from being built.
		if (page == null)
			throw new IOException("Help page /resources/help/gettingstarted.html not found.");
		JEditorPane pane = new JEditorPane(page);
		pane.setEditable(false);
		getContentPane().add(new JScrollPane(pane));
	}
}
