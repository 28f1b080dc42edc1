/*
 * Adds a tab to the About dialog that shows license text for the loaded applet. getPanels takes
 * the superclass's panel list and builds a read-only scrolling text area. It does this only when
 * an applet is loaded or the applet parameters name at least one archive, and inserts the tab at
 * index 3. The text comes from the first source that has it: a "License-Text" root-pane property,
 * then a "License-URL" property read in the background, then license files next to each jar.
 * Background loads replace a "loading" placeholder that the area shows until they finish.
 */
package com.quabelix.appletrunner.ui;

import com.quabelix.appletrunner.AppletLoader;
import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.appletrunner.AppletParams;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.io.URLUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.components.AboutPanel;
import com.quabelix.util.StringUtils;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Create the About panel to show applet information
 *
 */
public final class AppletLicensePanel extends AboutPanel {

    /**
     * Created anew on each getPanels call that builds the tab; the background callbacks write
     * their result into whatever area this field holds.
     */
    private JTextArea licenseArea;

    public AppletLicensePanel(Model model) {
        super(model);
    }

    @Override
    protected final List<JPanel> getPanels() {
        List<JPanel> panels = super.getPanels();

        JPanel licensePanel = null;
        // Requires the model's app to be an AppletRunner; any other app type makes this cast throw
        // ClassCastException.
        AppletPanel appletPanel = ((AppletRunner) model.getApp()).getAppletPanel();
        AppletParams params = appletPanel.getAppletParams();
        // With no applet and no archives, licensePanel stays null and the superclass list is
        // returned unchanged.
        if (appletPanel.getApplet() != null || (params != null && params.getArchives().length > 0)) {
            licensePanel = new JPanel(new BorderLayout());
            licensePanel.setName("AppletLicenses"); // NOI18N
            licensePanel.putClientProperty("Title", model.getRscString("About.AppletLicense.text")); // NOI18N
            licenseArea = new JTextArea(10, 20);
            licenseArea.setEditable(false);
            // Placeholder text; the explicit-text branch overwrites it at once, and the two
            // background branches replace it when their load completes.
            licenseArea.setText(model.getRscString("About.AppletLicenseLoading.text")); // NOI18N
            // Putting the caret at 0 keeps the scroll view at the top of the text; every later
            // setText is followed by the same call.
            licenseArea.setCaretPosition(0);
            JScrollPane licenseScroll = new JScrollPane(licenseArea);
            licenseScroll.setPreferredSize(new Dimension(630, 350));
            licensePanel.add(licenseScroll);

            Applet applet = appletPanel.getApplet();
            String licenseText;
            String licenseUrl;
            // Sources are tried in a fixed order: explicit text, then URL, then an archive scan. A
            // plain Applet that is not a JApplet skips both property lookups and goes straight to
            // the archive scan.
            if (applet instanceof JApplet
                    && StringUtils.isNotBlank(licenseText = getLicenseExplicitly(((JApplet) applet)))) {
                licenseArea.setText(licenseText);
                licenseArea.setCaretPosition(0);
            } else if (applet instanceof JApplet
                    && StringUtils.isNotBlank(licenseUrl = getLicenseUrl(((JApplet) applet)))) {
                // The first lambda fetches the URL's content off the calling thread; the second
                // puts the result into the text area.
                AsyncUIUtils.processInBackground(
                        () -> {
                            // Load license text in background
                            return URLUtils.readUrl(new URL(licenseUrl));
                        },
                        license -> {
                            // Update text
                            licenseArea.setText(license);
                            licenseArea.setCaretPosition(0);
                        });
            } else {
                AppletParams p = appletPanel.getAppletParams();
                // Parameters can be null even when an applet is loaded, and then there are no
                // archives to scan, so the "none" text is shown at once.
                if (p == null) {
                    licenseArea.setText(model.getRscString("About.AppletLicenseNone.text")); // NOI18N
                } else {
                    AsyncUIUtils.processInBackground(
                            () -> {
                                // Load license text in background
                                String[] archives = p.getArchives();
                                boolean firstArchive = true;
                                StringBuilder load = new StringBuilder();
                                String url = p.getCodeBaseUrl().toString();
                                for (String archive : archives) {
                                    archive = AppletLoader.resolveRelative(archive, url);
                                    // Entries whose resolved name lacks ".jar" are skipped
                                    // entirely, and replace() swaps every ".jar" occurrence in the
                                    // name.
                                    if (archive.contains(".jar")) { // NOI18N
                                        boolean loaded = false;
                                        if (firstArchive) {
                                            loaded = appendUrlText(load, url + "license.txt"); // NOI18N
                                        }
                                        if (!loaded) {
                                            appendUrlText(load, archive.replace(".jar", ".license")); // NOI18N
                                        }
                                    }
                                    // Cleared after the first entry even when it was not a jar, so
                                    // license.txt is tried only when the first listed archive is a
                                    // jar.
                                    firstArchive = false;
                                }
                                return load.toString();
                            },
                            license -> {
                                // Update text
                                if (StringUtils.isNotBlank(license)) {
                                    licenseArea.setText(license);
                                } else {
                                    licenseArea.setText(model.getRscString("About.AppletLicenseNone.text")); // NOI18N
                                }
                                licenseArea.setCaretPosition(0);
                            }
                    );
                }
            }
        }
        if (licensePanel != null) {
            // Index 3 requires the superclass list to hold at least three panels; a shorter list
            // makes add throw IndexOutOfBoundsException.
            panels.add(3, licensePanel);
        }
        return panels;
    }

    /**
     * Appends a "-- url --" header, the content and a blank line, then returns true. Any
     * IOException, including a MalformedURLException from the URL constructor, appends nothing and
     * returns false so the caller can try another location.
     */
    private static boolean appendUrlText(StringBuilder load, String url) {
        try {
            String content = URLUtils.readUrl(new URL(url));
            load.append("-- " + url + " --\n"); // NOI18N
            load.append(content);
            load.append("\n\n"); // NOI18N
            return true;
        } catch (IOException ex) {
            // do nothing
            return false;
        }
    }

    private static String getLicenseUrl(JApplet applet) {
        // The property value is cast to String, so a value of any other type throws
        // ClassCastException here.
        return (String) applet.getRootPane().getClientProperty("License-URL"); // NOI18N
    }

    private static String getLicenseExplicitly(JApplet applet) {
        return (String) applet.getRootPane().getClientProperty("License-Text"); // NOI18N
    }

}
