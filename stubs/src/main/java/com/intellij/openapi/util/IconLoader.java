// Stand-in for the IntelliJ Platform API (not the original): com.intellij.openapi.util.IconLoader, which loads icons
// from a plug-in's resources.
package com.intellij.openapi.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconLoader {

	private IconLoader() {
	}

	/**
	 * Returns an empty icon when the path is not found.
	 */
	public static Icon getIcon(String path, Class<?> aClass) {
		URL url = aClass.getResource(path);
		return url == null ? new ImageIcon() : new ImageIcon(url);
	}
}
