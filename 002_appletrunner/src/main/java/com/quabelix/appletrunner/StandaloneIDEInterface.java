package com.quabelix.appletrunner;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import javax.swing.JFrame;

/**
 * The IDE interface of the standalone program: logs go to the LogManager, the name and the closing act on its
 * main window.
 */
public class StandaloneIDEInterface implements IDEInterface {

	/**
	 * The main window of the standalone program, set once it is created.
	 */
	JFrame mainFrame;

	/**
	 * Is the runner of this model hosted by something else than the standalone program, such as an IDE?
	 * @param model the runner model
	 * @return true if the IDE interface of the runner is not a standalone one
	 */
	public static boolean isPlugIn(Model model) {
		// False when the app is not an AppletRunner at all.
		return model.getApp() instanceof AppletRunner
				&& !(((AppletRunner) model.getApp()).getIDEInterface() instanceof StandaloneIDEInterface);
	}

	@Override
	public void log(String message) {
		LogManager.logInfo(message);
	}

	@Override
	public void log(String message, Throwable error) {
		LogManager.logInfo(message);
		LogManager.logError(error);
	}

	/**
	 * Replaces what follows " - " in the window title with the applet name.
	 */
	@Override
	public void setName(String appletName) {
		if (mainFrame != null) {
			String title = mainFrame.getTitle();
			// With "AppletRunner - Old" and "New", this gives "AppletRunner - New". A title
			// without " - " gets the name appended. The first " - " is the cut point, so a base
			// title containing one is shortened.
			int nameIndex = title.indexOf(" - ");
			mainFrame.setTitle((nameIndex == -1 ? title : title.substring(0, nameIndex)) + " - " + appletName);
		}
	}

	/**
	 * Disposes the main window and ends the program, so that threads left by applets do not keep it running.
	 */
	@Override
	public boolean close() {
		if (mainFrame != null) {
			mainFrame.dispose();
		}
		// Exits even without a main window. The return statement only satisfies the interface.
		System.exit(0);
		return true;
	}
}
