package com.quabelix.appletrunner.util;

import com.quabelix.appletrunner.AppletParams;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.applet.Applet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands the placeholders of applet locations and parameters, and writes the applet debug logs.
 * <ul>
 * <li><code>${name}</code>: the system property <code>name</code>, else the environment variable <code>name</code></li>
 * <li><code>$Embedded.NAME</code>: the parameter <code>EmbeddedApplets.NAME</code>, such as the folder where
 * JMeter is installed</li>
 * <li><code>$ClientProperty.name</code>: the client property <code>name</code> of the runner root pane</li>
 * </ul>
 * Placeholders without value are kept as they are.
 */
public final class PlaceholderExpander {

	/**
	 * The name is everything up to the first "}". "${}" does not match and is kept.
	 */
	private static final Pattern SYSTEM_OR_ENV = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final Pattern EMBEDDED = Pattern.compile("\\$Embedded\\.(\\w+)");
	/**
	 * "$ClientProperty.a.b" takes "a.b". In "$ClientProperty.x." the trailing dot is not part of
	 * the name.
	 */
	private static final Pattern CLIENT_PROPERTY = Pattern.compile("\\$ClientProperty\\.(\\w+(?:\\.\\w+)*)");

	/**
	 * Volatile so that a change made on one thread is seen by loggers on other threads.
	 */
	private static volatile boolean forceDebugLogs;

	private PlaceholderExpander() {
	}

	public static String expandSystemAndEnvVars(String value) {
		return expand(value, SYSTEM_OR_ENV, name -> {
			String property = System.getProperty(name);
			return property != null ? property : System.getenv(name);
		});
	}

	public static String expandParams(String value, Model model) {
		return expand(value, EMBEDDED, name -> {
			String param = model.getParam("EmbeddedApplets." + name);
			// An empty parameter counts as no value, so the placeholder is kept.
			return param.isEmpty() ? null : param;
		});
	}

	public static String expandClientProperties(String value, Model model) {
		return expand(value, CLIENT_PROPERTY, name -> {
			Object property = model.getApp().getRootPane().getClientProperty(name);
			return property == null ? null : property.toString();
		});
	}

	/**
	 * Replaces the placeholders of the pattern whose name (group 1) has a value.
	 */
	private static String expand(String value, Pattern placeholder, Function<String, String> valueOfName) {
		// Null input is returned as null. Text without "$" skips the matcher.
		if (value == null || value.indexOf('$') == -1) {
			return value;
		}
		Matcher matcher = placeholder.matcher(value);
		StringBuilder expanded = new StringBuilder();
		while (matcher.find()) {
			String replacement = valueOfName.apply(matcher.group(1));
			// quoteReplacement keeps "$" and "\" in values literal, as in Windows paths. Values
			// inserted here are not expanded again in this pass.
			matcher.appendReplacement(expanded, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
		}
		matcher.appendTail(expanded);
		return expanded.toString();
	}

	/**
	 * Logs all debug messages, whatever the applet debug parameter (ForceDebugLogs setting).
	 */
	public static void setForceDebugLogs(boolean force) {
		forceDebugLogs = force;
	}

	/**
	 * Logs a message when the debug parameter of the applet is true or when ForceDebugLogs is set.
	 * @param appletParams the applet
	 * @param message the message, only created when logged
	 */
	public static void logDebug(AppletParams appletParams, Supplier<String> message) {
		// parseBoolean treats null and anything but "true" (in any case) as false.
		if (forceDebugLogs || Boolean.parseBoolean(appletParams.getParams().get("debug"))) {
			LogManager.logInfo("[debug] " + message.get());
		}
	}

	/**
	 * Logs a message when the debug parameter of the applet is true or when ForceDebugLogs is set.
	 * @param applet the applet, with its stub
	 * @param message the message, only created when logged
	 */
	public static void logDebug(Applet applet, Supplier<String> message) {
		if (forceDebugLogs || Boolean.parseBoolean(applet.getParameter("debug"))) {
			LogManager.logInfo("[debug] " + message.get());
		}
	}
}
