/*
 * Builds and shows a popup of bookmarks above the component that fired the action. An optional
 * "AddBookmark" entry comes first, followed by the built-in, file-based and user bookmarks from a
 * BookmarkRegistry. The popup is rebuilt on every call, so newly added bookmarks show up the next
 * time it opens.
 */
package com.quabelix.appletrunner.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.appletrunner.BookmarkRegistry;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.util.NoObfuscation;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

@NoObfuscation
public class ShowBookmarksAction extends DefaultAction {

	public static final String HIDE_ADD_BOOKMARK = "HideAddBookmark";
	/**
	 * Created once per action in the constructor and queried again on every perform.
	 */
	private BookmarkRegistry bookmarkRegistry;

	public ShowBookmarksAction(Model model) {
		this(model, "Bookmarks");
	}

	public ShowBookmarksAction(Model model, String nameKey) {
		super(model, nameKey);
		bookmarkRegistry = new BookmarkRegistry(model);
	}

	@Override
	protected boolean perform(ActionEvent event) throws Exception {
		JPopupMenu jppBookmarks = new JPopupMenu("Bookmarks");
		// Only the action value Boolean.TRUE hides the entry; null or any other value keeps it.
		if (!Boolean.TRUE.equals(getValue(HIDE_ADD_BOOKMARK))) {
			jppBookmarks.add(getModel().getActionContext().getAction("AddBookmark"));
			jppBookmarks.addSeparator();
		}
		// Groups appear in this fixed order with no separators between them.
		addBookmarksToMenu(jppBookmarks, bookmarkRegistry.getBuiltInBookmarks());
		addBookmarksToMenu(jppBookmarks, bookmarkRegistry.getBookmarksFromFile());
		addBookmarksToMenu(jppBookmarks, bookmarkRegistry.getUserBookmarks());

		getModel().getActionContext().repaintIcons(jppBookmarks);
		// A negative y equal to the popup's height places it directly above the source, which must
		// be a JComponent or the cast fails.
		int y = -jppBookmarks.getPreferredSize().height;
		jppBookmarks.show((JComponent) event.getSource(), 0, y);
		return true;
	}

	/**
	 * Lets the action context build a menu for the group, then moves that menu's items into the
	 * target popup. An empty group adds nothing.
	 */
	private void addBookmarksToMenu(JPopupMenu jppBookmarks, Node<Bookmark> newBookmarks) {
		if (newBookmarks.isEmpty()) {
			return;
		}
		Node newBookmarkActions = newBookmarks.transform(this::toAction);
		JPopupMenu bookmarksPopupMenu = getModel().getActionContext()
				.createMenu(newBookmarkActions).getPopupMenu();
		MenuElement[] submenu = bookmarksPopupMenu.getSubElements();
		for (MenuElement menuElement : submenu) {
			jppBookmarks.add((JMenuItem) menuElement);
		}
	}

	/**
	 * Maps each bookmark to the action behind its menu item.
	 */
	protected Action toAction(Bookmark bookmark) {
		return new BookmarkAction(getModel(), bookmark);
	}
}
