package com.quabelix.appletrunner;

import javax.swing.JApplet;
import javax.swing.JLabel;

/**
 * Applet of the tests: it keeps what the runner gave it in the client properties of its root pane, which the tests
 * read whatever class loader loaded it.
 */
public class TestApplet extends JApplet {

	@Override
	public void init() {
		getRootPane().putClientProperty("message", getParameter("MESSAGE"));
		getRootPane().putClientProperty("file", getParameter("File"));
		getRootPane().putClientProperty("documentBase", getDocumentBase());
		getContentPane().add(new JLabel(getParameter("message")));
	}

	@Override
	public void destroy() {
		getRootPane().putClientProperty("destroyed", true);
	}
}
