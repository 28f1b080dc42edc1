/*
 * Builds the bookmarks settings page as rows of labelled fields, each an AdvancedTextField created
 * with the model and a parameter name. The start-up URL and bookmarks file rows each have a folder
 * button that fills the field from a file chooser. A yes/no toggle and the whitelist and blacklist
 * URL pattern fields follow.
 */
package com.quabelix.appletrunner.settings;

import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ParamComponentFactory;
import com.quabelix.ui.settings.SettingPanel;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import jiconfont.icons.font_awesome.FontAwesome5;
import jiconfont.swing.IconFontSwing;

final class BookmarksPanel extends SettingPanel {

    private JTextField startUpUrlField;
    private JTextField bookmarksFileField;
    private JTextField whitelistUrlPatternField;
    private JTextField blacklistUrlPatternField;

    BookmarksPanel(Model model) {
        super(model, "Bookmarks");
    }

    @Override
    protected final void initUI() {
        JLabel startUpUrlLabel = getLabel("StartUpUrl");
        startUpUrlField = new AdvancedTextField(model, "StartUpUrl");
        JButton startUpButton = IconFontSwing.buildButton(FontAwesome5.FOLDER_OPEN);
        // The chooser accepts html, jnlp, jar and class files; a null result means nothing was
        // chosen, and the field is left as it is.
        startUpButton.addActionListener((e) -> {
            JFileChooser filechooser = JFileChooserUtils.showFileChooser(model, true, false, new String[]{"html", "jnlp", "jar", "class"}, "Applet File", null);
            if (filechooser != null) {
                startUpUrlField.setText(filechooser.getSelectedFile().getAbsolutePath());
            }
        });
        add(startUpUrlLabel);
        // The field takes the free width between its label and its folder button.
        add(startUpUrlField, "growx");
        add(startUpButton, "wrap");
        
        // The toggle needs no extra reaction to changes, so its listener is empty.
        AbstractButton showQuabelixBookmarksCheckBox = ParamComponentFactory.getYesNoComponent(model,
                "Settings.Bookmarks.ShowQuabelixBookmarks.text", "ShowQuabelixBookmarks", (selection) -> {
        }, true);
        add(showQuabelixBookmarksCheckBox, "span, wrap");

        JLabel bookmarksFileLabel = getLabel("BookmarksFile");
        bookmarksFileField = new AdvancedTextField(model, "BookmarksFile");
        JButton bookmarksFileButton = IconFontSwing.buildButton(FontAwesome5.FOLDER_OPEN);
        bookmarksFileButton.addActionListener((e) -> {
            // Only properties files are offered for the bookmarks file.
            JFileChooser filechooser = JFileChooserUtils.showFileChooser(model, true, false, new String[]{"properties"}, "Bookmarks File", null);
            if (filechooser != null) {
                bookmarksFileField.setText(filechooser.getSelectedFile().getAbsolutePath());
            }
        });
        add(bookmarksFileLabel);
        add(bookmarksFileField, "growx");
        add(bookmarksFileButton, "wrap");
        
        JLabel whitelistUrlPatternLabel = getLabel("WhitelistUrlPattern");
        whitelistUrlPatternField = new AdvancedTextField(model, "WhitelistUrlPattern");
        JLabel blacklistUrlPatternLabel = getLabel("BlacklistUrlPattern");
        blacklistUrlPatternField = new AdvancedTextField(model, "BlacklistUrlPattern");
        add(whitelistUrlPatternLabel);
        // The pattern fields are added without growx, so they keep their preferred width.
        add(whitelistUrlPatternField, "wrap");
        add(blacklistUrlPatternLabel);
        add(blacklistUrlPatternField, "wrap");
    }

}
