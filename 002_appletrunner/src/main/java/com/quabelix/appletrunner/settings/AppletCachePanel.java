/*
 * Builds the settings page for the applet cache: a button that opens the cache folder, a button
 * that empties it, and the update check frequency controls. initUI adds these rows in that order.
 * Clearing first closes the applet in the main panel and then deletes the cache directory. It logs
 * through that panel's IDE interface when not everything could be deleted. The frequency controls
 * depend on whether the application is the pro edition.
 */
package com.quabelix.appletrunner.settings;

import com.quabelix.actions.QuickAction;
import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.appletrunner.util.AppletCache;
import com.quabelix.io.IOUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.settings.SettingPanel;
import com.quabelix.util.NoObfuscation;

import java.io.File;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

@NoObfuscation
public class AppletCachePanel extends SettingPanel {

    public AppletCachePanel(Model model) {
        super(model, "AppletCache");
    }

    @Override
    protected void initUI() {
        exploreCacheUI();
        clearCacheUI();
        checkFrequencyUI();
    }

    // Methods used to create the UI
    
    private void exploreCacheUI() {
        File cacheFolder = AppletCache.getCacheDirectory();
        // Reuses the context's explore action for the cache folder and gives it this page's own
        // key, label and 16-pixel icon.
        Action exploreCacheAction = model.getActionContext().getExploreAction(cacheFolder);
        exploreCacheAction.putValue(Action.DEFAULT, "ExploreAppletCache");
        exploreCacheAction.putValue(Action.NAME, model.getRscString("Action.ExploreAppletCache.text"));
        exploreCacheAction.putValue(Action.SMALL_ICON, model.getRscIcon("Action.ExploreAppletCache.icon", 16));
        add(new JButton(exploreCacheAction), "wrap");
    }
    
    private void clearCacheUI() {
        QuickAction clearCacheAction = new QuickAction(model, "ClearAppletCache",
                this::clearCache);
        add(new JButton(clearCacheAction), "wrap");
    }

    /**
     * Package-private; returns whether the deletion fully succeeded, which the clear action
     * receives as its result.
     */
    boolean clearCache() {
        AppletRunner appletRunner = (AppletRunner) model.getApp();
        File cacheFolder = AppletCache.getCacheDirectory();
        AppletPanel appletPanel = appletRunner.getAppletPanel();
        // The running applet is closed before its cache directory is deleted.
        appletPanel.closeAppletSafe();
        boolean deleted = IOUtils.deleteDirectory(cacheFolder, false);
        if (!deleted) {
            appletPanel.getIDEInterface().log("Failed to delete all files in " + cacheFolder.getAbsolutePath());
        }
        return deleted;
    }

    private void checkFrequencyUI() {
        if (model.getApp().isPro()) {
            add(getLabel("CheckFrequency"), "wrap");
            // An empty parameter gets the default "OnceAWeek" before the combo box is built from
            // it.
            if (model.getParam("CheckFrequency").isEmpty()) {
                model.setParam("CheckFrequency", "OnceAWeek");
            }
            JComboBox frequencyCombo = ParamComponentFactory.getComboBox(model, "CheckFrequency",
                    new String[]{"Always", "EveryDay", "OnceAWeek", "OnceAMonth"});
            add(frequencyCombo, "wrap");

            JLabel alwaysWarning = getLabel("CheckAlwaysWarning");
            alwaysWarning.setVisible(model.getParam("CheckFrequency").equals("Always"));
            add(alwaysWarning, "wrap");
            // Index 0 is "Always", so the warning tracks the selection only while that entry stays
            // first in the array.
            EventUtils.onSelect(frequencyCombo, (selection) -> alwaysWarning.setVisible((frequencyCombo.getSelectedIndex() == 0)));
            
            // The force check hint is shown only when the application is an AppletRunner.
            if (model.getApp() instanceof AppletRunner) {
                JLabel forceMsgLabel = getLabel("ForceCheck");
                add(forceMsgLabel, "wrap");
            }

        } else {
            // Outside the pro edition the frequency is shown as fixed, with a pro hint and no
            // combo box.
            JLabel fixedFrequencyLabel = getLabel("CheckFrequencyFixed");
            add(fixedFrequencyLabel, "wrap");
            JLabel proMsgLabel = getLabel("CheckFrequencyPro");
            add(proMsgLabel, "wrap");
        }
    }

}
