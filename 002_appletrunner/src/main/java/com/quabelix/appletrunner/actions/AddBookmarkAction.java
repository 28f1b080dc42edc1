/*
 * Asks the user for a bookmark name and location, then appends the pair to the "UserBookmarks"
 * parameter node and saves the settings. Both fields start from the app's current location, and
 * the name is derived from the location by deriveBookmarkName. perform returns true only when a
 * bookmark was stored; cancelling the dialog or leaving the location blank returns false.
 */
package com.quabelix.appletrunner.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public final class AddBookmarkAction extends DefaultAction {

    public AddBookmarkAction(Model model) {
        super(model, "AddBookmark");
    }

    @Override
    protected final boolean perform(ActionEvent event) throws Exception {
        String bookmarkLocation = ((AppletRunner) getModel().getApp()).getCurrentLocation();

        JTextField bookmarkNameTextField = new JTextField(40);
        bookmarkNameTextField.setText(deriveBookmarkName(bookmarkLocation));
        JTextField bookmarkLocationTextField = new JTextField(80);
        bookmarkLocationTextField.setText(bookmarkLocation);
        // The name is refilled only while the name field is blank, so a name the user typed
        // survives later edits to the location.
        TextComponentUtils.link(bookmarkLocationTextField, location -> {
            if (bookmarkNameTextField.getText().isBlank()) {
                bookmarkNameTextField.setText(deriveBookmarkName(location));
            }
        });

        Object[] dialogContents = new Object[] { "Bookmark name:", bookmarkNameTextField,
                "Bookmark location:", bookmarkLocationTextField };
        int userAction = JOptionPane.showConfirmDialog(getModel().getApp().getRootPane(),
                dialogContents, "Add Bookmark", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE);
        if (userAction == JOptionPane.OK_OPTION) {
            String bookmarkName = bookmarkNameTextField.getText().trim();
            bookmarkLocation = bookmarkLocationTextField.getText().trim();
            // A blank location stores nothing, even if a name was typed.
            if (bookmarkLocation.isEmpty()) {
                return false;
            }
            // An empty name falls back to the derived name, which is itself empty when the
            // location has no separator.
            if (bookmarkName.isEmpty()) {
                bookmarkName = deriveBookmarkName(bookmarkLocation);
            }
            Node bookmarksNode = getModel().getParamNode("UserBookmarks", true);
            // Each entry is stored as one "name=location" string.
            bookmarksNode.addElement(bookmarkName + "=" + bookmarkLocation);
            getModel().setParamNode(bookmarksNode, true);
            getModel().saveSettings();
            return true;
        } else {
            return false;
        }
    }

    private static String deriveBookmarkName(String bookmarkLocation) {
        String bookmarkName = "";
        int index = bookmarkLocation.lastIndexOf("/");
        if (index == -1) {
            index = bookmarkLocation.lastIndexOf(File.separator);
        }
        if (index == -1) {
            return bookmarkName;
        }
        // For a trailing separator, the search for the previous one starts at length-2. With no
        // earlier separator, lastIndexOf returns -1, so folderStart is 0; for "games/" the result
        // is "games".
        if (index == bookmarkLocation.length() - 1) {
            // Ends with a separator, get the folder name
            int folderStart = bookmarkLocation.lastIndexOf(bookmarkLocation.charAt(index), bookmarkLocation.length() - 2) + 1;
            bookmarkName = bookmarkLocation.substring(folderStart, index);
        } else {
            // Get the file name
            String fileName = bookmarkLocation.substring(index + 1);
            // Files named "index.*" say nothing useful, so the enclosing folder name is used
            // instead.
            if (fileName.startsWith("index.")) {
                // Use folder name
                int folderStart = bookmarkLocation.lastIndexOf(bookmarkLocation.charAt(index), index - 1) + 1;
                bookmarkName = bookmarkLocation.substring(folderStart, index);
            } else {
                bookmarkName = fileName;
            }
        }
        String lowercaseName = bookmarkName.toLowerCase();
        // The extension test uses a lowercased copy, so "Pong.JAR" matches, while the cut is
        // applied to the original text.
        if (StringUtils.endsWithAny(lowercaseName, new String[] { ".html", ".htm", ".class", ".jar", ".jnlp",
                ".js", ".java", ".app" })) {
            bookmarkName = StringUtils.stringBefore(bookmarkName, ".");
        }
        return bookmarkName;
    }
}
