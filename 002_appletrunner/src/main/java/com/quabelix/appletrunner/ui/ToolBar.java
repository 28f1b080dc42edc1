/*
 * Builds the main toolbar: an optional location field, buttons named by a parameter, and the other
 * app actions in a trailing dropdown. initUI first registers every action with the model's action
 * context and then asks that context to place actions by name, so registration must come before
 * placement. A comma-separated "HideToolBarButtons" parameter removes names from both the button
 * list and the dropdown list. Entries of the form "Bookmark:name" become bookmark buttons.
 * setTransferHandler routes drag-and-drop to the Launch button and the location field.
 */
package com.quabelix.appletrunner.ui;

import com.quabelix.actions.QuickAction;
import com.quabelix.appletrunner.BookmarkRegistry;
import com.quabelix.appletrunner.StandaloneIDEInterface;
import com.quabelix.appletrunner.actions.AddBookmarkAction;
import com.quabelix.appletrunner.actions.BookmarkAction;
import com.quabelix.appletrunner.actions.LaunchAction;
import com.quabelix.appletrunner.actions.OpenFileAction;
import com.quabelix.appletrunner.actions.OpenInSystemAction;
import com.quabelix.appletrunner.actions.ScreenshotAction;
import com.quabelix.appletrunner.actions.ShowBookmarksAction;
import com.quabelix.appletrunner.settings.AppletRunnerSettingsPanel;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.ui.ApplicationActions;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.NoObfuscation;
import com.quabelix.util.StringUtils;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;

/**
 * The AppletRunner tool bar includes the Launch and Bookmark
 * button and the URL field.
 *
 */
@NoObfuscation
public class ToolBar extends JToolBar {

    private final Model model;
    /**
     * Null when the location field is hidden; every method that touches it checks for null first.
     */
    private JTextField jtfLocation;
    private BookmarkRegistry bookmarkRegistry;

    public ToolBar(Model model) {
        this.model = model;
        bookmarkRegistry = new BookmarkRegistry(model);
        // Exceptions raised while building the UI are logged and then rethrown, so construction
        // still fails.
        try {
            initUI();
        } catch (Exception e) {
            LogManager.logError(e);
            throw e;
        }
    }

    private void initUI() {
        setRollover(true);
        setOpaque(false);
        // The toolbar can be dragged off only when running outside the IDE plug-in.
        setFloatable(!StandaloneIDEInterface.isPlugIn(model));
        // A layout whose class has this simple name is replaced with a horizontal BoxLayout, which
        // lays the buttons out left to right.
        if (getLayout() != null && getLayout().getClass().getSimpleName().equals("SynthToolBarLayoutManager")) { // NOI18N
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        }

        // The field is hidden only when the app is pro and HideUrlField is true; non-pro apps
        // always get it.
        if (!model.getApp().isPro() || !model.getBoolParam("HideUrlField", false)) {
            jtfLocation = new AdvancedTextField(model, "AppletLocation"); //NOI18N
            add(jtfLocation);
        }
        registerActions();
        String hideButtonsParam = model.getProParamOrDefault("HideToolBarButtons", "");
        List<String> hideButtonsList = StringUtils.toList(hideButtonsParam, ",", true);
        List<String> visibleButtons = getVisibleButtons(hideButtonsList);
        // The visible names go to the action context as an Object array, which it resolves to the
        // actions registered under those names.
        model.getActionContext().addToToolBar(this, false, visibleButtons.toArray(size -> new Object[size]));
        List<Action> extraActions = getExtraActions(hideButtonsList);
        // Two or more extra actions share one dropdown button whose popup opens above it; exactly
        // one is added as a plain button, and none adds nothing.
        if (extraActions.size() > 1) {
            JComponent comp = ComponentFactory.createButtonWithDropdown(extraActions);
            comp.putClientProperty("PopupMenu.displayAbove", Boolean.TRUE);
            model.getActionContext().addToToolBar(this, false, comp);
        } else if (extraActions.size() == 1) {
            model.getActionContext().addToToolBar(this, false, extraActions.get(0));
        }
    }

    private void registerActions() {
        // Defined actions
        ApplicationActions actionFactory = model.getActionContext();
        // Each dialog action is given a lambda that builds its panel; About gets the license-aware
        // panel defined alongside this class.
        actionFactory.getShowDialogAction("Settings", () -> {
            return new AppletRunnerSettingsPanel(model, model.getRscString("Settings.AppletCache.Title"));
        });
        actionFactory.getShowDialogAction("About", () -> {
            return new AppletLicensePanel(model);
        });
        // Register default actions
        actionFactory.registerDefaultActions();

        LaunchAction launchAction = new LaunchAction(model);
        if (jtfLocation != null) {
            // A JTextField fires its action on Enter, so pressing Enter in the location field runs
            // Launch.
            jtfLocation.setAction(launchAction);
        }

        // The actions register themselves when created
        OpenFileAction openFileAction = new OpenFileAction(model);
        ShowBookmarksAction showBookmarksAction = new ShowBookmarksAction(model);
        AddBookmarkAction addBookmarkAction = new AddBookmarkAction(model);
        ScreenshotAction screenshotAction = new ScreenshotAction(model);
        OpenInSystemAction openInSystemAction = new OpenInSystemAction(model);
        // Add registration link
        Runnable runnable = (Runnable) model.getApp().getRootPane().getClientProperty("AppletRunnerRegister");
        if (runnable != null) {
            QuickAction registerAction = new QuickAction(model, "Register", event -> runnable.run());
            actionFactory.addActions(registerAction);
        }
    }

    private List<String> getVisibleButtons(List<String> hideButtonsList) {
        // Example: with the default "Launch, OpenFile, Bookmarks", a hidden location field and
        // "OpenFile" in the hide list, only Bookmarks remains.
        String buttonsParam = model.getProParamOrDefault("ToolBarButtons", "Launch, OpenFile, Bookmarks");
        List<String> visibleList = StringUtils.toList(buttonsParam, ",", true);
        if (jtfLocation == null) {
            visibleList.remove("Launch");
        }
        // removeAll drops every occurrence of each hidden name.
        visibleList.removeAll(hideButtonsList);
        // Bookmark entries must be registered here, before initUI passes the list to addToToolBar,
        // so that their names resolve to actions.
        registerBookmarkButtonActions(visibleList);
        return visibleList;
    }

    private List<Action> getExtraActions(List<String> hideButtonsList) {
        // This order is the order of entries in the dropdown.
        List<String> extraActionsList = StringUtils.toList("Settings", "AddPanel", "RemovePanel", "OpenInSystem",
                "Screenshot", "Homepage", "Help", "ProLink", "Register", "About", "Exit");
        extraActionsList.removeAll(hideButtonsList);
        if (StandaloneIDEInterface.isPlugIn(model)) {
            extraActionsList.remove("Exit");
        }
        // ProLink and Register are dropped together when the app is pro, the link resource is
        // empty, the app comes from a store, or no register Runnable is present.
        if (model.getApp().isPro() || model.getRscString("Action.ProLink.url").isEmpty() || model.getApp().isFromStore()
                || model.getApp().getRootPane().getClientProperty("AppletRunnerRegister") == null) {
            extraActionsList.remove("ProLink");
            extraActionsList.remove("Register");
        }
        // Non-pro apps lose these four actions, whatever the hide list says.
        if (!model.getApp().isPro()) {
            extraActionsList.remove("OpenInSystem");
            extraActionsList.remove("Screenshot");
            extraActionsList.remove("AddPanel");
            extraActionsList.remove("RemovePanel");
        }
        ApplicationActions actionRegistry = model.getActionContext();
        // Each remaining name is mapped to its registered action through getAction; the size
        // checks in initUI count this result.
        List<Action> actions = CollectionUtils.safeConvert(extraActionsList, actionRegistry::getAction);
        return actions;
    }

    /**
     * Register buttons for bookmarks that will be displayed in the toolbar
     *
     * @param visibleList the names of the visible tool bar buttons
     */
    private void registerBookmarkButtonActions(List<String> visibleList) {
        for (String entry : visibleList) {
            // Example: "Bookmark:Demo" looks for bookmarks named exactly "Demo". All three sources
            // are searched, and every match is passed to addAction under the full entry string as
            // key.
            if (entry.startsWith("Bookmark:")) {
                final String bmName = StringUtils.stringAfter(entry, ":");
                Predicate<Bookmark> sameNameFilter = bmk -> bmk.getName().equals(bmName);
                Consumer<Action> addActionConsumer = action -> model.getActionContext().addAction(entry, action);
                bookmarkRegistry.getBuiltInBookmarks().findElement(sameNameFilter).map(this::toAction).ifPresent(addActionConsumer);
                bookmarkRegistry.getUserBookmarks().findElement(sameNameFilter).map(this::toAction).ifPresent(addActionConsumer);
                bookmarkRegistry.getBookmarksFromFile().findElement(sameNameFilter).map(this::toAction).ifPresent(addActionConsumer);
            }
        }
    }

    /**
     * Set the applet URL
     *
     * @param url the URL of the applet
     */
    public void setLocationUrl(String url) {
        if (jtfLocation != null) {
            jtfLocation.setText(url);
        }
    }

    /**
     * Get the applet URL
     *
     * @return the applet URL
     */
    public String getLocationUrl() {
        if (jtfLocation != null) {
            // Surrounding whitespace is trimmed; callers get "" when the field is absent.
            return jtfLocation.getText().trim();
        } else {
            return "";
        }
    }

    /**
     * The new handler goes on each JButton whose action's DEFAULT value is "Launch". The location
     * field gets a handler combining its existing one with the new one, and finally the toolbar
     * itself gets it.
     */
    @Override
    public void setTransferHandler(TransferHandler newHandler) {
        // Launch button
        Stream.of(getComponents())
                .filter(c -> c instanceof JButton)
                .map(c -> (JButton) c)
                .filter(button -> {
                    if (button.getAction() != null && button.getAction().getValue(Action.DEFAULT).equals("Launch")) {
                        return true;
                    }
                    return false;
                })
                .forEach(button -> button.setTransferHandler(newHandler));
        // Location field
        if (jtfLocation != null) {
            TransferHandler combinedHandler = TransferableUtils.combineTransferHandler(jtfLocation.getTransferHandler(),
                    newHandler);
            jtfLocation.setTransferHandler(combinedHandler);
        }
        super.setTransferHandler(newHandler);
    }

    private Action toAction(Bookmark bookmark) {
        // Each call creates a new BookmarkAction, so the same bookmark found in several sources
        // yields separate actions.
        return new BookmarkAction(model, bookmark);
    }
}
