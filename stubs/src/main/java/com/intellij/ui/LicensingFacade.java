// Stand-in for the IntelliJ Platform API (not the original): com.intellij.ui.LicensingFacade, the IDE's licensing of
// paid plug-ins, plus the register dialog the IDE shows. This one holds no licence and refuses every request.
package com.intellij.ui;

import com.intellij.openapi.diagnostic.Logger;

import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class LicensingFacade {

	private static final Logger LOGGER = Logger.getInstance(LicensingFacade.class);
	private static final LicensingFacade INSTANCE = new LicensingFacade();

	private LicensingFacade() {
	}

	/**
	 * In the IDE, null until licensing is ready; here always ready.
	 */
	public static LicensingFacade getInstance() {
		return INSTANCE;
	}

	/**
	 * The signed stamp of the licence for productCode, or null when there is none: always null here.
	 */
	public String getConfirmationStamp(String productCode) {
		return null;
	}

	/**
	 * Stands in for the IDE's register dialog: logs the request, shows it (non-modal) when there is a screen, and
	 * refuses it. Call it on the event dispatch thread.
	 *
	 * @return false: no licence is ever granted
	 */
	public boolean requestLicense(String productCode, String message) {
		LOGGER.info("Licence requested for " + productCode + ": " + message + " - refused, this IDE stand-in grants no licences");
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane pane = new JOptionPane(message + "\nThis IDE stand-in grants no licence for " + productCode + ".",
					JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = pane.createDialog("Register " + productCode);
			dialog.setModal(false);
			dialog.setVisible(true);
		}
		return false;
	}
}
