/*
 * Lets the user pick a local applet-related file filtered by ALLOWED_EXTENSIONS, saves the
 * settings, and hands the absolute path to openFile. openFile launches it in an AppletRunner, or
 * stores it as the "Location" parameter for any other app.
 */
package com.quabelix.appletrunner.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.util.NoObfuscation;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

@NoObfuscation
public class OpenFileAction extends DefaultAction {

	public static final String[] ALLOWED_EXTENSIONS = { "html", "htm", "jnlp", "js", "class", "jar",
			"java" };

	public OpenFileAction(Model model) {
		this(model, "OpenFile");
	}

	public OpenFileAction(Model model, String nameKey) {
		super(model, nameKey);
	}

	@Override
	protected boolean perform(ActionEvent event) throws Exception {
		JFileChooser fileChooser = JFileChooserUtils.showFileChooser(getModel(), true, false, ALLOWED_EXTENSIONS,
				"Applet files", null);
		// A null chooser means nothing was selected, so no settings are saved and nothing is
		// opened.
		if (fileChooser == null) {
			return false;
		}
		getModel().saveSettings();
		return openFile(fileChooser.getSelectedFile());
	}

	/**
	 * Only the absolute path is passed on, so relative selections resolve against the working
	 * directory.
	 */
	protected boolean openFile(final File selectedFile) {
		String absolutePath = selectedFile.getAbsolutePath();
		if (getModel().getApp() instanceof AppletRunner) {
			return ((AppletRunner) getModel().getApp()).launchApplet(absolutePath);
		} else {
			getModel().setParam("Location", absolutePath);
			return true;
		}
	}
}
