// Stand-in for the maker's shared framework (not the original): what the framework needs from an application.
package com.quabelix.model;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * An application built on the framework.
 */
public interface Application {

    /**
     * @return <code>true</code> for the pro edition
     */
    boolean isPro();

    /**
     * @return <code>true</code> when installed from an application store
     */
    boolean isFromStore();

    /**
     * @return the main panel, parent component of the dialogs
     */
    JPanel getUserInterface();

    /**
     * @return the main window, or null (for example in a plug-in)
     */
    JFrame getMainFrame();

    /**
     * @return the root pane holding the user interface
     */
    JRootPane getRootPane();

    /**
     * Quits the application, called by the Exit action.
     */
    void exit();
}
