/*
 * Asks the AppletRunner to launch its applet and returns that call's result, or false for any
 * other app.
 */
package com.quabelix.appletrunner.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

public final class LaunchAction extends DefaultAction {

    public LaunchAction(Model model) {
        super(model, "Launch");
    }

    @Override
    protected final boolean perform(ActionEvent event) throws Exception {
        if (getModel().getApp() instanceof AppletRunner) {
            return ((AppletRunner) getModel().getApp()).launchApplet();
        } else {
            return false;
        }
    }

}
