/*
 * Builds a JMeter install folder from jars on the class path, starts the runner through main in a
 * temporary user home, opens the built-in JMeter bookmark, fills the install panel with that
 * folder and presses Start. Once the panel reports started it checks the home parameter in the
 * model, that JMeter's classes come from the applet's own class loader, and that the look and
 * feel, the runner's own UI and java.class.path are left as they were. The user home is restored
 * and all frames disposed in finally, even when an assertion fails.
 */
package com.quabelix.appletrunner.applets.jmeter;

import static org.junit.jupiter.api.Assertions.*;

import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.appletrunner.BookmarkRegistry;
import com.quabelix.appletrunner.actions.BookmarkAction;
import com.quabelix.appletrunner.applets.LocalInstallPanel;
import com.quabelix.model.Model;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installs and starts JMeter from its bookmark. Needs a display (Xvfb).
 */
class JMeterAppletTest {

	@TempDir
	Path dir;

	@Test
	void installAndStart() throws Exception {
		// Built while user.home still has its real value.
		Path home = createJMeterHome(dir.resolve("jmeter"));
		// These three values are captured so they can be restored or compared after JMeter ran.
		String userHome = System.getProperty("user.home");
		String classPath = System.getProperty("java.class.path");
		Class<?> lookAndFeel = UIManager.getLookAndFeel().getClass();
		System.setProperty("user.home", dir.toString());
		try {
			AppletRunner.main(new String[0]);
			// Polls the frames for the runner's AppletPanel.
			AppletPanel panel = waitFor(() -> find(AppletPanel.class, Frame.getFrames()));
			Model model = panel.getModel();
			// Finds the built-in bookmark named JMeter; get throws if there is none.
			onEdt(() -> new BookmarkAction(model, new BookmarkRegistry(model).getBuiltInBookmarks()
					.findElement(bookmark -> bookmark.getName().equals("JMeter")).get()).actionPerformed(null));
			// Waits for the install panel the bookmark shows.
			LocalInstallPanel installPanel = waitFor(() -> find(LocalInstallPanel.class, panel));
			onEdt(() -> {
				find(JTextField.class, installPanel).setText(home.toString());
				// Clicks each direct child of the install panel that is a Start button.
				Stream.of(installPanel.getComponents()).filter(button -> button instanceof JButton
						&& ((JButton) button).getText().equals("Start")).forEach(start -> ((JButton) start).doClick());
			});
			// waitFor waits for a non-null value, so false is mapped to null.
			waitFor(() -> panel.isStarted() ? panel : null);

			assertEquals(home.toString(), model.getParam("EmbeddedApplets.JMETER_HOME"));
			// The main window of JMeter is in the applet, which is loaded from the installed classes like JMeter
			JApplet applet = (JApplet) panel.getApplet();
			// Compared by name, since JMeter's classes are loaded by the applet's loader.
			assertEquals("org.apache.jmeter.gui.util.JMeterMenuBar", applet.getJMenuBar().getClass().getName());
			ClassLoader appletLoader = applet.getClass().getClassLoader();
			assertSame(appletLoader, applet.getJMenuBar().getClass().getClassLoader());
			// Loaded without initialising through the applet loader, which must also be the loader
			// that defines it.
			assertSame(appletLoader, Class.forName("org.apache.jmeter.NewDriver", false, appletLoader).getClassLoader());
			// JMeter kept the runner's look and feel, and the runner's own components keep their UI
			assertEquals(lookAndFeel, UIManager.getLookAndFeel().getClass());
			assertNotNull(find(JTextField.class, ((AppletRunner) model.getApp()).getToolBar()).getUI());
			// The class path check that follows needs the applet closed first.
			onEdt(panel::closeAppletSafe);
			assertEquals(classPath, System.getProperty("java.class.path"));
		} finally {
			System.setProperty("user.home", userHome);
			onEdt(() -> Stream.of(Frame.getFrames()).forEach(Frame::dispose));
		}
	}

	/**
	 * A JMeter folder laid out as an install: ApacheJMeter_config's bin/ with the launcher, JMeter's jars (not on the
	 * test class path, see pom.xml) and those of the class path in lib/.
	 */
	private static Path createJMeterHome(Path home) throws Exception {
		// lib/ext is made up front for the core jar.
		Files.createDirectories(home.resolve("lib/ext"));
		Files.createDirectories(home.resolve("bin"));
		// jmeter.classpath holds JMeter's jars, joined to the test class path with the platform
		// separator so one split covers both.
		String jars = System.getProperty("java.class.path") + File.pathSeparator + System.getProperty("jmeter.classpath");
		for (String entry : jars.split(File.pathSeparator)) {
			Path jar = Path.of(entry);
			String name = jar.getFileName().toString();
			// The config jar gives the bin tree, copied entry by entry through a zip file system.
			if (name.startsWith("ApacheJMeter_config")) {
				try (FileSystem zip = FileSystems.newFileSystem(jar); Stream<Path> files = Files.walk(zip.getPath("/bin"))) {
					for (Path file : (Iterable<Path>) files::iterator) {
						// Drops the leading slash so "/bin/x" resolves to home/bin/x.
						Path target = home.resolve(file.toString().substring(1));
						if (Files.isDirectory(file)) {
							Files.createDirectories(target);
						} else {
							Files.copy(file, target);
						}
					}
				}
			} else if (name.endsWith(".jar") && !name.startsWith("stubs")) {
				// The core jar goes to lib/ext, the ApacheJMeter- jar becomes
				// bin/ApacheJMeter.jar, and every other jar except stubs ones goes to lib.
				Files.copy(jar, home.resolve(name.startsWith("ApacheJMeter_core") ? "lib/ext/" + name
						: name.startsWith("ApacheJMeter-") ? "bin/ApacheJMeter.jar" : "lib/" + name));
			}
		}
		return home;
	}

	private static <T> T find(Class<T> type, Component... components) {
		for (Component component : components) {
			// A component of the type is returned without looking inside it; any other container
			// is searched through its children, depth first.
			T found = type.isInstance(component) ? type.cast(component)
					: component instanceof Container ? find(type, ((Container) component).getComponents()) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T> T waitFor(Callable<T> condition) throws Exception {
		// 600 tries 100 ms apart, about a minute in all.
		for (int i = 0; i < 600; i++, Thread.sleep(100)) {
			T result = onEdt(condition);
			if (result != null) {
				return result;
			}
		}
		return fail("Timed out");
	}

	private static <T> T onEdt(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		// invokeAndWait has run the task, so get returns at once or rethrows the task's failure.
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Overload for Runnable bodies such as panel::closeAppletSafe.
	 */
	private static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}
}
