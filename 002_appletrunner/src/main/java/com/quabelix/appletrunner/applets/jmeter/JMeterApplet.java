package com.quabelix.appletrunner.applets.jmeter;

import com.quabelix.appletrunner.applets.EmbeddedApplet;
import com.quabelix.io.LogManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Applet class used to run JMeter.
 * It requires jmeter.home set as applet parameter.
 */
public class JMeterApplet extends EmbeddedApplet {

    /**
     * The saved class loaders and class path are put back by stop(), so stop() must follow
     * start().
     */
    private ClassLoader oldEDTContextClassLoader, oldCurrentThreadContextClassLoader;
    private Object oldUIClassLoader;
    private String oldClassPath;

    @Override
    protected String getApplicationName() {
        return "JMeter";
    }

    /**
     * Defines the jmeter.home system property to point to the JMeter directory,
     * adds the current directory to the class path and starts JMeter.
     */
    @Override
    public void start() {
        changeClassLoader(false);
        oldClassPath = System.getProperty("java.class.path");
        String jmHome = getParameter("jmeter.home");
        // jmeter.home and the class path are JVM-wide system properties, so this affects
        // everything in the process until stop().
        System.setProperty("jmeter.home", jmHome);
        // Adding "." lets the installed JMeterAppletGetFrame classes be found in the working
        // directory.
        System.setProperty("java.class.path", oldClassPath + File.pathSeparator + ".");
        startApplet("JMeterAppletGetFrame", "getMainFrame", "--homedir", jmHome);
    }

    /**
     * Temporarily changes the context class loader of the current thread and of the EDT, and the class loader of the
     * Swing UI classes, to the class loader of this class.
     * JMeter puts its own UI classes (such as its text field UI) in the Swing defaults, which the runner's own
     * components then load too.
     * @param restore restore (true) or temporarily change (false) the contextClassLoader
     */
    private void changeClassLoader(boolean restore) {
        if (!restore) {
            // Store old classloaders to be changed temporarily
            oldUIClassLoader = UIManager.get("ClassLoader");
            oldCurrentThreadContextClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                // The event thread has its own context class loader, so it is read and set on that
                // thread with invokeOnEventThread.
                invokeOnEventThread(() -> {
                    oldEDTContextClassLoader = Thread.currentThread().getContextClassLoader();
                });
            } catch (InvocationTargetException | InterruptedException e) {
                // Failures are only logged, so the class loader change goes ahead anyway.
                LogManager.logError(e);
            }
        }
        UIManager.put("ClassLoader", restore ? oldUIClassLoader : this.getClass().getClassLoader());
        // Change the current thread classloader to this own module one
        Thread.currentThread().setContextClassLoader(restore ? oldCurrentThreadContextClassLoader : this.getClass().getClassLoader());
        
        try {
            invokeOnEventThread(() -> {
                Thread.currentThread().setContextClassLoader(restore ? oldEDTContextClassLoader : this.getClass().getClassLoader());
            });
        } catch (InvocationTargetException | InterruptedException e) {
            LogManager.logError(e);
        }
    }
    
    /**
     * Runs on the event thread and waits, directly when already on it (the runner starts and stops applets there).
     */
    private static void invokeOnEventThread(Runnable runnable) throws InvocationTargetException, InterruptedException {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeAndWait(runnable);
        }
    }

    @Override
    public void stop() {
        changeClassLoader(true);
        System.setProperty("java.class.path", oldClassPath);
    }
}
