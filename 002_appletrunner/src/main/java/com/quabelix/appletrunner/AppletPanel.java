/*
 * A Swing panel that hosts one applet at a time and handles its whole life: locating it, reading
 * its parameters, building its class loader, creating, starting, stopping and unloading it. With
 * no location, it shows a welcome text and a row of launch buttons. Loading runs as a chain:
 * startApplet(String) reads parameters in the background, then startApplet(AppletParams,
 * AppletLoader) loads the class in the background, then startApplet(Applet) calls init and start.
 * Each stage only goes on if its AppletLoader is still the one held in the appletLoader field, so
 * a newer start silently drops the results of an older one. Closing stops and destroys the applet,
 * removes listeners registered from its class loader and any security providers added since the
 * first start, then closes the loader.
 */
package com.quabelix.appletrunner;

import com.quabelix.appletrunner.applets.LocalInstallPanel;
import com.quabelix.appletrunner.panels.PanelContainer;
import com.quabelix.appletrunner.panels.PanelWindow;
import com.quabelix.appletrunner.util.AppletClassLoader;
import com.quabelix.appletrunner.util.PlaceholderExpander;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.MainFrame;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.NoObfuscation;
import com.quabelix.util.StringUtils;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.AWTEventListener;
import java.awt.image.BaseMultiResolutionImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

@NoObfuscation
@SuppressWarnings("ConvertToTryWithResources")
public final class AppletPanel extends JPanel {
    
    /**
     * Keys for client properties put on a JApplet's root pane in startApplet(Applet), so the
     * running applet can read the edition, version and IDE interface class name.
     */
    public static final String APPLET_RUNNER_PRO = "AppletRunnerPro";
    public static final String APPLET_RUNNER_VERSION = "AppletRunnerVersion";
    public static final String APPLET_RUNNER_IDE_INTERFACE = "AppletRunnerIDEInterface";
    public static final String START_ON_FOCUS = "StartOnFocus";
    public static final String APPLET_DOCUMENT_BASE = "AppletDocumentBase";
    public static final String APPLET_CLASS_PATH = "AppletClassPath";
    public static final String APPLET_CLASS = "AppletClass";

    private final Model model;
    private final IDEInterface ideInterface;
    /**
     * The class loader of the current applet; closeApplet closes it unless it is the shared JavaFX
     * loader, and cleanUpLoadedClasses matches listeners against it.
     */
    private ClassLoader loader;
    // The JavaFX loader shared amongst JavaFX apps
    private static ClassLoader javaFXLoader;
    /**
     * Compared with the requested location in startApplet(String) to decide whether the file
     * monitor is kept; starts empty so the first start always counts as a new location.
     */
    private String fileLocation = "";
    private Applet applet;
    private AppletStubImpl appletStub;
    // The load last started in this panel; a load that it replaced is dropped when it ends
    private AppletLoader appletLoader;
    private AppletParams appletParams;
    private IOUtils.AutoReload autoReload;
    /**
     * Names of the security providers installed when the first applet start reached this panel;
     * cleanSecurityProviders removes any provider not named here.
     */
    private List<String> securityProviders;
    /**
     * Set only after both init() and start() returned, so closeApplet calls stop() only on an
     * applet that was really started.
     */
    private boolean started = false;
    private boolean focused = false;
    private int logIndex = 1;

    /**
     * Create an applet panel for child components
     * 
     * @param model
     * @param ideInterface 
     */
    public AppletPanel(Model model, IDEInterface ideInterface) {
        this(model, ideInterface, "");
    }
    
    /**
     * Create an applet panel for the applet to start
     * 
     * @param model
     * @param ideInterface
     * @param fileLocation 
     */
    public AppletPanel(Model model, IDEInterface ideInterface, String fileLocation) {
        this.model = model;
        this.ideInterface = ideInterface;
        // Fired by startApplet(Applet) after a successful start, when appletParams is already set,
        // so the IDE tab gets the applet's display name.
        addPropertyChangeListener("applet.started", event -> ideInterface.setName(appletParams.getDisplayName()));
        // A non-blank location starts loading at once; a blank one shows only the welcome screen.
        if (StringUtils.isNotBlank(fileLocation)) {
            startApplet(fileLocation);
        } else {
            initUI();
        }
    }
    
    public void initUI() {
        setLayout(new BorderLayout());
        
        JLabel explanation = new JLabel("<html><body><h3>Welcome to Applet Runner by Acme Apps</h3><p>Run applets here</p>"
                + "<p>Applet location can be from a local file or a https URL with the following</p>"
                + "<ul><li>From HTML files containing the <b>&lt;applet&gt;</b> HTML tag</li>"
                + "<li>From HTML files containing JavaScript using <b>deployJava.js</b></li>"
                + "<li>From <b>JNLP</b> files containing the &lt;applet-desc&gt; tag</li>"
                + "<li>From <b>Jar</b> file where the Main-Class extends (J)Applet</li>"
                + "<li>From <b>.class</b> file if it extends (J)Applet</li>"
                + "<li>From <b>.java</b> file if it extends (J)Applet and is compiled in a standard Maven or Gradle project</li></ul>"
                + "<p>Note that the first start may be slower due to the download and the anti-virus may check the files</p>"
                + "<p>Click on the bookmarks icon to see the already defined applets</p>"
                + "</body></html>");
        explanation.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
        JScrollPane pane = new JScrollPane(explanation, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setBorder(null);
        add(pane, BorderLayout.CENTER);
        
        add(createQuabelixButtons(), BorderLayout.SOUTH);
        
        // Only inside the full application is the file handler's transfer handler installed, so
        // the welcome panel takes what that handler accepts; startApplet(String) removes it again
        // before loading.
        if (model.getApp() instanceof AppletRunner) {
            FileHandler fileHandler = ((AppletRunner)model.getApp()).getFileHandler();
            if (fileHandler != null) {
                setTransferHandler(fileHandler.getTransferHandler());
            }
        }
    }
    
    private JPanel createQuabelixButtons() {
        JPanel panel = new JPanel(new MigLayout());
        
        panel.add(createAppButton("Toolbox", 
                "https://www.acme-apps.example/toolbox/online/applet.html",
                "Acme Apps Toolbox - 50 text utilities in one application"));
        panel.add(createAppButton("Watch", 
                "https://www.acme-apps.example/watch/online/watch.html",
                "Acme Apps Watch - Clock / Timer / Stopwatch / Alarm / Time Zones / More"));
        panel.add(createAppButton("AntCommander", 
                "https://www.filemanager.example/personal/online/index.html",
                "Ant Commander Personal - File Manager"));
        panel.add(createAppButton("JLearnIt", 
                "https://www.vocabulary.example/online/learn-vocabulary.html",
                "JLearnIt - Multilingual dictionary"));
        panel.add(createAppButton("ScreenHighlighter", 
                "https://www.acme-apps.example/screen-highlighter/online/index.html",
                "Screen Highlighter - Highlight a part of the screen"));
        panel.add(createAppButton("ClipboardHistory", 
                "https://www.acme-apps.example/clipboard-history/online/index.html",
                "Clipboard History - Show Text Clipboard History"));
        panel.add(createAppButton("Decoration", 
                "https://www.acme-apps.example/decoration/online/index.html",
                "Decoration - Image Editor for Batch Processing"));
        panel.add(createAppButton("PosterFont", 
                "https://www.acme-apps.example/poster-font/online/index.html",
                "Poster Font - Create outstanding titles"));
        panel.add(createAppButton("PosterFontLight", 
                "https://www.acme-apps.example/poster-font/light/online/index.html",
                "Poster Font Light - Easily create beautiful titles"));
        panel.add(createAppButton("ControlDashboard", 
                "https://www.acme-apps.example/control-dashboard/online/index.html",
                "Control Dashboard - Monitor and control dashboard"));
        
        return panel;
    }
    
    /**
     * Builds a flat, borderless icon button that opens one of the listed applets.
     */
    private JButton createAppButton(String appName, String url, String tooltip) {
        ImageIcon smallIcon;
        ImageIcon largeIcon;
        // Inside the application the icons come from model resources: for appName "Watch" the keys
        // are "Start.Watch32.icon" and "Start.Watch64.icon"; otherwise they are the class-relative
        // files resources/Watch32.png and resources/Watch64.png.
        if (getModel().getApp() instanceof AppletRunner) {
            // Running inside the app
            int smallSize = 32;
            smallIcon = model.getRscIcon("Start." + appName + smallSize + ".icon", smallSize);
            int largeSize = 64;
            largeIcon = model.getRscIcon("Start." + appName + largeSize + ".icon", largeSize);
        } else {
            // Running outside the app such as as an applet
            smallIcon = new ImageIcon(getClass().getResource("resources/" + appName + "32.png"));
            largeIcon = new ImageIcon(getClass().getResource("resources/" + appName + "64.png"));
        }
        // Support high DPI
        BaseMultiResolutionImage baseImage = new BaseMultiResolutionImage(smallIcon.getImage(), largeIcon.getImage());
        
        // The multi-resolution image lets painting pick the 64-pixel variant on scaled displays
        // and the 32-pixel one otherwise.
        JButton button = new JButton(new ImageIcon(baseImage));
        button.putClientProperty("JButton.buttonType", "square");
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setToolTipText(tooltip);
        button.setBorderPainted(false);
        button.setBorder(null);
        button.setContentAreaFilled(false);
        // The background is copied from a fresh JPanel so the button matches the default panel
        // colour even though it is not opaque.
        button.setBackground(new JPanel().getBackground());
        button.setOpaque(false);
        button.setMargin(new Insets(1, 0, 2, 1));
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setRolloverEnabled(true);
        button.addActionListener(ae -> {
            // Inside the application the click launches the applet directly; in every case the
            // location is also stored in the model's "Location" parameter.
            if (getModel().getApp() instanceof AppletRunner) {
                // Running inside the app
                ((AppletRunner)getModel().getApp()).launchApplet(url);
            }
            getModel().setParam("Location", url);
        });
        return button;
    }
    
    /**
     * Start the main applet specified by the fileLocation
     * This means creating the loader and the applet instance and then start it
     * 
     * @param fileLocation the file or URL to load the applet from
     * @return true if the loading has started successfully, false otherwise
     */
    @SuppressWarnings("CallToThreadDumpStack")
    public boolean startApplet(String fileLocation) {
        // A reload of the same location keeps its file monitor, which matters because the
        // monitor's own callback calls this method with the same location.
        boolean sameLocation = fileLocation.equals(this.fileLocation);
        // Stop old monitoring
        if (!sameLocation && autoReload != null) {
            autoReload.close();
            autoReload = null;
        }
        // The location is stored before validation, so a rejected URL still replaces the
        // remembered location.
        this.fileLocation = fileLocation;
        AppletLoader appletLoader = new AppletLoader(model, fileLocation);
        // An invalid location returns false before anything is changed, so the current applet
        // keeps running.
        if (!appletLoader.validateUrl()) {
            return false;
        }
        // From here on this loader is the current one; callbacks of any earlier load compare
        // against it and are dropped.
        this.appletLoader = appletLoader;
        if (applet != null) {
            closeAppletSafe();
        }
        // Remember the security providers installed before any applet is loaded
        if (securityProviders == null) {
            // The snapshot is taken only once, before the first applet is loaded, so providers
            // added by any applet are absent from it.
            securityProviders = CollectionUtils.convert(Provider::getName, Security.getProviders());
        }
        removeAll();
        setTransferHandler(null);
        // A blank location is the reset path: the welcome screen returns, the title loses its
        // suffix and the panel layout is saved.
        if (fileLocation.isBlank()) {
            initUI();
            revalidate();
            getParent().repaint();
            setWindowTitle("");
            savePanels();
            return false;
        }
        // When the location cannot be resolved for embedding, a LocalInstallPanel is shown instead
        // and no load starts.
        boolean embedded = appletLoader.resolveEmbeddedUrl();
        if (!embedded) {
            LocalInstallPanel localInstallPanel = new LocalInstallPanel(model, this, "JMeter", fileLocation);
            add(localInstallPanel, BorderLayout.CENTER);
            revalidate();
            // getParent() is null when the constructor calls this method, because the panel has
            // not been added to a container yet.
            if (getParent() != null) { // Null when called from the constructor
                getParent().repaint();
            }
            return false;
        }
        add(appletLoader.createProgressPanel(), BorderLayout.CENTER);
        if (getParent() != null) {
            revalidate();
            getParent().repaint();
        }
        // File monitoring
        if (model.getApp().isPro() && model.getBoolParam("AutoReloadFile") && autoReload == null) {
            // Any failure here, such as a location that is not a valid URL, is swallowed and
            // simply leaves the applet without monitoring.
            try {
                URL url = AppletLoader.toUrl(fileLocation);
                // Only local files are monitored; http and https locations are skipped.
                if (url.getProtocol().equals("file")) {
                    autoReload = IOUtils.monitorFile(new File(url.toURI()), () -> startApplet(fileLocation));
                }
            } catch (Exception ex) {
            }
        }
        // Read the applet parameters in the background
        AsyncUIUtils.processInBackground(() -> {
            return appletLoader.readAppletParams();
        }, appletParams -> {
            // Results of a load that a newer start has replaced are ignored, so only the latest
            // location continues to the next stage.
            if (appletLoader == this.appletLoader) {
                startApplet(appletParams, appletLoader);
            }
        }, ex -> showLoadError(appletLoader, ex));
        // True means loading has started in the background; success or failure is shown later in
        // the panel.
        return true;
    }
    
    @SuppressWarnings("CallToThreadDumpStack")
    public void startApplet(AppletParams appletParams, AppletLoader appletLoader) {
        // Null parameters mean nothing could be read, so the panel falls back to the
        // blank-location reset.
        if (appletParams == null) {
            startApplet("");
            return;
        }
        this.appletParams = appletParams;
        PlaceholderExpander.logDebug(appletParams, () -> "Starting applet: " + appletParams);
        setWindowTitle(appletParams.getName());
        // Set the preferred panel size from the applet parameters
        if (StringUtils.isNotBlank(getName()) && model.getParam("Window.Size." + getName()).isEmpty()) {
            // Deferred to the event queue so the window can be looked up and packed after the
            // panel's current changes are laid out.
            SwingUtilities.invokeLater(() -> {
                Window window = SwingUtilities.windowForComponent(AppletPanel.this);
                setPreferredSize(new Dimension(appletParams.getWidth(), appletParams.getHeight()));
                if (window != null) {
                    window.pack();
                    window.revalidate();
                }
            });
        }
        // Load the applet in a background thread
        AsyncUIUtils.processInBackground(() -> {
            return loadApplet(appletParams, appletLoader);
        }, loadedApplet -> {
            // As with the parameters stage, only the load that is still current may start its
            // applet.
            if (appletLoader == this.appletLoader) {
                startApplet(loadedApplet);
            }
        }, ex -> showLoadError(appletLoader, ex));
    }
    
    /**
     * Shows the error in the loader's progress panel and closes the current applet; errors from a
     * replaced load are dropped so they cannot close the newer applet.
     */
    private void showLoadError(AppletLoader appletLoader, Exception ex) {
        if (appletLoader == this.appletLoader) { // A replaced load shows nothing
            appletLoader.showError(ex);
            closeAppletSafe();
        }
    }

    @SuppressWarnings("CallToThreadDumpStack")
    public Applet loadApplet(AppletParams appletParams, AppletLoader appletLoader) throws Exception {
        // The archive URLs form the applet's class path; none means loading ends here with a null
        // applet, which startApplet(Applet) ignores.
        URL[] urls = appletLoader.getArchiveUrls(appletParams);
        if (urls.length == 0) {
            return null; // Nothing to load, the progress panel shows why
        }
        PlaceholderExpander.logDebug(appletParams, () -> "Classpath: " + Arrays.toString(urls));
        // Create the Applet
        ClassLoader appletClassLoader = getClassLoader(appletParams, urls);
        checkRequirements(appletParams, appletClassLoader);
        PlaceholderExpander.logDebug(appletParams, () -> "Creating class " + appletParams.getMainClassName());
        Applet newApplet = initApplet(appletParams.getMainClassName(), appletClassLoader);
        // The stub gets the applet's parameters and is set before init() runs, so the applet can
        // read them during init.
        AppletStubImpl newAppletStub = new AppletStubImpl(this);
        newAppletStub.addParams(appletParams.getParams());
        newApplet.setStub(newAppletStub);
        PlaceholderExpander.logDebug(newApplet, () -> "Applet class created");
        // The panel's fields are set on the event thread, and only by the load last started in it
        AsyncUIUtils.runOnEventThread(() -> {
            // A load that was replaced while it ran still returns its applet, but it is never
            // stored in the panel's fields.
            if (appletLoader == this.appletLoader) {
                loader = appletClassLoader;
                applet = newApplet;
                appletStub = newAppletStub;
            }
        });
        return newApplet;
    }

    /**
     * Chooses the class loader from two applet parameters, each counting only when exactly "true":
     * AppletRunnerNoParent puts the platform loader above the applet instead of this application's
     * loader, and AppletRunnerParentFirst uses a plain URLClassLoader instead of
     * AppletClassLoader.
     */
    private ClassLoader getClassLoader(AppletParams appletParams, URL[] classpathUrls) {
        boolean appletRunnerNoParent = "true".equals(appletParams.getParams().get("AppletRunnerNoParent"));
        boolean appletRunnerParentFirst = "true".equals(appletParams.getParams().get("AppletRunnerParentFirst"));
        // Two fixed launcher class names mark a JavaFX applet.
        boolean javaFX = "com.quabelix.appletrunner.applets.JavaFXApplet".equals(appletParams.getMainClassName())
                || "com.quabelix.appletrunner.applets.SceneApplet".equals(appletParams.getMainClassName());
        ClassLoader cl;
        // The first JavaFX applet's loader is cached and reused by every later JavaFX applet,
        // which then ignores its own archive URLs and flags.
        if (javaFX && javaFXLoader != null) {
            // JavaFX applets share one ClassLoader
            cl = javaFXLoader;
        } else if (appletRunnerNoParent && appletRunnerParentFirst) {
            // Example: both flags "true" gives a URLClassLoader over the archives whose parent is
            // the platform loader, so this application's own classes are not visible to the
            // applet.
            cl = new URLClassLoader(classpathUrls, ClassLoader.getPlatformClassLoader());
        } else if (appletRunnerNoParent) {
            cl = new AppletClassLoader(classpathUrls, ClassLoader.getPlatformClassLoader());
        } else if (appletRunnerParentFirst) {
            cl = new URLClassLoader(classpathUrls, getClass().getClassLoader());
        } else {
            cl = new AppletClassLoader(classpathUrls, getClass().getClassLoader());
        }
        if (javaFX && javaFXLoader == null) {
            javaFXLoader = cl;
        }
        PlaceholderExpander.logDebug(appletParams, () -> "ClassLoader: " + cl);
        return cl;
    }

    /**
     * Throws IllegalStateException with a message for the user when an applet parameter demands a
     * different OS or a class that cannot be loaded; loadApplet lets this propagate to the load's
     * error handler.
     */
    private void checkRequirements(AppletParams appletParams, ClassLoader loader) throws IllegalStateException {
        String osRequired = appletParams.getParams().get("AppletRunnerOS");
        if (StringUtils.isNotBlank(osRequired)) {
            String runningOS = System.getProperty("os.name").toLowerCase();
            // A case-insensitive substring match: required "Windows" passes when os.name is
            // "Windows 11" and fails when it is "Linux".
            if (!runningOS.contains(osRequired.toLowerCase())) {
                throw new IllegalStateException(appletParams.getDisplayName() + " Applet can only be run inside " + osRequired);
            }
        }
        String classToLoad = appletParams.getParams().get("AppletRunnerClassRequired");
        if (StringUtils.isNotBlank(classToLoad)) {
            try {
                loader.loadClass(classToLoad);
            } catch (ClassNotFoundException cnfe) {
                String info = appletParams.getDisplayName() + " Applet can only be run if the class " + classToLoad + " is already loaded.";
                // When the IDE interface class comes from the package prefix checked here and a
                // class starting with "javafx." is missing, the message instead points to
                // installing a JavaFX runtime plugin and restarting the IDE.
                if (ideInterface.getClass().getName().startsWith("com.quabelix.appletrunner.intellij") && classToLoad.startsWith("javafx.")) {
                    info = classToLoad + " not found. Try to install 'JavaFX Runtime for Plugins' plugin first and restart the IDE.";
                }
                throw new IllegalStateException(info);
            }
        }
    }

    /**
     * Create a new Applet instance from the class name with a loader or from the current class loader
     * Note that the applet is not started until the startApplet() method is called
     * 
     * @param appletClassName the main applet class name to load
     * @param loader the class loader of the applet, null for the current class loader
     * @return the new applet
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    @SuppressWarnings("NestedAssignment")
    public Applet initApplet(String appletClassName, ClassLoader loader) 
            throws Exception {
        
        // A missing main class name fails early with a clear message instead of a failing class
        // lookup.
        if (appletClassName == null) {
            throw new IllegalStateException("No applet class name defined");
        }
        Class<?> appletClass;
        if (loader == null) {
            appletClass = Class.forName(appletClassName);
        } else {
            // The class is initialized on lookup, so its static initializers run here, on the
            // calling thread.
            appletClass = Class.forName(appletClassName, true, loader);
        }
        // The applet needs an accessible no-argument constructor; any exception from it propagates
        // to the caller.
        Applet newApplet = (Applet) appletClass.getDeclaredConstructor().newInstance();
        // Starting at the panel's current size gives the applet real dimensions before init()
        // runs.
        newApplet.setSize(getSize());
        return newApplet;
    }
    
    /**
     * The last stage of the chain: puts the applet in the panel and runs its init and start; a
     * null applet, from a load with no archives, is ignored.
     */
    public void startApplet(Applet applet) {
        if (applet == null) {
            return;
        }
        removeAll();
        setLayout(new BorderLayout());
        // A Swing applet's root pane is added instead of the applet itself; closeApplet removes
        // the same component.
        if (applet instanceof RootPaneContainer) {
            add(((RootPaneContainer)applet).getRootPane(), BorderLayout.CENTER);
        } else {
            add(applet, BorderLayout.CENTER);
        }
        // The location is remembered as the last applet only once loading has succeeded, before
        // init() runs.
        model.setParam("LastAppletUrl", fileLocation);

        try {
            // Start the applet
            if (applet instanceof JApplet) {
                ((JApplet)applet).getRootPane().putClientProperty(APPLET_RUNNER_PRO, model.getApp().isPro());
                ((JApplet)applet).getRootPane().putClientProperty(APPLET_RUNNER_VERSION, model.getRscString("Application.Version"));
                ((JApplet)applet).getRootPane().putClientProperty(APPLET_RUNNER_IDE_INTERFACE, getIDEInterface().getClass().getSimpleName());
            }
            // Enabling events must happen before init(), so the applet receives input from its
            // first moment.
            enableAWTEvents(applet);
            PlaceholderExpander.logDebug(applet, () -> "Calling Applet.init()");
            // init() must come before start(), following the applet life cycle; any Throwable from
            // either goes to handleStartUpError.
            applet.init();
            PlaceholderExpander.logDebug(applet, () -> "Calling Applet.start()");
            applet.start();
            revalidate();
            started = true;
            // The log, the property event and the layout save happen only after a successful
            // start.
            LogManager.logInfo("Applet " + getAppletParams().getDisplayName() + " started.");
            firePropertyChange("applet.started", false, true);
            savePanels();
        } catch (Throwable e) {
            handleStartUpError(e);
        }
    }
    
    /**
     * Logs the failure in the IDE and the application log, closes what was loaded, and replaces
     * the panel content with a one-line error label.
     */
    private void handleStartUpError(Throwable ex) {
        // Log error in message pane
        String info = "Failed to start " + getAppletParams().getDisplayName() + ". "
                + ex.getClass().getSimpleName() + ": " + ex.getMessage();
        ideInterface.log(info, ex);
        // Only Exceptions go to logError; Errors, such as a missing class at link time, are logged
        // as plain text.
        if (ex instanceof Exception) {
            LogManager.logError((Exception) ex);
        } else {
            LogManager.logInfo(info);
        }
        closeAppletSafe();
        removeAll();
        JLabel errorLabel = new JLabel(info);
        add(errorLabel, BorderLayout.CENTER);
        revalidate();
        getParent().repaint();
    }

    /**
     * Saves the panel layout and settings, only inside the full application and once a panel
     * manager exists.
     */
    private void savePanels() {
        if (model.getApp() instanceof AppletRunner) {
            PanelContainer panelManager = ((AppletRunner)model.getApp()).getPanelManager();
            if (panelManager != null) {
                panelManager.saveLayout();
                model.saveSettings();
            }
        }
    }
    
    private void setWindowTitle(String title) {
        if (!(model.getApp() instanceof AppletRunner)) {
            return;
        }
        // Deferred to the event queue, since the panel may not yet sit in a window when loading
        // begins.
        SwingUtilities.invokeLater(() -> {
            Window window = SwingUtilities.windowForComponent(AppletPanel.this);
            // Only the application's own windows are retitled; a panel hosted elsewhere keeps the
            // host's title.
            if (window instanceof PanelWindow || window instanceof MainFrame) {
                ((JFrame)window).setTitle("Applet Runner Pro" + StringUtils.prefixNotEmpty(title, " - "));
            }
        });
    }

    /**
     * Closes the current applet, if any, without letting a failure escape to the caller.
     */
    public void closeAppletSafe() {
        if (applet != null) {
            // The display name is read first because closeApplet clears appletParams.
            String appletName = getAppletParams().getDisplayName();
            try {
                closeApplet();
            } catch (Throwable ex) {
                ideInterface.log("Failed to close previous Applet: " + appletName, ex);
            }
        }
    }
    /**
     * Stop, destroy the applet and clean up classes and everything related to that applet
     * 
     * @throws IOException
     */
    @SuppressWarnings("CallToThreadDumpStack")
    private void closeApplet() throws IOException {
        // Failures of the applet's own stop or destroy are logged and swallowed so that the panel
        // and loader clean-up below always runs.
        try {
            // stop() is called only if init() and start() both succeeded, matching the applet life
            // cycle.
            if (started) {
                PlaceholderExpander.logDebug(applet, () -> "Calling Applet.stop()");
                applet.stop();
            }
            if (appletStub != null) {
                appletStub.releaseResources();
            }
            PlaceholderExpander.logDebug(applet, () -> "Calling Applet.destroy()");
            applet.destroy();
        } catch (Throwable ex) {
            ideInterface.log("Closing applet failed: " + ex.getMessage());
            if (ex instanceof Exception) {
                LogManager.logError((Exception) ex);
            } else {
                LogManager.logInfo(ex.getClass().getName() + ": " + ex.getMessage());
            }
        }
        // A Swing applet's root pane was added in its place (see startApplet)
        remove(applet instanceof RootPaneContainer ? ((RootPaneContainer)applet).getRootPane() : applet);
        // The removed applet stays painted until the panel repaints.
        repaint(); // A removed Swing applet is not painted over otherwise
        applet = null;
        appletStub = null;
        appletParams = null;
        started = false;
        // Finally remove the ClassLoader
        if (loader != null && loader != javaFXLoader) {
            cleanUpLoadedClasses();
            ((URLClassLoader)loader).close();
        }
        loader = null;
        // And try to ask GC to cleanup classloaders
        System.gc();
    }

    /**
     * Removes global registrations whose class was defined by this applet's loader, since each one
     * would keep the loader and all its classes alive; listener classes from parent loaders do not
     * match and stay registered.
     */
    private void cleanUpLoadedClasses() {
        // Clean KeyboardFocusManagers
        cleanKeyboardFocusManager(KeyboardFocusManager.getCurrentKeyboardFocusManager());
        
        // Remove awt event listeners
        AWTEventListener[] awtListeners = Toolkit.getDefaultToolkit().getAWTEventListeners();
        for (int i=0; i<awtListeners.length; i++) {
            AWTEventListener l = awtListeners[i];
            ClassLoader listenerLoader = l.getClass().getClassLoader();
            if (listenerLoader == loader) {
                Toolkit.getDefaultToolkit().removeAWTEventListener(l);
            }
        }
        
        // Remove PropertyChangeListeners
        PropertyChangeListener[] propertyListeners = Toolkit.getDefaultToolkit().getPropertyChangeListeners();
        for (int i=0; i<propertyListeners.length; i++) {
            PropertyChangeListener l = propertyListeners[i];
            ClassLoader listenerLoader = l.getClass().getClassLoader();
            if (listenerLoader == loader) {
                Toolkit.getDefaultToolkit().removePropertyChangeListener("*", l);
            } else if (l instanceof PropertyChangeListenerProxy) {
                PropertyChangeListener proxiedListener = ((PropertyChangeListenerProxy)l).getListener();
                listenerLoader = proxiedListener.getClass().getClassLoader();
                if (listenerLoader == loader) {
                    Toolkit.getDefaultToolkit().removePropertyChangeListener("*", l);
                }
            }
        }
        
        // Clean FocusManager
        cleanKeyboardFocusManager(FocusManager.getCurrentManager());
        // Clean the root pane action and input maps
        if (applet instanceof RootPaneContainer) {
            // The UI action map and the three input maps of the root pane are emptied, dropping
            // key bindings the applet set up.
            JRootPane rootPane = ((RootPaneContainer)applet).getRootPane();
            ActionMap actionMap = SwingUtilities.getUIActionMap(rootPane);
            if (actionMap != null) { 
                actionMap.clear();
            }
            InputMap inputMap;
            inputMap = SwingUtilities.getUIInputMap(rootPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            if (inputMap != null) {
                inputMap.clear();
            }
            inputMap = SwingUtilities.getUIInputMap(rootPane, JComponent.WHEN_FOCUSED);
            if (inputMap != null) {
                inputMap.clear();
            }
            inputMap = SwingUtilities.getUIInputMap(rootPane, JComponent.WHEN_IN_FOCUSED_WINDOW);
            if (inputMap != null) {
                inputMap.clear();
            }
        }
        
        // Clean clipboard
        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Clipboard flavor listeners registered by the applet are removed the same way.
        FlavorListener[] flavorListeners = systemClipboard.getFlavorListeners();
        for (int i=0; i<flavorListeners.length; i++) {
            FlavorListener l = flavorListeners[i];
            ClassLoader listenerLoader = l.getClass().getClassLoader();
            if (listenerLoader == loader) {
                systemClipboard.removeFlavorListener(l);
            }
        }
        
        // Clean security providers
        cleanSecurityProviders();
    }
    
    /**
     * Removes the property and vetoable change listeners whose class came from the applet's
     * loader; it is run for both the keyboard and the Swing focus manager.
     */
    private void cleanKeyboardFocusManager(KeyboardFocusManager keyboardManager) {
        PropertyChangeListener[] propertyChangeListeners = keyboardManager.getPropertyChangeListeners();
        for (int i=0; i<propertyChangeListeners.length; i++) {
            PropertyChangeListener l = propertyChangeListeners[i];
            ClassLoader listenerLoader = l.getClass().getClassLoader();
            if (listenerLoader == loader) {
                keyboardManager.removePropertyChangeListener(l);
            }
        }
        VetoableChangeListener[] vetoableChangeListeners = keyboardManager.getVetoableChangeListeners();
        for (int i=0; i<vetoableChangeListeners.length; i++) {
            VetoableChangeListener l = vetoableChangeListeners[i];
            ClassLoader listenerLoader = l.getClass().getClassLoader();
            if (listenerLoader == loader) {
                keyboardManager.removeVetoableChangeListener(l);
            }
        }
    }
    
    /**
     * Removes by name every provider whose name is not in the snapshot taken at the first start.
     * Example: snapshot [A, B] and current [A, B, P] leaves [P], so provider P is removed.
     */
    private void cleanSecurityProviders() {
        List<String> currentProviders = CollectionUtils.convert(Provider::getName, Security.getProviders());
        currentProviders.removeAll(securityProviders);
        currentProviders.forEach(Security::removeProvider);
    }
    
    public AppletParams getAppletParams() {
        return appletParams;
    }
    
    public IDEInterface getIDEInterface() {
        return ideInterface;
    }
    
    public Applet getApplet() {
        return applet;
    }

    /** Called when a panel is focused
     * 
     * @param focused 
     */
    public void setFocused(boolean focused) {
        // In a split pane the border is always three pixels thick: darker when focused and in the
        // background colour otherwise, so the applet's area keeps the same size when focus moves.
        this.focused = focused;
        if (getParent() instanceof JSplitPane) {
            if (focused) {
                setBorder(new LineBorder(getBackground().darker(), 3));
            } else {
                setBorder(new LineBorder(getBackground(), 3));
            }
        }
        if (model.getApp() instanceof AppletRunner) {
            // A focused panel puts its location into the toolbar, but only inside the application
            // once a panel manager exists.
            if (focused && ((AppletRunner)model.getApp()).getPanelManager() != null) {
                ((AppletRunner)model.getApp()).getToolBar().setLocationUrl(fileLocation);
            }
        }
    }

    public boolean isFocused() {
        return focused;
    }
    
    private void enableAWTEvents(Applet applet) {
        // Only for non-Swing applets with an IDE interface from that exact package are key, mouse,
        // motion and wheel events enabled on the panel, even without listeners on it.
        if (applet != null && !(applet instanceof JApplet) && "com.quabelix.appletrunner.intellij".equals(getIDEInterface().getClass().getPackageName())) {
            enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                    | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        }
    }
    
    public boolean isStarted() {
        return started;
    }

    public Model getModel() {
        return model;
    }

    public String getFileLocation() {
        return fileLocation;
    }
}
