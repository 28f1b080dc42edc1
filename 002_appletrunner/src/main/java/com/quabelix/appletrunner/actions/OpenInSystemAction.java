/*
 * Opens the AppletRunner's current location with the desktop. An existing local file or folder is
 * opened with its system handler; otherwise an "http" location is opened in the default browser. A
 * blank location, or anything else, returns false.
 */
package com.quabelix.appletrunner.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;

public final class OpenInSystemAction extends DefaultAction {

    public OpenInSystemAction(Model model) {
        super(model, "OpenInSystem");
    }

    @Override
    protected final boolean perform(ActionEvent event) throws Exception {
        String location = ((AppletRunner) getModel().getApp()).getCurrentLocation();
        if (StringUtils.isNotBlank(location)) {
            // Only "file:" locations are parsed as URIs; any other text is tried as a plain path.
            boolean toFile = location.toLowerCase().startsWith("file:");
            try {
                File file = toFile ? new File(new URI(location)) : new File(location);
                if (file.exists()) {
                    // Open local file/folder in System
                    return DesktopUtils.open(file);
                }
            } catch (Exception e) {
                // A malformed URI is logged here and then falls through to the web check.
                LogManager.logInfo("# File not found: " + location + ". " + e.getMessage());
            }
            // The prefix test also accepts "https" locations.
            if (location.toLowerCase().startsWith("http")) {
                // Open URL in default web browser
                return DesktopUtils.browse(location);
            }
        }
        return false;
    }

}
