/*
 * Serves the split panes and the tabbed pane built by PanelContainer. Each resize of a split pane
 * re-applies the "SplitPos" parameter as its divider position, and each tab switch stores the new
 * index as "SelectedTab" and focuses a panel in that tab.
 */
package com.quabelix.appletrunner.panels;

import com.quabelix.appletrunner.AppletPanel;
import com.quabelix.model.Model;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class SplitPaneListener implements ComponentListener, ChangeListener {
	private Model model;

	private PanelContainer panelContainer;

	public SplitPaneListener(final Model model, final PanelContainer panelContainer) {
		this.model = model;
		this.panelContainer = panelContainer;
	}

	@Override
	public final void componentHidden(final ComponentEvent e) {
	}

	@Override
	public final void componentMoved(final ComponentEvent e) {
	}

	/**
	 * SplitPos above 1 is a pixel offset and up to 1 a proportion: "300" puts the divider at 300
	 * pixels, "0.3" at 30% of the width, and a missing or empty value at half.
	 */
	@Override
	public final void componentResized(final ComponentEvent e) {
		final JSplitPane splitPane = (JSplitPane) e.getComponent();

		final AppletPanel leftPanel = (AppletPanel) splitPane.getLeftComponent();
		final String posString = leftPanel.getModel().getParam("SplitPos");

		double pos = 0.5D;
		if ((posString != null) && (!posString.equals(""))) {
			pos = Double.parseDouble(posString);
		}

		if (pos > 1.0D) {
			splitPane.setDividerLocation((int) pos);
		} else {
			splitPane.setDividerLocation(pos);
		}
	}

	@Override
	public final void componentShown(final ComponentEvent e) {
	}

	@Override
	public final void stateChanged(final ChangeEvent e) {
		// Deferred so the selection has settled; -1 means no tab is selected, and then nothing is
		// stored.
		SwingUtilities.invokeLater(() -> {
			final JTabbedPane pane = (JTabbedPane) e.getSource();

			if (pane.getSelectedIndex() == -1) {
				return;
			}

			this.model.setParam("SelectedTab", pane.getSelectedIndex() + "");
			this.panelContainer.focusTab(pane.getSelectedIndex());
		});
	}
}
