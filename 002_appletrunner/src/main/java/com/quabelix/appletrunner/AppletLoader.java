package com.quabelix.appletrunner;

import com.quabelix.appletrunner.applets.AppletInstaller;
import com.quabelix.appletrunner.ui.ProgressPanel;
import com.quabelix.appletrunner.util.AppletCache;
import com.quabelix.appletrunner.util.PlaceholderExpander;
import com.quabelix.io.LogManager;
import com.quabelix.io.URLUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.UIUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Executes the tasks required to load an applet, such as defining the parameters and downloading classes.
 */
public final class AppletLoader {

	private final Model model;
	private String url;
	private ProgressPanel progressPanel;

	public AppletLoader(Model model, String url) {
		this.model = model;
		this.url = url;
	}

	ProgressPanel createProgressPanel() {
		progressPanel = new ProgressPanel();
		progressPanel.setTitle("Parsing " + url + "...");
		return progressPanel;
	}

	/**
	 * A blank URL passes because there is nothing to check.
	 */
	boolean validateUrl() {
		if (url.isBlank()) {
			return true;
		}
		JPanel userInterface = model.getApp().getUserInterface();
		// Without the pro version only plain http is refused here; https and local paths continue.
		if (!model.getApp().isPro() && url.toLowerCase().startsWith("http://")) {
			JOptionPane.showMessageDialog(userInterface, model.getRscString("HttpOnlyPro.text"),
					model.getRscString("HttpOnlyPro.title"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		String whitelistPattern = model.getParam("WhitelistUrlPattern");
		if (model.getApp().isPro() && StringUtils.isNotBlank(whitelistPattern)) {
			// Check URL matches whitelist pattern
			try {
				if (!url.matches(whitelistPattern)) {
					DialogUtils.showMessage(model, "WhitelistUrlPattern", url);
					return false;
				}
			} catch (PatternSyntaxException e) {
				LogManager.logError(e); // Ensure invalid pattern does not break everything
			}
		}
		String blacklistPattern = model.getParam("BlacklistUrlPattern");
		if (model.getApp().isPro() && StringUtils.isNotBlank(blacklistPattern)) {
			// Check URL matches blacklisted pattern
			try {
				// The blacklist is checked after the whitelist, so a URL must pass both to be
				// accepted.
				if (url.matches(blacklistPattern)) {
					DialogUtils.showMessage(model, "BlacklistUrlPattern", url);
					return false;
				}
			} catch (PatternSyntaxException e) {
				LogManager.logError(e); // Ensure invalid pattern does not break everything
			}
		}
		if (AppletParams.isHttpUrl(url)) {
			// Ask for confirmation when the remote location is not known
			if (!StringUtils.startsWithAny(url, "https://www.vendor.example/", "https://www.product-one.example/",
					"https://www.product-two.example/", "https://www.product-three.example/")) {
				BookmarkRegistry bookmarkRegistry = new BookmarkRegistry(model);
				FileHandler fileHandler = FileHandler.getInstance(model);
				// Only a remote URL outside the listed sites, the bookmarks and the defined
				// applets triggers the prompt.
				boolean isNewLocation = !bookmarkRegistry.isBookmarked(url) && !fileHandler.isUrlInDefinedApplets(url);
				if (isNewLocation) {
					int response = JOptionPane.showConfirmDialog(userInterface,
							model.getRscString("ConfirmNewLocation.text"), model.getRscString("ConfirmNewLocation.title"),
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					// Only an explicit Yes goes on; No or closing the dialog (CLOSED_OPTION) cancels.
					if (response != JOptionPane.YES_OPTION) {
						// User cancelled, do nothing
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * If the URL is a JMeter embedded test, ensure JMeter is installed and replace the URL with its installed URL.
	 * @return <code>true</code> if successful
	 */
	boolean resolveEmbeddedUrl() {
		// The URL is reassigned, so every later step sees the expanded value, and the marker check
		// runs on it.
		url = PlaceholderExpander.expandSystemAndEnvVars(url);
		if (url.contains("$Embedded.JMETER_HOME")) {
			AppletInstaller installer = AppletInstaller.forJMeter(model);
			try {
				installer.install();
			} catch (IOException e) {
				LogManager.logError(e);
				return false;
			}
			File htmlFile = installer.getHtmlFile();
			if (htmlFile != null && htmlFile.exists()) {
				// From here on the URL points to the installed HTML file, and readAppletParams
				// parses that file.
				url = htmlFile.toURI().toString();
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Read the applet parameters from an applet file, either JNLP, HTML, JAR, Java...
	 * @return Applet params
	 */
	AppletParams readAppletParams() throws IOException {
		FileHandler fileHandler = FileHandler.getInstance(model);
		URL appletUrl = toUrl(url);
		AppletParams parsedParams;
		// This runs for every URL before the type dispatch, so the main file is cached first; the
		// cached URL goes to the parsers that accept it.
		URL htmlUrl = AppletCache.getCachedUrl(appletUrl, null, getCheckInterval());
		// The dispatch uses the lowercased path only, so a query string never changes the detected
		// type.
		String urlPath = appletUrl.getPath().toLowerCase();
		if (urlPath.endsWith(".jnlp")) {
			parsedParams = AppletParams.fromJnlp(appletUrl, htmlUrl);
		} else if (urlPath.endsWith(".js")) {
			parsedParams = AppletParams.fromDeployJavaScript(appletUrl, htmlUrl);
		} else if (urlPath.endsWith(".class")) {
			parsedParams = AppletParams.fromClassFile(appletUrl);
		} else if (urlPath.endsWith(".jar")) {
			parsedParams = AppletParams.fromJar(appletUrl, htmlUrl);
		} else if (urlPath.endsWith(".java")) {
			// Without the pro version, any query on a Java source URL is ignored.
			String urlQuery = model.getApp().isPro() ? extractQuery(url) : "";
			parsedParams = AppletParams.fromJavaSource(appletUrl, urlQuery);
		} else if (urlPath.endsWith(".app") || urlPath.endsWith(".app/")) { // a local folder's URL ends with "/"
			parsedParams = AppletParams.fromAppDirectory(appletUrl);
		} else if (fileHandler.openInSystem(appletUrl)) {
			// Opened in an external application, nothing to load
			return null;
		} else if (!fileHandler.getAppletForExtension(appletUrl).isEmpty()) {
			// Opens the file with an applet
			String extApplet = fileHandler.getAppletForExtension(appletUrl);
			URL extAppletUrl = toUrl(extApplet);
			// The return value is discarded. This call only fills the cache, while parsing below
			// uses the applet's own URL.
			AppletCache.getCachedUrl(extAppletUrl, null, getCheckInterval());
			parsedParams = AppletParams.parseHtmlPage(extAppletUrl); // Use original HTML or JNLP to get properties
			try {
				parsedParams.addParam("File", new File(appletUrl.toURI()).getAbsolutePath());
			} catch (URISyntaxException e) {
				// A file URL with unencoded characters, such as spaces, is not a valid URI
				parsedParams.addParam("File", new File(appletUrl.getPath()).getAbsolutePath());
			}
		} else {
			parsedParams = AppletParams.parseHtmlPage(appletUrl);
		}
		// Null comes from a parser that found nothing or from the system-open branch, and callers
		// must handle it.
		if (parsedParams == null) {
			return null;
		}

		// Add query params if pro
		if (model.getApp().isPro() && model.getBoolParam("QueryOverwriteApplet", true)) {
			// Query parameters are added after the file is parsed, on top of the parameters it
			// defined.
			parsedParams.addParams(AppletParams.parseQueryString(extractQuery(url)));
		}

		// Expand System and Env params if enabled
		if (model.getApp().isPro() && model.getBoolParam("UseSystemProperties", true)) {
			parsedParams.getParams().replaceAll((k, v) -> PlaceholderExpander.expandSystemAndEnvVars(v));
		}

		// Expand other params
		parsedParams.getParams().replaceAll((k, v) -> PlaceholderExpander.expandParams(v, model));
		parsedParams.getParams().replaceAll((k, v) -> PlaceholderExpander.expandClientProperties(v, model));

		// Set the title of the file the applet is parsed from in the progress panel
		if (parsedParams != null && parsedParams.getMainClassName() != null) {
			SwingUtilities.invokeLater(() -> {
				progressPanel.setTitle("Loading " + parsedParams.getDisplayName() + "...");
			});
		}
		return parsedParams;
	}

	static URL toUrl(String url) throws IOException {
		if (AppletParams.isHttpUrl(url)) {
			return new URL(url);
		} else if (url.startsWith("file:/")) {
			String fileUrl = StringUtils.stringBeforeLast(url, "?", true);
			return new URL(fileUrl);
		} else { // Support local file on system
			String file = StringUtils.stringBeforeLast(url, "?", true);
			// A path without a scheme is treated as a local file, and a relative path resolves
			// against the working directory.
			File localFile = new File(file);
			return localFile.toURI().toURL();
		}
	}

	private static String extractQuery(String url) throws IOException {
		if (AppletParams.isHttpUrl(url)) {
			return new URL(url).getQuery();
		} else {
			return StringUtils.stringAfterLast(url, "?");
		}
	}

	/**
	 * Download the archives required for the applet, process JAR wildcard and add additional JAR if necessary.
	 * @param appletParams Applet params of the applet
	 * @return The URLs of the JAR archives
	 * @throws IOException In case of an I/O problem
	 */
	URL[] getArchiveUrls(AppletParams appletParams) throws IOException {
		// An empty array means nothing to load. The status tells a missing class apart from a
		// missing document base.
		if (appletParams.getMainClassName() == null || appletParams.getMainClassName().isBlank()
				|| appletParams.getDocumentBase() == null) {
			String status = "No Applet Found!";
			if (appletParams.getMainClassName() != null) {
				status = "Applet document location not found";
			}
			final String message = status;
			SwingUtilities.invokeLater(() -> {
				progressPanel.resetProgress(message);
			});
			return new URL[0];
		}
		URL[] urls;
		String[] archives = appletParams.getArchives();
		URL codeBase = appletParams.getCodeBaseUrl();
		// With no archives, the codebase directory itself is the class path.
		if (archives.length == 0) {
			// Codebase containing the class
			urls = new URL[] { codeBase };
		} else {
			// Download archives into cache (indeterminate progress bar)
			SwingUtilities.invokeLater(() -> {
				progressPanel.getProgressBar().setIndeterminate(true);
				progressPanel.setTitle("Downloading " + appletParams.getDisplayName() + "...");
			});
			urls = resolveArchives(archives, codeBase);
			SwingUtilities.invokeLater(() -> {
				progressPanel.getProgressBar().setIndeterminate(true);
				progressPanel.setTitle("Starting " + appletParams.getDisplayName() + "...");
			});
		}
		// Add the JAR containing the built-in applet classes
		if (appletParams.getMainClassName().equals("com.quabelix.appletrunner.applets.SwingApplet")
				|| appletParams.getMainClassName().equals("com.quabelix.appletrunner.applets.JavaFXApplet")
				|| appletParams.getMainClassName().equals("com.quabelix.appletrunner.applets.SceneApplet")) {
			// The location can be null. The fallback cuts the JAR from the resource URL, e.g.
			// "jar:file:/a/b.jar!/com/..." becomes "file:/a/b.jar".
			URL jarUrl = getClass().getProtectionDomain().getCodeSource().getLocation();
			if (jarUrl == null) {
				// If JAR decompressed, find the URL where it is located
				String resourcePath = "/" + appletParams.getMainClassName().replace(".", "/") + ".class";
				URL classUrl = AppletRunner.class.getResource(resourcePath);
				String urlString = classUrl.toString();
				boolean isJar = urlString.contains("file:") && urlString.contains(".jar");
				if (isJar) {
					String jarFileUrl = urlString.substring(urlString.indexOf("file:"), urlString.lastIndexOf(".jar") + 4);
					jarUrl = new URL(jarFileUrl);
				}
			}
			// jarUrl can still be null when the class is not in a JAR; checkArchives only logs
			// that.
			urls = CollectionUtils.addToArray(urls, new URL[] { jarUrl });
		}
		checkArchives(appletParams, urls);
		return urls;
	}

	private URL[] resolveArchives(String[] archives, URL codeBase) {
		List<URL> urls = new ArrayList<>(archives.length);
		String codeBaseString = codeBase.toString();
		for (int i = 0; i < archives.length; i++) {
			String archive = archives[i];
			String archiveLocation = resolveRelative(archive, codeBaseString);
			try {
				URL archiveUrl = new URL(archiveLocation);
				// Only https archives, and http ones in the pro version, are cached locally, and
				// never under CheerpJ. Other URLs are used as they are.
				if (("https".equalsIgnoreCase(archiveUrl.getProtocol())
						|| (model.getApp().isPro() && "http".equalsIgnoreCase(archiveUrl.getProtocol())))
						&& !UIUtils.IS_CHEERPJ) {
					// Cache the remote archive locally
					String jarName = StringUtils.stringAfterLast(archive, "/", true);
					// For example, "Downloading a.jar. (2/5)" for the second of five archives.
					String status = "Downloading " + jarName + ". (" + (i + 1) + "/" + archives.length + ")";
					SwingUtilities.invokeLater(() -> progressPanel.setStatus(status));
					long checkInterval = getCheckInterval();
					urls.add(AppletCache.getCachedUrl(archiveUrl, progressPanel.getProgressBar(), checkInterval));
				} else {
					if (archive.endsWith("*.jar")) {
						// Wildcard expansion for local files
						List<URL> jarUrls = expandJarWildcard(archive, codeBase);
						urls.addAll(jarUrls);
					} else {
						urls.add(archiveUrl);
					}
				}
			} catch (URISyntaxException | IOException e) {
				// A failing archive is skipped, so the result can hold fewer URLs than there are
				// archives.
				LogManager.logError(e);
			}
		}
		return urls.toArray(URL[]::new);
	}

	public static String resolveRelative(String url, String codeBase) {
		if (url.startsWith("./")) {
			url = url.substring(2);
		}
		if (url.equals(".")) { // JAR in the same directory as Java file
			// A "." archive becomes empty, so it resolves to the codebase itself.
			url = "";
		}
		url = PlaceholderExpander.expandSystemAndEnvVars(url);
		if (!URLUtils.isFullUrl(url)) {
			if (url.startsWith("/")) {
				String baseUrl = codeBase.substring(0, codeBase.indexOf("/", codeBase.indexOf("://") + 3));
				url = baseUrl + url; // Add hostname
			} else {
				// The codebase is expected to end with "/", otherwise the names run together.
				url = codeBase + url; // Add codebase
			}
		}
		return url;
	}

	private static void checkArchives(AppletParams params, URL[] archiveUrls) {
		for (URL archiveUrl : archiveUrls) {
			try {
				if (archiveUrl == null) {
					LogManager.logInfo("Warning: at least one archive is null");
				} else if ("file".equals(archiveUrl.getProtocol()) && !new File(archiveUrl.toURI()).exists()) {
					LogManager.logInfo("Warning: " + archiveUrl + " not found locally");
				}
			} catch (URISyntaxException e) {
				PlaceholderExpander.logDebug(params, () -> archiveUrl + " URI problem: " + e.getMessage());
			}
		}
	}

	private long getCheckInterval() {
		long checkInterval;
		String frequency = model.getParam("CheckFrequency");
		// Without the pro version the interval is always one week, and forceCheck=true only takes
		// effect when CheckFrequency is set to something other than OnceAWeek.
		if (!model.getApp().isPro() || frequency.isEmpty() || frequency.equals("OnceAWeek")) {
			checkInterval = 7 * 24 * 60 * 60 * 1000L; // Once a week in ms
		} else if (frequency.equals("Always") || url.contains("forceCheck=true")) {
			checkInterval = 0;
		} else if (frequency.equals("EveryDay")) {
			checkInterval = 24 * 60 * 60 * 1000L; // Once a day in ms
		} else if (frequency.equals("OnceAMonth")) {
			// 30 days is 2,592,000,000 ms; the long literal keeps the product from overflowing
			// int.
			checkInterval = 30 * 24 * 60 * 60 * 1000L; // Once a month in ms
		} else { // Other values
			checkInterval = 7 * 24 * 60 * 60 * 1000L; // Once a week in ms
		}
		return checkInterval;
	}

	private static List<URL> expandJarWildcard(String wildcardUrl, URL codeBase) throws URISyntaxException, IOException {
		List<URL> urls = new ArrayList<>();
		File codeBaseFile = new File(codeBase.toURI());
		File dirFile = new File(codeBaseFile, StringUtils.stringBeforeLast(wildcardUrl, "/"));
		if (dirFile.exists() && dirFile.isDirectory()) {
			File[] jarFiles = dirFile.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
			for (File jarFile : jarFiles) {
				urls.add(jarFile.toURI().toURL());
			}
		}
		return urls;
	}

	void showError(Exception ex) {
		LogManager.logError(ex);
		String message = ex.getMessage();
		if (ex instanceof ClassNotFoundException) {
			message = "Class not found: " + message;
		}
		// For ClassNotFoundException the message is usually just the class name, hence the prefix.
		progressPanel.resetProgress("Failed. " + message);
	}

}
