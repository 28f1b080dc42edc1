// Stand-in for the maker's shared framework (not the original): the settings page showing the licence state.
package com.quabelix.ui.settings;

import com.quabelix.model.Model;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Shows whether the pro licence is active, with the ProLink and Register buttons when those
 * actions are registered.
 */
public class LicensePanel extends SettingPanel {

    /**
     * @param model the application model
     */
    public LicensePanel(Model model) {
        super(model, "License");
    }

    @Override
    protected void initUI() {
        add(getLabel(model.getApp().isPro() ? "Pro" : "Basic"), "wrap");
        for (String name : new String[]{"ProLink", "Register"}) {
            Action action = model.getActionContext().getAction(name);
            if (action != null) {
                add(new JButton(action), "split");
            }
        }
    }
}
