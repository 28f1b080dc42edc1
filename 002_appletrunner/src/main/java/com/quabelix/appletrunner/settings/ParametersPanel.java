/*
 * Builds the parameters settings page as four yes/no toggles. "QueryOverwriteApplet" and
 * "UseSystemProperties" each come first, followed by an example label, and "AutoReloadFile" and
 * "ForceDebugLogs" close the page.
 */
package com.quabelix.appletrunner.settings;

import com.quabelix.model.Model;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.settings.SettingPanel;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

final class ParametersPanel extends SettingPanel {

    ParametersPanel(Model model) {
        super(model, "Parameters");
    }

    @Override
    protected final void initUI() {
        // GUI init
        AbstractButton queryOverwriteCb = ParamComponentFactory.getYesNoComponent(model, "Settings.Parameters.QueryOverwriteApplet.text",
                "QueryOverwriteApplet", (e) -> {
        }, true);
        JLabel queryOverwriteInfo = getLabel("QueryOverwriteExample");
        // Each toggle is followed by its example label on a row of its own.
        add(queryOverwriteCb, "wrap");
        add(queryOverwriteInfo, "wrap");

        AbstractButton allowSPCb = ParamComponentFactory.getYesNoComponent(model, "Settings.Parameters.SystemProperties.text",
                "UseSystemProperties", (selection) -> {
        }, true);
        JLabel allowSPInfo = getLabel("SystemPropertiesExample");
        add(allowSPCb, "wrap");
        add(allowSPInfo, "wrap");
        
        // These two use the shorter factory form, which takes only the parameter name.
        add(ParamComponentFactory.getYesNoComponent(model, "AutoReloadFile"), "wrap");
        add(ParamComponentFactory.getYesNoComponent(model, "ForceDebugLogs"), "wrap");
    }

}
