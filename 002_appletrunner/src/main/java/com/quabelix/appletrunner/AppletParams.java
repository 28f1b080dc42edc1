package com.quabelix.appletrunner;

import com.quabelix.appletrunner.util.AppletCache;
import com.quabelix.io.URLUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The description of an applet: its class, archives, code base, document base, size and parameters, read from an
 * HTML page, a deployJava script, a JNLP file, a JAR, a class file, a Java source file or a .app bundle.
 */
public final class AppletParams {

	private static final int DEFAULT_WIDTH = 640;
	private static final int DEFAULT_HEIGHT = 480;
	// AppletLoader has already refreshed the copy according to CheckFrequency: only a missing one is downloaded
	private static final long CACHE_INTERVAL = Long.MAX_VALUE;

	/**
	 * Group 1 is the attribute text of the opening tag. Group 2 is its body up to the first
	 * </applet>, or up to the end of the page when the tag is not closed. Only the first applet is
	 * read.
	 */
	private static final Pattern APPLET_TAG = Pattern.compile("<applet\\b([^>]*)>(.*?)(?:</applet\\s*>|$)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PARAM_TAG = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	/**
	 * A value may be double-quoted, single-quoted or bare, and exactly one of groups 2 to 4 is
	 * set. Example: code=Clock.class sets group 4 to "Clock.class".
	 */
	private static final Pattern TAG_ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
	private static final Pattern HTML_COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
	/**
	 * Group 1 is the attributes argument and group 2 the optional parameters argument. Each is an
	 * object literal without nested braces or a variable name, which readJsObject resolves.
	 */
	private static final Pattern RUN_APPLET = Pattern.compile(
			"deployJava\\.runApplet\\s*\\(\\s*(\\{[^}]*\\}|[\\w$]+)\\s*(?:,\\s*(\\{[^}]*\\}|[\\w$]+))?");
	/**
	 * Keys may be bare or quoted. A bare value runs up to a comma, a closing brace or a space.
	 */
	private static final Pattern JS_PROPERTY = Pattern.compile(
			"([\\w$]+|'[^']*'|\"[^\"]*\")\\s*:\\s*(?:'([^']*)'|\"([^\"]*)\"|([^,}\\s]+))");

	private final URL documentBase;
	private URL codeBase;
	private String mainClassName;
	private String[] archives = new String[0];
	private String name;
	private String width;
	private String height;
	private final Map<String, String> params = new LinkedHashMap<>();

	/**
	 * The code base starts as the folder of the document without its query, e.g.
	 * .../a/page.html?x=1 gives .../a/. Readers replace it when a codebase is given.
	 */
	private AppletParams(URL documentBase) throws MalformedURLException {
		this.documentBase = documentBase;
		this.codeBase = folderOf(documentBase);
	}

	/**
	 * Reads the applet of an HTML page, from its &lt;applet&gt; tag or its deployJava.runApplet script call.
	 * A JNLP location is read as with {@link #fromJnlp(URL, URL)}.
	 * @param url The location of the page
	 * @return The applet of the page, without main class when the page holds no applet so that the runner tells
	 * "No Applet Found!"
	 * @throws IOException In case the page cannot be read
	 */
	public static AppletParams parseHtmlPage(URL url) throws IOException {
		// The cached copy is read, but the original location stays the document base, so relative
		// names resolve against it.
		URL cachedUrl = getCachedUrl(url);
		if (url.getPath().toLowerCase().endsWith(".jnlp")) {
			return fromJnlp(url, cachedUrl);
		}
		String html = URLUtils.readUrl(cachedUrl);
		AppletParams appletParams = new AppletParams(url);
		// Comments are removed first so an applet tag inside <!-- --> is not taken.
		Matcher appletMatcher = APPLET_TAG.matcher(HTML_COMMENT.matcher(html).replaceAll(""));
		if (appletMatcher.find()) {
			Map<String, String> attributes = readTagAttributes(appletMatcher.group(1));
			appletParams.setAttributes(attributes);
			Matcher paramMatcher = PARAM_TAG.matcher(appletMatcher.group(2));
			while (paramMatcher.find()) {
				Map<String, String> paramAttributes = readTagAttributes(paramMatcher.group(1));
				// A param without a name is dropped; one without a value gets an empty value.
				if (paramAttributes.containsKey("name")) {
					appletParams.addParam(paramAttributes.get("name"), paramAttributes.getOrDefault("value", ""));
				}
			}
			return appletParams;
		}
		// Without an applet tag a deployJava call is tried. If neither is found, the params
		// without main class are returned rather than null.
		AppletParams scriptParams = readDeployJavaCall(html, url);
		return scriptParams != null ? scriptParams : appletParams;
	}

	/**
	 * Reads the applet started by a JavaScript file calling deployJava.runApplet(attributes, parameters, version).
	 * @param url The location of the script, against which relative names resolve
	 * @param cachedUrl The location to read the script from
	 * @return The applet, or <code>null</code> when the script starts none
	 * @throws IOException In case the script cannot be read
	 */
	public static AppletParams fromDeployJavaScript(URL url, URL cachedUrl) throws IOException {
		return readDeployJavaCall(URLUtils.readUrl(cachedUrl), url);
	}

	/**
	 * Reads the applet of a JNLP file: the &lt;applet-desc&gt; tag with its parameters, the JAR resources and the
	 * code base.
	 * @param url The location of the JNLP file, against which relative names resolve
	 * @param cachedUrl The location to read the file from
	 * @return The applet, or <code>null</code> when the file describes no applet
	 * @throws IOException In case the file cannot be read or parsed
	 */
	public static AppletParams fromJnlp(URL url, URL cachedUrl) throws IOException {
		Document document;
		try (InputStream in = cachedUrl.openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External DTDs and external general entities are turned off, so the parser does not
			// fetch the DTD named by the doctype. If a parser does not support a feature, the
			// error is reported as an IOException below.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			document = factory.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot parse " + url + ": " + e.getMessage(), e);
		}
		NodeList appletDescs = document.getElementsByTagName("applet-desc");
		if (appletDescs.getLength() == 0) {
			return null;
		}
		// Only the first applet-desc is read.
		Element appletDesc = (Element) appletDescs.item(0);
		AppletParams appletParams = new AppletParams(url);
		// getAttribute returns an empty string for a missing attribute, so a blank value keeps the
		// document folder.
		String codeBase = document.getDocumentElement().getAttribute("codebase");
		if (!codeBase.isBlank()) {
			appletParams.codeBase = toFolderUrl(new URL(url, codeBase.trim()));
		}
		appletParams.setMainClassName(appletDesc.getAttribute("main-class"));
		appletParams.name = appletDesc.getAttribute("name");
		appletParams.width = appletDesc.getAttribute("width");
		appletParams.height = appletDesc.getAttribute("height");
		NodeList paramNodes = appletDesc.getElementsByTagName("param");
		for (int i = 0; i < paramNodes.getLength(); i++) {
			Element param = (Element) paramNodes.item(i);
			appletParams.addParam(param.getAttribute("name"), param.getAttribute("value"));
		}
		List<String> jars = new ArrayList<>();
		// Every jar element of the document is taken in document order, and blank hrefs are
		// skipped.
		NodeList jarNodes = document.getElementsByTagName("jar");
		for (int i = 0; i < jarNodes.getLength(); i++) {
			String href = ((Element) jarNodes.item(i)).getAttribute("href").trim();
			if (!href.isEmpty()) {
				jars.add(href);
			}
		}
		appletParams.archives = jars.toArray(String[]::new);
		return appletParams;
	}

	/**
	 * Reads the applet of a JAR file from the Main-Class of its manifest, the JAR itself being the archive.
	 * @param url The location of the JAR
	 * @param cachedUrl The location to read the JAR from
	 * @return The applet, or <code>null</code> when the manifest has no Main-Class
	 * @throws IOException In case the JAR cannot be read
	 */
	public static AppletParams fromJar(URL url, URL cachedUrl) throws IOException {
		Manifest manifest;
		// A local JAR is opened as a file; any other location is read as a stream.
		if ("file".equals(cachedUrl.getProtocol())) {
			try (JarFile jarFile = new JarFile(toFile(cachedUrl))) {
				manifest = jarFile.getManifest();
			}
		} else {
			try (JarInputStream jarStream = new JarInputStream(cachedUrl.openStream())) {
				manifest = jarStream.getManifest();
			}
		}
		String mainClass = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
		if (mainClass == null || mainClass.isBlank()) {
			return null;
		}
		AppletParams appletParams = new AppletParams(url);
		appletParams.setMainClassName(mainClass);
		// The archive is the JAR's file name without query, e.g. .../lib/game.jar?v=2 gives
		// game.jar, which resolves against the code base, the JAR's folder.
		String jarUrl = stripQuery(url.toString());
		appletParams.archives = new String[] { jarUrl.substring(jarUrl.lastIndexOf('/') + 1) };
		return appletParams;
	}

	/**
	 * Reads the applet of a class file: the class it defines, the code base being the folder above its package.
	 * @param url The location of the class file
	 * @return The applet, or <code>null</code> when the file is not a class file
	 * @throws IOException In case the file cannot be read
	 */
	public static AppletParams fromClassFile(URL url) throws IOException {
		String className;
		try (DataInputStream in = new DataInputStream(getCachedUrl(url).openStream())) {
			className = readClassName(in);
		}
		if (className == null) {
			return null;
		}
		AppletParams appletParams = new AppletParams(url);
		appletParams.setMainClassName(className);
		// Example: class a.b.Clock read from .../classes/a/b/Clock.class gives the code base
		// .../classes/, where the + 1 keeps the trailing slash. When the location does not end
		// with the package path, the code base stays the file's folder.
		String classPath = "/" + className.replace('.', '/') + ".class";
		String location = stripQuery(url.toString());
		if (location.endsWith(classPath)) {
			appletParams.codeBase = new URL(location.substring(0, location.length() - classPath.length() + 1));
		}
		return appletParams;
	}

	/**
	 * Reads the applet of a Java source file, compiling it with javac or the build of its project unless its class
	 * is up to date, and runs the class from the classes folder.
	 * @param url The location of the Java source file
	 * @param query The query of the location, such as "javac.release=11"
	 * @return The applet
	 * @throws IOException In case the source cannot be read or compiled
	 */
	public static AppletParams fromJavaSource(URL url, String query) throws IOException {
		SourceCompiler compiler = new SourceCompiler();
		try {
			// Compiles only when the class is not up to date. A false compile result and any
			// exception other than IOException both become an IOException.
			if (!compiler.isClassUpToDate(url) && !compiler.compileProject(url, query)) {
				throw new IOException("Compilation failed for " + url);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Compilation failed for " + url + ": " + e.getMessage(), e);
		}
		String packageName = compiler.readPackageName(url);
		String location = stripQuery(url.toString());
		// The location must end with .java: Clock.java gives Clock.
		String className = location.substring(location.lastIndexOf('/') + 1, location.length() - ".java".length());
		AppletParams appletParams = new AppletParams(url);
		appletParams.setMainClassName(packageName.isEmpty() ? className : packageName + "." + className);
		appletParams.codeBase = toFolderUrl(compiler.getClassesDir(url));
		return appletParams;
	}

	/**
	 * Reads the applet of a .app bundle folder from its application JAR, the other JARs beside it being archives too.
	 * @param url The location of the .app folder
	 * @return The applet, or <code>null</code> when the bundle holds no JAR with a Main-Class
	 * @throws IOException In case the bundle cannot be read
	 */
	public static AppletParams fromAppDirectory(URL url) throws IOException {
		File appDir = toFile(url);
		// The bundle folders are tried in this order, and within a folder the JARs in sorted path
		// order. The first JAR with a Main-Class wins.
		for (String javaDir : new String[] { "Contents/Java", "Contents/Resources/Java", "Contents/app" }) {
			File[] jars = new File(appDir, javaDir).listFiles((dir, fileName) -> fileName.toLowerCase().endsWith(".jar"));
			// listFiles gives null when the folder is missing or cannot be read.
			if (jars == null) {
				continue;
			}
			Arrays.sort(jars);
			for (File jar : jars) {
				URL jarUrl = jar.toURI().toURL();
				AppletParams appletParams = fromJar(jarUrl, jarUrl);
				if (appletParams != null) {
					List<String> archives = new ArrayList<>(List.of(appletParams.archives));
					for (File otherJar : jars) {
						String otherUrl = otherJar.toURI().toString();
						// Identity comparison is enough because both variables come from the same
						// array.
						if (otherJar != jar) {
							// The other JARs follow the main one as file names, resolved against
							// the main JAR's folder.
							archives.add(otherUrl.substring(otherUrl.lastIndexOf('/') + 1));
						}
					}
					appletParams.archives = archives.toArray(String[]::new);
					return appletParams;
				}
			}
		}
		return null;
	}

	/**
	 * Parses a URL query such as "a=1&amp;b=2".
	 * @param query The query, may be <code>null</code> or start with "?"
	 * @return The URL-decoded parameters in their order, empty for a <code>null</code> or blank query
	 */
	public static Map<String, String> parseQueryString(String query) {
		// Example: "?a=1&b=x%20y&c" gives {a=1, b=x y, c=""}. A repeated key replaces the earlier
		// value but keeps its first position.
		Map<String, String> queryParams = new LinkedHashMap<>();
		if (query == null || query.isBlank()) {
			return queryParams;
		}
		for (String pair : query.trim().replaceFirst("^\\?", "").split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equalsPos = pair.indexOf('=');
			String key = equalsPos < 0 ? pair : pair.substring(0, equalsPos);
			String value = equalsPos < 0 ? "" : pair.substring(equalsPos + 1);
			queryParams.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return queryParams;
	}

	/**
	 * Is the location an http or https URL?
	 * @param url The location
	 * @return true if it starts with http:// or https://, ignoring the case
	 */
	public static boolean isHttpUrl(String url) {
		// Null gives false.
		return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
	}

	/**
	 * Returns the parameters given to the applet.
	 * @return The editable parameters, in their definition order
	 */
	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * Adds or replaces a parameter given to the applet.
	 * @param name The parameter name
	 * @param value The parameter value
	 */
	public void addParam(String name, String value) {
		params.put(name, value);
	}

	/**
	 * Adds or replaces parameters given to the applet.
	 * @param newParams The parameters to add
	 */
	public void addParams(Map<String, String> newParams) {
		params.putAll(newParams);
	}

	/**
	 * Returns the class to run.
	 * @return The fully qualified class name, <code>null</code> when no applet was found
	 */
	public String getMainClassName() {
		return mainClassName;
	}

	/**
	 * Returns the archives of the applet, relative to the code base or full URLs.
	 * @return The archives, an empty array when none
	 */
	public String[] getArchives() {
		// A copy, so callers cannot change the stored archives.
		return archives.clone();
	}

	/**
	 * Returns the folder the classes and archives of the applet are relative to.
	 * @return The code base URL, ending with "/"
	 */
	public URL getCodeBaseUrl() {
		return codeBase;
	}

	/**
	 * Returns the location the applet was read from.
	 * @return The URL of the page or file
	 */
	public URL getDocumentBase() {
		return documentBase;
	}

	/**
	 * Returns the name given to the applet.
	 * @return The name, may be <code>null</code> or empty
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the name to show for the applet.
	 * @return The name, else the simple name of the class, else the file name of the document
	 */
	public String getDisplayName() {
		if (name != null && !name.isBlank()) {
			return name;
		}
		if (mainClassName != null && !mainClassName.isBlank()) {
			return mainClassName.substring(mainClassName.lastIndexOf('.') + 1);
		}
		String location = stripQuery(documentBase.toString());
		// Searching from length - 2 skips a trailing slash, so a folder .../Clock.app/ gives
		// "Clock.app/" instead of an empty name.
		return location.substring(location.lastIndexOf('/', location.length() - 2) + 1);
	}

	/**
	 * Returns the width of the applet.
	 * @return The width in pixels, 640 when missing or not in pixels
	 */
	public int getWidth() {
		return toPixels(width, DEFAULT_WIDTH);
	}

	/**
	 * Returns the height of the applet.
	 * @return The height in pixels, 480 when missing or not in pixels
	 */
	public int getHeight() {
		return toPixels(height, DEFAULT_HEIGHT);
	}

	@Override
	public String toString() {
		return "AppletParams[code=" + mainClassName + ", archive=" + String.join(",", archives) + ", codebase=" + codeBase
				+ ", documentBase=" + documentBase + ", name=" + name + ", width=" + width + ", height=" + height
				+ ", params=" + params + "]";
	}

	private void setMainClassName(String className) {
		// Accepts null, a .class suffix and slash separators: " a/b/Clock.class " becomes
		// a.b.Clock. A blank name becomes null, which means no applet.
		className = className == null ? "" : className.trim();
		if (className.endsWith(".class")) {
			className = className.substring(0, className.length() - ".class".length());
		}
		mainClassName = className.isEmpty() ? null : className.replace('/', '.');
	}

	private void setAttributes(Map<String, String> attributes) throws MalformedURLException {
		setMainClassName(attributes.get("code"));
		String archive = attributes.get("archive");
		if (archive != null) {
			// Empty entries are dropped, e.g. "a.jar, ,b.jar" gives [a.jar, b.jar].
			archives = Arrays.stream(archive.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
		}
		String codeBaseAttribute = attributes.get("codebase");
		if (codeBaseAttribute != null && !codeBaseAttribute.isBlank()) {
			codeBase = toFolderUrl(new URL(documentBase, codeBaseAttribute.trim()));
		}
		name = attributes.get("name");
		width = attributes.get("width");
		height = attributes.get("height");
	}

	private static AppletParams readDeployJavaCall(String script, URL url) throws MalformedURLException {
		Matcher callMatcher = RUN_APPLET.matcher(script);
		if (!callMatcher.find()) {
			return null;
		}
		Map<String, String> attributes = readJsObject(script, callMatcher.group(1));
		if (attributes.isEmpty()) {
			return null;
		}
		AppletParams appletParams = new AppletParams(url);
		Map<String, String> lowerCaseAttributes = new LinkedHashMap<>();
		// Keys are lower-cased so that Code, CODE and code all match, as HTML attribute names do.
		attributes.forEach((key, value) -> lowerCaseAttributes.put(key.toLowerCase(), value));
		appletParams.setAttributes(lowerCaseAttributes);
		// A missing parameters argument gives no parameters.
		appletParams.addParams(readJsObject(script, callMatcher.group(2)));
		return appletParams;
	}

	/**
	 * Reads a JavaScript object literal, or the literal assigned to the named variable.
	 */
	private static Map<String, String> readJsObject(String script, String objectOrVariable) {
		Map<String, String> properties = new LinkedHashMap<>();
		if (objectOrVariable == null) {
			return properties;
		}
		String object = objectOrVariable;
		if (!object.startsWith("{")) {
			// The lookbehind stops a match on a longer name or on a property such as x.attrs. The
			// first assignment is taken, and its literal must hold no nested braces.
			Matcher variableMatcher = Pattern.compile("(?<![\\w$.])" + Pattern.quote(object) + "\\s*=\\s*(\\{[^}]*\\})")
					.matcher(script);
			if (!variableMatcher.find()) {
				return properties;
			}
			object = variableMatcher.group(1);
		}
		Matcher propertyMatcher = JS_PROPERTY.matcher(object);
		while (propertyMatcher.find()) {
			// Strips one leading and one trailing quote from a quoted key.
			String key = propertyMatcher.group(1).replaceAll("^['\"]|['\"]$", "");
			String value = propertyMatcher.group(2) != null ? propertyMatcher.group(2)
					: propertyMatcher.group(3) != null ? propertyMatcher.group(3) : propertyMatcher.group(4);
			properties.put(key, value);
		}
		return properties;
	}

	private static Map<String, String> readTagAttributes(String tagContent) {
		Map<String, String> attributes = new LinkedHashMap<>();
		Matcher attributeMatcher = TAG_ATTRIBUTE.matcher(tagContent);
		while (attributeMatcher.find()) {
			String value = attributeMatcher.group(2) != null ? attributeMatcher.group(2)
					: attributeMatcher.group(3) != null ? attributeMatcher.group(3) : attributeMatcher.group(4);
			// Names are lower-cased, and the first occurrence of an attribute wins.
			attributes.putIfAbsent(attributeMatcher.group(1).toLowerCase(), unescapeHtml(value));
		}
		return attributes;
	}

	private static String unescapeHtml(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * Reads the name of the class defined by a class file from its constant pool.
	 * @return The class name with '.' separators, <code>null</code> if not a class file
	 */
	private static String readClassName(DataInputStream in) throws IOException {
		// The layout is magic, versions, then the constant pool count followed by entries numbered
		// from 1 to count - 1.
		if (in.readInt() != 0xCAFEBABE) {
			return null;
		}
		in.readInt(); // Minor and major versions
		int constantCount = in.readUnsignedShort();
		String[] utf8s = new String[constantCount];
		int[] classNameIndexes = new int[constantCount];
		for (int i = 1; i < constantCount; i++) {
			int tag = in.readUnsignedByte();
			switch (tag) {
				case 1: utf8s[i] = in.readUTF(); break; // Utf8
				// A Class entry holds the index of its Utf8 name.
				case 7: classNameIndexes[i] = in.readUnsignedShort(); break; // Class
				case 8: case 16: case 19: case 20: in.skipBytes(2); break; // String, MethodType, Module, Package
				case 15: in.skipBytes(3); break; // MethodHandle
				case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: in.skipBytes(4); break;
				// The extra i++ skips the unusable slot after each Long or Double.
				case 5: case 6: in.skipBytes(8); i++; break; // Long and Double take two entries
				// The size of an unknown entry cannot be known, so the rest of the pool cannot be
				// read.
				default: throw new IOException("Unknown constant pool tag " + tag);
			}
		}
		in.readUnsignedShort(); // Access flags
		int thisClass = in.readUnsignedShort();
		// this_class points to a Class entry, whose name is a Utf8 entry with slash separators.
		return utf8s[classNameIndexes[thisClass]].replace('/', '.');
	}

	private static int toPixels(String size, int defaultSize) {
		try {
			// Example: " 300 " gives 300, while null and "100%" give the default.
			return size == null ? defaultSize : Integer.parseInt(size.trim());
		} catch (NumberFormatException e) {
			return defaultSize; // Percentages and expressions
		}
	}

	private static URL getCachedUrl(URL url) throws IOException {
		return isHttpUrl(url.toString()) ? AppletCache.getCachedUrl(url, null, CACHE_INTERVAL) : url;
	}

	private static File toFile(URL url) throws IOException {
		try {
			return new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			// A URL that is not a valid URI, or that File rejects, falls back to its raw path.
			return new File(url.getPath());
		}
	}

	private static String stripQuery(String url) {
		return url.replaceFirst("[?#].*$", "");
	}

	private static URL folderOf(URL url) throws MalformedURLException {
		String location = stripQuery(url.toString());
		return new URL(location.substring(0, location.lastIndexOf('/') + 1));
	}

	private static URL toFolderUrl(URL url) throws MalformedURLException {
		String location = stripQuery(url.toString());
		// The trailing slash makes relative names resolve inside the folder, e.g. codebase=classes
		// gives .../classes/.
		return location.endsWith("/") ? new URL(location) : new URL(location + "/");
	}
}
