/*
 * Builds the file opening settings page: an editable list that maps file extensions to applets, a
 * button that shows the bundled default mappings, and a help button. For an AppletRunner it also
 * adds a choice for opening unknown files with the system. extensionUI must run before the
 * defaults button is used, because the defaults dialog is positioned relative to the button
 * created there.
 */
package com.quabelix.appletrunner.settings;

import com.quabelix.actions.QuickAction;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.io.LogManager;
import com.quabelix.io.URLUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.settings.SettingPanel;
import com.quabelix.util.NoObfuscation;

import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

@NoObfuscation()
public class FileOpeningPanel extends SettingPanel {

    /**
     * Kept as a field so the defaults dialog can be placed next to it.
     */
    private JButton jbSeeDefault;

    public FileOpeningPanel(Model model) {
        super(model, "FileOpening");
    }

    @Override
    protected void initUI() {
        extensionUI();
        openSystemUI();
    }

    // Methods used to create the UI
    
    public void extensionUI() {
        JLabel definitionLabel = getLabel("Definition");
        QuickAction actionSeeDefault = new QuickAction(model, "SeeAppletExtensionDefaults",
                this::seeExtensionsDefault);
        JPanel extensionsPanel = ParamComponentFactory.createListPanel(model, "AppletsForFileExtensions");
        jbSeeDefault = new JButton(actionSeeDefault);
        JButton helpButton = new JButton(model.getActionContext().getBrowseAction("FileOpeningHelp"));
        add(definitionLabel, "wrap");
        add(extensionsPanel, "wrap");
        add(jbSeeDefault, "split 2");
        add(helpButton, "wrap");
    }

    /**
     * Reads the bundled extensions resource and shows it in a read-only scrolling text area, in a
     * dialog without OK and Cancel buttons, then returns true. A read failure is logged and
     * returns false.
     */
    private boolean seeExtensionsDefault() {
        try {
            String content = URLUtils.readUrl(getClass().getResource("/com/quabelix/appletrunner/resources/QuabelixExtensions.properties"));
            JTextArea textArea = new JTextArea(content);
            textArea.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(textArea);
            scrollPane.putClientProperty("Window.Title", getText("SeeDefaultsTitle"));
            scrollPane.putClientProperty("Window.OKCancelButtons", false);
            scrollPane.putClientProperty("Window.RelativeComponent", jbSeeDefault);
            WindowUtils.showDialog(model, scrollPane);
            return true;
        } catch (IOException ex) {
            LogManager.logError(ex);
            return false;
        }
    }

    private void openSystemUI() {
        if (model.getApp() instanceof AppletRunner) {
            JLabel askOpenSystemLabel = getLabel("OpenSystem");
            add(askOpenSystemLabel, "split 2");
            // Stored under "OpenUnknownSystem", with the choices Ask, Yes and No.
            JComboBox askOpenSystemCombo = ParamComponentFactory.getComboBox(model, "OpenUnknownSystem", new String[]{"Ask", "Yes", "No"});
            add(askOpenSystemCombo, "wrap");
        }
    }

}
