// Stand-in for the IntelliJ Platform API (not the original): com.intellij.openapi.wm.ToolWindowFactory, what a
// plug-in registers to fill a tool window.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
	void createToolWindowContent(Project project, ToolWindow toolWindow);
}
