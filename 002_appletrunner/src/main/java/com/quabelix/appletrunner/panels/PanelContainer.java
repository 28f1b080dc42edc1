/*
 * Builds and owns the Swing layout of applet panels described by the "Panel" parameter node, and
 * keeps it in step with that parameter. A node with no elements gives one blank panel, one child
 * gives that child's layout, and several children give one tab each. Within a layout, string
 * entries become panels and successive entries nest as right-hand splits. Panels are found by
 * walking the selected tab with a Predicate that stops at the first true result, so stateful
 * predicates can count, match or focus panels in left-to-right order. saveLayout writes the live
 * panels back to the parameter, and propertyChange rebuilds the whole tree when that parameter
 * changes elsewhere.
 */
package com.quabelix.appletrunner.panels;

import com.quabelix.actions.QuickAction;
import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.appletrunner.AppletRunner;
import com.quabelix.appletrunner.IDEInterface;
import com.quabelix.appletrunner.panels.actions.AddPanelAction;
import com.quabelix.appletrunner.panels.actions.RemovePanelAction;
import com.quabelix.appletrunner.panels.actions.RenameTabPanelAction;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.components.PopupMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public final class PanelContainer implements PropertyChangeListener {
	private final Model model;

	private JPanel container;

	/**
	 * Current layout root inside container: a tabbed pane, a split pane or a single AppletPanel,
	 * replaced wholesale on each rebuild.
	 */
	private JComponent content;

	private PanelFocusTracker focusTracker;

	private SplitPaneListener tabListener;

	/**
	 * Set while saveLayout writes the "Panel" parameter so the resulting change event does not
	 * tear down and rebuild the panels being saved.
	 */
	private boolean saving = false;

	public PanelContainer(final Model model, final Node<String> nodes) {
		this.model = model;

		this.focusTracker = new PanelFocusTracker();

		this.tabListener = new SplitPaneListener(model, this);

		this.container = new JPanel(new BorderLayout(0, 0));
		this.content = this.buildComponent(nodes);
		this.container.add(this.content, BorderLayout.CENTER);

		new AddPanelAction(model, "AddPanel", this);
		new RemovePanelAction(model, this, false);

		// Gives focus to the first focus-traversable panel of the restored tab, or of the single
		// layout when there are no tabs.
		this.focusTab(this.getSelectedTabIndex());

		// Registered only after content exists, since propertyChange removes and replaces content.
		model.getChangeListener().addPropertyChangeListener("Panel", this);
	}

	/**
	 * Turns one layout node into a component and binds alt LEFT/alt RIGHT on it to move focus
	 * between panels of the selected tab. Entries that fail to build are dropped from node, and
	 * the shortened node is written back to the settings so the failing applet is not retried on
	 * the next start.
	 */
	private JComponent buildComponent(final Node<String> node) {
		JComponent component = null;

		if (node.isEmpty()) {
			final IDEInterface ide = ((AppletRunner) this.model.getApp()).getIDEInterface();
			component = new AppletPanel(this.model, ide);
		} else if (node.size() == 1) {
			final Node<String> singleNode = node.getElements().get(0);

			try {
				component = this.buildAt(singleNode, 0);
			} catch (PanelCreationException e) {
				LogManager.logError(e);

				JOptionPane.showMessageDialog(this.model.getApp().getMainFrame(),
						"Cannot create applet: " + singleNode, "Error", JOptionPane.ERROR_MESSAGE);

				node.getElements().remove(0);

				this.model.getSettings().setParamNode(node, true);
			}
		} else {
			component = new JTabbedPane();

			for (int i = 0; i < node.size(); ++i) {
				final Object entry = node.getElements().get(i);

				try {
					final Node<String> tabNode = (Node<String>) entry;
					((JTabbedPane) component).addTab(tabNode.getName(), this.buildAt(tabNode, 0));
				} catch (Exception e) {
					LogManager.logError(e);

					// Removing the entry shifts the rest left, so the loop index steps back to
					// build the entry that moved into slot i.
					node.getElements().remove(entry);

					--i;

					this.model.getSettings().setParamNode(node, true);
				}
			}

			// The saved tab index is clamped into range, e.g. 5 with three tabs becomes 2.
			int selectedTab = this.model.getIntParam("SelectedTab", 0);
			if (selectedTab < 0) {
				selectedTab = 0;
			}
			if (selectedTab > node.size() - 1) {
				selectedTab = node.size() - 1;
			}
			((JTabbedPane) component).addChangeListener(this.tabListener);
			((JTabbedPane) component).setSelectedIndex(selectedTab);

			// Zero keeps the default placement; positive values are the Swing placement constants
			// such as TOP or LEFT.
			final int tabPlacement = this.model.getIntParam("TabPlacement", 0);
			if (tabPlacement > 0) {
				((JTabbedPane) component).setTabPlacement(tabPlacement);
			}
			if (this.model.getBoolParam("ScrollTabLayout")) {
				((JTabbedPane) component).setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
			}

			// Popup menu for the tab strip, built from the remove and rename actions.
			Node popupNode = new Node("Popup.Tab");

			popupNode.addElement(new RemovePanelAction(this.model, this, true));
			popupNode.addElement(new RenameTabPanelAction(this.model, this));

			new PopupMenu(this.model, component, popupNode);

			// Ctrl+T and Ctrl+Shift+T reuse the tabbed pane's own navigateNext/navigatePrevious
			// actions to cycle tabs.
			final InputMap tabInputMap = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			tabInputMap.put(KeyStroke.getKeyStroke("control shift T"), "navigatePrevious");
			tabInputMap.put(KeyStroke.getKeyStroke("control T"), "navigateNext");
		}

		final ActionMap actionMap = component.getActionMap();
		actionMap.put("previousPanel", new QuickAction("previousPanel", e -> this.navigate(false)));
		actionMap.put("nextPanel", new QuickAction("nextPanel", e -> this.navigate(true)));

		// Bound on every component this method returns, nested ones included, and active while
		// focus is anywhere inside it.
		final InputMap inputMap = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke("alt LEFT"), "previousPanel");
		inputMap.put(KeyStroke.getKeyStroke("alt RIGHT"), "nextPanel");

		return component;
	}

	/**
	 * Builds the elements of node from position level to the end as a chain of horizontal splits:
	 * ["a", "b", "c"] gives split(a, split(b, c)). The last element stands alone, and a nested
	 * Node element is built as its own layout. A failing element is removed from node and its
	 * neighbour takes its place; PanelCreationException is thrown only when nothing from level
	 * onward could be built.
	 */
	private JComponent buildAt(final Node<String> node, final int level) throws PanelCreationException {
		final Object entry = node.getElements().get(level);
		if (level == node.size() - 1) {
			if (entry instanceof Node) {
				return this.buildComponent((Node) entry);
			}

			final AppletPanel appPanel = this.createPanel((String) entry);
			appPanel.setOpaque(true);

			return appPanel;
		} else {
			JComponent left = null;
			JComponent right = null;
			try {
				if (entry instanceof Node) {
					left = this.buildComponent((Node) entry);
				} else {
					left = this.createPanel((String) entry);
				}
			} catch (PanelCreationException e) {
				LogManager.logError(e);

				node.getElements().remove(level);
			}

			// A failed first entry was removed, so the next one now sits at level
			final int next = (left == null) ? level : level + 1;
			try {
				right = this.buildAt(node, next);
			} catch (PanelCreationException e) {
				LogManager.logError(e);

				if (next < node.size()) { // Not yet removed by the nested build
					node.getElements().remove(next);
				}
			}

			if ((left == null) && (right == null)) {
				throw new PanelCreationException("Both panels are null.");
			} else if (left == null) {
				return right;
			} else if (right == null) {
				return left;
			}

			final JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
			// Lets the split restore its saved divider position each time it is resized.
			sp.addComponentListener(this.tabListener);
			return sp;
		}
	}

	/**
	 * Any failure is logged, shown to the user in a dialog and rethrown as PanelCreationException
	 * so callers can drop the entry. Exceptions with no message are shown by class name.
	 */
	private AppletPanel createPanel(final String url) throws PanelCreationException {
		AppletPanel panel;
		try {
			final IDEInterface ide = ((AppletRunner) this.model.getApp()).getIDEInterface();
			panel = new AppletPanel(this.model, ide, url);
		} catch (Exception e) {
			LogManager.logInfo("Error with " + url);
			LogManager.logError(e);
			String message = e.getMessage();
			if ((message == null) || (message.isEmpty())) {
				message = e.getClass().getSimpleName();
			}
			JOptionPane.showMessageDialog(this.model.getApp().getMainFrame(), message,
					"Panel creation problem", JOptionPane.ERROR_MESSAGE);

			throw new PanelCreationException("Can't create applet with " + url, e);
		}
		return panel;
	}

	/**
	 * Zero when content is not tabbed, so a single layout counts as tab 0; -1 if a tabbed pane has
	 * no selection.
	 */
	public final int getSelectedTabIndex() {
		int idx = 0;
		if (this.content instanceof JTabbedPane) {
			idx = ((JTabbedPane) this.content).getSelectedIndex();
		}
		return idx;
	}

	public final String getSelectedTitle() {
		String title = "";
		if (this.content instanceof JTabbedPane) {
			final int idx = ((JTabbedPane) this.content).getSelectedIndex();
			title = ((JTabbedPane) this.content).getTitleAt(idx);
		}
		return title;
	}

	/**
	 * Empty list when content is not tabbed.
	 */
	public final List<String> getTabTitles() {
		final List<String> titles = new ArrayList<>();
		if (this.content instanceof JTabbedPane) {
			for (int i = 0; i < ((JTabbedPane) this.content).getTabCount(); ++i) {
				titles.add(((JTabbedPane) this.content).getTitleAt(i));
			}
		}
		return titles;
	}

	/**
	 * Applies func to every panel under component, going into tabs and splits. The predicate's
	 * result is ignored here, so all panels are visited.
	 */
	private void forEachPanel(final Predicate<AppletPanel> func, final Component component) {
		JSplitPane sp = null;

		if (component instanceof JTabbedPane) {
			final JTabbedPane pane = (JTabbedPane) component;
			for (int i = 0; i < pane.getTabCount(); ++i) {
				this.forEachPanel(func, pane.getComponentAt(i));
			}
		}

		if (component instanceof JSplitPane) {
			sp = (JSplitPane) component;
		}

		// Panels inside a split go through findInSplit, which stops at the first true result, so
		// only predicates that keep returning false, such as PanelCloser, reach every panel of a
		// split.
		if (sp != null) {
			this.findInSplit(sp, func);
		} else if (component instanceof AppletPanel) {
			func.test((AppletPanel) component);
		}
	}

	/**
	 * Focuses the first focus-traversable panel in the tab at index and returns it, or null if
	 * none accepts focus or index is out of range.
	 */
	public final AppletPanel focusTab(final int index) {
		return this.findPanelInTab(new FocusTraverser(), index);
	}

	/**
	 * Moves focus one panel left or right within the selected tab, taking getFocusedIndex as the
	 * position. At either end no focus is moved and the panel at the current position is returned;
	 * e.g. with the first panel focused, moving back returns panel 0 unchanged.
	 */
	private AppletPanel navigate(final boolean next) {
		final int idx = this.getFocusedIndex();

		if (next && (idx == this.getPanelCount())) {
			return this.getPanelInSelectedTab(idx);
		}

		if (!next && (idx == 0)) {
			return this.getPanelInSelectedTab(idx);
		}

		AppletPanel panel = this.getPanelInSelectedTab(idx + (next ? 1 : -1));
		if (panel != null) {
			new FocusTraverser().tryFocus(panel);
		}

		return panel;
	}

	/**
	 * Visits the panels of the tab at index (ignored when content is not tabbed) in left-to-right
	 * order and returns the first for which func is true, or null. Stateful predicates use the
	 * visit as a counter, so their counts hold even when null comes back.
	 */
	private AppletPanel findPanelInTab(final Predicate<AppletPanel> func, final int index) {
		JSplitPane sp = null;
		Component tab = null;

		if (this.content instanceof JTabbedPane) {
			if (index >= ((JTabbedPane) this.content).getTabCount()) {
				return null;
			}
			if (index < 0) {
				return null;
			}
			tab = ((JTabbedPane) this.content).getComponentAt(index);
			if (tab instanceof JSplitPane) {
				sp = (JSplitPane) tab;
			}
		}

		if (this.content instanceof JSplitPane) {
			sp = (JSplitPane) this.content;
		}

		if (sp != null) {
			return this.findInSplit(sp, func);
		}

		if (tab instanceof AppletPanel) {
			final AppletPanel panel = (AppletPanel) tab;
			if (func.test(panel)) {
				return panel;
			}
			return null;
		}

		if (this.content instanceof AppletPanel) {
			final AppletPanel panel = (AppletPanel) this.content;
			if (func.test(panel)) {
				return panel;
			}
		}

		return null;
	}

	/**
	 * Follows the chain built by buildAt: each split holds a panel on the left and either the next
	 * split or the last panel on the right, so split(a, split(b, c)) is tested a, b, c.
	 */
	private AppletPanel findInSplit(JSplitPane sp, final Predicate<AppletPanel> func) {
		while (true) {
			final AppletPanel panel = (AppletPanel) sp.getLeftComponent();
			final Component next = sp.getRightComponent();
			if (func.test(panel)) {
				return panel;
			}

			if (!(next instanceof JSplitPane)) {
				final AppletPanel lastPanel = (AppletPanel) next;
				if (func.test(lastPanel)) {
					return lastPanel;
				}
				return null;
			}

			sp = (JSplitPane) next;
		}
	}

	/**
	 * Zero-based position within the selected tab; null past the last panel.
	 */
	public final AppletPanel getPanelInSelectedTab(final int index) {
		return this.findPanelByIndex(index, this.getSelectedTabIndex());
	}

	private AppletPanel findPanelByIndex(final int index, final int tabIndex) {
		return this.findPanelInTab(new IndexMatcher(index), tabIndex);
	}

	public final int getPanelCount() {
		return this.countPanelsInTab(this.getSelectedTabIndex());
	}

	private int countPanelsInTab(final int index) {
		final PanelCounter counter = new PanelCounter();
		this.findPanelInTab(counter, index);

		return counter.getCount();
	}

	/**
	 * Number of panels before the focused one in the selected tab: with a, b, c and b focused it
	 * is 1. When no panel reports focus it equals getPanelCount.
	 */
	public final int getFocusedIndex() {
		final FocusedPanelCounter panelFinder = new FocusedPanelCounter();

		this.findPanelInTab(panelFinder, this.getSelectedTabIndex());

		return panelFinder.getCount();
	}

	/**
	 * Same counting as getFocusedIndex but matched by identity; a panel not in the selected tab
	 * yields the panel count.
	 */
	public final int indexOfPanel(final AppletPanel panel) {
		final PanelIndexFinder finder = new PanelIndexFinder(panel);

		this.findPanelInTab(finder, this.getSelectedTabIndex());

		return finder.getIndex();
	}

	/**
	 * Falls back to the first panel of the selected tab until the tracker has recorded one.
	 */
	public final AppletPanel getFocusedPanel() {
		AppletPanel panel = this.focusTracker.getFocusedPanel();
		if (panel == null) {

			panel = this.getPanelInSelectedTab(0);
		}
		return panel;
	}

	public final JComponent getRootPanel() {
		return this.container;
	}

	/**
	 * Rebuilds the whole layout from the "Panel" parameter: every existing panel's applet is
	 * closed before the old tree is detached, then a new tree is built. Revalidation and the
	 * refocus are queued on the event thread so they run after this change has been fully applied.
	 */
	@Override
	public final void propertyChange(final PropertyChangeEvent ev) {
		if (this.saving) {
			return;
		}

		final Node<String> layout = this.model.getParamNode("Panel", true);

		this.forEachPanel(new PanelCloser(), this.content);
		this.container.remove(this.content);
		this.content.removeAll();
		this.content = this.buildComponent(layout);
		this.container.add(this.content, BorderLayout.CENTER);

		SwingUtilities.invokeLater(() -> {
			this.container.revalidate();
			this.container.repaint(100L);
			
			this.focusTab(this.getSelectedTabIndex());
		});
	}

	/**
	 * Stops listening first so later "Panel" changes no longer rebuild, closes every applet and
	 * then saves, which still reads each panel's file location from the tree.
	 */
	public final void closeAll() {
		this.model.getChangeListener().removePropertyChangeListener(this);
		this.forEachPanel(new PanelCloser(), this.content);
		this.saveLayout();
	}

	/**
	 * Writes a copy of the stored layout back, with each string entry replaced by the live panel's
	 * file location at that position; positions with no panel are dropped.
	 */
	public final void saveLayout() {
		this.saving = true;
		
		Node<String> parentNode = this.model.getParamNode("Panel", true);

		Node<String> dupNode = new Node<String>("Panel");
		this.saveNodes(parentNode, dupNode, 0);
		this.model.setParamNode(dupNode, true);

		this.saving = false;
	}

	/**
	 * index is the tab that the string entries of parentNode map to; a child node at position i is
	 * saved against tab i, so entry j of top-level tab k resolves to panel j of tab k, and
	 * top-level strings use tab 0.
	 */
	private void saveNodes(final Node<String> parentNode, final Node<String> dupNode, final int index) {
		for (int i = 0; i < parentNode.size(); ++i) {
			final Object entry = parentNode.getElements().get(i);
			if (entry instanceof Node) {
				final Node<String> node = (Node<String>) entry;
				final Node<String> dupChild = new Node<String>(node.getName());
				this.saveNodes(node, dupChild, i);
				dupNode.addNode(dupChild);
			} else {
				final AppletPanel panel = this.findPanelByIndex(i, index);
				if (panel == null) {
					continue;
				}
				dupNode.addElement(panel.getFileLocation());
			}
		}
	}

	/**
	 * Focuses the first panel able to take keyboard focus and stops the search there, also
	 * recording it in the tracker without waiting for the focus event.
	 */
	final class FocusTraverser implements Predicate<AppletPanel> {
		public final boolean tryFocus(final AppletPanel panel) {
			boolean focusTraversable = panel.isFocusTraversable();
			if (focusTraversable) {
				panel.requestFocus();
				focusTracker.updateFocus(panel);
			}

			return focusTraversable;
		}

		@Override
		public final boolean test(final AppletPanel a) {
			return this.tryFocus(a);
		}
	}

	/**
	 * Closes each applet and always returns false so traversal continues to the next panel.
	 */
	static final class PanelCloser implements Predicate<AppletPanel> {
		@Override
		public final boolean test(final AppletPanel a) {
			a.closeAppletSafe();
			return false;
		}
	}

	/**
	 * Counts panels visited before the first one flagged as focused, then stops the search.
	 */
	static final class FocusedPanelCounter implements Predicate<AppletPanel> {
		private int count;

		public final int getCount() {
			return this.count;
		}

		@Override
		public final boolean test(final AppletPanel value) {
			if (value.isFocused()) {
				return true;
			}
			++this.count;
			return false;
		}
	}

	final static class PanelIndexFinder implements Predicate<AppletPanel> {
		private int count;

		private AppletPanel target;

		PanelIndexFinder(final AppletPanel target) {
			this.target = target;
		}

		public final int getIndex() {
			return this.count;
		}

		@Override
		public final boolean test(final AppletPanel a) {
			if (this.target == a) {
				return true;
			}
			++this.count;
			return false;
		}
	}

	/**
	 * Never matches, so it counts every panel in the tab.
	 */
	final static class PanelCounter implements Predicate<AppletPanel> {
		private int count;

		public final int getCount() {
			return this.count;
		}

		@Override
		public final boolean test(final AppletPanel a) {
			++this.count;
			return false;
		}
	}

	/**
	 * Matches the panel at zero-based targetIndex in visit order.
	 */
	final static class IndexMatcher implements Predicate<AppletPanel> {
		private int targetIndex;

		private int currentIndex;

		IndexMatcher(final int targetIndex) {
			this.targetIndex = targetIndex;
		}

		@Override
		public final boolean test(final AppletPanel a) {

			if (this.targetIndex == this.currentIndex) {
				return true;
			}

			++this.currentIndex;
			return false;
		}
	}
}
