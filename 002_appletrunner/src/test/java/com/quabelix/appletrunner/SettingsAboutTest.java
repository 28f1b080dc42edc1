/*
 * Drives the runner's Settings and About dialogs through real Swing components, using the static
 * helpers of AppletRunnerTest to run code on the event thread, find components and poll for them.
 * Each test starts a runner with start, opens a dialog with open from the menu of the last tool
 * bar button, and works on the tabbed pane found inside the dialog's JOptionPane. Pages are
 * selected and buttons clicked with click, and dialogs are closed by setting the option pane's
 * value. Every test runs under a temporary user home that setUp sets and tearDown restores, so
 * cache and settings files stay in the temporary folder.
 */
package com.quabelix.appletrunner;

import static com.quabelix.appletrunner.AppletRunnerTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.quabelix.appletrunner.util.AppletCache;
import com.quabelix.ui.MainFrame;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings and About, opened from the tool bar's menu. Needs a display (Xvfb).
 */
class SettingsAboutTest {

	@TempDir
	Path dir;
	/**
	 * Used only for its user home handling and its page builder; its dir field is given this
	 * test's folder before each test.
	 */
	final AppletRunnerTest base = new AppletRunnerTest();
	/**
	 * Filled by the standalone interface below with every logged message, so clearCache can look
	 * for the delete failure.
	 */
	final List<String> logs = new ArrayList<>();
	final StandaloneIDEInterface ide = new StandaloneIDEInterface() {
		@Override
		public void log(String message) {
			logs.add(message);
		}
	};

	@BeforeEach
	void setUp() {
		// Shares this test's temporary folder with the helper before the user home is moved into
		// it.
		base.dir = dir;
		base.setUserHome();
	}

	@AfterEach
	void tearDown() throws Exception {
		base.restoreUserHome();
	}

	@Test
	void settingsPages() throws Exception {
		AtomicBoolean registered = new AtomicBoolean();
		// start stores the register callback as a root pane client property, so clicking
		// Register... on the License page should set this flag.
		JTabbedPane tabs = open(start(ide, false, () -> registered.set(true)), "Settings");
		// Four pages with the standalone interface; the plain interface below expects three,
		// without Window.
		assertEquals(List.of("General", "Window", "License", "Applet Cache"), titles(tabs));
		// String.valueOf turns a null label text into "null", so labels without text do not throw.
		assertNotNull(onEdt(() -> find(JLabel.class, label -> String.valueOf(label.getText()).contains("once a week"))));
		click(tabs, "License", "Register...");
		assertTrue(registered.get());
		close(tabs);
		// A bare IDEInterface, so start puts the root pane in a plain JFrame instead of a
		// MainFrame.
		IDEInterface plugIn = new IDEInterface() {
			public void log(String message) {
			}

			public void log(String message, Throwable error) {
			}

			public void setName(String appletName) {
			}

			public boolean close() {
				return true;
			}
		};
		tabs = open(start(plugIn, false, null), "Settings");
		assertEquals(List.of("General", "License", "Applet Cache"), titles(tabs));
		close(tabs);
	}

	@Test
	void exploreAndHelp() throws Exception {
		// The fake xdg-open appends each call's arguments to this log.
		Path log = Files.createDirectories(Path.of("target/fakebin").toAbsolutePath()).resolve("xdg-open.log");
		// Skipped unless the fake bin folder leads PATH and Desktop cannot browse, so the fake
		// script is the one that gets run.
		assumeTrue(System.getenv("PATH").startsWith(log.getParent().toString()) // pom.xml
				&& !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE), "only the fake xdg-open opens");
		// The script writes its arguments to a file named after itself plus .log, which is the log
		// path above.
		Files.writeString(log.resolveSibling("xdg-open"), "#!/bin/sh\necho \"$@\" >>\"$0.log\"\n").toFile().setExecutable(true);
		// Removes lines left by earlier runs, so the assertion sees only this test's two calls.
		Files.deleteIfExists(log);
		// Makes sure the cache folder exists before Explore Cache opens it.
		Path cache = Files.createDirectories(AppletCache.getCacheDirectory().toPath());
		// pro is true here; the File Opening page with its Help button appears in the pro tests
		// only.
		JTabbedPane tabs = open(start(ide, true, null), "Settings");
		click(tabs, "Applet Cache", "Explore Cache");
		click(tabs, "File Opening", "Help");
		// First call opened the cache folder, second the help page at its File Opening anchor.
		assertEquals(List.of(cache.toString(),
				"https://www.vendor.example/appletrunner/help.html#file-opening"), Files.readAllLines(log));
		close(tabs);
	}

	@Test
	void clearCache() throws Exception {
		AppletRunner runner = start(ide, false, null);
		// A running applet lets the test check that clearing the cache destroys it.
		launch(runner, base.page("page.html", ""));
		JRootPane applet = startedApplet(runner).getRootPane();
		File cache = AppletCache.getCacheDirectory();
		// A jar one folder down, so clearing has to remove a nested tree and not only top-level
		// files.
		Files.writeString(Files.createDirectories(cache.toPath().resolve("host")).resolve("a.jar"), "a");
		JTabbedPane tabs = open(runner, "Settings");
		click(tabs, "Applet Cache", "Clear Cache");
		// TestApplet.destroy sets this property, so the running applet was stopped by the clear.
		assertEquals(true, applet.getClientProperty("destroyed"));
		assertEquals(0, cache.list().length);
		// A name that is not valid UTF-8 cannot be deleted through java.io.File
		new ProcessBuilder("sh", "-c", "touch \"$(printf '\\377')\"").directory(cache).start().waitFor();
		click(tabs, "Applet Cache", "Clear Cache");
		// The failure is reported through the IDE log rather than thrown.
		assertTrue(logs.contains("Failed to delete all files in " + cache));
		close(tabs);
	}

	@Test
	void fileOpening() throws Exception {
		AppletRunner runner = start(ide, true, null);
		JTabbedPane tabs = open(runner, "Settings");
		onEdt(() -> {
			// On the File Opening page, the only editable text area gets a mapping of the tst
			// extension to the viewer page.
			tabs.setSelectedIndex(tabs.indexOfTab("File Opening"));
			find(JTextArea.class, JTextArea::isEditable).setText("tst=" + base.page("viewer.html", ""));
			return null;
		});
		// See Defaults opens another dialog, so it is clicked in a later event instead of inside
		// onEdt.
		SwingUtilities.invokeLater(() -> find(JButton.class, button -> "See Defaults".equals(button.getText())).doClick());
		// The defaults text area is recognised by its csv= entry.
		Predicate<JTextArea> csv = area -> area.getText().contains("csv=");
		waitFor(() -> find(JTextArea.class, csv) != null);
		JTextArea defaults = onEdt(() -> find(JTextArea.class, csv));
		assertFalse(defaults.isEditable());
		// Closes the defaults dialog first; close finds the JOptionPane that holds this text area.
		close(defaults);
		close(tabs);
		String data = Files.writeString(dir.resolve("data.tst"), "data").toString();
		// The tst mapping sends this file to the viewer page, whose TestApplet keeps its File
		// parameter.
		launch(runner, data);
		assertEquals(data, startedApplet(runner).getRootPane().getClientProperty("file"));
	}

	@Test
	void aboutLicences() throws Exception {
		AppletRunner runner = start(ide, false, null);
		JTabbedPane tabs = open(runner, "About");
		// Three tabs while no applet runs; licence later selects index 3, a fourth tab present
		// once an applet is loaded.
		assertEquals(List.of("Applet Runner", "System", "Libraries"), titles(tabs));
		close(tabs);
		launch(runner, base.page("page.html", ""));
		JRootPane applet = startedApplet(runner).getRootPane();
		// The licence is read from these root pane properties; the next assertions show text wins
		// over the URL, and the URL over the fixed message.
		applet.putClientProperty("License-Text", "Text licence");
		applet.putClientProperty("License-URL", Files.writeString(dir.resolve("url.txt"), "URL licence").toUri().toString());
		assertEquals("Text licence", licence(runner));
		applet.putClientProperty("License-Text", null);
		assertEquals("URL licence", licence(runner));
		applet.putClientProperty("License-URL", null);
		assertEquals("No license found for this applet.", licence(runner));
		// Archives in a code base without the applet, which comes from the class path
		Path codeBase = Files.createDirectories(dir.resolve("cb"));
		Files.writeString(codeBase.resolve("license.txt"), "Base licence");
		Files.writeString(codeBase.resolve("lib.license"), "Lib licence");
		launch(runner, Files.writeString(dir.resolve("archives.html"), "<applet code='com.quabelix.appletrunner.TestApplet'"
				+ " codebase='" + codeBase.toUri() + "' archive='app.jar, lib.jar' width='9' height='9'></applet>").toString());
		// Waits until the new applet has started with both archives parsed, not just until the
		// previous applet runs.
		waitFor(() -> runner.getAppletPanel().isStarted() && runner.getAppletPanel().getAppletParams().getArchives().length == 2);
		String text = licence(runner);
		assertTrue(text.contains("Base licence") && text.contains("Lib licence"), text);
	}

	/**
	 * Starts the runner as its main method does, or as the plug-in does for another IDE.
	 */
	private AppletRunner start(IDEInterface ideInterface, boolean pro, Runnable register) throws Exception {
		// Runs on the event thread since it builds and shows Swing components.
		return onEdt(() -> {
			AppletRunner runner = new AppletRunner(ideInterface);
			// pro and the register callback reach the runner as root pane client properties set
			// before start.
			runner.getRootPane().putClientProperty(AppletPanel.APPLET_RUNNER_PRO, pro);
			runner.getRootPane().putClientProperty("AppletRunnerRegister", register);
			runner.setStub(new AppletRunnerStub());
			runner.start();
			JFrame frame = new JFrame();
			// Only this test's own standalone interface gets a MainFrame over the runner's model,
			// kept in ide.mainFrame.
			if (ideInterface == ide) {
				frame = ide.mainFrame = new MainFrame(runner.getAppletPanel().getModel());
			} else {
				frame.add(runner.getRootPane());
				frame.pack();
			}
			frame.setVisible(true);
			return runner;
		});
	}

	/**
	 * Opens a dialog from the tool bar's menu.
	 */
	private static JTabbedPane open(AppletRunner runner, String item) throws Exception {
		onEdt(() -> {
			((JButton) runner.getToolBar().getComponent(runner.getToolBar().getComponentCount() - 1)).doClick();
			JMenuItem menuItem = find(JMenuItem.class, button -> item.equals(button.getText()));
			// Clicked in a later event: the item shows a dialog, and a modal one would hold this
			// onEdt call until closed.
			SwingUtilities.invokeLater(menuItem::doClick);
			return null;
		});
		// Only a tabbed pane inside a JOptionPane counts, so tab panes of the main window are
		// ignored.
		Predicate<JTabbedPane> inDialog = tabs -> SwingUtilities.getAncestorOfClass(JOptionPane.class, tabs) != null;
		waitFor(() -> find(JTabbedPane.class, inDialog) != null);
		return onEdt(() -> find(JTabbedPane.class, inDialog));
	}

	private static List<String> titles(JTabbedPane tabs) {
		return IntStream.range(0, tabs.getTabCount()).mapToObj(tabs::getTitleAt).toList();
	}

	private static void click(JTabbedPane tabs, String page, String button) throws Exception {
		onEdt(() -> {
			// The page is selected first; the button search is limited to the tabbed pane's
			// descendants.
			tabs.setSelectedIndex(tabs.indexOfTab(page));
			find(tabs, JButton.class, b -> button.equals(b.getText())).doClick();
			return null;
		});
	}

	private static void close(Component component) throws Exception {
		onEdt(() -> {
			((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, component)).setValue("Close");
			return null;
		});
		// Waits until hidden so a later open cannot find this stale pane.
		waitFor(() -> !component.isShowing());
	}

	/**
	 * @return the text of the About's licence tab once loaded
	 */
	private static String licence(AppletRunner runner) throws Exception {
		JTabbedPane tabs = open(runner, "About");
		JTextArea area = onEdt(() -> {
			// The fourth tab, present only while an applet is loaded.
			tabs.setSelectedIndex(3);
			return find(tabs, JTextArea.class, text -> true);
		});
		// The tab shows a Loading text until the licence is read, possibly from a URL.
		waitFor(() -> !area.getText().startsWith("Loading"));
		close(tabs);
		return area.getText();
	}
}
