package com.quabelix.appletrunner;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The applet stub of the runner itself: it has no parameters nor context, its document base is the working
 * directory and its code base the location of the runner classes.
 */
public final class AppletRunnerStub implements AppletStub {

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public URL getDocumentBase() {
		try {
			// The empty path made absolute is the working directory. toURI ends it with a slash
			// when the directory exists.
			return new File("").getAbsoluteFile().toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public URL getCodeBase() {
		// The JAR or classes folder the runner classes were loaded from.
		return AppletRunner.class.getProtectionDomain().getCodeSource().getLocation();
	}

	@Override
	public String getParameter(String name) {
		return null;
	}

	@Override
	public AppletContext getAppletContext() {
		return null;
	}

	@Override
	public void appletResize(int width, int height) {
		// The host decides the size of the runner
	}
}
