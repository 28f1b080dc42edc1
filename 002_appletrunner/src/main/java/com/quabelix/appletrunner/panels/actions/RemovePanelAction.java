/*
 * Removes the focused applet panel, or the whole selected tab when built with tabPanel set, and
 * records the change in the saved "Panel" layout. A panel living in its own PanelWindow is simply
 * closed along with its window. Otherwise the layout is saved, the last remaining panel is
 * protected, the affected applets are closed, and the matching node is removed before the settings
 * are saved.
 */
package com.quabelix.appletrunner.panels.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.appletrunner.panels.PanelContainer;
import com.quabelix.appletrunner.panels.PanelWindow;
import com.quabelix.model.Model;
import com.quabelix.model.Node;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public final class RemovePanelAction extends DefaultAction {

    private PanelContainer panelContainer;

    /**
     * The tabPanel flag picks the action name and stores a "TabPanel" value, which perform reads
     * back to choose between removing one panel and removing the whole tab.
     */
    public RemovePanelAction(Model model, PanelContainer panelContainer, boolean tabPanel) {
        super(model, tabPanel ? "RemoveTabPanel" : "RemovePanel");
        if (tabPanel) {
            putValue("TabPanel", "true");
        }
        this.panelContainer = panelContainer;
    }

    @Override
    protected boolean perform(final ActionEvent ae) throws Exception {
        // change sub-panel layout id needed
        AppletPanel panel = panelContainer.getFocusedPanel();
        Window parentWindow = SwingUtilities.windowForComponent(panel);
        // Separate windows are not part of the saved layout, so only the applet and its window are
        // closed here.
        if (parentWindow instanceof PanelWindow) {
            panel.closeAppletSafe();
            parentWindow.dispose();
            return true;
        }
        panelContainer.saveLayout();
        Node parentNode = getModel().getParamNode("Panel", true);
        boolean removeEntireTab = isTrue("TabPanel");
        int selectedTab = panelContainer.getSelectedTabIndex();
        int panelCount = panelContainer.getPanelCount();
        // check it's not last panel
        if (selectedTab == 0 && parentNode.getElements().size() == 1 && (panelCount == 1 || removeEntireTab)) {
            // last panel, or the only tab with all its panels, refuse to remove it
            throw new Exception("You are not allowed to remove the last panel");
        }
        // close applets
        if (removeEntireTab) {
            for (int i = 0; i < panelCount; i++) {
                AppletPanel innerPanel = panelContainer.getPanelInSelectedTab(i);
                innerPanel.closeAppletSafe();
            }
        } else {
            panel.closeAppletSafe();
        }
        // Save and regen layout
        if (removeEntireTab || panelCount == 1) {
            parentNode.getElements().remove(selectedTab);
        } else {
            Node parentNodeTab = parentNode.getElements().get(selectedTab);
            // Otherwise only the focused panel's entry goes: with three panels and focus on the
            // second, element 1 of the selected tab's node is removed.
            int removeIndex = panelContainer.indexOfPanel(panel);
            parentNodeTab.getElements().remove(removeIndex);
        }
        getModel().setParamNode(parentNode, true);
        getModel().saveSettings();
        return true;
    }

}
