// Stand-in for the IntelliJ Platform API (not the original): com.intellij.openapi.wm.ToolWindow, a window of the IDE
// that holds tabs (contents).
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ToolWindow {

	private final String id;
	private final Icon icon;
	private final ContentManager contentManager;
	private final JPanel component = new JPanel(new BorderLayout());

	ToolWindow(String id, boolean canCloseContents, Icon icon) {
		this.id = id;
		this.icon = icon;
		contentManager = new ContentManager(canCloseContents);
		component.add(new JLabel(id, icon, JLabel.LEADING), BorderLayout.NORTH);
		component.add(contentManager.getComponent(), BorderLayout.CENTER);
	}

	public String getId() {
		return id;
	}

	public Icon getIcon() {
		return icon;
	}

	public ContentManager getContentManager() {
		return contentManager;
	}

	/**
	 * What the host puts in its window.
	 */
	public JComponent getComponent() {
		return component;
	}

	/**
	 * Makes the tool window visible, brings its window to the front, then runs runnable (may be null).
	 */
	public void show(Runnable runnable) {
		component.setVisible(true);
		Window window = SwingUtilities.getWindowAncestor(component);
		if (window != null) {
			window.setVisible(true);
			window.toFront();
		}
		if (runnable != null) {
			runnable.run();
		}
	}
}
