// Stand-in for the maker's shared framework (not the original): an action made from a lambda.
package com.quabelix.actions;

import com.quabelix.model.Model;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/**
 * An action whose work is a lambda. With a model, it takes its texts and icon from the bundle
 * and registers itself, as {@link DefaultAction} does; without, its text is its name.
 * Exceptions are shown in an error dialog and logged.
 */
public class QuickAction extends AbstractAction {

    private final Model model;
    private final ActionListener listener;
    private final ActionFunction function;

    /**
     * @param name the action name
     * @param listener the work
     */
    public QuickAction(String name, ActionListener listener) {
        this(null, name, listener, null);
    }

    /**
     * @param model the application model
     * @param name the action name
     * @param listener the work
     */
    public QuickAction(Model model, String name, ActionListener listener) {
        this(model, name, listener, null);
    }

    /**
     * @param model the application model
     * @param name the action name
     * @param function the work
     */
    public QuickAction(Model model, String name, ActionFunction function) {
        this(model, name, null, function);
    }

    private QuickAction(Model model, String name, ActionListener listener, ActionFunction function) {
        this.model = model;
        this.listener = listener;
        this.function = function;
        DefaultAction.init(this, model, name);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (listener != null) {
                listener.actionPerformed(event);
            } else {
                function.perform();
            }
        } catch (Exception ex) {
            DefaultAction.showError(this, model, event, ex);
        }
    }
}
