// Stand-in for the maker's shared framework (not the original): the tabbed About view of an application.
package com.quabelix.ui.components;

import com.quabelix.model.Model;
import com.quabelix.ui.FontUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/**
 * A tabbed About view: one tab per panel of {@link #getPanels()}, titled with the panel's
 * client property "Title". The tabs are built when the view is first displayed, so a subclass
 * can use its own fields in <code>getPanels()</code>.
 */
public class AboutPanel extends JPanel {

    protected final Model model;
    private boolean built;

    /**
     * @param model the application model
     */
    public AboutPanel(Model model) {
        super(new BorderLayout());
        this.model = model;
        setName("About");
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (!built) {
            built = true;
            JTabbedPane tabs = new JTabbedPane();
            for (JPanel panel : getPanels()) {
                tabs.addTab(String.valueOf(panel.getClientProperty("Title")), panel);
            }
            add(tabs);
        }
    }

    /**
     * @return a new list of the tabs: 0 the application, 1 the system properties, 2 the libraries
     *         of the framework and their licences
     */
    protected List<JPanel> getPanels() {
        List<JPanel> panels = new ArrayList<>();

        JPanel application = new JPanel(new MigLayout("wrap"));
        JLabel titleLabel = new JLabel(model.getRscString("Application.Title"));
        FontUtils.makeBold(titleLabel);
        application.add(titleLabel);
        application.add(new JLabel(model.getApp().isPro() ? "Pro edition" : "Basic edition"));
        application.add(new JLabel("Java " + System.getProperty("java.version") + " ("
                + System.getProperty("java.vendor") + ")"));
        application.add(new JLabel(System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " " + System.getProperty("os.arch")));
        panels.add(titled(application, "Application", "About"));

        StringBuilder properties = new StringBuilder();
        Map<Object, Object> sorted = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        sorted.putAll(System.getProperties());
        sorted.forEach((key, value) -> properties.append(key).append(" = ").append(value).append('\n'));
        panels.add(titled(textPanel(properties.toString()), "System", "System"));

        panels.add(titled(textPanel("MiG Layout - BSD License - https://www.miglayout.com/\n"
                + "jIconFont - MIT License - https://github.com/jIconFont\n"
                + "Font Awesome 4.7 font - SIL OFL 1.1 - https://fontawesome.com/\n"), "Libraries", "Libraries"));
        return panels;
    }

    private JPanel titled(JPanel panel, String key, String defaultTitle) {
        String title = model.getRscString("About." + key + ".text");
        panel.setName(key);
        panel.putClientProperty("Title", title.isEmpty() ? defaultTitle : title);
        return panel;
    }

    private static JPanel textPanel(String text) {
        JTextArea textArea = new JTextArea(text);
        textArea.setEditable(false);
        textArea.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(630, 350));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(scrollPane);
        return panel;
    }
}
