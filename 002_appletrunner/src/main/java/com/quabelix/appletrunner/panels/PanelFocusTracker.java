/*
 * Follows mouse presses, clicks and focus gains across the whole application to record which
 * AppletPanel was last used. A click on any component is traced up its parents to the enclosing
 * panel, while focus gains count only on a panel itself. The newly chosen panel is flagged
 * focused, the previous one cleared, and a "SelectedPanel" change is fired on the panel's model.
 */
package com.quabelix.appletrunner.panels;

import com.quabelix.appletrunner.AppletPanel;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

public final class PanelFocusTracker implements AWTEventListener {
	private AppletPanel focusedPanel;

	public PanelFocusTracker() {
		Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.FOCUS_EVENT_MASK);
		Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
	}

	@Override
	public final void eventDispatched(AWTEvent event) {
		if (event.getID() == MouseEvent.MOUSE_PRESSED
				|| event.getID() == MouseEvent.MOUSE_CLICKED
				|| event.getID() == FocusEvent.FOCUS_GAINED) {
			Object source = event.getSource();
			
			if (!(source instanceof Component)) {
				return;
			}
			
			// A focus gain only counts when the applet panel itself receives it
			if (event.getID() == FocusEvent.FOCUS_GAINED && !(source instanceof AppletPanel)) {
				return;
			}
			
			updateFocus(source);
		}
	}

	/**
	 * Returns false, changing nothing, when source has no enclosing panel, that panel is already
	 * current, or it is not focusable. The fired event carries the previous panel, which is null
	 * the first time.
	 */
	final boolean updateFocus(final Object source) {
		Component c = (Component) source;
		
		while (c != null && !(c instanceof AppletPanel)) {
			c = c.getParent();
		}
		
		if (c == null || c == focusedPanel || !c.isFocusable()) {
			return false;
		}
		
		if (focusedPanel != null) {
			focusedPanel.setFocused(false);
		}
		
		AppletPanel prevPanel = focusedPanel;
		focusedPanel = (AppletPanel) c;
		focusedPanel.setFocused(true);
		focusedPanel.getModel().getChangeListener().firePropertyChange("SelectedPanel", prevPanel, focusedPanel);
		
		return true;
	}

	final AppletPanel getFocusedPanel() {
		return focusedPanel;
	}
}
