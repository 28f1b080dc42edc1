/*
 * Copies an image of the AppletRunner's applet panel to the clipboard through TransferableUtils,
 * but only when an applet is loaded.
 */
package com.quabelix.appletrunner.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

public final class ScreenshotAction extends DefaultAction {

    public ScreenshotAction(Model model) {
        super(model, "Screenshot");
    }

    @Override
    protected final boolean perform(ActionEvent event) throws Exception {
        AppletPanel appletPanel = ((AppletRunner) getModel().getApp()).getAppletPanel();
        // With no applet loaded, nothing is copied and the action reports false.
        if (appletPanel.getApplet() != null) {
            TransferableUtils.copyToClipboard(appletPanel);
            return true;
        } else {
            return false;
        }
    }

}
