// Stand-in for the maker's shared framework (not the original): dialogs showing a panel, and window titles and sizes kept in the parameters.
package com.quabelix.ui;

import com.quabelix.actions.DefaultAction;
import com.quabelix.model.Model;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Shows panels in dialogs and applies the window client properties of a panel:
 * <ul>
 * <li><code>Window.Title</code>: the window title</li>
 * <li><code>Window.OKCancelButtons</code>: <code>false</code> for a dialog with only a Close
 * button</li>
 * <li><code>Window.RelativeComponent</code>: the component the window is placed over</li>
 * </ul>
 * The size of a window showing a named panel is kept in the parameter
 * <code>Window.Size.&lt;panel name&gt;</code> ("width,height"), unless the parameter
 * <code>Window.RememberSize</code> is false.
 */
public final class WindowUtils {

    private WindowUtils() {
    }

    /**
     * Shows a panel in a modal dialog; the title is the action text unless the panel has a
     * <code>Window.Title</code>.
     * @param action the action showing the dialog
     * @param component the panel
     * @return true when the user confirmed the dialog (OK or Close button)
     */
    public static boolean showDialog(Action action, JComponent component) {
        if (component.getClientProperty("Window.Title") == null && action.getValue(Action.NAME) != null) {
            component.putClientProperty("Window.Title", String.valueOf(action.getValue(Action.NAME)));
        }
        Model model = action instanceof DefaultAction ? ((DefaultAction) action).getModel() : null;
        return showDialog(model, component);
    }

    /**
     * Shows a panel in a modal, resizable dialog.
     * @param model the application model, may be null
     * @param component the panel, with its window client properties
     * @return true when the user confirmed the dialog (OK or Close button)
     */
    public static boolean showDialog(Model model, JComponent component) {
        boolean okCancel = !Boolean.FALSE.equals(component.getClientProperty("Window.OKCancelButtons"));
        Component parent = (Component) component.getClientProperty("Window.RelativeComponent");
        if (parent == null && model != null) {
            parent = model.getApp().getUserInterface();
        }
        JOptionPane pane = okCancel
                ? new JOptionPane(component, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION)
                : new JOptionPane(component, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                        new Object[]{"Close"});
        Object title = component.getClientProperty("Window.Title");
        JDialog dialog = pane.createDialog(parent, title != null ? title.toString() : "");
        dialog.setResizable(true);
        if (model != null) {
            applyWindowProperties(model, dialog, component, parent);
        }
        dialog.setVisible(true);
        dialog.dispose();
        Object value = pane.getValue();
        return okCancel ? Integer.valueOf(JOptionPane.OK_OPTION).equals(value) : "Close".equals(value);
    }

    /**
     * Sets the window title from the <code>Window.Title</code> client property of the component,
     * restores the window size kept for the component name (or packs the window) and keeps the
     * size up to date when the user resizes the window.
     * @param model the application model
     * @param window the window
     * @param component the main panel of the window
     * @param relativeTo the component the window is placed over; when null, the
     *        <code>Window.RelativeComponent</code> client property, else the screen centre
     */
    public static void applyWindowProperties(Model model, Window window, JComponent component, Component relativeTo) {
        Object title = component.getClientProperty("Window.Title");
        if (title != null && window instanceof Frame) {
            ((Frame) window).setTitle(title.toString());
        } else if (title != null && window instanceof Dialog) {
            ((Dialog) window).setTitle(title.toString());
        }
        if (relativeTo == null) {
            relativeTo = (Component) component.getClientProperty("Window.RelativeComponent");
        }
        String name = component.getName();
        if (name == null || name.isBlank()) {
            window.pack();
            window.setLocationRelativeTo(relativeTo);
        } else {
            keepBounds(model, window, "Window.Size." + name, false, relativeTo);
        }
    }

    /**
     * Restores the bounds of a window from a parameter ("width,height" or
     * "width,height,x,y"), or packs it, and stores them when the user changes them.
     */
    static void keepBounds(Model model, Window window, String param, boolean withLocation, Component relativeTo) {
        boolean remember = model.getBoolParam("Window.RememberSize", true);
        int[] bounds = parse(model.getParam(param));
        if (remember && bounds.length >= 2) {
            window.setSize(bounds[0], bounds[1]);
        } else {
            window.pack();
        }
        if (remember && withLocation && bounds.length >= 4 && isOnScreen(bounds[2], bounds[3])) {
            window.setLocation(bounds[2], bounds[3]);
        } else {
            window.setLocationRelativeTo(relativeTo);
        }
        window.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                store();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                if (withLocation) {
                    store();
                }
            }

            private void store() {
                if (!window.isShowing()
                        || window instanceof Frame && ((Frame) window).getExtendedState() != Frame.NORMAL) {
                    return;
                }
                String value = window.getWidth() + "," + window.getHeight();
                if (withLocation) {
                    value += "," + window.getX() + "," + window.getY();
                }
                model.setParam(param, value);
            }
        });
    }

    private static int[] parse(String value) {
        String[] parts = value.split(",");
        int[] numbers = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return new int[0];
        }
        return numbers.length >= 2 && numbers[0] > 0 && numbers[1] > 0 ? numbers : new int[0];
    }

    private static boolean isOnScreen(int x, int y) {
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            if (device.getDefaultConfiguration().getBounds().contains(x, y)) {
                return true;
            }
        }
        return false;
    }
}
