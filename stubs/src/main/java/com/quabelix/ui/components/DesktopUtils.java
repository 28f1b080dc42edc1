// Stand-in for the maker's shared framework (not the original): opens files and web pages with the desktop's programs.
package com.quabelix.ui.components;

import com.quabelix.io.LogManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Opens files, folders and URLs with {@link Desktop} when it supports it, else with the
 * desktop's own command (xdg-open on Linux, open on macOS, rundll32 on Windows).
 */
public final class DesktopUtils {

    private DesktopUtils() {
    }

    /**
     * @param file the file or folder to open in the system
     * @return false when it could not be opened
     */
    public static boolean open(File file) {
        if (!file.exists()) {
            return false;
        }
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
                return true;
            }
        } catch (Exception e) {
            LogManager.logError(e);
        }
        return runCommand(file.getAbsolutePath());
    }

    /**
     * @param url the URL to show in the web browser
     * @return false when it could not be shown
     */
    public static boolean browse(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url.trim()));
                return true;
            }
        } catch (Exception e) {
            LogManager.logError(e);
        }
        return runCommand(url.trim());
    }

    private static boolean runCommand(String target) {
        String os = System.getProperty("os.name", "").toLowerCase();
        String[] command;
        if (os.startsWith("windows")) {
            command = new String[]{"rundll32", "url.dll,FileProtocolHandler", target};
        } else if (os.startsWith("mac")) {
            command = new String[]{"open", target};
        } else {
            command = new String[]{"xdg-open", target};
        }
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A command that fails at once (e.g. no handler) reports it; one still running is launching.
            return !process.waitFor(1, TimeUnit.SECONDS) || process.exitValue() == 0;
        } catch (IOException e) {
            LogManager.logError(e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
