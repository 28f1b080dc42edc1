import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.Arrays;

import javax.swing.UIManager;

import org.apache.jmeter.JMeter;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.MainFrame;

/**
 * Starts the JMeter user interface for the JMeter applet.
 * Installed without package at the root of the JMeter home directory and compiled against JMeter, which the
 * JMeter home directory provides at run time.
 */
public class JMeterAppletGetFrame {

    /**
     * Starts JMeter with command line arguments and returns its main window.
     * JMeter creates its window on the event thread and waits for it, so JMeter is started in another thread while
     * the events keep being dispatched.
     * JMeter is given the runner's look and feel, since it applies its look and feel to every window of the program.
     * @param args the JMeter command line arguments, such as "--homedir" and the JMeter home directory
     * @return the main window of JMeter, <code>null</code> if JMeter failed to create it
     */
    public static MainFrame getMainFrame(String[] args) {
        // One extra slot, so the look and feel option comes after the caller's arguments.
        String[] jmeterArgs = Arrays.copyOf(args, args.length + 1);
        jmeterArgs[args.length] = "-Jjmeter.laf=" + UIManager.getLookAndFeel().getClass().getName();
        // The secondary loop keeps dispatching events while this method waits. Called from the
        // event thread, it still lets JMeter create its window there.
        SecondaryLoop startLoop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        Thread startThread = new Thread(() -> {
            try {
                new JMeter().start(jmeterArgs);
            } finally {
                // In finally, so the loop also exits when JMeter throws. Without it, enter would
                // never return.
                startLoop.exit();
            }
        }, "JMeter start");
        startThread.start();
        startLoop.enter();
        GuiPackage guiPackage = GuiPackage.getInstance();
        // GuiPackage is null when JMeter created no user interface.
        return guiPackage == null ? null : guiPackage.getMainFrame();
    }
}
