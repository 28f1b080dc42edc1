// Stand-in for the maker's shared framework (not the original): keyboard shortcut and selection listeners.
package com.quabelix.ui;

import com.quabelix.actions.QuickAction;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Event helpers.
 */
public final class EventUtils {

    private EventUtils() {
    }

    /**
     * Binds a key to a listener.
     * @param component the component
     * @param condition the input map condition, e.g. {@link JComponent#WHEN_IN_FOCUSED_WINDOW}
     * @param keyCode the key code, e.g. {@link java.awt.event.KeyEvent#VK_ESCAPE}
     * @param modifiers the modifiers, e.g. {@link java.awt.event.InputEvent#CTRL_DOWN_MASK}
     * @param name the name of the binding in the action map
     * @param listener called when the key is pressed
     */
    public static void addShortcut(JComponent component, int condition, int keyCode, int modifiers, String name,
            ActionListener listener) {
        component.getInputMap(condition).put(KeyStroke.getKeyStroke(keyCode, modifiers), name);
        component.getActionMap().put(name, new QuickAction(name, listener));
    }

    /**
     * @param <T> type of the items
     * @param comboBox the combo box
     * @param onSelection receives each newly selected item
     */
    public static <T> void onSelect(JComboBox<T> comboBox, Consumer<T> onSelection) {
        comboBox.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                @SuppressWarnings("unchecked")
                T item = (T) event.getItem();
                onSelection.accept(item);
            }
        });
    }
}
