package com.quabelix.appletrunner;

import com.quabelix.appletrunner.actions.CloseAction;
import com.quabelix.appletrunner.panels.PanelContainer;
import com.quabelix.appletrunner.ui.ToolBar;
import com.quabelix.appletrunner.util.PlaceholderExpander;
import com.quabelix.model.Application;
import com.quabelix.model.Model;
import com.quabelix.ui.MainFrame;
import com.quabelix.util.NoObfuscation;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The Applet Runner: the panels running the applets above the tool bar with the location field.
 * It is itself an applet, hosted by the standalone program ({@link #main(String[])}) or by an IDE.
 */
@NoObfuscation
public final class AppletRunner extends JApplet implements Application {

	private final IDEInterface ideInterface;
	private final Model model;
	private FileHandler fileHandler;
	private PanelContainer panelManager;
	private ToolBar toolBar;

	public AppletRunner(IDEInterface ideInterface) {
		this.ideInterface = ideInterface;
		model = new Model(this, AppletRunner.class, "AppletRunner");
	}

	/**
	 * Starts the standalone program.
	 * @param args not used
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			StandaloneIDEInterface standalone = new StandaloneIDEInterface();
			AppletRunner appletRunner = new AppletRunner(standalone);
			// The stub is set before start(), which builds the interface. The main frame is
			// created only afterwards, around the same model.
			appletRunner.setStub(new AppletRunnerStub());
			appletRunner.start();
			standalone.mainFrame = new MainFrame(appletRunner.model);
			standalone.mainFrame.setVisible(true);
		});
	}

	/**
	 * Builds the user interface from the saved panels, once the host has set the root pane client properties.
	 */
	@Override
	public void start() {
		fileHandler = new FileHandler(model);
		new CloseAction(model);
		// Debug logs are forced only in the pro version, and the listener applies the same rule
		// whenever ForceDebugLogs changes.
		PlaceholderExpander.setForceDebugLogs(isPro() && model.getBoolParam("ForceDebugLogs"));
		model.getChangeListener().addPropertyChangeListener("ForceDebugLogs",
				event -> PlaceholderExpander.setForceDebugLogs(isPro() && model.getBoolParam("ForceDebugLogs")));
		panelManager = new PanelContainer(model, model.getParamNode("Panel", true));
		getContentPane().add(panelManager.getRootPanel(), BorderLayout.CENTER);
		// The tool bar registers the actions, so it is created even when it is not shown
		toolBar = new ToolBar(model);
		toolBar.setTransferHandler(fileHandler.getTransferHandler());
		// Only the pro version can hide the tool bar; the basic version always shows it.
		if (!isPro() || !model.getBoolParam("HideToolBar")) {
			getContentPane().add(toolBar, BorderLayout.SOUTH);
		}
		String startUpUrl = model.getProParamOrDefault("StartUpUrl", "");
		if (!startUpUrl.isBlank()) {
			launchApplet(startUpUrl.trim());
		}
	}

	/**
	 * Launches the applet of the location field in the focused panel.
	 * @return true if the loading has started
	 */
	public boolean launchApplet() {
		// Valid only after start(), which creates the tool bar and the panels.
		return launchApplet(toolBar.getLocationUrl());
	}

	/**
	 * Launches an applet in the focused panel and shows its location in the location field.
	 * @param location the file or URL of the applet
	 * @return true if the loading has started
	 */
	public boolean launchApplet(String location) {
		toolBar.setLocationUrl(location);
		return getAppletPanel().startApplet(location);
	}

	/**
	 * @return the location of the location field, else the one of the focused panel
	 */
	public String getCurrentLocation() {
		String location = toolBar.getLocationUrl();
		// An empty location field falls back to the focused panel's location.
		return location.isEmpty() ? getAppletPanel().getFileLocation() : location;
	}

	/**
	 * @return the focused panel
	 */
	public AppletPanel getAppletPanel() {
		return panelManager.getFocusedPanel();
	}

	public IDEInterface getIDEInterface() {
		return ideInterface;
	}

	public FileHandler getFileHandler() {
		return fileHandler;
	}

	public PanelContainer getPanelManager() {
		return panelManager;
	}

	public ToolBar getToolBar() {
		return toolBar;
	}

	/**
	 * @return true when the host has set the root pane client property AppletRunnerPro to true
	 */
	@Override
	public boolean isPro() {
		// A missing property or a value that is not a Boolean gives false.
		return Boolean.TRUE.equals(getRootPane().getClientProperty(AppletPanel.APPLET_RUNNER_PRO));
	}

	/**
	 * @return false, the runner is not distributed through an application store
	 */
	@Override
	public boolean isFromStore() {
		return false;
	}

	@Override
	public JPanel getUserInterface() {
		return (JPanel) getContentPane();
	}

	/**
	 * @return the standalone program's main window, null in an IDE
	 */
	@Override
	public JFrame getMainFrame() {
		Window window = SwingUtilities.getWindowAncestor(getRootPane());
		return window instanceof MainFrame ? (JFrame) window : null;
	}

	/**
	 * Closes the applets, saves the settings and closes the runner in its host.
	 */
	@Override
	public void exit() {
		// The applets are closed and the settings saved before the host is told to close the
		// runner.
		panelManager.closeAll();
		model.saveSettings();
		ideInterface.close();
	}
}
