// Stand-in for the IntelliJ Platform API (not the original): com.intellij.openapi.wm.ToolWindowManager, the tool
// windows of a project.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

public class ToolWindowManager {

	private static final Map<Project, ToolWindowManager> MANAGERS = new WeakHashMap<>();
	private final Map<String, ToolWindow> toolWindows = new LinkedHashMap<>();

	private ToolWindowManager() {
	}

	public static synchronized ToolWindowManager getInstance(Project project) {
		return MANAGERS.computeIfAbsent(project, p -> new ToolWindowManager());
	}

	public ToolWindow registerToolWindow(String id, boolean canCloseContents, Icon icon) {
		ToolWindow toolWindow = new ToolWindow(id, canCloseContents, icon);
		toolWindows.put(id, toolWindow);
		return toolWindow;
	}

	/**
	 * null when no tool window has that id.
	 */
	public ToolWindow getToolWindow(String id) {
		return toolWindows.get(id);
	}
}
