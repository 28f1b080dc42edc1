/*
 * Compiles a small Hello applet once, then writes it in different forms (HTML applet tag,
 * deployJava page and script, JNLP, jar, class file, Java source built by javac, Maven or Gradle,
 * and an .app folder) into one shared temporary folder. Each test reads its location through
 * AppletLoader and creates the applet with AppletPanel.loadApplet, then checks the read
 * parameters. The runner, model, panel and the last created applet are static and shared, so setUp
 * must run first, and msg() only reads the applet made by the latest run.
 */
package com.quabelix.appletrunner;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.quabelix.appletrunner.ui.ProgressPanel;
import com.quabelix.model.Model;

import java.applet.Applet;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads an applet from every kind of location through AppletLoader, and creates it through AppletPanel.
 */
class AppletParamsTest {

	/**
	 * The package demo is why the compiled class lands at demo/Hello.class and why every run
	 * expects the class name demo.Hello.
	 */
	static final String HELLO = "package demo;\npublic class Hello extends java.applet.Applet {\n"
			+ "\tpublic void init() { add(new java.awt.Label(getParameter(\"msg\"))); }\n}\n";

	/**
	 * A single folder for the whole class; each test writes under its own subfolder so the tests
	 * do not see each other's files.
	 */
	@TempDir
	static Path dir;
	static AppletRunner runner;
	static Model model;
	static AppletPanel panel;
	/**
	 * Set by run and read by msg(), so it always holds the applet of the last run.
	 */
	static Applet applet;
	static byte[] helloClass;

	@BeforeAll
	static void setUp() throws Exception {
		// Pointing user.home into the temporary folder keeps what the runner writes there, such as
		// the AppletCache folder, out of the real home.
		System.setProperty("user.home", Files.createDirectories(dir.resolve("home")).toString());
		runner = new AppletRunner(new StandaloneIDEInterface());
		model = new Model(runner, AppletRunner.class, "AppletRunner");
		panel = new AppletPanel(model, runner.getIDEInterface());
		Path source = write("build/demo/Hello.java", HELLO);
		// The compiler returns 0 on success; -Xlint:-removal silences the warnings about the
		// Applet API being marked for removal.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-Xlint:-removal", "-d",
				dir.resolve("build").toString(), source.toString()));
		helloClass = Files.readAllBytes(dir.resolve("build/demo/Hello.class"));
	}

	static Path write(String path, String text) throws Exception {
		Path file = dir.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	/**
	 * Writes a jar holding only demo/Hello.class; with a null mainClass the manifest has no
	 * Main-Class, so the loader must take the class from the page or JNLP.
	 */
	static void jar(String path, String mainClass) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (mainClass != null) {
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		}
		Files.createDirectories(dir.resolve(path).getParent());
		try (OutputStream out = Files.newOutputStream(dir.resolve(path)); JarOutputStream jar = new JarOutputStream(out, manifest)) {
			jar.putNextEntry(new JarEntry("demo/Hello.class"));
			jar.write(helloClass);
		}
	}

	static AppletLoader loader(String location, boolean pro) {
		// The pro flag must be on the root pane before reading, since the query options depend on
		// it, as javacReleaseOption and queryStringRules show.
		runner.getRootPane().putClientProperty(AppletPanel.APPLET_RUNNER_PRO, pro);
		// Locations starting with file: are kept as they are; others are resolved as paths inside
		// the temporary folder.
		AppletLoader loader = new AppletLoader(model, location.startsWith("file:") ? location : dir.resolve(location).toString());
		// Created before readAppletParams because reading reports to it; noApplet reads its label.
		loader.createProgressPanel();
		return loader;
	}

	/** Reads the location, then creates the applet from the read class path as the panel does. */
	static AppletParams run(String location, boolean pro) throws Exception {
		AppletLoader loader = loader(location, pro);
		AppletParams params = loader.readAppletParams();
		// The method reference builds the failure message only when the assertion fails.
		assertEquals("demo.Hello", params.getMainClassName(), params::toString);
		assertTrue(params.getCodeBaseUrl().toString().endsWith("/"));
		applet = panel.loadApplet(params, loader);
		assertEquals("demo.Hello", applet.getClass().getName());
		return params;
	}

	static String msg() {
		return applet.getParameter("msg");
	}

	@Test
	void htmlApplet() throws Exception {
		jar("html/lib/hello.jar", null);
		// The page mixes a commented-out applet tag that must be ignored, an upper case tag,
		// quoted and unquoted attributes, a percentage height and an &amp; entity.
		write("html/page.html", "<html><!-- <applet code=\"old.Applet\"></applet> -->\n<APPLET Code=\"demo/Hello.class\" "
				+ "archive=\"lib/hello.jar, lib/missing.jar\" width=300 height='100%' name=\"Hello page\">\n"
				+ "<param name=\"msg\" value=\"Hi &amp; bye\"></applet></html>");
		AppletParams params = run("html/page.html", false);
		// The archive list is split on the comma and trimmed, and the missing jar is still listed.
		assertArrayEquals(new String[] { "lib/hello.jar", "lib/missing.jar" }, params.getArchives());
		assertEquals("Hello page", params.getDisplayName());
		assertEquals(300, params.getWidth());
		assertEquals(480, params.getHeight());
		assertEquals(dir.resolve("html/page.html").toUri().toURL(), params.getDocumentBase());
		assertEquals("Hi & bye", msg());
	}

	@Test
	void deployJavaHtml() throws Exception {
		jar("dj/lib/hello.jar", null);
		// The codebase "lib" is relative to the page, giving the expected /dj/lib/ ending; the
		// number 2 of parameter x is read as the string "2".
		write("dj/page.html", "<script src=\"deployJava.js\"></script><script>\n<!--\nvar attributes = {code:'demo.Hello',"
				+ " archive:'hello.jar', codebase: \"lib\", width:320, height:200};\nvar parameters = {msg:'Hi', 'x': 2};\n"
				+ "deployJava.runApplet(attributes, parameters, '1.6');\n//-->\n</script>");
		AppletParams params = run("dj/page.html", false);
		assertTrue(params.getCodeBaseUrl().toString().endsWith("/dj/lib/"));
		assertEquals(320, params.getWidth());
		assertEquals(Map.of("msg", "Hi", "x", "2"), params.getParams());
		// No name is given, so the display name expected here is the simple class name.
		assertEquals("Hello", params.getDisplayName());
		assertEquals("Hi", msg());
	}

	@Test
	void deployJavaScript() throws Exception {
		jar("js/hello.jar", null);
		// Width and height given as quoted strings must still be read as numbers.
		write("js/run.js", "deployJava.runApplet({code:'demo.Hello', archive:'hello.jar', width:'640', height:'400'},"
				+ " {msg:'From js'}, '1.6');");
		assertEquals(400, run("js/run.js", false).getHeight());
		assertEquals("From js", msg());
	}

	@Test
	void jnlp() throws Exception {
		jar("jnlp/lib/hello.jar", null);
		write("jnlp/app.jnlp", "<?xml version=\"1.0\"?>\n<jnlp spec=\"1.0+\" codebase=\"lib/\"><resources>"
				+ "<jar href=\"hello.jar\" main=\"true\"/></resources><applet-desc main-class=\"demo.Hello\" name=\"Hello"
				+ " JNLP\" width=\"200\" height=\"100\"><param name=\"msg\" value=\"From JNLP\"/></applet-desc></jnlp>");
		AppletParams params = run("jnlp/app.jnlp", false);
		assertEquals("Hello JNLP", params.getName());
		assertEquals(200, params.getWidth());
		assertEquals("From JNLP", msg());
	}

	@Test
	void jar() throws Exception {
		jar("jar/hello.jar", "demo.Hello");
		assertArrayEquals(new String[] { "hello.jar" }, run("jar/hello.jar", false).getArchives());
	}

	@Test
	void classFile() throws Exception {
		Files.createDirectories(dir.resolve("cls/bin/demo"));
		Files.write(dir.resolve("cls/bin/demo/Hello.class"), helloClass);
		// The code base is the folder above the package folders: cls/bin/demo/Hello.class without
		// demo/Hello.class gives cls/bin.
		AppletParams params = run("cls/bin/demo/Hello.class", false);
		assertEquals(dir.resolve("cls/bin").toUri().toURL(), params.getCodeBaseUrl());
		assertEquals(0, params.getArchives().length);
	}

	@Test
	void javaSourceWithJavac() throws Exception {
		write("javac/src/demo/Hello.java", HELLO);
		AppletParams params = run("javac/src/demo/Hello.java", false);
		// A source under javac/src is expected to be compiled into javac/classes, beside src.
		assertEquals(dir.resolve("javac/classes").toUri().toURL(), params.getCodeBaseUrl());
		File classFile = dir.resolve("javac/classes/demo/Hello.class").toFile();
		long compiled = classFile.lastModified();
		run("javac/src/demo/Hello.java", false); // Up to date: not compiled again
		assertEquals(compiled, classFile.lastModified());
	}

	@Test
	void javacReleaseOption() throws Exception {
		for (boolean pro : new boolean[] { true, false }) {
			write("release" + pro + "/src/demo/Hello.java", HELLO);
			run("release" + pro + "/src/demo/Hello.java?javac.release=11", pro);
			byte[] bytes = Files.readAllBytes(dir.resolve("release" + pro + "/classes/demo/Hello.class"));
			// Byte 7 of a class file is the low byte of its major version: 55 for release 11,
			// which only the pro run applies, and 61 as expected for the run that ignores the
			// query.
			assertEquals(pro ? 55 : 61, bytes[7], "class file major version"); // The query is pro only
		}
	}

	@Test
	void javaSourceInMavenProject() throws Exception {
		// Skipped unless an executable mvn is found in a folder of the PATH.
		assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator)).anyMatch(p -> new File(p, "mvn").canExecute()),
				"mvn on the PATH");
		// Each entry becomes, for example,
		// <plugin><artifactId>maven-compiler-plugin</artifactId><version>3.13.0</version></plugin>,
		// pinning the plugin versions.
		String plugins = Stream.of("compiler:3.13.0", "resources:3.3.1", "jar:3.4.1", "surefire:3.2.5") // As the root pom
				.map(p -> "<plugin><artifactId>maven-" + p.replace(":", "-plugin</artifactId><version>") + "</version></plugin>")
				.reduce("", String::concat);
		write("mvn/pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>demo</groupId><artifactId>hello"
				+ "</artifactId><version>1</version><properties><maven.compiler.release>17</maven.compiler.release>"
				+ "</properties><build><plugins>" + plugins + "</plugins></build></project>");
		write("mvn/src/main/java/demo/Hello.java", HELLO);
		AppletParams params = run("mvn/src/main/java/demo/Hello.java", false);
		assertEquals(dir.resolve("mvn/target/classes").toUri().toURL(), params.getCodeBaseUrl());
	}

	@Test
	void javaSourceInGradleProject() throws Exception {
		write("gradle/build.gradle", "plugins { id 'java' }\n");
		write("gradle/src/main/java/demo/Hello.java", HELLO);
		// The project's wrapper, doing what "gradle build" does here
		write("gradle/gradlew", "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "javac")
				+ "' -d build/classes/java/main src/main/java/demo/Hello.java\n").toFile().setExecutable(true);
		AppletParams params = run("gradle/src/main/java/demo/Hello.java", false);
		assertEquals(dir.resolve("gradle/build/classes/java/main").toUri().toURL(), params.getCodeBaseUrl());
	}

	@Test
	void appFolder() throws Exception {
		jar("Hello.app/Contents/Java/hello.jar", "demo.Hello");
		jar("Hello.app/Contents/Java/a-lib.jar", null);
		// The file: prefix makes loader() use the location as given; the .app folder itself is the
		// location.
		AppletParams params = run("file:" + dir.resolve("Hello.app"), false);
		// The jar with the Main-Class is expected first, before the other jar of the folder.
		assertArrayEquals(new String[] { "hello.jar", "a-lib.jar" }, params.getArchives());
	}

	@Test
	void noApplet() throws Exception {
		write("none/page.html", "<html><body>No applet here</body></html>");
		runner.getRootPane().putClientProperty(AppletPanel.APPLET_RUNNER_PRO, false);
		AppletLoader loader = new AppletLoader(model, dir.resolve("none/page.html").toString());
		ProgressPanel progress = loader.createProgressPanel();
		AppletParams params = loader.readAppletParams();
		assertNull(params.getMainClassName());
		assertEquals(0, loader.getArchiveUrls(params).length);
		// Running an empty task on the event thread and waiting for it lets the progress updates
		// queued there finish before the components are checked.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(Stream.of(progress.getComponents())
				.anyMatch(c -> c instanceof JLabel && "No Applet Found!".equals(((JLabel) c).getText())));
	}

	@Test
	void queryStringRules() throws Exception {
		// Values are percent-decoded, and a name without "=" maps to an empty value.
		assertEquals(Map.of("a", "1", "b", "x y", "c", ""), AppletParams.parseQueryString("a=1&b=x%20y&c"));
		assertTrue(AppletParams.parseQueryString(null).isEmpty());
		assertTrue(AppletParams.parseQueryString(" ").isEmpty());
		assertTrue(AppletParams.isHttpUrl("HTTPS://x.example/") && AppletParams.isHttpUrl("http://x"));
		assertFalse(AppletParams.isHttpUrl("file:/x.html"));
		jar("query/hello.jar", null);
		write("query/page.html", "<applet code=demo.Hello archive=hello.jar><param name=msg value=Hi></applet>");
		// In pro mode a query parameter overrides the page parameter of the same name.
		assertEquals("Bye now", loader("query/page.html?msg=Bye%20now&extra=1", true).readAppletParams().getParams().get("msg"));
		assertEquals("Hi", loader("query/page.html?msg=Bye", false).readAppletParams().getParams().get("msg"));
		// With QueryOverwriteApplet set to false, the page value wins even in pro mode; the
		// finally block resets the parameter so later tests keep the default behaviour.
		model.setParam("QueryOverwriteApplet", "false");
		try {
			assertEquals("Hi", loader("query/page.html?msg=Bye", true).readAppletParams().getParams().get("msg"));
		} finally {
			model.setParam("QueryOverwriteApplet", "");
		}
	}
}
