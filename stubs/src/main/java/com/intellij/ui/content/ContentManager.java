// Stand-in for the IntelliJ Platform API (not the original): com.intellij.ui.content.ContentManager, the tabs of one
// tool window, shown here in a JTabbedPane.
package com.intellij.ui.content;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class ContentManager {

	private final List<Content> contents = new ArrayList<>();
	private final JTabbedPane tabs = new JTabbedPane();
	private final boolean canCloseContents;

	/**
	 * @param canCloseContents whether each tab has a close button
	 */
	public ContentManager(boolean canCloseContents) {
		this.canCloseContents = canCloseContents;
	}

	public JComponent getComponent() {
		return tabs;
	}

	public void addContent(Content content) {
		content.manager = this;
		contents.add(content);
		tabs.addTab(content.getTabName(), content.getComponent());
		updateTab(content);
		tabs.setSelectedIndex(contents.size() - 1);
	}

	/**
	 * dispose is ignored. Returns false when the content is not in this manager.
	 */
	public boolean removeContent(Content content, boolean dispose) {
		int index = contents.indexOf(content);
		if (index < 0) {
			return false;
		}
		contents.remove(index);
		tabs.removeTabAt(index);
		content.manager = null;
		return true;
	}

	public int getContentCount() {
		return contents.size();
	}

	public Content getContent(int index) {
		return contents.get(index);
	}

	/**
	 * Shows the content's current names on its tab; on the event dispatch thread.
	 */
	void updateTab(Content content) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> updateTab(content));
			return;
		}
		int index = contents.indexOf(content);
		if (index < 0) {
			return;
		}
		tabs.setTitleAt(index, content.getTabName());
		tabs.setToolTipTextAt(index, content.getToolwindowTitle());
		if (canCloseContents) {
			JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			tab.setOpaque(false);
			tab.add(new JLabel(content.getTabName()));
			JButton close = new JButton("\u00d7");
			close.setToolTipText("Close " + content.getTabName());
			close.setBorderPainted(false);
			close.setContentAreaFilled(false);
			close.setMargin(new Insets(0, 2, 0, 2));
			close.addActionListener(e -> removeContent(content, true));
			tab.add(close);
			tabs.setTabComponentAt(index, tab);
		}
	}
}
