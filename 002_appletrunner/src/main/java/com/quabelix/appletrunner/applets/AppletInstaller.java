/*
 * Copies an application's applet classes, HTML page and extra files from bundled resources into a
 * home directory taken from a model parameter, leaving files that are already there untouched.
 * Both install and getHtmlFile find the directory through getHomeDir, so the parameter named by
 * getHomeKey must be set in the model before either is called. Until then getHtmlFile returns null
 * and install fails.
 */
package com.quabelix.appletrunner.applets;

import com.quabelix.io.IOUtils;
import com.quabelix.model.Model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains data to install an applet in a locally installed application to run it correctly.
 */
public final class AppletInstaller {

    private final Model model;
    private final String appName;
    private final String htmlName;
    private final String[] classFiles;
    /**
     * Built from the application name: "JMeter" gives "JMETER_HOME", which is read as the model
     * parameter "EmbeddedApplets.JMETER_HOME".
     */
    private String homeKey;

    private AppletInstaller(Model model, String appName, String htmlName, String... classFiles) {
        this.model = model;
        this.appName = appName;
        this.htmlName = htmlName;
        this.classFiles = classFiles;
        this.homeKey = appName.toUpperCase() + "_HOME";
    }

    public final File getHtmlFile() {
        File home = getHomeDir();
        return home == null ? null : new File(home, htmlName);
    }

    public final String getHomeKey() {
        return homeKey;
    }

    private File getHomeDir() {
        // A blank value means no home directory is configured.
        String home = model.getParam("EmbeddedApplets." + homeKey);
        return home.isBlank() ? null : new File(home);
    }

    /**
     * Copies the applet classes and the files needed for the application into the application home directory.
     * @throws IOException if the home directory does not exist or a file could not be copied
     */
    public final void install() throws IOException {
        File home = getHomeDir();
        if (home == null || !home.exists()) {
            // When no home is configured, the exception message is the text "null".
            throw new FileNotFoundException(String.valueOf(home));
        }
        // Resource folder of the application, e.g. "/com/quabelix/appletrunner/applets/jmeter/"
        // for JMeter.
        String startPath = "/com/quabelix/appletrunner/applets/" + appName.toLowerCase() + "/";
        // The two applet classes go under a path inside home that mirrors their package, while the
        // HTML page and the extra files go into home itself.
        File applets = new File(home, "com" + File.separator + "quabelix" + File.separator + "appletrunner" + File.separator + "applets");

        File embeddedFile = new File(applets, "EmbeddedApplet.class");
        // Existing files are never overwritten, so a changed bundled file does not replace a copy
        // that is already installed.
        if (!embeddedFile.exists()) {
             InputStream embeddedClazz = this.getClass().getResourceAsStream("/com/quabelix/appletrunner/applets/EmbeddedApplet.class");
             IOUtils.copyStream(embeddedClazz, embeddedFile, true);
        }
        File mainFile = new File(applets, appName.toLowerCase() + File.separator + appName + "Applet.class");
        if (!mainFile.exists()) {
             InputStream mainClazz = this.getClass().getResourceAsStream(startPath + appName + "Applet.class");
             IOUtils.copyStream(mainClazz, mainFile, true);
        }

        List<String> fileList = new ArrayList<>();
        fileList.add(htmlName);
        fileList.addAll(Arrays.asList(classFiles));

        for (String file : fileList) {
            // Resources stored with ".clazz" are written as ".class", e.g.
            // JMeterAppletGetFrame.clazz becomes JMeterAppletGetFrame.class in home.
            String installedName = file.endsWith(".clazz") ? file.replace(".clazz", ".class") : file;
            File installedFile = new File(home, installedName);
            if (!installedFile.exists()) {
                InputStream clazzIn = this.getClass().getResourceAsStream(startPath + file);
                IOUtils.copyStream(clazzIn, installedFile, true);
            }
        }
    }

    public static AppletInstaller forJMeter(Model model) {
        return new AppletInstaller(model, "JMeter", "jmeter-applet-runner.html",
                "JMeterAppletGetFrame.clazz");
    }
}
