// Stand-in for the IntelliJ Platform API (not the original): com.intellij.ui.content.Content, one tab of a tool
// window.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class Content {

	private final JComponent component;
	private final String displayName;
	private String tabName;
	private String toolwindowTitle;
	ContentManager manager;

	Content(JComponent component, String displayName) {
		this.component = component;
		this.displayName = displayName;
	}

	public JComponent getComponent() {
		return component;
	}

	/**
	 * The display name until a tab name is set.
	 */
	public String getTabName() {
		return tabName != null ? tabName : displayName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
		if (manager != null) {
			manager.updateTab(this);
		}
	}

	/**
	 * The display name until a title is set.
	 */
	public String getToolwindowTitle() {
		return toolwindowTitle != null ? toolwindowTitle : displayName;
	}

	public void setToolwindowTitle(String toolwindowTitle) {
		this.toolwindowTitle = toolwindowTitle;
		if (manager != null) {
			manager.updateTab(this);
		}
	}

	/**
	 * null when the content is in no manager.
	 */
	public ContentManager getManager() {
		return manager;
	}
}
