/*
 * Builds the Applet Runner tool window tab. createToolWindowContent creates an AppletRunner with
 * this object as its IDE callback. Based on the license check, it marks the runner's root pane
 * with either a pro flag or a register callback, then starts the runner and wraps it in a content
 * tab. Each factory instance owns at most one tab, and a second call on an instance that already
 * has one is passed to a fresh instance. setName and close act on that owned tab, so they need
 * createToolWindowContent to have succeeded first.
 */
package com.quabelix.appletrunner.intellij;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.appletrunner.AppletRunnerStub;
import com.quabelix.appletrunner.IDEInterface;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class AppletRunnerToolWindowFactory implements ToolWindowFactory, DumbAware, IDEInterface {

	final private static Logger LOGGER = Logger.getInstance(AppletRunnerToolWindowFactory.class);
	final private static String APPLET_RUNNER_PRO = "AppletRunnerPro";
	final private static String APPLET_RUNNER_REGISTER = "AppletRunnerRegister";

	private Content content;
	/**
	 * Every constructor call overwrites this field, including the one made when a call is passed
	 * on, so it always holds the most recently created factory.
	 */
	static AppletRunnerToolWindowFactory INSTANCE;

	public AppletRunnerToolWindowFactory() {
		INSTANCE = this;
	}

	@Override
	public void createToolWindowContent(Project project, ToolWindow toolWindow) {
		if (content != null) { // The IDE uses one factory for all projects; each tab gets its own owner
			new AppletRunnerToolWindowFactory().createToolWindowContent(project, toolWindow);
			return;
		}
		try {
			JPanel jpAppletRunner = new JPanel(new BorderLayout());
			AppletRunner appletRunner = new AppletRunner(this);
			// Only one of the two client properties is set, so the root pane carries either the
			// pro marker or a Runnable that opens license registration.
			if (CheckLicense.isLicensed()) {
				appletRunner.getRootPane().putClientProperty(APPLET_RUNNER_PRO, true);
			} else {
				appletRunner.getRootPane().putClientProperty(APPLET_RUNNER_REGISTER, (Runnable) () -> registerLicense());
			}
			appletRunner.setStub(new AppletRunnerStub());
			appletRunner.start();
			jpAppletRunner.add(appletRunner.getRootPane(), BorderLayout.CENTER);
			ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
			content = contentFactory.createContent(jpAppletRunner, getAppletRunnerName(), false);
			toolWindow.getContentManager().addContent(content);
		} catch (Exception ex) {
			// On failure, content stays null, so later setName or close calls on this instance
			// throw NullPointerException.
			LOGGER.error(ex);
		}
	}

	@Override
	public void log(String message) {
		LOGGER.info(message);
	}

	@Override
	public void log(String message, Throwable error) {
		LOGGER.error(message, error);
	}

	@Override
	public void setName(String appletName) {
		// For an applet named Clock without a license, both the tab and the window title become
		// "Applet Runner - Clock".
		content.setTabName(getAppletRunnerName() + " - " + appletName);
		content.setToolwindowTitle(getAppletRunnerName() + " - " + appletName);
	}

	@Override
	public boolean close() {
		// Passing true also disposes the tab; the result reports whether the manager removed it.
		return content.getManager().removeContent(content, true);
	}

	public void registerLicense() {
		CheckLicense.requestLicense("Please register your plugin!");
	}

	/**
	 * The license is checked again on every call, so tabs titled later reflect the current license
	 * state.
	 */
	private String getAppletRunnerName() {
		if (CheckLicense.isLicensed()) {
			return "Applet Runner Pro";
		} else {
			return "Applet Runner";
		}
	}
}
