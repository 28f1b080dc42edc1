/*
 * Closes the applet shown in the AppletRunner's panel through closeAppletSafe; it returns false
 * when the app is not an AppletRunner.
 */
package com.quabelix.appletrunner.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.model.Model;
import com.quabelix.util.NoObfuscation;

import java.awt.event.ActionEvent;

@NoObfuscation
public class CloseAction extends DefaultAction {

	public CloseAction(Model model) {
		super(model, "Close");
	}

	@Override
	protected boolean perform(ActionEvent event) throws Exception {
		if (getModel().getApp() instanceof AppletRunner) {
			AppletPanel appletPanel = ((AppletRunner) getModel().getApp()).getAppletPanel();
			appletPanel.closeAppletSafe();
			return true;
		} else {
			return false;
		}
	}
}
