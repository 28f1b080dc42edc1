/*
 * Supplies bookmarks from three sources (a built-in resource, the model's UserBookmarks parameter
 * and an optional properties file) and answers whether a URL matches any of them. Each source is
 * read as a node tree of raw strings, and parseBookmark turns each one into a Bookmark. Built-in
 * bookmarks are kept in a static cache shared by every instance once they load and pass the
 * checks. In the basic version, the loaded list must hold at least 200 entries, each matching one
 * of a fixed set of URL patterns.
 */
package com.quabelix.appletrunner;

import com.quabelix.io.LogManager;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.model.VectorProperties;
import com.quabelix.util.StringUtils;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

public final class BookmarkRegistry {

	/**
	 * Null until the built-in list first loads and passes the checks; it is reset to null when
	 * those checks fail.
	 */
	private static Node<Bookmark> cachedBookmarks;

	private final Model model;

	public BookmarkRegistry(Model model) {
		this.model = model;
	}

	/**
	 * Returns the entire list of built-in bookmarks.
	 * @return Entire list of bookmars
	 */
	public final Node<Bookmark> getBuiltInBookmarks() {
		// Pro users can hide the built-in list; the empty root returned here is never cached, so
		// turning the parameter back on takes effect on the next call.
		if (model.getApp().isPro() && !model.getBoolParam("ShowQuabelixBookmarks", true)) {
			return new Node<>("Quabelix");
		}
		if (cachedBookmarks != null) {
			return cachedBookmarks;
		}
		VectorProperties propertiesList = new VectorProperties();
		try {
			propertiesList.load(AppletRunner.class.getResource("resources/QuabelixBookmarks.properties"));
			cachedBookmarks = propertiesList.getParamNode("Quabelix", true).transform(this::parseBookmark);
			// Check file has not been modified in the basic version
			if (!model.getApp().isPro()) {
				AtomicInteger counter = new AtomicInteger();
				cachedBookmarks.forEachElement(b -> counter.incrementAndGet());
				Optional<Bookmark> errorBookmark = cachedBookmarks.findElement(b -> {
					String value = b.getRawValue();
					return !(value.matches("https://[a-z-]+\\.vendor\\.example/.*")
							|| value.matches("https://www\\.(product-one|product-two)\\.example/.*")
							|| value.matches("https://www\\.product-three\\.example/.*")
							|| value.matches("\\$PLUG_IN/.*")
							|| value.matches("file://\\$Embedded\\..*"));
				});
				// A short list or any value outside the allowed patterns clears the cache first,
				// so every later call loads and checks the resource again.
				if (counter.get() < 200 || errorBookmark.isPresent()) {
					cachedBookmarks = null;
					throw new IllegalStateException("QuabelixBookmarks.properties has been edited, please re-install "
							+ "the application or contact support@vendor.example.");
				}
			}
			return cachedBookmarks;
		} catch (Exception e) {
			LogManager.logError(e);
			throw new IllegalStateException("Failed to read QuabelixBookmarks.properties");
		}
	}

	/**
	 * Returns the user bookmarks.
	 * @return List of user bookmars
	 */
	public final Node<Bookmark> getUserBookmarks() {
		return model.getParamNode("UserBookmarks", true).transform(this::parseBookmark);
	}

	/**
	 * Returns the bookmarks from the file defined by the BookmarksFile parameter.
	 * @return List of bookmars
	 */
	public final Node<Bookmark> getBookmarksFromFile() {
		if (!model.getApp().isPro()) {
			return new Node<>("Bookmarks");
		}
		String filePath = model.getParam("BookmarksFile");
		// A blank path or a missing file gives an empty root rather than an error.
		if (model.getApp().isPro() && !filePath.isEmpty() && new File(filePath).exists()) {
			return loadBookmarksFile(filePath);
		} else {
			return new Node<>("Bookmarks");
		}
	}

	private Node<Bookmark> loadBookmarksFile(String filePath) {
		VectorProperties propertiesList = new VectorProperties();
		try {
			propertiesList.load(new File(filePath));
			return propertiesList.getParamNode("Bookmarks", true).transform(this::parseBookmark);
		} catch (Exception e) {
			LogManager.logError(e);
			return new Node<>("Bookmarks");
		}
	}

	private Bookmark parseBookmark(String bookmark) {
		String name = StringUtils.stringBefore(bookmark, "=");
		String value = StringUtils.stringAfter(bookmark, "=", true);
		return new Bookmark(name, value);
	}

	/**
	 * Is there a bookmark for this URL?
	 * @param url URL to check
	 * @return true if the URL is in the built-in, user or file bookmarks
	 */
	public final boolean isBookmarked(String url) {
		// Only the given URL is trimmed, and case is ignored. Built-in bookmarks are searched
		// first, so an exception from loading them propagates before the user and file sources are
		// tried.
		Predicate<Bookmark> check = b -> b.getRawValue().equalsIgnoreCase(url.trim());
		Optional<Bookmark> builtInMatch = getBuiltInBookmarks().findElement(check);
		if (builtInMatch.isPresent()) {
			return true;
		}
		Optional<Bookmark> userMatch = getUserBookmarks().findElement(check);
		if (userMatch.isPresent()) {
			return true;
		}
		Optional<Bookmark> fileMatch = getBookmarksFromFile().findElement(check);
		return fileMatch.isPresent();
	}

}
