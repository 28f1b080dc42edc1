/*
 * Assembles the list of setting pages: it starts from the inherited pages and removes the second
 * one when running as a plug-in. It adds a license page outside the pro edition and always adds
 * the applet cache page. In the pro edition it also adds the bookmarks, parameters, toolbar and
 * file opening pages.
 */
package com.quabelix.appletrunner.settings;

import com.quabelix.appletrunner.StandaloneIDEInterface;
import com.quabelix.model.Model;
import com.quabelix.ui.settings.LicensePanel;
import com.quabelix.ui.settings.SettingsPanel;

import java.util.List;

import javax.swing.JPanel;

public final class AppletRunnerSettingsPanel extends SettingsPanel {

    public AppletRunnerSettingsPanel(Model model, String bundleName) {
        super(model, bundleName);
    }

    @Override
    protected final List<JPanel> getSettingPanels() {
        List<JPanel> list = super.getSettingPanels();
        if (StandaloneIDEInterface.isPlugIn(model)) {
            list.remove(1);
        }
        if (!model.getApp().isPro()) {
            list.add(new LicensePanel(model));
        }
        list.add(new AppletCachePanel(model));
        if (model.getApp().isPro()) {
            list.add(new BookmarksPanel(model));
            list.add(new ParametersPanel(model));
            list.add(new ToolBarPanel(model));
            list.add(new FileOpeningPanel(model));
        }
        return list;
    }
}
