/*
 * Asks where to open an applet location and then applies the choice, either as a standalone window
 * or by editing the saved "Panel" layout node. perform builds a MigLayout dialog with three
 * mutually exclusive placement options and a location field, which can be filled from a file
 * chooser or the bookmark list, then waits for confirmation. The window option creates an
 * AppletPanel directly and leaves the stored layout untouched. The other two save the container's
 * layout, modify the "Panel" node, write it back and save the settings. The PanelContainer passed
 * in supplies the selected tab and focused panel indexes.
 */
package com.quabelix.appletrunner.panels.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.actions.QuickAction;
import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.appletrunner.IDEInterface;
import com.quabelix.appletrunner.actions.OpenFileAction;
import com.quabelix.appletrunner.actions.ShowBookmarksAction;
import com.quabelix.appletrunner.panels.PanelContainer;
import com.quabelix.appletrunner.panels.PanelWindow;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ComponentFactory;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import jiconfont.icons.font_awesome.FontAwesome5;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

public final class AddPanelAction extends DefaultAction {

    /**
     * Container whose selected tab and focused panel decide where a new split or tab is inserted.
     */
    private final PanelContainer panelContainer;

    public AddPanelAction(Model model, String name, PanelContainer panelContainer) {
        super(model, name);
        this.panelContainer = panelContainer;
    }

    @Override
    protected boolean perform(final ActionEvent ae) throws IOException {
        JRadioButton jrbSplitHorizontal = new JRadioButton(getText("InSplitHorizontal"));
        JRadioButton jrbNewTab = new JRadioButton(getText("InTab"));
        JTextField jtfTabName = new JTextField(10);
        JRadioButton jrbFrame = new JRadioButton(getText("InWindow"));
        ComponentFactory.createButtonGroup(new JToggleButton[]{jrbSplitHorizontal, jrbNewTab, jrbFrame});
        JLabel locationLabel = new JLabel(getText("Location"));
        AdvancedTextField locationField = new AdvancedTextField(getModel(), "ChoosePanel.Location");
        JButton jbOpen = new JButton(IconFontSwing.buildIcon(FontAwesome5.FOLDER_OPEN));
        jbOpen.addActionListener((event) -> {
            JFileChooser filechooser = JFileChooserUtils.showFileChooser(getModel(), true, false,
                    OpenFileAction.ALLOWED_EXTENSIONS, "Applet files", null);
            // File selected
            if (filechooser != null) {
                locationField.setText(filechooser.getSelectedFile().getAbsolutePath());
            }
        });
        // Each bookmark becomes an action that copies its value into the location field; the list
        // shows the bookmark name, with its raw value as the tooltip.
        ShowBookmarksAction selectBookmarkAction = new ShowBookmarksAction(getModel(), "Bookmarks") {
            @Override
            protected Action toAction(Bookmark bookmark) {
                Action action = new QuickAction("SetBookmarkInField", (ae) -> locationField.setText(bookmark.getValue()));
                action.putValue(Action.NAME, bookmark.getName());
                action.putValue(Action.SHORT_DESCRIPTION, bookmark.getRawValue());
                return action;
            }
        };
        JButton jbBookmarks = new JButton(selectBookmarkAction);
        JPanel jpMain = new JPanel(new MigLayout());
        jpMain.add(jrbSplitHorizontal, "wrap");
        jpMain.add(jrbNewTab, "split 2");
        jpMain.add(jtfTabName, "wrap");
        jpMain.add(jrbFrame, "wrap");
        // The label, field, folder button and bookmarks button share one row, with the field
        // taking the spare width.
        jpMain.add(locationLabel, "split 4");
        jpMain.add(locationField, "growx, pushx");
        jpMain.add(jbOpen);
        jpMain.add(jbBookmarks, "wrap");

        // Cancelling returns false and leaves both the windows and the settings unchanged.
        boolean confirmed = WindowUtils.showDialog(this, jpMain);
        if (confirmed == false) {
            return false;
        }
        IDEInterface ide = ((AppletRunner) getModel().getApp()).getIDEInterface();
        String location = locationField.getText();
        if (jrbFrame.isSelected()) {
            // open the panel in its own window
            AppletPanel appletPanel = new AppletPanel(getModel(), ide, location);
            PanelWindow window = new PanelWindow(appletPanel);
            window.setVisible(true);
        } else {
            // The layout is saved before the "Panel" node is read, so the edits below work on the
            // container's present arrangement.
            panelContainer.saveLayout();
            Node parentNode = getModel().getParamNode("Panel", true);
            int selectedTab = panelContainer.getSelectedTabIndex();
            if (jrbSplitHorizontal.isSelected()) {
                Node tabNode = parentNode.getElements().get(selectedTab);
                // Inserts the location right after the focused panel: with focus on index 1, it
                // goes to index 2 of the selected tab's node.
                tabNode.addElement(location, panelContainer.getFocusedIndex() + 1);
            } else if (jrbNewTab.isSelected()) {
                String tabName = jtfTabName.getText();
                if (tabName.isEmpty()) {
                    tabName = "Tab";
                }
                Node newTab = new Node(tabName);
                newTab.addElement(location);
                // The new tab goes just after the current one and becomes the selected tab; with
                // tab 0 selected it lands at index 1, and "SelectedTab" is set to "1".
                int index = selectedTab + 1;
                parentNode.getElements().add(index, newTab);
                getModel().setParam("SelectedTab", "" + index);
            }
            // Writes the edited node back into the model before the settings are saved.
            getModel().setParamNode(parentNode, true);
            getModel().saveSettings();
        }
        return true;
    }

}
