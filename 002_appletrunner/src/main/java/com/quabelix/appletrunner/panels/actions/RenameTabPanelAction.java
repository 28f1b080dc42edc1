/*
 * Renames the selected tab after asking for a name in a validated input dialog, then stores the
 * new name in that tab's node of the saved "Panel" layout. The dialog field is pre-filled through
 * a model parameter, and validateName rejects blank names and names already used by other tabs.
 */
package com.quabelix.appletrunner.panels.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.appletrunner.panels.PanelContainer;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.DialogUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class RenameTabPanelAction extends DefaultAction {

    private final PanelContainer panelContainer;

    public RenameTabPanelAction(Model model, PanelContainer panelContainer) {
        super(model, "RenameTabPanel");
        this.panelContainer = panelContainer;
    }

    @Override
    protected boolean perform(final ActionEvent ae) throws Exception {
        getModel().setParam("TextField.RenameTab.Value", panelContainer.getSelectedTitle());
        String newName = DialogUtils.showInputDialog(getModel(), "RenameTab", (value) -> validateName((String) value), new Action[0]);
        // A blank or unchanged name returns false without touching the layout.
        if (StringUtils.isBlank(newName) || newName.equals(panelContainer.getSelectedTitle())) {
            return false;
        }
        panelContainer.saveLayout();
        Node parentNode = getModel().getParamNode("Panel", true);
        int selectedTab = panelContainer.getSelectedTabIndex();
        Node tabNode = parentNode.getElements().get(selectedTab);
        tabNode.setName(newName);
        getModel().setParamNode(parentNode, true);
        getModel().saveSettings();
        return true;
    }

    /**
     * Returns an empty string when the name is accepted and otherwise the message to show. The
     * duplicate test runs first, and keeping the current title passes it.
     */
    private String validateName(String newName) {
        if (panelContainer.getTabTitles().contains(newName) && !newName.equals(panelContainer.getSelectedTitle())) {
            return getModel().getRscString("RenameTab.Existing.text");
        } else if (StringUtils.isNotBlank(newName)) {
            return "";
        } else {
            return getModel().getRscString("RenameTab.Blank.text");
        }
    }
}
