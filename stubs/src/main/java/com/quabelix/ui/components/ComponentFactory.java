// Stand-in for the maker's shared framework (not the original): common composite components.
package com.quabelix.ui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Component builders.
 */
public final class ComponentFactory {

    private ComponentFactory() {
    }

    /**
     * @param buttons the buttons of which at most one is selected
     * @return the group of the buttons
     */
    public static ButtonGroup createButtonGroup(JToggleButton[] buttons) {
        ButtonGroup group = new ButtonGroup();
        for (JToggleButton button : buttons) {
            group.add(button);
        }
        return group;
    }

    /**
     * @param actions the actions of the menu
     * @return a button opening a menu of the actions: below the button, or above it when the
     *         button has the client property <code>PopupMenu.displayAbove</code> set to
     *         {@link Boolean#TRUE}
     */
    public static JComponent createButtonWithDropdown(List<Action> actions) {
        JButton button = new JButton(new ArrowIcon());
        button.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            for (Action action : actions) {
                menu.add(action);
            }
            boolean above = Boolean.TRUE.equals(button.getClientProperty("PopupMenu.displayAbove"));
            menu.show(button, 0, above ? -menu.getPreferredSize().height : button.getHeight());
        });
        return button;
    }

    /**
     * @param text the text, with line breaks or long lines
     * @param selectable whether the user can select and copy the text
     * @return a label showing the text on several lines, wrapped at word boundaries
     */
    public static JComponent createMultilineLabel(String text, boolean selectable) {
        JTextArea label = new JTextArea(text);
        label.setColumns(40);
        label.setLineWrap(true);
        label.setWrapStyleWord(true);
        label.setEditable(false);
        label.setFocusable(selectable);
        label.setOpaque(false);
        label.setBorder(null);
        label.setFont(UIManager.getFont("Label.font"));
        return label;
    }

    /**
     * A small triangle pointing down, or up when the button opens its menu above.
     */
    private static final class ArrowIcon implements Icon {

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            boolean up = c instanceof JComponent
                    && Boolean.TRUE.equals(((JComponent) c).getClientProperty("PopupMenu.displayAbove"));
            Polygon triangle = up
                    ? new Polygon(new int[]{x + 2, x + 14, x + 8}, new int[]{y + 11, y + 11, y + 5}, 3)
                    : new Polygon(new int[]{x + 2, x + 14, x + 8}, new int[]{y + 5, y + 5, y + 11}, 3);
            g.setColor(c != null && c.isEnabled() ? c.getForeground() : Color.GRAY);
            g.fillPolygon(triangle);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }
}
