/*
 * Menu action for one Bookmark; when run, it opens the bookmark's value as an applet location in
 * the AppletRunner, or otherwise stores it as the "Location" parameter.
 */
package com.quabelix.appletrunner.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.util.NoObfuscation;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@NoObfuscation
public class BookmarkAction extends DefaultAction {

	private static final String BOOKMARK_KEY = "BookmarkKey";

	public BookmarkAction(Model model, Bookmark newBookmark) {
		super(model, "Bookmark");
		putValue(Action.NAME, newBookmark.getName());
		// Clears the mnemonic, so menu items built from bookmarks carry none.
		putValue(Action.MNEMONIC_KEY, null);
		// The bookmark is kept as an action value, and perform reads it back under the same key.
		putValue(BOOKMARK_KEY, newBookmark);
	}

	@Override
	protected boolean perform(ActionEvent event) throws Exception {
		Bookmark bookmark = (Bookmark) getValue(BOOKMARK_KEY);
		String bookmarkLocation = bookmark.getValue();
		if (getModel().getApp() instanceof AppletRunner) {
			return ((AppletRunner) getModel().getApp()).launchApplet(bookmarkLocation);
		} else {
			getModel().setParam("Location", bookmarkLocation);
			return true;
		}
	}

}
