package com.quabelix.appletrunner.util;

import com.quabelix.io.LogManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The local copies of the remote applet files, in the folder <code>~/.quabelix/AppletRunner/cache</code>, one
 * sub-folder per host.
 */
public final class AppletCache {

	private AppletCache() {
	}

	public static File getCacheDirectory() {
		File cacheDirectory = new File(System.getProperty("user.home"), ".quabelix" + File.separator + "AppletRunner" + File.separator + "cache");
		cacheDirectory.mkdirs(); // So that it can be explored before the first download
		return cacheDirectory;
	}

	/**
	 * Returns the local copy of an http(s) file, downloaded when missing or older than the check interval.
	 * Other URLs are returned as they are.
	 * @param url the location of the file
	 * @param progressBar shows the download progress, can be null
	 * @param checkInterval how long in ms a downloaded file is used before checking for a newer version
	 * @return the URL of the local copy
	 * @throws IOException when the file cannot be downloaded and there is no local copy
	 */
	public static URL getCachedUrl(URL url, JProgressBar progressBar, long checkInterval) throws IOException {
		String protocol = url.getProtocol().toLowerCase();
		if (!protocol.equals("http") && !protocol.equals("https")) {
			return url;
		}
		File cachedFile = getCachedFile(url);
		// A missing file has lastModified 0, so its age is very large. The isFile check covers
		// that case too.
		long age = System.currentTimeMillis() - cachedFile.lastModified();
		// A checkInterval of 0 or less checks the server on every call.
		if (!cachedFile.isFile() || age >= checkInterval) {
			try {
				download(url, cachedFile, progressBar);
			} catch (IOException ex) {
				// With no local copy, the failure propagates. With a copy, the stale copy keeps
				// its old date, so the next call tries again.
				if (!cachedFile.isFile()) {
					throw ex;
				}
				// Offline: the previous copy is used
				LogManager.logInfo("Using cached " + cachedFile + ": " + ex.getMessage());
			}
		}
		return cachedFile.toURI().toURL();
	}

	/**
	 * The file for https://host:port/path/name.ext is cache/host_port/path/name.ext, and index.html for a folder.
	 */
	private static File getCachedFile(URL url) {
		String host = url.getHost() + (url.getPort() == -1 ? "" : "_" + url.getPort());
		// ".." is replaced so that the path cannot climb out of the host folder.
		String path = url.getPath().replace("..", "_");
		if (path.isEmpty() || path.endsWith("/")) {
			path += "index.html";
		}
		return new File(new File(getCacheDirectory(), host), path.replace('/', File.separatorChar));
	}

	private static void download(URL url, File cachedFile, JProgressBar progressBar) throws IOException {
		URLConnection connection = url.openConnection();
		if (cachedFile.isFile()) {
			connection.setIfModifiedSince(cachedFile.lastModified());
		}
		if (connection instanceof HttpURLConnection
				&& ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
			// 304 Not Modified: the copy is kept and its date is reset, so the check interval
			// starts over.
			cachedFile.setLastModified(System.currentTimeMillis());
			return;
		}
		long length = connection.getContentLengthLong();
		if (progressBar != null) {
			SwingUtilities.invokeLater(() -> {
				// An unknown length (-1) shows an indeterminate bar. The maximum is kept at least
				// 1.
				progressBar.setIndeterminate(length <= 0);
				progressBar.setMaximum((int) Math.max(length, 1));
				progressBar.setValue(0);
			});
		}
		cachedFile.getParentFile().mkdirs();
		// Writing to ".download" and then moving means an interrupted download never replaces a
		// good copy. The move also gives the copy the time of the download.
		File downloadFile = new File(cachedFile.getPath() + ".download");
		try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(downloadFile.toPath())) {
			byte[] buffer = new byte[16384];
			long total = 0;
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				out.write(buffer, 0, read);
				total += read;
				if (progressBar != null) {
					// Copied into a local so the lambda captures the total for this chunk.
					int value = (int) total;
					SwingUtilities.invokeLater(() -> progressBar.setValue(value));
				}
			}
		}
		Files.move(downloadFile.toPath(), cachedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies resources of the class path, beside the class, into the folder of the class package in the cache.
	 * @param resourceClass the class beside which the resources are
	 * @param renames the file name endings to replace, for example ".clazz" to ".class"
	 * @param names the resource names
	 * @return the path of the folder
	 */
	public static String extractResources(Class<?> resourceClass, Map<String, String> renames, String... names) {
		// com.quabelix.x is extracted into cache/extracted/com/quabelix/x.
		String packagePath = resourceClass.getPackageName().replace('.', File.separatorChar);
		File folder = new File(new File(getCacheDirectory(), "extracted"), packagePath);
		folder.mkdirs();
		for (String name : names) {
			String fileName = name;
			// Only one ending is replaced. If several match, the map's iteration order decides
			// which one.
			for (Map.Entry<String, String> rename : renames.entrySet()) {
				if (fileName.endsWith(rename.getKey())) {
					fileName = fileName.substring(0, fileName.length() - rename.getKey().length()) + rename.getValue();
					break;
				}
			}
			try (InputStream in = resourceClass.getResourceAsStream(name)) {
				// A missing resource is logged and skipped, and the other names are still copied.
				if (in == null) {
					LogManager.logInfo("Resource not found: " + name);
				} else {
					Files.copy(in, new File(folder, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException ex) {
				LogManager.logError(ex);
			}
		}
		return folder.getAbsolutePath();
	}
}

