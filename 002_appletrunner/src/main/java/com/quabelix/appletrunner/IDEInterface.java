package com.quabelix.appletrunner;

/**
 * The runner's callback to what hosts it: the IDE tool window, or the standalone program's main window.
 */
public interface IDEInterface {

	/**
	 * Logs a message in the host's log.
	 * @param message the message
	 */
	void log(String message);

	/**
	 * Logs an error in the host's log.
	 * @param message the message
	 * @param error the error
	 */
	void log(String message, Throwable error);

	/**
	 * Shows the name of the started applet, for example in the title of the host.
	 * @param appletName the display name of the applet
	 */
	void setName(String appletName);

	/**
	 * Closes the runner in its host.
	 * @return whether the runner was closed
	 */
	boolean close();
}
