// Stand-in for the maker's shared framework (not the original): runs work off the event thread and hands the result back to it.
package com.quabelix.ui;

import com.quabelix.io.LogManager;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Background work for the user interface.
 */
public final class AsyncUIUtils {

    private AsyncUIUtils() {
    }

    /**
     * Runs work in a background thread, then gives its result to <code>onSuccess</code> on the
     * event thread; an error is logged.
     * @param <T> type of the result
     * @param work the background work
     * @param onSuccess receives the result, on the event thread
     */
    public static <T> void processInBackground(Callable<T> work, Consumer<T> onSuccess) {
        processInBackground(work, onSuccess, LogManager::logError);
    }

    /**
     * Runs work in a background thread, then gives its result to <code>onSuccess</code>, or its
     * exception to <code>onError</code>, on the event thread.
     * @param <T> type of the result
     * @param work the background work
     * @param onSuccess receives the result, on the event thread
     * @param onError receives the exception thrown by the work, on the event thread
     */
    public static <T> void processInBackground(Callable<T> work, Consumer<T> onSuccess, Consumer<Exception> onError) {
        Thread thread = new Thread(() -> {
            try {
                T result = work.call();
                SwingUtilities.invokeLater(() -> onSuccess.accept(result));
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> onError.accept(e));
            }
        }, "Background work");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs a task on the event thread and waits for it, directly when already on it; an error is
     * logged.
     * @param task the task
     */
    public static void runOnEventThread(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(task);
            } catch (Exception e) {
                LogManager.logError(e);
            }
        }
    }
}
