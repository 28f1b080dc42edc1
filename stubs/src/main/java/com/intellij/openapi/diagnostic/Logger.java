// Stand-in for the IntelliJ Platform API (not the original): com.intellij.openapi.diagnostic.Logger, the IDE's log.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

/**
 * Writes to the java.util.logging logger "#" + class name; the host prints and shows those lines.
 */
public class Logger {

	private final java.util.logging.Logger delegate;

	private Logger(String category) {
		delegate = java.util.logging.Logger.getLogger(category);
	}

	public static Logger getInstance(Class<?> cl) {
		return new Logger("#" + cl.getName());
	}

	public void info(String message) {
		delegate.info(message);
	}

	public void error(Throwable t) {
		error(String.valueOf(t), t);
	}

	public void error(String message, Throwable t) {
		delegate.log(Level.SEVERE, message, t);
	}
}
