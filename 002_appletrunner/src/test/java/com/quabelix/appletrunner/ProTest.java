/*
 * Tests the pro-only features, using an AppletRunnerTest instance for its start, page and dialog
 * helpers. setUp points that instance at this test's temporary folder and home. Settings are
 * changed through the real settings dialog, whose Close button saves them, and are then checked
 * through their effect on launches, bookmarks and the tool bar. serve starts a local HTTP server
 * that counts requests and answers conditional requests with 304. That count shows when the cache
 * fetches, checks or skips the page and its archive.
 */
package com.quabelix.appletrunner;

import static com.quabelix.appletrunner.AppletRunnerTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.quabelix.appletrunner.settings.AppletRunnerSettingsPanel;
import com.quabelix.appletrunner.util.AppletCache;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pro version's jobs, on runners started as AppletRunnerTest starts them with the pro property set. Needs a
 * display (Xvfb).
 */
class ProTest {

	@TempDir
	Path dir;
	/**
	 * JUnit does not manage this instance, so its TempDir and before and after methods do not run
	 * by themselves; setUp and tearDown call them.
	 */
	final AppletRunnerTest base = new AppletRunnerTest();

	@BeforeEach
	void setUp() {
		base.dir = dir;
		base.setUserHome();
	}

	@AfterEach
	void tearDown() throws Exception {
		base.restoreUserHome();
	}

	@Test
	void screenshot() throws Exception {
		AppletRunner runner = base.start(true);
		// The location is a Java source file defining an AWT applet, not an HTML page.
		launch(runner, Files.writeString(dir.resolve("Red.java"), "public class Red extends java.applet.Applet {\n"
				+ "\tpublic void init() { setBackground(java.awt.Color.RED); }\n}\n").toString()); // An AWT applet
		// startedApplet would fail its JApplet cast, so the test waits on isStarted directly.
		waitFor(() -> runner.getAppletPanel().isStarted());
		onEdt(() -> {
			action(runner, "Screenshot").actionPerformed(null);
			return null;
		});
		// The screenshot is read back from the system clipboard. Its height must match the panel,
		// and its centre pixel must be the applet's red.
		BufferedImage image = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		assertEquals(runner.getAppletPanel().getHeight(), image.getHeight());
		assertEquals(Color.RED.getRGB(), image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
	}

	@Test
	void openInSystem() throws Exception {
		// The fake opener lives under target/fakebin, and each of its runs appends its arguments
		// to xdg-open.log beside it.
		Path log = Files.createDirectories(Path.of("target/fakebin").toAbsolutePath()).resolve("xdg-open.log");
		// The test is skipped unless fakebin comes first on PATH and Desktop cannot browse, so
		// that the fake script is the only opener reached.
		assumeTrue(System.getenv("PATH").startsWith(log.getParent().toString()) // Set in pom.xml
				&& !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE), "only the fake xdg-open opens");
		// The script appends its arguments to a file named after itself plus .log.
		Files.writeString(log.resolveSibling("xdg-open"), "#!/bin/sh\necho \"$@\" >>\"$0.log\"\n").toFile().setExecutable(true);
		Files.deleteIfExists(log);
		AppletRunner runner = base.start(true);
		// The first combo box on that page is set to Yes, so unknown files are opened without a
		// prompt.
		settings(runner, "File Opening", page -> all(page, JComboBox.class).get(0).setSelectedItem("Yes"));
		String unknown = Files.write(dir.resolve("data.zzz"), new byte[1]).toString();
		// No applet handles the zzz extension, so the file goes to the system opener.
		launch(runner, unknown); // No applet reads it
		// Opening happens outside the test thread, so the test waits for the log to appear.
		waitFor(() -> Files.exists(log));
		String[] locations = { dir.toString(), "https://www.vendor.example/a.html" };
		for (String location : locations) {
			onEdt(() -> {
				runner.getToolBar().setLocationUrl(location);
				action(runner, "OpenInSystem").actionPerformed(null);
				return null;
			});
		}
		// Each opening adds one line, in order: the unknown file, the folder, then the web
		// address.
		assertEquals(List.of(unknown, locations[0], locations[1]), Files.readAllLines(log));
	}

	@Test
	void autoReloadFile() throws Exception {
		AppletRunner runner = base.start(true);
		settings(runner, "Parameters", page -> {
			// The indices follow the order in which all() walks the page. Turning system
			// properties off keeps ${java.version} unexpanded.
			all(page, JCheckBox.class).get(1).setSelected(false); // UseSystemProperties
			all(page, JCheckBox.class).get(2).setSelected(true); // AutoReloadFile
		});
		launch(runner, base.page("page.html", "<param name='message' value='${java.version}'>"));
		JApplet applet = startedApplet(runner);
		assertEquals("${java.version}", applet.getRootPane().getClientProperty("message"));
		// Rewriting the watched file must replace the applet without any launch call.
		base.page("page.html", "<param name='message' value='Edited'>");
		waitFor(() -> runner.getAppletPanel().getApplet() != applet && runner.getAppletPanel().isStarted());
		assertEquals("Edited", startedApplet(runner).getRootPane().getClientProperty("message"));
		// Launching an empty location stops the file watch before the test ends.
		onEdt(() -> runner.launchApplet("")); // Stops watching
	}

	@Test
	void urlPatterns() throws Exception {
		AppletRunner runner = base.start(true);
		String page = base.page("page.html", "");
		// The third field holds the pattern a location must match, and the fourth the pattern that
		// refuses one; each refusal is checked against its message.
		settings(runner, "Bookmarks", panel -> all(panel, JTextField.class).get(2).setText("https://.*"));
		assertTrue(refusal(runner, page).matches("The location " + page + " does not match .*"));
		settings(runner, "Bookmarks", panel -> {
			all(panel, JTextField.class).get(2).setText("");
			all(panel, JTextField.class).get(3).setText(".*\\.html");
		});
		assertTrue(refusal(runner, page).matches("The location " + page + " matches the refused .*"));
	}

	@Test
	void httpBookmarkFromFile() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = serve(requests);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.html";
			// Each bookmark entry is name=location; the query string becomes the applet's message
			// parameter and stays part of documentBase.
			Path marks = Files.writeString(dir.resolve("marks.properties"), "Bookmarks.0=Remote=" + url + "?message=Query\n");
			AppletRunner runner = base.start(true);
			settings(runner, "Bookmarks", page -> {
				all(page, JCheckBox.class).get(0).setSelected(false); // ShowQuabelixBookmarks
				all(page, JTextField.class).get(1).setText(marks.toString());
			});
			onEdt(() -> {
				action(runner, "Bookmarks").actionPerformed(new ActionEvent(runner.getToolBar(), 0, null));
				// Hiding the built-in bookmarks removes their Games menu, while the file's
				// bookmark is still listed.
				assertNull(find(JMenu.class, menu -> menu.getText().equals("Games")));
				find(JMenuItem.class, item -> item.getText().equals("Remote")).doClick();
				return null;
			});
			JApplet applet = startedApplet(runner);
			assertEquals("Query", applet.getRootPane().getClientProperty("message"));
			assertEquals(new URL(url + "?message=Query"), applet.getRootPane().getClientProperty("documentBase"));
			// One request for remote.html and one for t.jar.
			assertEquals(2, requests.get()); // The page and the archive
			// Closing the ConfirmNewLocation prompt counts as declining, so launchApplet returns
			// false.
			answer(JOptionPane.CLOSED_OPTION); // ConfirmNewLocation closed: not loaded
			assertFalse(onEdt(() -> runner.launchApplet(url + "?forceCheck=true")));
			answer(JOptionPane.YES_OPTION);
			runner.getAppletPanel().getModel().setParam("CheckFrequency", "EveryDay"); // forceCheck does not apply to OnceAWeek
			launch(runner, url + "?forceCheck=true");
			waitFor(() -> runner.getAppletPanel().getApplet() != applet && runner.getAppletPanel().isStarted());
			// Two more requests, for the page and the archive, bring the count to 4.
			assertEquals(4, requests.get()); // Checked again before the week is over
		} finally {
			server.stop(0);
		}
	}

	@Test
	void checkFrequencyRules() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = serve(requests);
		try {
			Model model = base.start(true).getAppletPanel().getModel();
			// Files.walk fails on a missing folder, so the cache folder is created before the
			// first row.
			Files.createDirectories(AppletCache.getCacheDirectory().toPath());
			// CheckFrequency, days since the page and its archive were fetched, requests
			Object[][] rows = { { "OnceAMonth", 0, 2 }, { "Always", 0.01, 2 }, { "EveryDay", 0.5, 0 }, { "EveryDay", 2, 2 },
					{ "", 2, 0 }, { "OnceAWeek", 10, 2 }, { "OnceAMonth", 10, 0 }, { "OnceAMonth", 40, 2 } };
			for (Object[] row : rows) {
				model.setParam("CheckFrequency", (String) row[0]);
				// Converts days to milliseconds: 0.5 days is 43,200,000 ms, so every cached file
				// looks fetched 12 hours ago. With EveryDay that copy is still fresh and 0
				// requests are expected; at 2 days both files are checked.
				long time = System.currentTimeMillis() - (long) (((Number) row[1]).doubleValue() * 86_400_000);
				try (Stream<Path> files = Files.walk(AppletCache.getCacheDirectory().toPath())) {
					files.forEach(file -> file.toFile().setLastModified(time));
				}
				requests.set(0);
				AppletLoader loader = new AppletLoader(model, "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.html");
				// The progress panel is created first. Then reading the page and resolving its
				// archives send the requests counted here.
				loader.createProgressPanel();
				loader.getArchiveUrls(loader.readAppletParams());
				assertEquals(row[2], requests.get(), Arrays.toString(row));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	void toolBarSettings() throws Exception {
		AppletRunner runner = base.start(true);
		Node<String> bookmarks = new Node<>("UserBookmarks");
		bookmarks.addElement("Mine=" + base.page("page.html", ""));
		runner.getAppletPanel().getModel().setParamNode(bookmarks, true);
		settings(runner, "Tool Bar", page -> {
			JTabbedPane pages = (JTabbedPane) page.getParent();
			// The pro settings dialog offers the Bookmarks, Parameters and File Opening pages
			// alongside Tool Bar.
			assertTrue(Stream.of("Bookmarks", "Parameters", "File Opening").allMatch(title -> pages.indexOfTab(title) >= 0));
			all(page, JCheckBox.class).get(1).setSelected(true); // HideUrlField
			// Comma-separated action names: the first field lists the tool bar actions, and the
			// second lists actions hidden everywhere.
			all(page, JTextField.class).get(0).setText("Launch, Close, Screenshot, Bookmark:Mine");
			all(page, JTextField.class).get(1).setText("Screenshot, About");
		});
		// The new tool bar appears only in a runner started after the settings were saved.
		closeWindows();
		AppletRunner restarted = base.start(true);
		assertEquals(List.of(), all(restarted.getToolBar(), JTextField.class));
		List<JButton> buttons = all(restarted.getToolBar(), JButton.class);
		// The buttons expected are Close, the Mine bookmark, and a last button with no action that
		// opens a menu of the remaining actions.
		assertEquals(Arrays.asList("Close", "Bookmark", null), buttons.stream()
				.map(button -> button.getAction() == null ? null : button.getAction().getValue(Action.DEFAULT)).collect(Collectors.toList()));
		buttons.get(2).doClick(); // The other actions
		assertNotNull(find(JMenuItem.class, item -> item.getText().equals("Settings")));
		// Hidden actions must not appear even in that menu.
		assertNull(find(JMenuItem.class, item -> item.getText().matches("Screenshot|About")));
		settings(restarted, "Tool Bar", page -> all(page, JCheckBox.class).get(0).setSelected(true)); // HideToolBar
		closeWindows();
		// With HideToolBar on, the tool bar is never added to a parent.
		assertNull(base.start(true).getToolBar().getParent());
	}

	/**
	 * Changes a settings page as the user does: Settings, the page's tab, then Close, which saves the settings.
	 */
	static void settings(AppletRunner runner, String title, Consumer<JComponent> change) throws Exception {
		// invokeLater, not onEdt, because the action shows a modal dialog, and onEdt would not
		// return until that dialog closed.
		SwingUtilities.invokeLater(() -> action(runner, "Settings").actionPerformed(null));
		waitFor(() -> find(AppletRunnerSettingsPanel.class, panel -> true) != null);
		onEdt(() -> {
			JTabbedPane pages = find(JTabbedPane.class, tabs -> tabs.indexOfTab(title) >= 0);
			pages.setSelectedIndex(pages.indexOfTab(title));
			change.accept((JComponent) pages.getSelectedComponent());
			((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, pages)).setValue("Close");
			return null;
		});
		// Waits until the dialog is gone, so the saved values are in effect.
		waitFor(() -> find(AppletRunnerSettingsPanel.class, panel -> true) == null);
	}

	/**
	 * Unlike find, this also collects hidden components and keeps depth-first order, which is the
	 * order that the tests' indices refer to.
	 */
	static <T> List<T> all(Component component, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
			found.addAll(all(child, type));
		}
		return found;
	}

	/**
	 * Launches a refused location.
	 * @return the message telling why
	 */
	static String refusal(AppletRunner runner, String location) throws Exception {
		// The answer is armed before launching, because the refusal message is a modal dialog.
		AtomicReference<Object> message = answer(JOptionPane.OK_OPTION);
		assertFalse(onEdt(() -> runner.launchApplet(location)));
		return (String) message.get();
	}

	/**
	 * Answers the next option dialog.
	 * @return its message, once answered
	 */
	static AtomicReference<Object> answer(int option) {
		// Works like answerDialog, but keeps the pane's message so a caller can check why a launch
		// was refused.
		AtomicReference<Object> message = new AtomicReference<>();
		Timer timer = new Timer(100, null);
		timer.addActionListener(event -> {
			JOptionPane pane = find(JOptionPane.class, p -> true);
			if (pane != null) {
				timer.stop();
				message.set(pane.getMessage());
				pane.setValue(option);
			}
		});
		timer.start();
		return message;
	}

	/**
	 * Serves remote.html, an applet page, and its archive on 127.0.0.1; a check (If-Modified-Since) gets 304.
	 */
	HttpServer serve(AtomicInteger requests) throws Exception {
		// The page names TestApplet with archive t.jar, so a launch fetches two resources.
		Files.writeString(dir.resolve("remote.html"), "<applet code='com.quabelix.appletrunner.TestApplet' archive='t.jar'></applet>");
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("t.jar")))) {
			jar.putNextEntry(new JarEntry("com/quabelix/appletrunner/TestApplet.class"));
			// Only the TestApplet class is packed into the archive.
			jar.write(TestApplet.class.getResourceAsStream("TestApplet.class").readAllBytes());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// The request path without its leading slash names a file in the temporary folder. A
			// null body marks a conditional request.
			byte[] body = exchange.getRequestHeaders().containsKey("If-Modified-Since") ? null
					: Files.readAllBytes(dir.resolve(exchange.getRequestURI().getPath().substring(1)));
			// A length of -1 sends the 304 with no body.
			exchange.sendResponseHeaders(body == null ? 304 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
