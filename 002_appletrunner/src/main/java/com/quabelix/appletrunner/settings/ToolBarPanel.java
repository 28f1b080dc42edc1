/*
 * Builds the toolbar settings page. It starts with two yes/no toggles for "HideToolBar" and
 * "HideUrlField", then adds text fields for "ToolBarButtons" and "HideToolBarButtons". A
 * multi-line list of buttons and notes on the empty default and on restarting follow.
 */
package com.quabelix.appletrunner.settings;

import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.settings.SettingPanel;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

final class ToolBarPanel extends SettingPanel {

    ToolBarPanel(Model model) {
        super(model, "ToolBar");
    }

    @Override
    protected final void initUI() {
        // Unlike the toggles on the other pages, these pass false as the last factory argument;
        // their change listeners are empty.
        AbstractButton toolBarCheckBox = ParamComponentFactory.getYesNoComponent(model, "Settings.ToolBar.HideToolBar.text",
                "HideToolBar", (selection) -> {
        }, false);
        AbstractButton urlFieldCheckBox = ParamComponentFactory.getYesNoComponent(model, "Settings.ToolBar.HideUrlField.text",
                "HideUrlField", (selection) -> {
        }, false);
        add(toolBarCheckBox, "wrap");
        add(urlFieldCheckBox, "wrap");

        JLabel toolBarLabel = getLabel("ToolBarButtons");
        AdvancedTextField toolBarField = new AdvancedTextField(model, "ToolBarButtons");
        JLabel hideToolBarLabel = getLabel("HideToolBarButtons");
        AdvancedTextField hideToolBarField = new AdvancedTextField(model, "HideToolBarButtons");
        JComponent adviceText = ComponentFactory.createMultilineLabel(getText("ButtonsList"), true);
        JLabel emptyDefaultLabel = getLabel("EmptyDefault");
        JLabel restartLabel = getLabel("Restart");
        
        // Each label shares its row with its field, and the help texts follow on rows of their
        // own.
        add(toolBarLabel, "split 2");
        add(toolBarField, "wrap");
        add(hideToolBarLabel, "split 2");
        add(hideToolBarField, "wrap");
        add(adviceText, "wrap");
        add(emptyDefaultLabel, "wrap");
        add(restartLabel, "wrap");
    }

}
