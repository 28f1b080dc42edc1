// Stand-in for the maker's shared framework (not the original): shows file choosers that remember the last folder.
package com.quabelix.io;

import com.quabelix.model.Model;

import java.awt.Component;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser helpers. The folder of the last approved choice is kept in the
 * {@value #LAST_FOLDER_PARAM} parameter of the model and is where the next chooser opens.
 */
public final class JFileChooserUtils {

    /**
     * Parameter holding the folder the last chooser was approved in.
     */
    public static final String LAST_FOLDER_PARAM = "FileChooser.LastFolder";

    private JFileChooserUtils() {
    }

    /**
     * Shows a modal file chooser.
     * @param model the model, for the last folder and the default parent component
     * @param open <code>true</code> for an Open dialog, <code>false</code> for a Save dialog
     * @param directories <code>true</code> to choose folders only, <code>false</code> for files
     * @param extensions the file extensions offered (without "."), none means all files
     * @param description the description of the extensions filter
     * @param parent the component the dialog is placed on, null for the application interface
     * @return the chooser, with the selected file, if the user approved; null if cancelled
     */
    public static JFileChooser showFileChooser(Model model, boolean open, boolean directories,
            String[] extensions, String description, Component parent) {
        return showFileChooser(model, open, directories, extensions, description, parent, null);
    }

    /**
     * Creates a button that lets the user choose a file (or a folder when no extension is given)
     * and puts its absolute path in a text field.
     * @param model the model
     * @param field the text field to fill; its current path is where the chooser starts
     * @param extensions the file extensions offered (without "."), none to choose a folder
     * @param title the title of the chooser dialog and the button tool tip
     * @return the new button
     */
    public static JButton selectFileButton(Model model, JTextField field, String[] extensions, String title) {
        JButton button = new JButton("...");
        button.setToolTipText(title);
        button.addActionListener(event -> {
            File current = field.getText().isBlank() ? null : new File(field.getText().trim());
            JFileChooser chooser = showFileChooser(model, true, extensions.length == 0, extensions, title,
                    button, current);
            if (chooser != null) {
                field.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        return button;
    }

    private static JFileChooser showFileChooser(Model model, boolean open, boolean directories,
            String[] extensions, String description, Component parent, File current) {
        String lastFolder = model.getParam(LAST_FOLDER_PARAM);
        JFileChooser chooser = new JFileChooser(lastFolder.isEmpty() ? null : new File(lastFolder));
        if (current != null && current.exists()) {
            chooser.setSelectedFile(current);
        }
        if (directories) {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle(description);
        } else {
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (extensions != null && extensions.length > 0) {
                chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
            }
        }
        Component dialogParent = parent;
        if (dialogParent == null && model.getApp() != null) {
            dialogParent = model.getApp().getUserInterface();
        }
        int answer = open ? chooser.showOpenDialog(dialogParent) : chooser.showSaveDialog(dialogParent);
        if (answer != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return null;
        }
        File folder = chooser.getCurrentDirectory();
        if (folder != null) {
            model.setParam(LAST_FOLDER_PARAM, folder.getAbsolutePath());
        }
        return chooser;
    }
}
