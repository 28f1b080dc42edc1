// Stand-in for the maker's shared framework (not the original): the main window of a standalone application.
package com.quabelix.ui;

import com.quabelix.model.Model;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The main window: titled with the bundle text <code>Application.Title</code>, showing the
 * application root pane, with its size and position kept in the parameter
 * <code>Window.Size.Main</code>. Closing it exits the application. The caller makes it visible.
 */
public class MainFrame extends JFrame {

    /**
     * @param model the application model
     */
    public MainFrame(Model model) {
        super(model.getRscString("Application.Title"));
        getContentPane().add(model.getApp().getRootPane(), BorderLayout.CENTER);
        setAlwaysOnTop(model.getBoolParam("Window.AlwaysOnTop", false));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                model.getApp().exit();
            }
        });
        WindowUtils.keepBounds(model, this, "Window.Size.Main", true, null);
    }
}
