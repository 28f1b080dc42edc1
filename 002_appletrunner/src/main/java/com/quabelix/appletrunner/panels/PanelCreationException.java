/*
 * Checked exception for a panel or layout branch that could not be built; PanelContainer catches
 * it to drop that entry.
 */
package com.quabelix.appletrunner.panels;

import com.quabelix.util.NoObfuscation;

@NoObfuscation
public class PanelCreationException extends Exception {

	public PanelCreationException() {
	}

	public PanelCreationException(String msg) {
		super(msg);
	}

	public PanelCreationException(String msg, Throwable t) {
		super(msg, t);
	}
}
