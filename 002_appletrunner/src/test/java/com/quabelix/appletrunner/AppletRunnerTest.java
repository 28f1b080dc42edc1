/*
 * Tests the applet runner end to end. Each runner is built on the Swing event thread with
 * user.home pointed at a fresh temporary folder. The tests launch generated HTML pages that run
 * TestApplet and then read back the values the applet left as client properties on its root pane.
 * All event-thread work goes through onEdt, and waitFor polls a condition there until it holds.
 * find searches the showing windows, and answerDialog uses a Swing Timer to answer modal dialogs
 * that would otherwise block. Settings and windows from one test never reach the next, because
 * each test resets user.home and disposes every frame afterwards.
 */
package com.quabelix.appletrunner;

import static org.junit.jupiter.api.Assertions.*;

import com.quabelix.appletrunner.actions.BookmarkAction;
import com.quabelix.appletrunner.util.AppletCache;
import com.quabelix.appletrunner.util.AppletClassLoader;
import com.quabelix.appletrunner.util.PlaceholderExpander;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.MainFrame;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the runner, started as its main method does, in a temporary user home. Needs a display (Xvfb).
 */
public class AppletRunnerTest {

	/**
	 * Read once when the class loads, so restoreUserHome can put the real home back after
	 * setUserHome has replaced it.
	 */
	private static final String USER_HOME = System.getProperty("user.home");

	/**
	 * Public so that ProTest, which builds this class itself, can set the folder by hand; JUnit
	 * only injects it into instances it manages.
	 */
	@TempDir
	public Path dir;

	/**
	 * start passes this to every runner it builds, and reassigns its mainFrame each time.
	 */
	private final RecordingIDE ide = new RecordingIDE();

	/**
	 * The standalone IDE interface, without ending the tests' JVM on close.
	 */
	static final class RecordingIDE extends StandaloneIDEInterface {
		/**
		 * Flags that the tests assert on: closed is set by close, and name holds the last applet
		 * name passed to setName.
		 */
		boolean closed;
		String name;

		@Override
		public void setName(String appletName) {
			name = appletName;
			super.setName(appletName);
		}

		@Override
		public boolean close() {
			// Disposes the main frame instead of calling the superclass. mainFrame must already be
			// set, as start does, or this throws NullPointerException.
			closed = true;
			mainFrame.dispose();
			return true;
		}
	}

	@BeforeEach
	public void setUserHome() {
		// Runs before each test, so the runner reads and writes its .quabelix settings inside the
		// temporary folder.
		System.setProperty("user.home", dir.toString());
	}

	@AfterEach
	public void restoreUserHome() throws Exception {
		System.setProperty("user.home", USER_HOME);
		// Disposing every frame keeps runner windows from this test out of the next test's find.
		closeWindows();
	}

	static void closeWindows() throws Exception {
		// Done on the event thread, and onEdt waits until all frames are disposed before
		// returning.
		onEdt(() -> {
			for (Frame frame : Frame.getFrames()) {
				frame.dispose();
			}
			return null;
		});
	}

	@Test
	void launching() throws Exception {
		// main builds the runner asynchronously, so the test polls for its panel, then gets the
		// runner back through the panel's model.
		AppletRunner.main(new String[0]);
		waitFor(() -> find(AppletPanel.class, panel -> true) != null);
		AppletRunner runner = (AppletRunner) onEdt(() -> find(AppletPanel.class, panel -> true).getModel().getApp());
		// The page's param becomes the message property, and its file URL becomes documentBase.
		String page = page("page.html", "<param name='message' value='Hello'>");
		onEdt(() -> { // Typed in the location field, then Enter
			runner.getToolBar().setLocationUrl(page);
			action(runner, "Launch").actionPerformed(new ActionEvent(runner.getToolBar(), 0, "Launch"));
			return null;
		});
		JApplet applet = startedApplet(runner);
		assertEquals("Hello", applet.getRootPane().getClientProperty("message"));
		assertEquals(new File(page).toURI().toURL(), applet.getRootPane().getClientProperty("documentBase"));
		// A new runner started in the same temporary home is expected to show the same page again
		// without a launch, as its documentBase proves.
		closeWindows();
		// The panels are restored at the next start
		assertEquals(new File(page).toURI().toURL(),
				startedApplet(start(false)).getRootPane().getClientProperty("documentBase"));
	}

	@Test
	void closing() throws Exception {
		AppletRunner runner = start(false);
		launch(runner, page("page.html", ""));
		JApplet applet = startedApplet(runner);
		// Tester comes from the applet's name attribute in the page that page() writes.
		assertEquals("Tester", ide.name);
		assertTrue(ide.mainFrame.getTitle().endsWith(" - Tester"));
		onEdt(() -> {
			action(runner, "Close").actionPerformed(null);
			return null;
		});
		// Close must leave the panel empty, detach the applet's root pane and mark the applet
		// destroyed.
		assertNull(runner.getAppletPanel().getApplet());
		assertFalse(SwingUtilities.isDescendingFrom(applet.getRootPane(), runner.getAppletPanel()));
		assertEquals(true, applet.getRootPane().getClientProperty("destroyed"));
		onEdt(() -> {
			action(runner, "Exit").actionPerformed(null);
			return null;
		});
		assertTrue(ide.closed);
		// Exit must persist the open panels, under Panel/Tab keys, to the settings file in the
		// temporary home.
		assertTrue(Files.readString(dir.resolve(".quabelix/AppletRunner.properties")).contains("Panel/Tab.0="));
	}

	@Test
	void bookmarks() throws Exception {
		AppletRunner runner = start(false);
		Model model = runner.getAppletPanel().getModel();
		AtomicInteger builtIn = new AtomicInteger();
		new BookmarkRegistry(model).getBuiltInBookmarks().forEachElement(bookmark -> builtIn.incrementAndGet());
		// Counts each element of the built-in bookmark tree; at least 200 are expected.
		assertTrue(builtIn.get() >= 200);
		String page = page("mypage.html", "");
		// The timer is armed before the action, because AddBookmark shows a modal dialog on the
		// event thread and onEdt would not return until it is answered.
		answerDialog(JOptionPane.OK_OPTION);
		onEdt(() -> {
			runner.getToolBar().setLocationUrl(page);
			action(runner, "AddBookmark").actionPerformed(null);
			return null;
		});
		// The bookmark's name is the file name without its extension: mypage.html becomes
		// mypage=followed by the full path.
		assertEquals("mypage=" + page, model.getParamNode("UserBookmarks", true).getElements().get(0));
		onEdt(() -> {
			// Clearing the field proves the later check reads a location that the bookmark filled
			// in again.
			runner.getToolBar().setLocationUrl("");
			action(runner, "Bookmarks").actionPerformed(new ActionEvent(runner.getToolBar(), 0, "Bookmarks"));
			find(JMenuItem.class, item -> item.getAction() instanceof BookmarkAction && item.getText().equals("mypage"))
					.doClick();
			return null;
		});
		startedApplet(runner);
		assertEquals(page, runner.getToolBar().getLocationUrl());
	}

	@Test
	void drop() throws Exception {
		AppletRunner runner = start(false);
		File page = new File(page("page.html", ""));
		// Offers only the file-list flavor, holding the one page file.
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return List.of(page);
			}
		};
		// importData returns true only if the panel's handler accepts the drop; the launch it
		// starts is then awaited.
		assertTrue(onEdt(() -> {
			AppletPanel panel = runner.getAppletPanel();
			return panel.getTransferHandler().importData(new TransferHandler.TransferSupport(panel, files));
		}));
		startedApplet(runner);
		assertEquals(page.getAbsolutePath(), runner.getToolBar().getLocationUrl());
	}

	@Test
	void extensionsAndUnknownFiles() throws Exception {
		AppletRunner runner = start(false);
		Model model = runner.getAppletPanel().getModel();
		String page = page("viewer.html", "");
		// Maps the tst extension to the viewer page, so any .tst file opens in that applet.
		Node<String> extensions = new Node<>("AppletsForFileExtensions");
		extensions.addElement("tst=" + page);
		model.setParamNode(extensions, true);
		FileHandler fileHandler = runner.getFileHandler();
		// The viewer page now counts as a defined applet, and an extension with no mapping gives
		// an empty string rather than null.
		assertTrue(fileHandler.isUrlInDefinedApplets(page));
		assertFalse(fileHandler.getAppletForExtension(new URL("file:/data/table.csv")).isEmpty()); // Bundled
		assertEquals("", fileHandler.getAppletForExtension(new URL("file:/data/notes.zzz")));
		Path data = Files.writeString(dir.resolve("data.tst"), "data");
		launch(runner, data.toString());
		// The viewer applet receives the data file's path as its file parameter.
		assertEquals(data.toString(), startedApplet(runner).getRootPane().getClientProperty("file"));

		URL unknown = Files.writeString(dir.resolve("notes.zzz"), "notes").toUri().toURL();
		// Answers No to the Ask prompt; asked proves a prompt was shown.
		AtomicBoolean asked = answerDialog(JOptionPane.NO_OPTION);
		assertFalse(fileHandler.openInSystem(unknown)); // OpenUnknownSystem is Ask by default
		assertTrue(asked.get());
		model.setParam("OpenUnknownSystem", "No");
		// With No, the answer must come without a prompt: the timer has stopped, so a dialog here
		// would block the test thread.
		assertFalse(fileHandler.openInSystem(unknown));
	}

	@Test
	void cache() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 picks a free port. A request carrying If-Modified-Since gets 304 with no body;
		// any other gets 200 with the 5 bytes of hello.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			boolean checking = exchange.getRequestHeaders().containsKey("If-Modified-Since");
			exchange.sendResponseHeaders(checking ? 304 : 200, checking ? -1 : 5);
			exchange.getResponseBody().write(checking ? new byte[0] : "hello".getBytes());
			exchange.close();
		});
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/applets/page.html");
			JProgressBar progressBar = new JProgressBar();
			// The last argument is compared with the cached copy's age: a 60,000 ms limit lets the
			// second call use the copy without a request, while 0 forces a conditional check.
			URL cached = AppletCache.getCachedUrl(url, progressBar, 60_000);
			assertTrue(cached.getPath().startsWith(AppletCache.getCacheDirectory().toURI().getPath()));
			assertEquals("hello", Files.readString(Path.of(cached.toURI())));
			assertEquals(cached, AppletCache.getCachedUrl(url, null, 60_000));
			assertEquals(1, requests.get());
			assertEquals(cached, AppletCache.getCachedUrl(url, null, 0)); // Checked, not modified
			assertEquals(2, requests.get());
			// Runs an empty task on the event thread, so progress updates queued there before it
			// have been applied.
			onEdt(() -> null);
			// The bar ends at 5, the number of bytes downloaded.
			assertEquals(5, progressBar.getValue());
		} finally {
			server.stop(0);
		}
		// A file URL is returned unchanged, without being cached.
		assertEquals(new URL("file:/x/page.html"), AppletCache.getCachedUrl(new URL("file:/x/page.html"), null, 0));
		// Copies a resource into a folder, renaming its .class suffix to .clazz.
		String folder = AppletCache.extractResources(AppletCache.class, Map.of(".class", ".clazz"), "AppletCache.class");
		assertTrue(new File(folder, "AppletCache.clazz").isFile());
	}

	@Test
	void placeholders() throws Exception {
		// Holds three placeholders. Greeting comes from the root pane property that start sets to
		// hi, and test.name from a system property. $Embedded.NONE has no value yet, so it stays
		// as written.
		String page = page("page.html", "<param name='message' value='$ClientProperty.Greeting ${test.name} $Embedded.NONE'>");
		Files.createDirectories(dir.resolve(".quabelix"));
		// StartUpUrl makes start(true) load the page without a launch call.
		Files.writeString(dir.resolve(".quabelix/AppletRunner.properties"), "StartUpUrl=" + page + "\n");
		System.setProperty("test.name", "there");
		AppletRunner runner = start(true);
		JApplet applet = startedApplet(runner);
		assertEquals("hi there $Embedded.NONE", applet.getRootPane().getClientProperty("message"));
		Model model = runner.getAppletPanel().getModel();
		model.setParam("EmbeddedApplets.NONE", "/opt/none");
		assertEquals("/opt/none/a.html", PlaceholderExpander.expandParams("$Embedded.NONE/a.html", model));
		// A name that is neither a system property nor an environment variable stays in the text
		// untouched.
		assertEquals(System.getenv("PATH") + " ${no.such.name}",
				PlaceholderExpander.expandSystemAndEnvVars("${PATH} ${no.such.name}"));

		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard error is swapped for a buffer, so the debug output can be searched.
		System.setErr(new PrintStream(log, true));
		try {
			PlaceholderExpander.logDebug(applet, () -> "hidden");
			model.setParam("ForceDebugLogs", "true");
			PlaceholderExpander.logDebug(applet, () -> "forced");
		} finally {
			System.setErr(err);
			// Resets the flag in finally, so a failure cannot leave forced logging on.
			model.setParam("ForceDebugLogs", "false");
		}
		assertFalse(log.toString().contains("hidden"));
		assertTrue(log.toString().contains("forced"));
	}

	@Test
	void replacedLoad() throws Exception {
		AppletRunner runner = start(false);
		CountDownLatch gate = new CountDownLatch(1);
		// A static field is shared only when the applet uses this very TestApplet class, which is
		// why the slow page asks for parent-first loading.
		TestApplet.gate = gate;
		launch(runner, page("slow.html", "<param name='AppletRunnerParentFirst' value='true'>"));
		waitFor(() -> TestApplet.gate == null); // The slow load is creating its applet
		launch(runner, page("page.html", "<param name='message' value='Last'>"));
		JApplet applet = startedApplet(runner);
		// The gate is released only after the second applet has started, so the first load
		// finishes late.
		gate.countDown();
		TestApplet.slowLoad.join();
		// onEdt waits for the event-thread work that the finished slow load queued.
		onEdt(() -> null); // What the slow load handed to the event thread has run
		// The late result must be discarded: the newer applet stays in place and the panel still
		// holds one component.
		assertSame(applet, runner.getAppletPanel().getApplet());
		assertTrue(SwingUtilities.isDescendingFrom(applet.getRootPane(), runner.getAppletPanel()));
		assertEquals(1, runner.getAppletPanel().getComponentCount());
	}

	@Test
	void classLoaderOrder() throws Exception {
		AppletRunner runner = start(false);
		launch(runner, page("page.html", ""));
		JApplet applet = startedApplet(runner);
		// Loaded from the applet code base before the runner class path, which also has it
		assertInstanceOf(AppletClassLoader.class, applet.getClass().getClassLoader());
		// The code base is searched before the parent, so the applet's class is a separate copy
		// with a different Class object.
		assertNotSame(TestApplet.class, applet.getClass());
		launch(runner, page("parent.html", "<param name='AppletRunnerParentFirst' value='true'>"));
		// launch returns once the launch is accepted, before the new applet replaces the old one.
		waitFor(() -> runner.getAppletPanel().getApplet() != applet);
		assertSame(TestApplet.class, startedApplet(runner).getClass());
		URL[] urls = { TestApplet.class.getProtectionDomain().getCodeSource().getLocation() };
		try (AppletClassLoader loader = new AppletClassLoader(urls, getClass().getClassLoader())) {
			// java.lang classes still come from the parent, even in a child-first loader.
			assertSame(String.class, loader.loadClass("java.lang.String"));
		}
	}

	/**
	 * Starts the runner as its main method does.
	 */
	public AppletRunner start(boolean pro) throws Exception {
		// The whole start runs on the event thread. The pro flag and the Greeting used by the
		// placeholder test are set on the root pane before start.
		return onEdt(() -> {
			AppletRunner runner = new AppletRunner(ide);
			runner.getRootPane().putClientProperty(AppletPanel.APPLET_RUNNER_PRO, pro);
			runner.getRootPane().putClientProperty("Greeting", "hi");
			runner.setStub(new AppletRunnerStub());
			runner.start();
			// The frame is built from the runner's model after start and stored in the shared ide,
			// so a second start replaces the first frame reference.
			ide.mainFrame = new MainFrame(runner.getAppletPanel().getModel());
			ide.mainFrame.setVisible(true);
			return runner;
		});
	}

	public static void launch(AppletRunner runner, String location) throws Exception {
		// launchApplet returns false when the location is refused or declined, which fails this
		// assertion.
		assertTrue(onEdt(() -> runner.launchApplet(location)));
	}

	public static JApplet startedApplet(AppletRunner runner) throws Exception {
		// Waits up to about 10 s. The cast fails for a plain AWT applet, which is why ProTest
		// waits with isStarted directly.
		waitFor(() -> runner.getAppletPanel().isStarted());
		return (JApplet) runner.getAppletPanel().getApplet();
	}

	public static Action action(AppletRunner runner, String name) {
		// Looks the action up by name in the model's action context, so tests trigger exactly what
		// the buttons and menus do.
		return runner.getAppletPanel().getModel().getActionContext().getAction(name);
	}

	/**
	 * A page running TestApplet, named Tester, from the test classes.
	 */
	public String page(String name, String params) throws Exception {
		// Uses the test classes' location as codebase, so the runner can load TestApplet from it.
		// Writing the same name again overwrites the page.
		URL classes = TestApplet.class.getProtectionDomain().getCodeSource().getLocation();
		return Files.writeString(dir.resolve(name), "<html><body><applet code='com.quabelix.appletrunner.TestApplet' "
				+ "codebase='" + classes + "' name='Tester' width='300' height='100'>" + params + "</applet></body></html>")
				.toString();
	}

	/**
	 * Answers the next option dialog.
	 * @return set once the dialog was answered
	 */
	static AtomicBoolean answerDialog(int answer) {
		AtomicBoolean answered = new AtomicBoolean();
		// The listener runs on the event thread every 100 ms, even while a modal dialog's loop
		// blocks the code that opened it. It stops after the first pane it finds; if no dialog
		// appears, it keeps firing.
		Timer timer = new Timer(100, null);
		timer.addActionListener(event -> {
			JOptionPane optionPane = find(JOptionPane.class, pane -> true);
			if (optionPane != null) {
				timer.stop();
				answered.set(true);
				optionPane.setValue(answer);
			}
		});
		timer.start();
		return answered;
	}

	public static <T extends Component> T find(Class<T> type, Predicate<T> filter) {
		// Searches windows in the order Window.getWindows gives them, depth-first, and returns the
		// first showing match or null.
		for (Window window : Window.getWindows()) {
			T found = find(window, type, filter);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static <T extends Component> T find(Component component, Class<T> type, Predicate<T> filter) {
		if (type.isInstance(component) && component.isShowing() && filter.test(type.cast(component))) {
			return type.cast(component);
		}
		// A component that is not a container has no children to search.
		for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
			T found = find(child, type, filter);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Must not be called on the event thread, where invokeAndWait throws an Error. Any Exception
	 * thrown by the callable, checked or runtime, is rethrown on the calling thread. An Error,
	 * such as a failed assertion inside, reaches the caller wrapped in InvocationTargetException.
	 */
	public static <T> T onEdt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Exception ex) {
				error.set(ex);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	public static void waitFor(BooleanSupplier condition) throws Exception {
		// Up to 200 checks 50 ms apart, about 10 s. Each check runs on the event thread, so it
		// sees component state consistently.
		for (int i = 0; i < 200; i++) {
			if (onEdt(condition::getAsBoolean)) {
				return;
			}
			Thread.sleep(50);
		}
		fail("Timed out");
	}
}
