package com.quabelix.appletrunner;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.util.StringUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Opens files: the ones dropped on the runner, the ones read by an applet according to their extension, and the
 * ones no applet reads, in the system.
 * The applets for the extensions come from the AppletsForFileExtensions list, entries like
 * <code>csv=https://www.vendor.example/csv-viewer/index.html</code>, else from the bundled defaults
 * (QuabelixExtensions.properties, same form).
 */
public final class FileHandler {

	private final Model model;
	private final TransferHandler transferHandler = new LocationTransferHandler();
	private Properties defaultExtensions;

	FileHandler(Model model) {
		this.model = model;
	}

	/**
	 * @param model the runner model
	 * @return the file handler of the runner
	 */
	public static FileHandler getInstance(Model model) {
		// Reuses the handler the runner already holds, so the default extensions are loaded only
		// once for it. Any other app, or a runner whose handler is not set yet, gets a new
		// handler.
		if (model.getApp() instanceof AppletRunner && ((AppletRunner) model.getApp()).getFileHandler() != null) {
			return ((AppletRunner) model.getApp()).getFileHandler();
		}
		return new FileHandler(model);
	}

	/**
	 * @return the handler launching the files or URLs dropped on the runner
	 */
	public TransferHandler getTransferHandler() {
		return transferHandler;
	}

	/**
	 * @param url the location
	 * @return true if the location is the applet of an extension
	 */
	public boolean isUrlInDefinedApplets(String url) {
		String location = url.trim();
		// Only the location after "=" is compared: trimmed and case-insensitive. Any extension
		// pointing at that location makes this true.
		return findApplet(entry -> StringUtils.stringAfter(entry, "=").trim().equalsIgnoreCase(location)).isPresent();
	}

	/**
	 * @param url the file
	 * @return the location of the applet reading the file extension, "" when none
	 */
	public String getAppletForExtension(URL url) {
		String extension = getExtension(url);
		if (extension.isEmpty()) {
			return "";
		}
		return findApplet(entry -> StringUtils.stringBefore(entry, "=").trim().equalsIgnoreCase(extension))
				.map(entry -> StringUtils.stringAfter(entry, "=").trim()).orElse("");
	}

	private static String getExtension(URL url) {
		// "/docs/Report.CSV" gives "csv". In "/dir.v2/readme" the last dot is in a folder name, so
		// "v2/readme" is rejected and the result is "".
		String extension = StringUtils.stringAfterLast(url.getPath().toLowerCase(), ".");
		return extension.contains("/") ? "" : extension;
	}

	/**
	 * Finds the first entry (ext=applet location) of the user list, then of the defaults, that matches.
	 */
	private Optional<String> findApplet(Predicate<String> filter) {
		// A matching user entry hides the defaults entirely. Among several user entries, the first
		// match wins.
		Optional<String> userEntry = model.getParamNode("AppletsForFileExtensions", true).findElement(filter);
		if (userEntry.isPresent()) {
			return userEntry;
		}
		// Defaults are rebuilt as "ext=location", so the same filter works on both lists. The
		// field is read directly because the getter has just initialised it.
		return getDefaultExtensions().stringPropertyNames().stream().map(ext -> ext + "=" + defaultExtensions.getProperty(ext))
				.filter(filter).findFirst();
	}

	/**
	 * Synchronized so that concurrent first calls load the resource once. After an IOException the
	 * empty or partial properties are kept, and loading is not retried.
	 */
	private synchronized Properties getDefaultExtensions() {
		if (defaultExtensions == null) {
			defaultExtensions = new Properties();
			try (InputStream in = AppletRunner.class.getResourceAsStream("resources/QuabelixExtensions.properties")) {
				defaultExtensions.load(in);
			} catch (IOException ex) {
				LogManager.logError(ex);
			}
		}
		return defaultExtensions;
	}

	/**
	 * Opens in the system a local file that no applet reads, according to the OpenUnknownSystem parameter (Ask, Yes
	 * or No, Ask by default).
	 * @param url the file
	 * @return true if the file was opened in the system
	 */
	public boolean openInSystem(URL url) {
		// Only local files that no applet reads are candidates.
		if (!"file".equals(url.getProtocol()) || !getAppletForExtension(url).isEmpty()) {
			return false;
		}
		String extension = getExtension(url);
		// Files without an extension, and HTML pages, are never handed to the system.
		if (extension.isEmpty() || extension.equals("html") || extension.equals("htm")) {
			return false;
		}
		File file;
		try {
			file = new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException ex) {
			return false;
		}
		if (!file.isFile()) {
			return false;
		}
		String openUnknown = model.getParam("OpenUnknownSystem");
		// Only "No" refuses and only "Yes" skips the question. Any other value, including an empty
		// one, asks.
		if (openUnknown.equals("No") || (!openUnknown.equals("Yes") && !askOpenInSystem(file))) {
			return false;
		}
		return DesktopUtils.open(file);
	}

	private boolean askOpenInSystem(File file) {
		// Starts as CLOSED_OPTION, so a dialog that is closed or not answered counts as No.
		AtomicInteger answer = new AtomicInteger(JOptionPane.CLOSED_OPTION);
		AsyncUIUtils.runOnEventThread(() -> answer.set(JOptionPane.showConfirmDialog(model.getApp().getUserInterface(),
				model.getRscString("OpenUnknownSystem.text").replace("{0}", file.getName()),
				model.getRscString("OpenUnknownSystem.title"), JOptionPane.YES_NO_OPTION)));
		return answer.get() == JOptionPane.YES_OPTION;
	}

	/**
	 * Launches the file or URL dropped: in the panel it is dropped on, else in the focused panel.
	 */
	private final class LocationTransferHandler extends TransferHandler {

		@Override
		public boolean canImport(TransferSupport support) {
			return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
					|| support.isDataFlavorSupported(DataFlavor.stringFlavor);
		}

		@Override
		public boolean importData(TransferSupport support) {
			// The cast below needs an AppletRunner, so drops are refused in any other app.
			if (!canImport(support) || !(model.getApp() instanceof AppletRunner)) {
				return false;
			}
			String location;
			try {
				location = getLocation(support.getTransferable());
			} catch (UnsupportedFlavorException | IOException ex) {
				LogManager.logError(ex);
				return false;
			}
			if (location.isEmpty()) {
				return false;
			}
			AppletRunner appletRunner = (AppletRunner) model.getApp();
			// The drop target may be a component inside a panel, so the nearest AppletPanel
			// ancestor is used.
			AppletPanel panel = support.getComponent() instanceof AppletPanel ? (AppletPanel) support.getComponent()
					: (AppletPanel) SwingUtilities.getAncestorOfClass(AppletPanel.class, support.getComponent());
			// With no panel, or with the runner's own panel, the runner launches the location. Any
			// other panel starts the applet in itself.
			if (panel == null || panel == appletRunner.getAppletPanel()) {
				return appletRunner.launchApplet(location);
			}
			return panel.startApplet(location);
		}

		/**
		 * @return the first file dropped, else the first line of the text dropped
		 */
		private String getLocation(Transferable transferable) throws UnsupportedFlavorException, IOException {
			// When both flavors are offered, the file list wins. Only the first file is used.
			if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List<?> files = (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
				return files.isEmpty() ? "" : ((File) files.get(0)).getAbsolutePath();
			}
			String text = (String) transferable.getTransferData(DataFlavor.stringFlavor);
			return text.strip().split("\\R", 2)[0].trim();
		}
	}
}
