/*
 * Runs the built-in Swing, JavaFX and scene applets and the example applets through the real
 * standalone program, which main starts once for the class under a temporary user home. Each test
 * writes an HTML page whose applet tag names a built-in applet class with the test classes as code
 * base, asks the runner to launch it on the event thread, then polls every shown window for a
 * component carrying the expected text. Methods run in name order, which puts
 * javaFXApplicationBothForms before javaFXScene. After the last test all frames are disposed and
 * the user home restored.
 */
package com.quabelix.appletrunner.applets;

import static org.junit.jupiter.api.Assertions.*;

import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.appletrunner.applets.example.ExampleAppletResources;
import com.quabelix.appletrunner.applets.example.MonitorSite;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.embed.swing.JFXPanel;
import javafx.scene.text.Text;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The built-in applets and the examples, run by the standalone program from pages naming the {@link Demos} classes of
 * the test classes folder, in a temporary user home. Needs a display (Xvfb). The application that launches itself is
 * the first JavaFX one, the others run after it is closed.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class BuiltInAppletsTest {

    /**
     * Kept so closeWindows can put it back.
     */
    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Prefix of the binary names of Demos' nested classes, such as Demos$SwingDemo.
     */
    private static final String DEMOS = Demos.class.getName() + "$";

    @TempDir
    static Path dir;
    private static AppletRunner runner;

    @BeforeAll
    static void startRunner() throws Exception {
        // Set before main, so whatever the runner keeps in the user home goes to the temporary
        // folder.
        System.setProperty("user.home", dir.toString());
        AppletRunner.main(new String[0]);
        // The runner is reached through the AppletPanel that main shows and the app of its model.
        runner = (AppletRunner) ((AppletPanel) waitFor(c -> c instanceof AppletPanel)).getModel().getApp();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        onEdt(() -> {
            for (Frame frame : Frame.getFrames()) {
                frame.dispose();
            }
            return null;
        });
        System.setProperty("user.home", USER_HOME);
    }

    @Test
    void swingPanelAndFrame() throws Exception {
        // SwingDemo.panel joins Args with +, so a,b gives "Swing panel a+b".
        launch(page("panel.html", "SwingApplet", "SwingClass", DEMOS + "SwingDemo", "SwingMethod", "panel", "Args", "a,b"));
        waitFor(label("Swing panel a+b"));
        // No Args here, since frame takes no arguments.
        launch(page("frame.html", "SwingApplet", "SwingClass", DEMOS + "SwingDemo", "SwingMethod", "frame"));
        waitFor(label("Swing frame"));
    }

    @Test
    void javaFXApplicationBothForms() throws Exception {
        // getInstance and getStage are FxLaunchedDemo's static getters, set only once its start
        // has run; x,y become its raw parameters.
        launch(page("launched.html", "JavaFXApplet", "ApplicationClass", DEMOS + "FxLaunchedDemo",
                "ApplicationMethod", "getInstance", "ApplicationStage", "getStage", "Args", "x,y"));
        waitFor(scene("JavaFX launched x+y"));
        // FxDemo has no getters; the applet creates and starts it.
        launch(page("app.html", "JavaFXApplet", "ApplicationClass", DEMOS + "FxDemo"));
        waitFor(scene("JavaFX application"));
    }

    @Test
    void javaFXScene() throws Exception {
        launch(page("scene.html", "SceneApplet", "SceneClass", DEMOS + "SceneDemo", "SceneMethod", "scene", "Args", "s1"));
        waitFor(scene("JavaFX scene s1"));
    }

    @Test
    void monitorSite() throws Exception {
        // Port 0 picks a free loopback port; each request gets 200 with no body, which -1
        // declares.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        launch(page("monitor.html", "example.MonitorSite", "host", "127.0.0.1", "port", port));
        // The time varies, so only the form of the message is matched.
        waitFor(c -> c instanceof JLabel && String.valueOf(((JLabel) c).getText()).matches("Yes! in \\d+ ms\\."));
        // With the server stopped the next check must fail.
        server.stop(0);
        JButton check = (JButton) waitFor(c -> c instanceof JButton && "Check now".equals(((JButton) c).getText()));
        onEdt(() -> { // Checks every 10 seconds, until clicked again
            check.doClick();
            return null;
        });
        // After the stop the check reports No.
        waitFor(label("No"));
        onEdt(() -> {
            // Clicks again so no periodic checks keep running after the test.
            check.doClick();
            return null;
        });
    }

    @Test
    void monitorSiteProgram() throws Exception {
        // The example's own main opens its frame outside the runner.
        MonitorSite.main(new String[0]);
        Component status = waitFor(label("Is http://localhost:8080/ started?"));
        Frame frame = (Frame) SwingUtilities.getWindowAncestor(status);
        assertEquals("Monitor Site", frame.getTitle());
        onEdt(() -> {
            // Disposed so later tests cannot match its labels, since waitFor searches every shown
            // window.
            frame.dispose();
            return null;
        });
    }

    @Test
    void exampleAppletClassAndSource() throws Exception {
        // Launches the compiled example class file directly.
        Path classFile = Path.of(ExampleAppletResources.getExampleAppletPath());
        launch(classFile.toString());
        waitFor(label("Hello World!"));
        Path source = classFile.resolveSibling("ExampleApplet.java");
        // Edits the source beside the class; the new label shows the edited source, not the old
        // class, was run.
        Files.writeString(source, Files.readString(source).replace("\"Hello \"", "\"Hi \""));
        launch(source.toString());
        waitFor(label("Hi World!"));
    }

    @Test
    void classRequirementNotMet() throws Exception {
        // AppletRunnerClassRequired names a class that is not loaded, so the applet must be
        // refused.
        launch(page("required.html", "SwingApplet", "SwingClass", DEMOS + "SwingDemo", "SwingMethod", "panel",
                "AppletRunnerClassRequired", "com.example.Missing"));
        waitFor(c -> c instanceof JLabel && String.valueOf(((JLabel) c).getText())
                .contains("SwingApplet Applet can only be run if the class com.example.Missing is already loaded."));
        // Refused, so no applet instance is set.
        assertNull(onEdt(() -> runner.getAppletPanel().getApplet()));
    }

    /**
     * @return the location of a page of the tests folder running a built-in applet on the test classes
     */
    private static String page(String name, String applet, String... params) throws Exception {
        // The code base is where Demos was loaded from, the test classes folder.
        StringBuilder html = new StringBuilder("<html><body><applet code='com.quabelix.appletrunner.applets." + applet
                + "' codebase='" + Demos.class.getProtectionDomain().getCodeSource().getLocation() + "' width='600' height='400'>\n");
        // params are name and value pairs; an odd count throws at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            html.append("<param name='").append(params[i]).append("' value='").append(params[i + 1]).append("'>\n");
        }
        Path page = dir.resolve(name);
        Files.writeString(page, html.append("</applet></body></html>\n"));
        return page.toString();
    }

    private static void launch(String location) throws Exception {
        // launchApplet returns a boolean, which must be true.
        assertTrue(onEdt(() -> runner.launchApplet(location)));
    }

    private static Predicate<Component> label(String text) {
        return c -> c instanceof JLabel && text.equals(((JLabel) c).getText());
    }

    private static Predicate<Component> scene(String text) {
        // The scene can be null until JavaFX sets it; only direct children of the root are
        // searched, where Demos.text puts its Text.
        return c -> c instanceof JFXPanel && ((JFXPanel) c).getScene() != null && ((JFXPanel) c).getScene().getRoot()
                .getChildrenUnmodifiable().stream().anyMatch(node -> node instanceof Text && text.equals(((Text) node).getText()));
    }

    /**
     * @return the first component of the shown windows that matches, waiting for it up to 30 seconds
     */
    private static Component waitFor(Predicate<Component> matches) throws Exception {
        // Polls every 100 ms for 30 seconds, each poll reading the component tree on the event
        // thread.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Component found = onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    // Windows not showing are skipped, so disposed windows still listed by
                    // getWindows never match.
                    Component match = window.isShowing() ? find(window, matches) : null;
                    if (match != null) {
                        return match;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
        }
        // fail always throws; its generic return type lets it stand as the return value.
        return fail("Not shown in 30 seconds");
    }

    private static Component find(Component component, Predicate<Component> matches) {
        // Depth first, a parent before its children, the first match winning.
        if (matches.test(component)) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Component match = find(child, matches);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        // A timed get, so a blocked event thread fails the call after 30 seconds instead of
        // hanging the test.
        SwingUtilities.invokeLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
