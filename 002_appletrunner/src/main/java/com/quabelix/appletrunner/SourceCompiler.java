package com.quabelix.appletrunner;

import com.quabelix.io.LogManager;
import com.quabelix.io.URLUtils;
import com.quabelix.ui.UIUtils;
import com.quabelix.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public final class SourceCompiler {

	/**
	 * Package names are cached per URL and never refreshed, so an edited package line is not
	 * picked up.
	 */
	private Map<URL, String> packageNames = new HashMap<>();

	/**
	 * Compile the Java source file
	 * @return true if the compilation succeeded 
	 * @throws Exception in case of an error
	 */
	final boolean compileProject(URL sourceUrl, String query) throws Exception {
		File buildFile = findBuildFile(sourceUrl);
		// A build file found in any parent directory takes precedence over javac.
		if (buildFile != null) {
			File rootDir = buildFile.getParentFile();
			if (buildFile.getName().equals("pom.xml")) {
				String mavenHome = System.getenv("MAVEN_HOME");
				if (mavenHome != null && !mavenHome.endsWith(File.separator)) {
					mavenHome += File.separator;
				}
				String mvn = mavenHome == null ? "mvn" : mavenHome + "bin" + File.separator + "mvn";
				if (UIUtils.IS_WINDOWS) {
					mvn += ".cmd";
				}
				// Tests are skipped so a failing test does not block loading.
				return runCommand(rootDir, mvn, "-Dmaven.test.skip=true", "package");
			} else if (buildFile.getName().equals("build.gradle")) {
				// The project's own wrapper, as a bare name would be looked up on the PATH
				String gradlew = new File(rootDir, UIUtils.IS_WINDOWS ? "gradlew.bat" : "gradlew").getAbsolutePath();
				return runCommand(rootDir, gradlew, "build", "-x", "test"); // compileJava task doesn't put in class folder
			} else if (buildFile.getName().equals("build.xml")) {
				String antHome = System.getenv("ANT_HOME");
				if (antHome != null && !antHome.endsWith(File.separator)) {
					antHome += File.separator;
				}
				String ant = antHome == null ? "ant" : antHome + "bin" + File.separator + "ant";
				if (UIUtils.IS_WINDOWS) {
					ant += ".bat";
				}
				return runCommand(rootDir, ant);
			}
			return false;
		}
		// No build file

		// Try to find javac
		String javaHome = System.getenv("JAVA_HOME");
		// JAVA_HOME wins; java.home is used only if it contains javac, otherwise "javac" is looked
		// up on the PATH.
		if (javaHome == null) {
			String systemJavaHome = System.getProperty("java.home");
			if ((Paths.get(systemJavaHome, "bin", "javac.exe").toFile().exists())
					|| (Paths.get(systemJavaHome, "bin", "javac").toFile().exists())) {
				javaHome = systemJavaHome;
			}
		}
		if (javaHome != null && !javaHome.endsWith(File.separator)) {
			javaHome += File.separator;
		}
		String javac = javaHome == null ? "javac" : javaHome + "bin" + File.separator + "javac";
		if (UIUtils.IS_WINDOWS) {
			javac += ".exe";
		}
		String packageName = packageNames.computeIfAbsent(sourceUrl, this::readPackageName);
		// Remove java file from source URL
		String sourceString = sourceUrl.toString();
		int sourceEndPos = getSourceEndPos(sourceString, packageName);
		if (sourceEndPos > sourceString.lastIndexOf("/")) { // Not in its package's folders: the sources of its own folder are compiled
			packageName = "";
		}
		String srcPath = sourceString.substring(0, sourceEndPos);

		// Get class URL
		URL classUrl = getClassesDir(sourceUrl);

		// Change to file URL
		File srcDir = new File(new URL(srcPath).toURI());
		File classesDir = new File(classUrl.toURI());

		// Run javac in folder and get success
		String packagePath = packageName.replace(".", File.separator) + (packageName.isEmpty() ? "" : File.separator);
		// The package's *.java files are listed here, as no shell expands the wildcard (folders such as ~/.java left out)
		String[] sourceFiles = CollectionUtils.convert(name -> packagePath + name, new File(srcDir, packagePath)
				.list((dir, name) -> name.endsWith(".java") && new File(dir, name).isFile())).toArray(String[]::new);
		// Parse query
		Map<String, String> params = AppletParams.parseQueryString(query);
		// "javac.release" in the query, e.g. "?javac.release=11", is passed on as --release.
		if (params.containsKey("javac.release")) {
			return runCommand(srcDir, CollectionUtils.addToArray(new String[] { javac, "-sourcepath", srcDir.getAbsolutePath(),
					"-d", classesDir.getAbsolutePath(), "--release", params.get("javac.release") }, sourceFiles));
		} else {
			return runCommand(srcDir, CollectionUtils.addToArray(new String[] { javac, "-sourcepath", srcDir.getAbsolutePath(),
					"-d", classesDir.getAbsolutePath() }, sourceFiles));
		}
	}
	
	final boolean isClassUpToDate(URL javaUrl) {
		try {
			URL classesUrl = getClassesDir(javaUrl); // Class dir may fail
			String packageName = packageNames.computeIfAbsent(javaUrl, this::readPackageName);
			// Convert java to class and package: e.g. com/example/FileUtils.java to com/example/FileUtils.class
			String javaUrlString = javaUrl.toString();
			// This keeps the leading "/": "com/example/FileUtils.java" gives "/FileUtils.class".
			String classUrlPath = javaUrlString.substring(javaUrlString.lastIndexOf("/"),
					javaUrlString.lastIndexOf(".java")) + ".class";
			URL classUrl = new URL(classesUrl.toString().replaceFirst("/?$", "/") + packageName.replace(".", "/") + classUrlPath);
			File classFile = new File(classUrl.toURI());
			if (classFile.exists()) {
				File sourceFile = new File(javaUrl.toURI());
				// It returns true when the class file is newer than the source. Any exception
				// above also returns true.
				if (classFile.lastModified() > sourceFile.lastModified()) {
					return true; // Class file exists and up-to-date, also if source file does not exist, keep class file
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch(Exception e) {
			return true;
		}
	}

	final URL getClassesDir(URL sourceUrl) throws IOException {
		String sourceString = sourceUrl.toString();
		String classesString;
		// The Maven/Gradle layout is tested before the generic "/src/" one, which would also match
		// it.
		if (sourceString.contains("/src/main/java/")) {
			int mavenSrcPos = sourceString.lastIndexOf("/src/main/java/");
			File buildFile = findBuildFile(sourceUrl);
			// A "?gradle" suffix forces the Gradle output directory even without a build.gradle.
			if (sourceString.endsWith("?gradle") || (buildFile != null && buildFile.getName().equals("build.gradle"))) { 
				classesString = sourceString.substring(0, mavenSrcPos) + "/build/classes/java/main";
			} else {
				classesString = sourceString.substring(0, mavenSrcPos) + "/target/classes";
			}
		} else if (sourceString.contains("/src/")) {
			int srcPos = sourceString.lastIndexOf("/src/");
			classesString = sourceString.substring(0, srcPos) + "/classes";
		} else if (sourceString.contains("/com/")) {
			// The classes are assumed to sit beside the sources under the "/com/" root.
			int comPos = sourceString.lastIndexOf("/com/");
			classesString = sourceString.substring(0, comPos);
		} else {
			// Remove java file
			String packageName = packageNames.computeIfAbsent(sourceUrl, this::readPackageName);
			classesString = sourceString.substring(0, getSourceEndPos(sourceString, packageName));
		}
		return new URL(classesString);
	}

	/**
	 * @return where the source folder ends in the source URL: before the package's folders, else after the file's
	 *         own folder (also when the source is not in its package's folders)
	 */
	private static int getSourceEndPos(String sourceString, String packageName) {
		// For ".../src/com/x/A.java" in package com.x this gives ".../src/". With lastIndexOf, the
		// last occurrence of the package path is used.
		int packagePos = packageName.isEmpty() ? -1 : sourceString.lastIndexOf("/" + packageName.replace(".", "/") + "/");
		return packagePos < 0 ? sourceString.lastIndexOf("/") + 1 : packagePos + 1; // Do not take package
	}

	private static File findBuildFile(URL url) {
		// Go upstream to find a build file
		if (!"file".equals(url.getProtocol())) {
			return null;
		}
		File currentFile;
		try {
			currentFile = new File(url.toURI()).getParentFile();
		} catch (URISyntaxException e) {
			return null;
		}
		// The search walks up to the file system root; the nearest directory wins, with pom.xml
		// before build.gradle before build.xml.
		while (currentFile != null) {
			File mavenFile = new File(currentFile, "pom.xml");
			if (mavenFile.exists()) {
				return mavenFile;
			}
			File gradleFile = new File(currentFile, "build.gradle");
			if (gradleFile.exists()) {
				return gradleFile;
			}
			File antFile = new File(currentFile, "build.xml");
			if (antFile.exists()) {
				return antFile;
			}
			currentFile = currentFile.getParentFile(); // Continue with the parent directory
		}
		return null;
	}

	String readPackageName(URL sourceUrl) {
		try {
			String source = URLUtils.readUrl(sourceUrl);
			String[] lines = source.split("\n");
			for (String line : lines) {
				// Only lines starting exactly with "package " count, and the search stops at the
				// first import.
				if (line.startsWith("package ")) {
					return line.substring("package ".length(), line.indexOf(";")).trim();
				}
				if (line.startsWith("import ")) {
					return ""; // No need to continue once the first import is reached
				}
			}
		} catch (IOException e) {
			LogManager.logInfo("Cannot parse Java file.");
		}
		return "";
	}

	private static boolean runCommand(File dir, String... command) throws Exception {
		LogManager.logInfo("-- Compiling: " + List.of(command));
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		processBuilder.directory(dir);
		Process process = processBuilder.start();
		// Both streams are drained on their own threads so the child process does not block on a
		// full pipe.
		logStream(process.getInputStream());
		logStream(process.getErrorStream());
		if (!process.waitFor(5, TimeUnit.MINUTES)) {
			process.destroy(); // Still running
			return false;
		}
		return process.exitValue() == 0;
	}

	private static void logStream(InputStream inputStream) {
		new Thread(() -> {
			Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8);
			while (scanner.hasNextLine()) {
				LogManager.logInfo(scanner.nextLine());
			}
		}).start();
	}
}
