package com.quabelix.appletrunner.intellij;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.ui.LicensingFacade;

import javax.swing.SwingUtilities;

/**
 * Asks the IDE's licensing whether this paid plug-in is licensed. No key is made for it and no
 * licence stamp passes the check, so the plug-in always runs as the basic version.
 */
public final class CheckLicense {

	final private static Logger LOGGER = Logger.getInstance(CheckLicense.class);
	/** The code this plug-in is sold under. */
	final private static String PRODUCT_CODE = "PAPPLETRUNNER";

	private CheckLicense() {
	}

	/**
	 * Returns false in every case, so callers always get the basic version. The stamp is read only
	 * to log that it was refused.
	 */
	public static boolean isLicensed() {
		LicensingFacade facade = LicensingFacade.getInstance();
		// No facade means the IDE's licensing is not ready (or absent): not licensed.
		if (facade == null) {
			return false;
		}
		String stamp = facade.getConfirmationStamp(PRODUCT_CODE);
		if (stamp != null) {
			// A stamp would have to be verified against the maker's signing certificate, which this
			// project does not have, so none is accepted.
			LOGGER.info("Licence stamp for " + PRODUCT_CODE + " not accepted: it cannot be verified");
		}
		return false;
	}

	/**
	 * Shows the IDE's register dialog with the message, later on the event dispatch thread.
	 */
	public static void requestLicense(String message) {
		// Deferred to the event dispatch thread so the dialog opens there whatever thread calls
		// this. Without a facade the message is only logged.
		SwingUtilities.invokeLater(() -> {
			LicensingFacade facade = LicensingFacade.getInstance();
			if (facade == null) {
				LOGGER.info("Licensing is not available: " + message);
			} else {
				facade.requestLicense(PRODUCT_CODE, message);
			}
		});
	}
}
