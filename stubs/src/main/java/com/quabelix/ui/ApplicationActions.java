// Stand-in for the maker's shared framework (not the original): the registry of an application's actions, with tool bar and menu builders.
package com.quabelix.ui;

import com.quabelix.actions.ActionFunction;
import com.quabelix.actions.QuickAction;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.components.DesktopUtils;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JToolBar;

/**
 * The actions of a model, by name, and the common actions of an application.
 */
public class ApplicationActions {

    private final Model model;
    private final Map<String, Action> actions = new HashMap<>();

    /**
     * @param model the application model
     */
    public ApplicationActions(Model model) {
        this.model = model;
    }

    /**
     * @param name the action name
     * @return the action registered under that name, null when none
     */
    public synchronized Action getAction(String name) {
        return actions.get(name);
    }

    /**
     * Registers an action, replacing any action with the same name.
     * @param name the action name
     * @param action the action
     */
    public synchronized void addAction(String name, Action action) {
        actions.put(name, action);
    }

    /**
     * Registers actions under their {@link Action#DEFAULT} value (their name).
     * @param newActions the actions
     */
    public void addActions(Action... newActions) {
        for (Action action : newActions) {
            Object name = action.getValue(Action.DEFAULT);
            addAction(String.valueOf(name != null ? name : action.getValue(Action.NAME)), action);
        }
    }

    /**
     * Registers the Homepage, Help and ProLink actions, each opening the URL of the bundle key
     * <code>Action.&lt;name&gt;.url</code> (only when that URL is known), and the Exit action.
     */
    public void registerDefaultActions() {
        for (String name : new String[]{"Homepage", "Help", "ProLink"}) {
            if (!model.getRscString("Action." + name + ".url").isEmpty()) {
                addAction(name, getBrowseAction(name));
            }
        }
        new QuickAction(model, "Exit", (ActionFunction) () -> {
            model.getApp().exit();
            return true;
        });
    }

    /**
     * Registers an action showing a panel in a dialog. The panel is created each time the
     * action runs; unless the panel says otherwise, the dialog title is the action text and the
     * dialog has only a Close button. The settings are saved when the dialog is closed.
     * @param name the action name
     * @param panelSupplier creates the panel
     * @return the action
     */
    public Action getShowDialogAction(String name, Supplier<? extends JComponent> panelSupplier) {
        return new QuickAction(model, name, (ActionFunction) () -> {
            JComponent panel = panelSupplier.get();
            if (panel.getClientProperty("Window.Title") == null) {
                String title = model.getRscString("Action." + name + ".text");
                panel.putClientProperty("Window.Title", title.isEmpty() ? name : title);
            }
            if (panel.getClientProperty("Window.OKCancelButtons") == null) {
                panel.putClientProperty("Window.OKCancelButtons", false);
            }
            boolean ok = WindowUtils.showDialog(model, panel);
            model.saveSettings();
            return ok;
        });
    }

    /**
     * @param folder the folder
     * @return a new action (not registered) named "Explore" opening the folder in the system
     *         file manager
     */
    public Action getExploreAction(File folder) {
        return unregistered("Explore", () -> DesktopUtils.open(folder));
    }

    /**
     * @param key the action name
     * @return a new action (not registered) opening the URL of the bundle key
     *         <code>Action.&lt;key&gt;.url</code> in the browser
     */
    public Action getBrowseAction(String key) {
        return unregistered(key, () -> DesktopUtils.browse(model.getRscString("Action." + key + ".url")));
    }

    private Action unregistered(String name, ActionFunction function) {
        Action action = new QuickAction(null, name, function);
        String text = model.getRscString("Action." + name + ".text");
        action.putValue(Action.NAME, text.isEmpty() ? name : text);
        String tooltip = model.getRscString("Action." + name + ".tooltip");
        if (!tooltip.isEmpty()) {
            action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        }
        action.putValue(Action.SMALL_ICON, model.getRscIcon("Action." + name + ".icon", 16));
        return action;
    }

    /**
     * Adds items to a tool bar: an action name (looked up with {@link #getAction}, skipped when
     * unknown) or an {@link Action} becomes a button, a {@link Component} is added as it is.
     * @param toolBar the tool bar
     * @param showText whether buttons with an icon also show their text
     * @param items the action names, actions or components
     */
    public void addToToolBar(JToolBar toolBar, boolean showText, Object... items) {
        for (Object item : items) {
            Action action = item instanceof String ? getAction((String) item) : null;
            if (item instanceof Action) {
                action = (Action) item;
            }
            if (action != null) {
                JButton button = toolBar.add(action);
                button.setHideActionText(!showText && action.getValue(Action.SMALL_ICON) != null);
                if (button.getToolTipText() == null && button.getHideActionText()) {
                    button.setToolTipText(String.valueOf(action.getValue(Action.NAME)));
                }
            } else if (item instanceof Component) {
                toolBar.add((Component) item);
            }
        }
    }

    /**
     * @param node a tree of actions
     * @return a menu named after the node, with an item per action and a sub-menu per child node
     *         (null elements become separators)
     */
    public JMenu createMenu(Node<?> node) {
        JMenu menu = new JMenu(node.getName());
        Node.Elements elements = node.getElements();
        for (int i = 0; i < elements.size(); i++) {
            Object element = elements.get(i);
            if (element instanceof Node) {
                menu.add(createMenu((Node<?>) element));
            } else if (element instanceof Action) {
                menu.add((Action) element);
            } else if (element == null) {
                menu.addSeparator();
            }
        }
        return menu;
    }

    /**
     * Gives the buttons and menu items of a component tree the bundle icon of their action
     * when they have none, then repaints the tree.
     * @param component the root of the tree
     */
    public void repaintIcons(Component component) {
        if (component instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) component;
            Action action = button.getAction();
            if (button.getIcon() == null && action != null && action.getValue(Action.DEFAULT) != null) {
                Icon icon = model.getRscIcon("Action." + action.getValue(Action.DEFAULT) + ".icon", 16);
                if (icon != null) {
                    button.setIcon(icon);
                }
            }
        }
        Component[] children = component instanceof JMenu ? ((JMenu) component).getMenuComponents()
                : component instanceof Container ? ((Container) component).getComponents() : new Component[0];
        for (Component child : children) {
            repaintIcons(child);
        }
        component.repaint();
    }
}
