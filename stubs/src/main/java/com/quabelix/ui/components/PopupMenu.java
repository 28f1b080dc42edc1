// Stand-in for the maker's shared framework (not the original): a right-click menu of actions on a component.
package com.quabelix.ui.components;

import com.quabelix.model.Model;
import com.quabelix.model.Node;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

/**
 * A menu of actions shown when the user right-clicks a component. On a tabbed pane, the tab
 * under the mouse is selected first, so the actions apply to it.
 */
public class PopupMenu extends JPopupMenu {

    /**
     * @param model the application model
     * @param component the component
     * @param node the actions: an item per action, a sub-menu per child node, a separator per
     *        null element
     */
    public PopupMenu(Model model, Component component, Node<?> node) {
        Node.Elements elements = node.getElements();
        for (int i = 0; i < elements.size(); i++) {
            Object element = elements.get(i);
            if (element instanceof Node) {
                add(model.getActionContext().createMenu((Node<?>) element));
            } else if (element instanceof Action) {
                add((Action) element);
            } else if (element == null) {
                addSeparator();
            }
        }
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showIfPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showIfPopup(e);
            }

            private void showIfPopup(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                if (component instanceof JTabbedPane) {
                    int tab = ((JTabbedPane) component).indexAtLocation(e.getX(), e.getY());
                    if (tab < 0) {
                        return;
                    }
                    ((JTabbedPane) component).setSelectedIndex(tab);
                }
                show(component, e.getX(), e.getY());
            }
        });
    }
}
