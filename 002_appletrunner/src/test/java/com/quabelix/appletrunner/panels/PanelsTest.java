/*
 * Exercises the pro runner's panel layout: adding panels beside the focused one, in a new tab or
 * in their own window, removing panels and tabs, renaming tabs, keyboard moves and nested tabs,
 * and that the layout saved to AppletRunner.properties comes back after a restart. Dialogs are
 * answered by a Swing timer that every 100 ms runs the next queued step on an unanswered
 * JOptionPane and then sets OK, so a test queues its answers with answer before triggering the
 * action. Layouts are set up by writing the settings file into the temporary user home before
 * start, and waitStarted waits for every panel before assertions are made.
 */
package com.quabelix.appletrunner.panels;

import static com.quabelix.appletrunner.AppletRunnerTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.appletrunner.AppletRunnerTest;
import com.quabelix.appletrunner.applets.LocalInstallPanel;
import com.quabelix.ui.components.AdvancedTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The panels of the pro version, on runners started as AppletRunnerTest starts them. Needs a display (Xvfb).
 */
class PanelsTest {

	@TempDir
	Path dir;
	private final AppletRunnerTest base = new AppletRunnerTest();
	/**
	 * A concurrent queue, since tests add steps from the test thread while the timer polls on the
	 * event thread.
	 */
	private final Queue<Consumer<JOptionPane>> steps = new ConcurrentLinkedQueue<>();
	/**
	 * Keeps a pane from being answered twice while it can still be found.
	 */
	private final List<JOptionPane> answered = new ArrayList<>();
	private final Timer timer = new Timer(100, event -> {
		JOptionPane pane = find(JOptionPane.class, dialog -> !answered.contains(dialog));
		// With no step queued nothing happens, so unexpected dialogs stay open.
		if (pane != null && !steps.isEmpty()) {
			answered.add(pane);
			steps.poll().accept(pane);
			// OK is set after the step, so the step's field values are in place when the dialog
			// closes.
			pane.setValue(JOptionPane.OK_OPTION);
		}
	});

	@BeforeEach
	void setUp() {
		base.dir = dir;
		base.setUserHome();
		// Started for each test and stopped in tearDown before the user home is restored.
		timer.start();
	}

	@AfterEach
	void tearDown() throws Exception {
		timer.stop();
		base.restoreUserHome();
	}

	@Test
	void addPanelAndRestart() throws Exception {
		String a = base.page("a.html", ""), b = base.page("b.html", ""), c = base.page("c.html", "");
		AppletRunner runner = base.start(true);
		launch(runner, a);
		JApplet first = startedApplet(runner);
		addPanel(runner, "Beside the focused panel", "", c);
		addPanel(runner, "Beside the focused panel", "", b); // a is focused again after the rebuild
		// b sits between a and c because it was added beside a, which comes first.
		assertEquals(List.of(a, b, c), locations(runner));
		assertEquals(true, first.getRootPane().getClientProperty("destroyed")); // not left running
		// With an empty name the new tab is titled Tab like the first, so both titles read Tab.
		addPanel(runner, "In a new tab named", "", a);
		assertEquals(List.of("Tab", "Tab"), runner.getPanelManager().getTabTitles());
		// locations lists only the selected tab's panels, now the new one.
		assertEquals(List.of(a), locations(runner));
		onEdt(() -> {
			// Exit saves the layout the restarted runner reads.
			action(runner, "Exit").actionPerformed(null);
			return null;
		});
		AppletRunner restarted = base.start(true);
		assertEquals(List.of("Tab", "Tab"), restarted.getPanelManager().getTabTitles());
		// The second tab is still selected after the restart.
		assertEquals(1, restarted.getPanelManager().getSelectedTabIndex());
		onEdt(() -> {
			// Selecting the first tab shows its three panels.
			find(JTabbedPane.class, tabs -> true).setSelectedIndex(0);
			return null;
		});
		assertEquals(List.of(a, b, c), locations(restarted));
		waitStarted(restarted);
	}

	@Test
	void panelWindow() throws Exception {
		String a = base.page("a.html", "");
		AppletRunner runner = base.start(true);
		addPanel(runner, "In its own window", "", a);
		// The panel whose window is a PanelWindow, not the main frame.
		AppletPanel panel = onEdt(() -> find(AppletPanel.class, p -> SwingUtilities.getWindowAncestor(p) instanceof PanelWindow));
		waitFor(panel::isStarted);
		JApplet applet = (JApplet) panel.getApplet();
		onEdt(() -> { // the user clicks in the applet
			// The press focuses this panel, so RemovePanel acts on it.
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
			return null;
		});
		onEdt(() -> {
			action(runner, "RemovePanel").actionPerformed(null);
			return null;
		});
		assertFalse(panel.isShowing());
		assertEquals(true, applet.getRootPane().getClientProperty("destroyed"));
		// The main window still holds its one empty panel.
		assertEquals(List.of(""), locations(runner));
		addPanel(runner, "In its own window", "", "file://$Embedded.JMETER_HOME/jmeter-applet-runner.html"); // Not installed
		// The uninstalled location opens an install panel in the new window.
		assertNotNull(onEdt(() -> find(LocalInstallPanel.class, p -> SwingUtilities.getWindowAncestor(p) instanceof PanelWindow)));
	}

	@Test
	void removePanel() throws Exception {
		String a = base.page("a.html", ""), b = base.page("b.html", "");
		// Two panels in one tab named Tab.
		AppletRunner runner = start("Panel/Tab.0=" + a + "\nPanel/Tab.1=" + b);
		AppletPanel second = onEdt(() -> panels(runner).get(1));
		JApplet removed = (JApplet) second.getApplet();
		// Alt+Right moves focus to the second panel before it is removed.
		press(runner, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_RIGHT);
		onEdt(() -> {
			action(runner, "RemovePanel").actionPerformed(null);
			return null;
		});
		assertEquals(true, removed.getRootPane().getClientProperty("destroyed"));
		waitStarted(runner);
		JApplet last = startedApplet(runner);
		List<Object> messages = new ArrayList<>();
		// Records the message of the refusal dialog.
		answer(pane -> messages.add(pane.getMessage()));
		onEdt(() -> {
			action(runner, "RemovePanel").actionPerformed(null);
			return null;
		});
		assertEquals(List.of("You are not allowed to remove the last panel"), messages);
		assertEquals(List.of(a), locations(runner));
		assertNull(last.getRootPane().getClientProperty("destroyed")); // refused, so left running
	}

	@Test
	void tabMenu() throws Exception {
		String a = base.page("a.html", ""), b = base.page("b.html", "");
		AppletRunner runner = start("Panel/One.0=" + a + "\nPanel/Two.0=" + b);
		List<String> errors = new ArrayList<>();
		// Three answers for the rename dialog, which comes back after each rejected name: the
		// first sees no error and gives One, the second sees the duplicate error and gives a
		// blank, the third sees the empty-name error and gives Three, which is kept.
		for (String name : new String[] { "One", " ", "Three" }) {
			answer(pane -> {
				// An error label is found by its red foreground inside this pane; no label gives
				// an empty entry.
				JLabel error = find(JLabel.class, label -> label.getForeground().equals(Color.RED) && in(pane, label));
				errors.add(error == null ? "" : error.getText());
				find(JTextField.class, field -> in(pane, field)).setText(name);
			});
		}
		// Renames the tab at index 1, Two.
		tabMenu(1, "Rename Tab...");
		waitStarted(runner);
		assertEquals(List.of("", "Another tab already has this name.", "The tab name cannot be empty."), errors);
		assertEquals(List.of("One", "Three"), runner.getPanelManager().getTabTitles());
		// Removing One leaves Three with b.
		tabMenu(0, "Remove Tab");
		waitStarted(runner); // and saved
		assertEquals(List.of(b), locations(runner));
		// The saved key carries the new tab name.
		assertTrue(Files.readString(dir.resolve(".quabelix/AppletRunner.properties")).contains("Panel/Three.0=" + b));
	}

	@Test
	void keys() throws Exception {
		String a = base.page("a.html", ""), b = base.page("b.html", ""), c = base.page("c.html", "");
		AppletRunner runner = start("Panel/One.0=" + a + "\nPanel/One.1=" + b + "\nPanel/Two.0=" + c);
		// Alt+Right goes to the next panel of the tab, Alt+Left back, Ctrl+T to the next tab.
		press(runner, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_RIGHT);
		waitFor(() -> runner.getAppletPanel().getFileLocation().equals(b));
		press(runner, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_LEFT);
		waitFor(() -> runner.getAppletPanel().getFileLocation().equals(a));
		press(runner, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_T);
		waitFor(() -> runner.getAppletPanel().getFileLocation().equals(c));
		// The selected tab index is kept in the model as the string 1.
		assertEquals("1", runner.getAppletPanel().getModel().getParam("SelectedTab"));
	}

	@Test
	void nestedTabs() throws Exception {
		String a = base.page("a.html", ""), b = base.page("b.html", ""), c = base.page("c.html", "");
		// Extra path segments make One hold a nested tabbed pane of two panels; SelectedTab=1
		// shows Two, so the nested applets sit in an unselected tab.
		AppletRunner runner = start("SelectedTab=1\nPanel/One/X/P.0=" + a + "\nPanel/One/X/Q.0=" + b + "\nPanel/Two.0=" + c);
		List<JApplet> nested = onEdt(() -> Stream.of(((JTabbedPane) find(JTabbedPane.class, tabs -> true).getComponentAt(0))
				.getComponents()).map(panel -> (JApplet) ((AppletPanel) panel).getApplet()).collect(Collectors.toList()));
		onEdt(() -> {
			action(runner, "Exit").actionPerformed(null);
			return null;
		});
		// Exit destroyed both applets of the unselected nested tab too.
		assertEquals(List.of(true, true), nested.stream().map(applet -> applet.getRootPane().getClientProperty("destroyed"))
				.collect(Collectors.toList()));
	}

	/**
	 * Starts the runner on these saved settings.
	 */
	private AppletRunner start(String settings) throws Exception {
		Files.createDirectories(dir.resolve(".quabelix"));
		// Written into the temporary user home before start reads it.
		Files.writeString(dir.resolve(".quabelix/AppletRunner.properties"), settings);
		AppletRunner runner = base.start(true);
		waitStarted(runner);
		return runner;
	}

	private void addPanel(AppletRunner runner, String where, String tab, String location) throws Exception {
		answer(pane -> {
			// The radio button with this label picks where the panel goes.
			find(JRadioButton.class, button -> button.getText().equals(where)).doClick();
			// The tab name field is the plain text field of the pane; the location is its
			// AdvancedTextField.
			find(JTextField.class, field -> !(field instanceof AdvancedTextField) && in(pane, field)).setText(tab);
			find(AdvancedTextField.class, field -> in(pane, field)).setText(location);
		});
		onEdt(() -> {
			action(runner, "AddPanel").actionPerformed(null);
			return null;
		});
		waitStarted(runner);
	}

	/**
	 * Answers OK to the next dialog, after doing this with it.
	 */
	private void answer(Consumer<JOptionPane> step) {
		steps.add(step);
	}

	/**
	 * Right-clicks a tab, then picks an item of its menu.
	 */
	private static void tabMenu(int tab, String item) throws Exception {
		// Waits for layout, so getBoundsAt gives real coordinates.
		waitFor(() -> find(JTabbedPane.class, pane -> pane.getParent().isValid()) != null); // laid out
		onEdt(() -> {
			JTabbedPane tabs = find(JTabbedPane.class, pane -> true);
			Rectangle bounds = tabs.getBoundsAt(tab);
			// A right-button press 5 pixels inside the tab, flagged as popup trigger, opens the
			// tab menu.
			tabs.dispatchEvent(new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, bounds.x + 5,
					bounds.y + 5, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		onEdt(() -> {
			JMenuItem menuItem = find(JMenuItem.class, menu -> menu.getText().equals(item));
			MenuSelectionManager.defaultManager().clearSelectedPath();
			menuItem.doClick();
			return null;
		});
	}

	/**
	 * Presses keys in the focused panel.
	 */
	private static void press(AppletRunner runner, int modifiers, int key) throws Exception {
		onEdt(() -> {
			AppletPanel panel = runner.getAppletPanel();
			// Dispatched straight to the panel, whatever has the keyboard focus.
			panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	/**
	 * Waits for the applets of all the tabs, which save the layout once started.
	 */
	private static void waitStarted(AppletRunner runner) throws Exception {
		waitFor(() -> started(runner.getPanelManager().getRootPanel()));
	}

	private static boolean started(Component component) {
		if (component instanceof AppletPanel) {
			// A panel with an empty location holds no applet, so it counts as started.
			return ((AppletPanel) component).isStarted() || ((AppletPanel) component).getFileLocation().isEmpty();
		}
		// Anything else is treated as a Container; every child must be started.
		return Stream.of(((Container) component).getComponents()).allMatch(PanelsTest::started);
	}

	private static boolean in(JOptionPane pane, Component component) {
		return SwingUtilities.isDescendingFrom(component, pane);
	}

	private static List<AppletPanel> panels(AppletRunner runner) {
		PanelContainer container = runner.getPanelManager();
		List<AppletPanel> panels = new ArrayList<>();
		for (int i = 0; i < container.getPanelCount(); i++) {
			// Only the panels of the selected tab are collected.
			panels.add(container.getPanelInSelectedTab(i));
		}
		return panels;
	}

	private static List<String> locations(AppletRunner runner) throws Exception {
		return onEdt(() -> panels(runner).stream().map(AppletPanel::getFileLocation).collect(Collectors.toList()));
	}
}
