// Stand-in for the maker's shared framework (not the original): a named action taking its texts and icon from the bundle.
package com.quabelix.actions;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * An action named <code>name</code>: its text, tool tip and icon are the bundle keys
 * <code>Action.&lt;name&gt;.text</code>, <code>.tooltip</code> and <code>.icon</code>, its
 * {@link Action#DEFAULT} value is its name, and it registers itself in the model's action
 * context under that name.
 */
public abstract class DefaultAction extends AbstractAction {

    private final Model model;
    private final String name;

    /**
     * @param model the application model
     * @param name the action name
     */
    public DefaultAction(Model model, String name) {
        this.model = model;
        this.name = name;
        init(this, model, name);
    }

    /**
     * Does the work of the action.
     * @param event the event that triggered the action
     * @return whether the action did its work
     * @throws Exception shown to the user in an error dialog and logged
     */
    protected abstract boolean perform(ActionEvent event) throws Exception;

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            perform(event);
        } catch (Exception ex) {
            showError(this, model, event, ex);
        }
    }

    public Model getModel() {
        return model;
    }

    /**
     * @param key the text key
     * @return the bundle text <code>Action.&lt;name&gt;.&lt;key&gt;.text</code>, the key when unknown
     */
    protected String getText(String key) {
        String text = model.getRscString("Action." + name + "." + key + ".text");
        return text.isEmpty() ? key : text;
    }

    /**
     * @param key the action value key
     * @return whether the action value is "true" (a Boolean or a String)
     */
    protected boolean isTrue(String key) {
        return "true".equals(String.valueOf(getValue(key)));
    }

    /**
     * Sets the name, texts and icon of an action and registers it (when there is a model).
     */
    static void init(Action action, Model model, String name) {
        action.putValue(Action.DEFAULT, name);
        if (model == null) {
            action.putValue(Action.NAME, name);
            return;
        }
        String text = model.getRscString("Action." + name + ".text");
        action.putValue(Action.NAME, text.isEmpty() ? name : text);
        String tooltip = model.getRscString("Action." + name + ".tooltip");
        if (!tooltip.isEmpty()) {
            action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        }
        ImageIcon icon = model.getRscIcon("Action." + name + ".icon", 16);
        if (icon != null) {
            action.putValue(Action.SMALL_ICON, icon);
        }
        model.getActionContext().addAction(name, action);
    }

    /**
     * Logs the error and shows its message in an error dialog.
     */
    static void showError(Action action, Model model, ActionEvent event, Exception ex) {
        LogManager.logError(ex);
        Component parent = null;
        if (event != null && event.getSource() instanceof Component && ((Component) event.getSource()).isShowing()) {
            parent = (Component) event.getSource();
        } else if (model != null && model.getApp() != null) {
            parent = model.getApp().getUserInterface();
        }
        String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        Object title = action.getValue(Action.NAME);
        JOptionPane.showMessageDialog(parent, message, title != null ? title.toString() : "Error",
                JOptionPane.ERROR_MESSAGE);
    }
}
