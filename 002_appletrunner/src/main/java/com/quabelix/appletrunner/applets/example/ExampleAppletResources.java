/*
 * Extracts the bundled example applet source and class file into a cache directory and returns the
 * path of the extracted class file.
 */
package com.quabelix.appletrunner.applets.example;

import com.quabelix.appletrunner.util.AppletCache;
import com.quabelix.util.NoObfuscationName;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@NoObfuscationName
public class ExampleAppletResources {

    public static String getExampleAppletPath() {
        // Maps resource suffixes to their extracted ones, e.g. ExampleApplet.clazz becomes
        // ExampleApplet.class.
        Map<String,String> replaceMap = new HashMap<>();
        replaceMap.put(".java.txt", ".java");
        replaceMap.put(".clazz", ".class");
        String directory = AppletCache.extractResources(ExampleAppletResources.class, replaceMap, "ExampleApplet.java.txt", "ExampleApplet.clazz");
        return directory + File.separator + "ExampleApplet.class";
    }
}
