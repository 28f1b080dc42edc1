// Stand-in for the maker's shared framework (not the original): writes log messages and errors to the standard error.
package com.quabelix.io;

/**
 * Application log, written to {@link System#err}.
 */
public final class LogManager {

    private LogManager() {
    }

    /**
     * Logs an information message.
     * @param message the message
     */
    public static synchronized void logInfo(String message) {
        System.err.println(message);
    }

    /**
     * Logs an error with its stack trace.
     * @param error the error
     */
    public static synchronized void logError(Throwable error) {
        error.printStackTrace(System.err);
    }
}
