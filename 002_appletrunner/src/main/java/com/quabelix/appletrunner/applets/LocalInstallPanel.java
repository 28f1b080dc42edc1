/*
 * Swing panel that asks for an already installed application directory. On Start it checks the
 * directory, installs the applet files when the application is JMeter, and then has the
 * AppletPanel start the given applet class. Failed checks and any exception, including one from
 * startApplet, are shown in the error label, and exceptions are also logged.
 */
package com.quabelix.appletrunner.applets;

import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public final class LocalInstallPanel extends JPanel {

    private final Model model;
    private final AppletPanel appletPanel;
    private final String appName;
    private final String appletClass;

    public LocalInstallPanel(Model model, AppletPanel appletPanel, String appName, String appletClass) {
        this.model = model;
        this.appletPanel = appletPanel;
        this.appName = appName;
        this.appletClass = appletClass;

        JLabel titleLabel = new JLabel(appName + " needs to be installed locally.");
        JLabel noteLabel = new JLabel("Note that this feature is (very) experimental so it may not work. Don't juge this plug-in based on this applet.");
        JLabel directoryLabel = new JLabel("Select the already installed " + appName + " directory");

        JTextField appDirTextField = new JTextField(40);
        JButton selectDirButton = JFileChooserUtils.selectFileButton(model, appDirTextField, new String[0], appName + " Directory");
        JButton startButton = new JButton("Start");
        JLabel errorLabel = new JLabel();

        startButton.addActionListener((ActionEvent e) -> {
            try {
                String appDirString = appDirTextField.getText();

                // An empty or whitespace-only field stops here without touching the model.
                if (appDirString.isBlank()) {
                    errorLabel.setText("Please select " + appName + " directory.");
                    return;
                }

                File appDir = new File(appDirString);
                if (!appDir.exists() || !appDir.isDirectory()) {
                    errorLabel.setText(appDirString + " does not exist or is not a directory.");
                    return;
                }

                // Only JMeter has an installer; any other name goes straight to startApplet.
                if (appName.equals("JMeter")) {
                    AppletInstaller installer = AppletInstaller.forJMeter(model);
                    // Must come before install, which reads the home directory from this
                    // parameter.
                    model.setParam("EmbeddedApplets." + installer.getHomeKey(), appDirString);
                    installer.install();
                    // Settings are saved only after install succeeds; if install throws, the
                    // parameter stays set in the model but is not saved.
                    model.saveSettings();
                }

                appletPanel.startApplet(appletClass);
            } catch (Exception ex) {
                errorLabel.setText("Error while starting " + appName + ": " + ex.getMessage());
                LogManager.logError(ex);
            }
        });

        // The text field and the select button share one row; "wrap" ends each row, and "span"
        // lets the error label cover all columns.
        setLayout(new MigLayout());
        add(titleLabel, "wrap");
        add(noteLabel, "wrap");
        add(directoryLabel, "wrap");
        add(appDirTextField);
        add(selectDirButton, "wrap");
        add(startButton, "wrap");
        add(errorLabel, "span, wrap");
    }
}
