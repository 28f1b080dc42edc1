/*
 * Opens the "Applet Runner" tool window for the event's project. If the window has no tab, it
 * first adds one through the last-created factory.
 */
package com.quabelix.appletrunner.intellij;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.ContentManager;

public class ShowAppletRunnerAction extends AnAction {
	@Override
	public void actionPerformed(AnActionEvent ae) {
		ToolWindow appletRunnerToolWindow = ToolWindowManager.getInstance(ae.getProject()).getToolWindow("Applet Runner");
		ContentManager appletRunnersManager = appletRunnerToolWindow.getContentManager();
		// Existing tabs are reused, so repeated actions don't stack duplicate runners.
		if (appletRunnersManager.getContentCount() == 0) {
			AppletRunnerToolWindowFactory.INSTANCE.createToolWindowContent(ae.getProject(), appletRunnerToolWindow);
		}
		appletRunnerToolWindow.show(null);
	}
}
