// Stand-in for the maker's shared framework (not the original): facts about the platform the user interface runs on.
package com.quabelix.ui;

/**
 * Platform flags.
 */
public final class UIUtils {

    /**
     * Whether the operating system is Windows (the "os.name" system property).
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    /**
     * Whether the program runs in the browser with CheerpJ (the system property "cheerpj" is "true").
     */
    public static final boolean IS_CHEERPJ = Boolean.getBoolean("cheerpj");

    private UIUtils() {
    }
}
