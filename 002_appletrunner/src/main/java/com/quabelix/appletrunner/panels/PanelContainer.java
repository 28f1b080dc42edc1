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

/**
 * Builds the panel layout from the "Panel" parameter node and rebuilds it whenever that node
 * changes. An empty node gives one blank panel, a node with one entry gives that entry alone, and
 * more entries give one tab each.
 */
public final class PanelContainer
implements
PropertyChangeListener {
	private final Model model;

	private JPanel container;

	private JComponent content;

	private PanelFocusTracker focusTracker;

	private SplitPaneListener tabListener;

	private boolean saving = false;

	public PanelContainer(final Model model, final Node<String> nodes) {
		this.model = model;

		this.focusTracker = new PanelFocusTracker();

		this.tabListener = new SplitPaneListener(model, this);

		final BorderLayout layout = new BorderLayout(0, 0);
		this.container = new JPanel(layout);
		this.content = this.buildComponent(nodes);
		this.container.add((Component) this.content, "Center");

		new AddPanelAction(model, "AddPanel", this);
		new RemovePanelAction(model, this, false);

		// Uses tab 0 when the content is not tabbed.
		this.focusTab(this.getSelectedIndex2());

		// Registered last, so the constructor's own setup does not trigger a rebuild.
		model.getChangeListener().addPropertyChangeListener("Panel", (PropertyChangeListener) this);
	}

	private JComponent buildComponent(final Node<String> node) {
		JComponent component = null;

		if (node.isEmpty()) {
			final IDEInterface ide = ((AppletRunner) this.model.getApp()).getIDEInterface();
			component = new AppletPanel(this.model, ide);
		} else if (node.size() == 1) {
			final Node<String> singleNode = (Node<String>) node.getElements().get(0);

			try {
				component = this.buildAt(singleNode, 0);
			} catch (PanelCreationException e) {
				LogManager.logError(e);

				JOptionPane.showMessageDialog(this.model.getApp().getMainFrame(),
						"Cannot create applet: " + singleNode, "Error", JOptionPane.ERROR_MESSAGE);

				// A single entry that fails is dropped, and the trimmed layout is stored, so it is
				// not retried at the next start.
				node.getElements().remove(0);

				this.model.getSettings().setParamNode((Node) node, true);
			}
		} else {
			component = (JComponent) new JTabbedPane();

			for (int i = 0; i < node.size(); ++i) {
				final Object key = node.getElements().get(i);

				try {
					final Node<String> n = (Node<String>) key;
					((JTabbedPane) component).addTab((String) n.getName(),
							(Component) this.buildAt(n, 0));
				} catch (Exception e2) {
					Exception e = e2;
					LogManager.logError(e);

					node.getElements().remove(key);

					// Steps back because removal shifts the next entry into slot i; without it
					// that entry would be skipped.
					--i;

					this.model.getSettings().setParamNode((Node) node, true);
				}
			}

			// The stored tab index is clamped to the tabs that remain, e.g. a saved 5 with 3 tabs
			// becomes 2. If every tab failed this gives -1.
			int id = this.model.getIntParam("SelectedTab", 0);
			if (id < 0) {
				id = 0;
			}
			if (id > node.size() - 1) {
				id = node.size() - 1;
			}
			((JTabbedPane) component).addChangeListener(this.tabListener);
			((JTabbedPane) component).setSelectedIndex(id);

			final int tabPlacement = this.model.getIntParam("TabPlacement", 0);
			if (tabPlacement > 0) {
				((JTabbedPane) component).setTabPlacement(tabPlacement);
			}
			if (this.model.getBoolParam("ScrollTabLayout")) {
				((JTabbedPane) component).setTabLayoutPolicy(1);
			}

			Node popupNode = new Node("Popup.Tab");

			popupNode.addElement(new RemovePanelAction(this.model, this, true));
			popupNode.addElement(new RenameTabPanelAction(this.model, this));

			new PopupMenu(this.model, (Component) component, popupNode);

			final InputMap imap = component.getInputMap(1);
			imap.put(KeyStroke.getKeyStroke("control shift T"), "navigatePrevious");
			imap.put(KeyStroke.getKeyStroke("control T"), "navigateNext");
		}

		final JComponent cmp = component;
		final PanelContainer res = this;
		final ActionMap amap = cmp.getActionMap();
		// Alt+Left and Alt+Right move focus between panels in the selected tab; these work when
		// focus is anywhere inside the component.
		final QuickAction nextPanel = new QuickAction("nextPanel", e -> res.navigate(true));
		amap.put("previousPanel", new QuickAction("previousPanel", e -> res.navigate(false)));
		amap.put("nextPanel", nextPanel);

		final InputMap imap2 = cmp.getInputMap(1);
		imap2.put(KeyStroke.getKeyStroke("alt LEFT"), "previousPanel");
		imap2.put(KeyStroke.getKeyStroke("alt RIGHT"), "nextPanel");

		return component;
	}

	/**
	 * Builds the entries from index level onwards as a chain of horizontal splits nested to the
	 * right: [a, b, c] gives split(a, split(b, c)). An entry that fails is removed from the node,
	 * and its neighbour takes its place.
	 */
	private JComponent buildAt(final Node<String> node, final int level) throws PanelCreationException {
		final Object obj = node.getElements().get(level);
		if (level == node.size() - 1) {
			if (obj instanceof Node) {
				return this.buildComponent((Node) obj);
			}

			final AppletPanel appPanel = this.createPanel((String) obj);
			appPanel.setOpaque(true);

			return appPanel;
		} else {
			JComponent c1 = null;
			JComponent c2 = null;
			try {
				if (obj instanceof Node) {
					c1 = this.buildComponent((Node) obj);
				} else {
					c1 = this.createPanel((String) obj);
				}
			} catch (PanelCreationException e) {
				LogManager.logError(e);

				node.getElements().remove(level);
			}

			// A failed first entry was removed, so the next one now sits at level
			final int next = (c1 == null) ? level : level + 1;
			try {
				c2 = this.buildAt(node, next);
			} catch (PanelCreationException e) {
				LogManager.logError(e);

				if (next < node.size()) { // Not yet removed by the nested build
					node.getElements().remove(next);
				}
			}

			// Throws only when both sides failed, so a chain with one good panel still builds.
			if ((c1 == null) && (c2 == null)) {
				throw new PanelCreationException("Both panels are null.");
			} else if (c1 == null) {
				return c2;
			} else if (c2 == null) {
				return c1;
			}

			final JSplitPane sp = new JSplitPane(1, c1, c2);
			sp.addComponentListener(this.tabListener);
			return (JComponent) sp;
		}
	}

	/**
	 * Shows the user a dialog before rethrowing. If the exception has no message, the class name
	 * is shown instead.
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
	 * Returns 0 when the content is not a tabbed pane.
	 */
	public final int getSelectedIndex2() {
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
	 * Applies func to every panel under kept, going into tabs and splits. The predicate's result
	 * is ignored here, so all panels are visited.
	 */
	private void forEachPanel(final Predicate<AppletPanel> func, final Component kept) {
		JSplitPane sp = null;

		if (kept instanceof JTabbedPane) {
			final JTabbedPane pane = (JTabbedPane) kept;
			for (int i = 0; i < pane.getTabCount(); ++i) {
				this.forEachPanel(func, pane.getComponentAt(i));
			}
		}

		if (kept instanceof JSplitPane) {
			sp = (JSplitPane) kept;
		}

		if (sp != null) {
			this.findInSplit(sp, func);
		} else if (kept instanceof AppletPanel) {
			func.test((AppletPanel) kept);
		}
	}

	public final AppletPanel focusTab(final int index) {
		final FocusTraverser traverser = new FocusTraverser();
		return this.findPanelInTab(traverser, index);
	}

	/**
	 * Moves focus one panel forward or back within the selected tab. At the first panel going
	 * back, or past the last going forward, focus stays where it is.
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
	 * Runs func over the panels of one tab in left-to-right order and returns the first panel it
	 * accepts, or null. An index out of range gives null only when the content is tabbed.
	 */
	private AppletPanel findPanelInTab(final Predicate<AppletPanel> func, final int index) {
		JSplitPane sp = null;
		Component kept = null;

		if (this.content instanceof JTabbedPane) {
			if (index >= ((JTabbedPane) this.content).getTabCount()) {
				return null;
			}
			if (index < 0) {
				return null;
			}
			kept = ((JTabbedPane) this.content).getComponentAt(index);
			if (kept instanceof JSplitPane) {
				sp = (JSplitPane) kept;
			}
		}

		if (this.content instanceof JSplitPane) {
			sp = (JSplitPane) this.content;
		}

		if (sp != null) {
			return this.findInSplit(sp, func);
		}

		if (kept instanceof AppletPanel) {
			final AppletPanel panel = (AppletPanel) kept;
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
	 * Assumes every left component is an AppletPanel and that nesting only goes down the right
	 * side, which is the shape buildAt produces.
	 */
	private AppletPanel findInSplit(JSplitPane sp, final Predicate<AppletPanel> pr) {
		while (true) {
			final AppletPanel applet = (AppletPanel) sp.getLeftComponent();
			final Component next = sp.getRightComponent();
			if (pr.test(applet)) {
				return applet;
			}

			if (!(next instanceof JSplitPane)) {
				final AppletPanel applet2 = (AppletPanel) next;
				if (pr.test(applet2)) {
					return applet2;
				}
				return null;
			}

			sp = (JSplitPane) next;
		}
	}

	public final AppletPanel getPanelInSelectedTab(final int index) {
		return this.findPanelByIndex(index, this.getSelectedIndex2());
	}

	private AppletPanel findPanelByIndex(final int index, final int tabIndex) {
		return this.findPanelInTab(new IndexMatcher(index), tabIndex);
	}

	public final int getPanelCount() {
		return this.countPanelsInTab(this.getSelectedIndex2());
	}

	private int countPanelsInTab(final int index) {
		final PanelCounter counter = new PanelCounter();
		this.findPanelInTab(counter, index);

		return counter.getCount();
	}

	/**
	 * Equals the number of panels visited before the focused one, or the panel count if none is
	 * focused.
	 */
	public final int getFocusedIndex() {
		final FocusedPanelCounter panelFinder = new FocusedPanelCounter();

		this.findPanelInTab(panelFinder, this.getSelectedIndex2());

		return panelFinder.getCount();
	}

	public final int indexOfPanel(final AppletPanel panel) {
		final PanelIndexFinder finder = new PanelIndexFinder(panel);

		this.findPanelInTab(finder, this.getSelectedIndex2());

		return finder.getIndex();
	}

	public final AppletPanel getFocusedPanel() {
		AppletPanel panel;
		// Falls back to the first panel of the selected tab when no panel has focus yet.
		if ((panel = this.focusTracker.getFocusedPanel()) == null) {
			panel = this.getPanelInSelectedTab(0);
		}
		return panel;
	}

	public final JComponent getRootPanel() {
		return this.container;
	}

	@Override
	public final void propertyChange(final PropertyChangeEvent ev) {
		// Skips rebuilding while saveLayout writes the node, so saving does not tear down the live
		// panels.
		if (this.saving) {
			return;
		}

		PanelContainer res = this;
		final Node layout = res.model.getParamNode("Panel", true);

		res.forEachPanel(new PanelCloser(), res.content);
		res.container.remove(res.content);
		res.content.removeAll();
		res.content = res.buildComponent(layout);
		res.container.add(res.content, "Center");

		// Layout and focus run after the current event, once the new component is in place.
		SwingUtilities.invokeLater(() -> {
			res.container.revalidate();
			res.container.repaint(100L);
			
			res.focusTab(res.getSelectedIndex2());
		});
	}

	/**
	 * Stops listening before the panels are closed, so the save at the end does not trigger a
	 * rebuild.
	 */
	public final void closeAll() {
		this.model.getChangeListener().removePropertyChangeListener(this);
		this.forEachPanel(new PanelCloser(), this.content);
		this.saveLayout();
	}

	public final void saveLayout() {
		// Guards propertyChange while the new node is stored.
		this.saving = true;
		
		Node<String> parentNode = this.model.getParamNode("Panel", true);

		Node<String> dupNode = new Node<String>("Panel");
		this.saveNodes(parentNode, dupNode, 0);
		this.model.setParamNode(dupNode, true);

		this.saving = false;
	}

	/**
	 * Copies the structure, replacing each leaf with the live panel's file location. index is the
	 * tab the panels are looked up in, and leaves whose panel cannot be found are left out.
	 */
	private void saveNodes(final Node<String> parentNode, final Node<String> dupNode, final int index) {
		for (int i = 0; i < parentNode.size(); ++i) {
			final Object obj;
			if ((obj = parentNode.getElements().get(i)) instanceof Node) {
				final Node<String> node = (Node<String>) obj;
				final Node<String> dupChild = new Node<String>((String) node.getName());
				this.saveNodes(node, dupChild, i);
				dupNode.addNode(dupChild);
			} else {
				final AppletPanel panel = this.findPanelByIndex(i, index);
				if (panel == null) {
					continue;
				}
				dupNode.addElement((String) panel.getFileLocation());
			}
		}
	}

	/**
	 * Accepts the first panel that can take focus and focuses it.
	 */
	final class FocusTraverser implements Predicate<AppletPanel> {
		private PanelContainer owner;

		FocusTraverser() {
			this.owner = PanelContainer.this;
		}

		public final boolean tryFocus(final AppletPanel panel) {
			boolean focusTraversable = panel.isFocusTraversable();
			if (focusTraversable) {
				panel.requestFocus();
				this.owner.focusTracker.updateFocus(panel);
			}

			return focusTraversable;
		}

		@Override
		public final boolean test(final AppletPanel a) {
			return this.tryFocus(a);
		}
	}

	/**
	 * Closes every panel. It always returns false, so a search visits them all.
	 */
	static final class PanelCloser implements Predicate<AppletPanel> {
		@Override
		public final boolean test(final AppletPanel a) {
			a.closeAppletSafe();
			return false;
		}
	}

	/**
	 * Counts the panels before the focused one.
	 */
	static final class FocusedPanelCounter implements Predicate<AppletPanel> {
		private int count;

		FocusedPanelCounter() {
			this.count = 0;
		}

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

	/**
	 * Counts the panels before target, matched by identity.
	 */
	final static class PanelIndexFinder implements Predicate<AppletPanel> {
		private int count;

		private AppletPanel target;

		PanelIndexFinder(final AppletPanel target) {
			this.count = 0;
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

	final static class PanelCounter implements Predicate<AppletPanel> {
		private int count;

		PanelCounter() {
			this.count = 0;
		}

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
	 * Accepts the panel at position targetIndex in visiting order.
	 */
	final static class IndexMatcher implements Predicate<AppletPanel> {
		private int targetIndex;

		private int currentIndex;

		IndexMatcher(final int targetIndex) {
			this.currentIndex = 0;
			this.targetIndex = targetIndex;
		}

		@Override
		public final boolean test(final AppletPanel obj) {
			if (this.targetIndex == this.currentIndex) {
				return true;
			}

			++this.currentIndex;
			return false;
		}
	}
}
