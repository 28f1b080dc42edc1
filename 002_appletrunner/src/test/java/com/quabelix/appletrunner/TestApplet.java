package com.quabelix.appletrunner;

import java.util.concurrent.CountDownLatch;

import javax.swing.JApplet;
import javax.swing.JLabel;

/**
 * Applet of the tests: it keeps what the runner gave it in the client properties of its root pane, which the tests
 * read whatever class loader loaded it.
 */
public class TestApplet extends JApplet {

	/**
	 * When set, the next TestApplet of the test class path waits for it while it is created, as a slow load does.
	 */
	static volatile CountDownLatch gate;
	/**
	 * Set to the thread held at the gate.
	 */
	static volatile Thread slowLoad;

	public TestApplet() throws InterruptedException {
		CountDownLatch latch = gate;
		if (latch != null) {
			// Cleared before waiting, so only one instance blocks per latch.
			gate = null;
			slowLoad = Thread.currentThread();
			latch.await();
		}
	}

	@Override
	public void init() {
		// The parameters are kept under the keys the tests read, whatever class loader loaded this
		// class.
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
