// Stand-in for the maker's shared framework (not the original): one page of the settings view.
package com.quabelix.ui.settings;

import com.quabelix.model.Model;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A settings page named <code>name</code>, laid out with MigLayout. Its title (client property
 * "Title") is the bundle text <code>Settings.&lt;name&gt;.Title</code> and its texts are the
 * bundle keys <code>Settings.&lt;name&gt;.&lt;key&gt;.text</code>.
 * <p>
 * {@link #initUI()} is called at the end of this constructor: a subclass must not give initial
 * values to the fields that <code>initUI()</code> sets, or they would overwrite them.
 */
public abstract class SettingPanel extends JPanel {

    protected final Model model;
    private final String pageName;

    /**
     * @param model the application model
     * @param name the page name
     */
    public SettingPanel(Model model, String name) {
        super(new MigLayout("fillx"));
        this.model = model;
        this.pageName = name;
        setName(name);
        String title = model.getRscString("Settings." + name + ".Title");
        putClientProperty("Title", title.isEmpty() ? name : title);
        initUI();
    }

    /**
     * Adds the components of the page.
     */
    protected abstract void initUI();

    /**
     * @param key the text key
     * @return a label showing {@link #getText(String)}
     */
    protected JLabel getLabel(String key) {
        return new JLabel(getText(key));
    }

    /**
     * @param key the text key
     * @return the bundle text <code>Settings.&lt;name&gt;.&lt;key&gt;.text</code>, the key when
     *         unknown
     */
    protected String getText(String key) {
        String text = model.getRscString("Settings." + pageName + "." + key + ".text");
        return text.isEmpty() ? key : text;
    }
}
