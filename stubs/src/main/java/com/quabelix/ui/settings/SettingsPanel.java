// Stand-in for the maker's shared framework (not the original): the settings view, one tab per settings page.
package com.quabelix.ui.settings;

import com.quabelix.model.Model;
import com.quabelix.ui.components.ParamComponentFactory;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The settings view: one tab per page of {@link #getSettingPanels()}, titled with the page's
 * client property "Title". The pages are created when the view is first displayed, so a
 * subclass can use its own fields in <code>getSettingPanels()</code>.
 */
public class SettingsPanel extends JPanel {

    protected final Model model;
    private final String selectedTitle;
    private boolean built;

    /**
     * @param model the application model
     * @param selectedTitle the title of the page shown first (the first page when none has it)
     */
    public SettingsPanel(Model model, String selectedTitle) {
        super(new BorderLayout());
        this.model = model;
        this.selectedTitle = selectedTitle;
        setName("Settings");
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (!built) {
            built = true;
            JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
            for (JPanel page : getSettingPanels()) {
                String title = String.valueOf(page.getClientProperty("Title"));
                tabs.addTab(title, page);
                if (title.equals(selectedTitle)) {
                    tabs.setSelectedComponent(page);
                }
            }
            add(tabs);
        }
    }

    /**
     * @return a new list of the pages: 0 General (where the settings are kept), 1 Window (a
     *         standalone application's window options)
     */
    protected List<JPanel> getSettingPanels() {
        List<JPanel> pages = new ArrayList<>();
        pages.add(new GeneralPanel(model));
        pages.add(new WindowPanel(model));
        return pages;
    }

    /**
     * Shows the folder of the settings files, with a button opening it.
     */
    private static final class GeneralPanel extends SettingPanel {

        GeneralPanel(Model model) {
            super(model, "General");
        }

        @Override
        protected void initUI() {
            File folder = new File(System.getProperty("user.home"), ".quabelix");
            JTextField folderField = new JTextField(folder.getAbsolutePath());
            folderField.setEditable(false);
            add(getLabel("SettingsFolder"));
            add(folderField, "growx");
            add(new JButton(model.getActionContext().getExploreAction(folder)), "wrap");
        }
    }

    /**
     * The window options: always on top (applied at once) and remembering the window sizes.
     */
    private static final class WindowPanel extends SettingPanel {

        WindowPanel(Model model) {
            super(model, "Window");
        }

        @Override
        protected void initUI() {
            add(ParamComponentFactory.getYesNoComponent(model, "Settings.Window.AlwaysOnTop.text",
                    "Window.AlwaysOnTop", onTop -> {
                        JFrame frame = model.getApp().getMainFrame();
                        if (frame != null) {
                            frame.setAlwaysOnTop(onTop);
                        }
                    }, false), "wrap");
            add(ParamComponentFactory.getYesNoComponent(model, "Settings.Window.RememberSize.text",
                    "Window.RememberSize", remember -> {
                    }, true), "wrap");
        }
    }
}
