// Stand-in for the maker's shared framework (not the original): application parameters, settings file and resources.
package com.quabelix.model;

import com.quabelix.io.LogManager;
import com.quabelix.ui.ApplicationActions;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * The application model: parameters (plain values and nodes), their change events, and the
 * application resources.
 * <p>
 * Resources are looked up relative to the package of the application class:
 * <code>resources/&lt;name&gt;.properties</code> is the resource bundle (UTF-8) and
 * <code>resources/&lt;name&gt;Settings.properties</code> the default settings. The user settings
 * are kept in <code>~/.quabelix/&lt;name&gt;.properties</code>, loaded on top of the defaults.
 * Both settings files use the {@link VectorProperties} format.
 */
public final class Model {

    private final Application app;
    private final Class<?> appClass;
    private final File settingsFile;
    private final VectorProperties params = new VectorProperties();
    private final Properties bundle = new Properties();
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private ApplicationActions actionContext;

    /**
     * Loads the resource bundle, the default settings and the user settings.
     * @param app the application
     * @param appClass the class whose package holds the "resources" folder
     * @param name the application name, used in the resource and settings file names
     */
    public Model(Application app, Class<?> appClass, String name) {
        this.app = app;
        this.appClass = appClass;
        this.settingsFile = new File(System.getProperty("user.home"), ".quabelix/" + name + ".properties");
        URL bundleUrl = appClass.getResource("resources/" + name + ".properties");
        if (bundleUrl != null) {
            try (InputStream in = bundleUrl.openStream()) {
                bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                LogManager.logError(e);
            }
        }
        URL defaultsUrl = appClass.getResource("resources/" + name + "Settings.properties");
        try {
            if (defaultsUrl != null) {
                params.load(defaultsUrl);
            }
            if (settingsFile.isFile()) {
                params.load(settingsFile);
            }
        } catch (IOException e) {
            LogManager.logError(e);
        }
    }

    public Application getApp() {
        return app;
    }

    /**
     * @param name the parameter name
     * @return the value, "" when unset
     */
    public synchronized String getParam(String name) {
        return params.getParam(name);
    }

    /**
     * @param name the parameter name
     * @return <code>true</code> if the value is "true" (ignoring case)
     */
    public boolean getBoolParam(String name) {
        return Boolean.parseBoolean(getParam(name).trim());
    }

    /**
     * @param name the parameter name
     * @param defaultValue the result when unset or empty
     * @return <code>true</code> if the value is "true" (ignoring case)
     */
    public boolean getBoolParam(String name, boolean defaultValue) {
        String value = getParam(name).trim();
        return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * @param name the parameter name
     * @param defaultValue the result when unset or not a number
     * @return the value as a number
     */
    public int getIntParam(String name, int defaultValue) {
        try {
            return Integer.parseInt(getParam(name).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Stores a parameter and fires a change event named after it, with a null old value.
     * @param name the parameter name
     * @param value the new value, null removes it
     */
    public void setParam(String name, String value) {
        synchronized (this) {
            params.setParam(name, value);
        }
        changeSupport.firePropertyChange(new PropertyChangeEvent(this, name, null, value));
    }

    /**
     * @param name the parameter name
     * @param defaultValue the result for the basic edition or when the parameter is empty
     * @return the parameter value in the pro edition, when not empty
     */
    public String getProParamOrDefault(String name, String defaultValue) {
        String value = getParam(name);
        return app.isPro() && !value.isEmpty() ? value : defaultValue;
    }

    /**
     * @param name the node name
     * @param create what to return when there is no such node: an empty node if
     *        <code>true</code>, null otherwise
     * @return a new copy of the node each call, to edit and store with {@link #setParamNode}
     */
    public synchronized Node<String> getParamNode(String name, boolean create) {
        return params.getParamNode(name, create);
    }

    /**
     * Stores a copy of a node (its values as texts) under its name, replacing all the previous
     * entries of that node.
     * @param node the node
     * @param fire whether to fire a change event named after the node, with a null old value
     */
    public void setParamNode(Node<?> node, boolean fire) {
        synchronized (this) {
            params.setParamNode(node);
        }
        if (fire) {
            changeSupport.firePropertyChange(new PropertyChangeEvent(this, node.getName(), null, node));
        }
    }

    /**
     * @return the object storing the parameters: this model
     */
    public Model getSettings() {
        return this;
    }

    /**
     * Writes every parameter and node to the user settings file. A failure is logged.
     */
    public synchronized void saveSettings() {
        try {
            params.save(settingsFile);
        } catch (IOException e) {
            LogManager.logError(e);
        }
    }

    /**
     * @param key the resource bundle key
     * @return the text, "" when unknown
     */
    public String getRscString(String key) {
        return bundle.getProperty(key, "");
    }

    /**
     * @param key the resource bundle key, whose value is an image path relative to the bundle
     *        folder
     * @param size the size of the icon, in pixels
     * @return the icon scaled so its larger side is <code>size</code>, null when unknown
     */
    public ImageIcon getRscIcon(String key, int size) {
        String path = getRscString(key).trim();
        if (path.isEmpty()) {
            return null;
        }
        URL url = appClass.getResource(path.startsWith("/") ? path : "resources/" + path);
        if (url == null) {
            return null;
        }
        ImageIcon icon = new ImageIcon(url);
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (width == size && height <= size || height == size && width <= size) {
            return icon;
        }
        double scale = (double) size / Math.max(width, height);
        int scaledWidth = Math.max(1, (int) Math.round(width * scale));
        int scaledHeight = Math.max(1, (int) Math.round(height * scale));
        return new ImageIcon(icon.getImage().getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH));
    }

    /**
     * @return the support firing the parameter change events
     */
    public PropertyChangeSupport getChangeListener() {
        return changeSupport;
    }

    /**
     * @return the actions of this model, created on first call
     */
    public synchronized ApplicationActions getActionContext() {
        if (actionContext == null) {
            actionContext = new ApplicationActions(this);
        }
        return actionContext;
    }
}
