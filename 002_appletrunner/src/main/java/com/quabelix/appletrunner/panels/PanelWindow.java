/*
 * Shows one AppletPanel in its own frame titled after the panel's file location. Escape sends a
 * window-closing event, so it takes the same path as the close button: windowClosing closes the
 * applet and DISPOSE_ON_CLOSE then disposes the frame. Gaining window focus marks the panel
 * focused, and activation passes keyboard focus to it.
 */
package com.quabelix.appletrunner.panels;

import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.util.StringUtils;

import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public final class PanelWindow extends JFrame implements WindowFocusListener, WindowListener {
	private final AppletPanel panel;

	public PanelWindow(final AppletPanel panel) throws HeadlessException {
		this.panel = panel;

		final Container contentPane = this.getContentPane();
		contentPane.add(panel);

		panel.putClientProperty("Window.Title",
				"Applet Runner Pro" + StringUtils.prefixNotEmpty(panel.getFileLocation(), " - "));

		// Keeps only ASCII letters and digits, e.g. "a/b-1.jar" gives "Applet-ab1jar".
		panel.setName("Applet-" + toAlphanumeric(panel.getFileLocation()));

		WindowUtils.applyWindowProperties(panel.getModel(), this, panel, null);

		this.addWindowListener(this);
		this.addWindowFocusListener(this);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		EventUtils.addShortcut(panel, JComponent.WHEN_IN_FOCUSED_WINDOW, KeyEvent.VK_ESCAPE, 0, "escapeClose",
				e -> this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
	}

	/**
	 * Blank input gives "Empty"; only ASCII letters and digits survive, so a value made only of
	 * other characters gives an empty string.
	 */
	private static String toAlphanumeric(final String value) {
		if (StringUtils.isBlank(value)) {
			return "Empty";
		}

		final StringBuilder sb = new StringBuilder();
		for (final char ch : value.toCharArray()) {
			if (((ch >= '0') && (ch <= '9')) || (ch >= 'A') && (ch <= 'Z') || (ch >= 'a') && (ch <= 'z')) {
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	/**
	 * Marks the panel focused when its window gains focus; this does not go through
	 * PanelFocusTracker.
	 */
	@Override
	public final void windowGainedFocus(final WindowEvent e) {
		if (this.panel.isFocused()) {
			return;
		}
		this.panel.setFocused(true);
	}

	@Override
	public final void windowLostFocus(final WindowEvent e) {
	}

	@Override
	public final void windowOpened(final WindowEvent e) {
	}

	@Override
	public final void windowClosing(final WindowEvent e) {
		this.panel.closeAppletSafe();
	}

	@Override
	public final void windowClosed(final WindowEvent e) {
	}

	@Override
	public final void windowIconified(final WindowEvent e) {
	}

	@Override
	public final void windowDeiconified(final WindowEvent e) {
	}

	/**
	 * Focus is requested only once the window's layout is valid.
	 */
	@Override
	public final void windowActivated(final WindowEvent we) {
		if (we.getWindow().isValid()) {
			this.panel.requestFocus();
		}
	}

	@Override
	public final void windowDeactivated(final WindowEvent e) {
	}
}
