/*
 * Checks, on the Swing event thread, the Applet Runner tool window that the example host builds
 * from plugin.xml. Its single tab holds the runner's root pane, which carries the register client
 * property and not the pro one. The same factory then fills a second project's window. The test
 * checks that a rename reaches only the first tab, and that closing then running ShowAppletRunner
 * twice leaves exactly one tab.
 */
package com.quabelix.appletrunner.intellij;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ide.plugins.PluginHost;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tool window as the example host builds it from plugin.xml. Needs a display (Xvfb).
 */
class AppletRunnerToolWindowFactoryTest {

	@TempDir
	static Path home;

	@Test
	void toolWindowHoldsOneBasicRunnerAndComesBackOnce() throws Throwable {
		// Points the home folder at a fresh temporary folder before the host starts, so anything
		// kept under it starts empty.
		System.setProperty("user.home", home.toString());
		try {
			SwingUtilities.invokeAndWait(this::checkToolWindow);
		} catch (InvocationTargetException ex) {
			// Rethrows the cause so JUnit reports the failed assertion itself rather than the
			// invokeAndWait wrapper.
			throw ex.getCause();
		}
	}

	private void checkToolWindow() {
		PluginHost host;
		try {
			// The Runnable passed to invokeAndWait cannot throw checked exceptions, so they are
			// wrapped as unchecked.
			host = new PluginHost(getClass().getResource("/META-INF/plugin.xml"));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		ContentManager contents = ToolWindowManager.getInstance(host.getProject()).getToolWindow("Applet Runner").getContentManager();
		assertEquals(1, contents.getContentCount());
		Content content = contents.getContent(0);
		assertEquals("Applet Runner", content.getTabName());
		// The tab's first child is expected to be the runner's root pane, where the host sets the
		// licence client properties.
		JRootPane runner = (JRootPane) content.getComponent().getComponent(0);
		// The licence is refused: the runner is offered registration, not the pro features.
		assertNotNull(runner.getClientProperty("AppletRunnerRegister"));
		assertNull(runner.getClientProperty("AppletRunnerPro"));

		// As in the IDE, the same factory builds the tool window of a second project
		AppletRunnerToolWindowFactory factory = AppletRunnerToolWindowFactory.INSTANCE;
		Project other = new Project() {
		};
		ToolWindow otherWindow = ToolWindowManager.getInstance(other).registerToolWindow("Applet Runner", true, null);
		factory.createToolWindowContent(other, otherWindow);
		factory.setName("Clock");
		// The rename through the shared factory must reach the first project's tab only.
		assertEquals("Applet Runner - Clock", content.getTabName());
		assertEquals("Applet Runner", otherWindow.getContentManager().getContent(0).getTabName());

		assertTrue(factory.close());
		assertEquals(0, contents.getContentCount());
		// The action runs twice but must rebuild a single tab, not add a second one.
		host.runAction("ShowAppletRunner");
		host.runAction("ShowAppletRunner");
		assertEquals(1, contents.getContentCount());
		assertEquals("Applet Runner", contents.getContent(0).getTabName());
	}
}
