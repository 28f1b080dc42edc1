// Stand-in for the IntelliJ Platform API (not the original): com.intellij.ui.content.ContentFactory, which makes the
// tabs of tool windows.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class ContentFactory {

	public static final class SERVICE {

		private static final ContentFactory INSTANCE = new ContentFactory();

		private SERVICE() {
		}

		public static ContentFactory getInstance() {
			return INSTANCE;
		}
	}

	/**
	 * isLockable (whether the tab can be pinned) is ignored.
	 */
	public Content createContent(JComponent component, String displayName, boolean isLockable) {
		return new Content(component, displayName);
	}
}
