package com.quabelix.appletrunner;

import com.quabelix.io.LogManager;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.util.StringUtils;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * The applet stub and context of an applet loaded in a panel, as the browser was for applets.
 */
public final class AppletStubImpl implements AppletStub, AppletContext {

	private final AppletPanel panel;
	/**
	 * Browsers read the parameter names ignoring the case.
	 */
	private final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, InputStream> streams = new HashMap<>();
	private final List<Image> images = new ArrayList<>();
	private final List<AudioClip> audioClips = new ArrayList<>();

	public AppletStubImpl(AppletPanel panel) {
		this.panel = panel;
	}

	public void addParams(Map<String, String> newParams) {
		params.putAll(newParams);
	}

	// AppletStub

	@Override
	public boolean isActive() {
		return panel.getApplet() != null;
	}

	@Override
	public URL getDocumentBase() {
		return panel.getAppletParams().getDocumentBase();
	}

	@Override
	public URL getCodeBase() {
		return panel.getAppletParams().getCodeBaseUrl();
	}

	@Override
	public String getParameter(String name) {
		return params.get(name);
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
		panel.setPreferredSize(new Dimension(width, height));
		panel.revalidate();
	}

	// AppletContext

	@Override
	public synchronized AudioClip getAudioClip(URL url) {
		// Each clip is kept so that releaseResources can stop it.
		AudioClip audioClip = Applet.newAudioClip(url);
		audioClips.add(audioClip);
		return audioClip;
	}

	@Override
	public synchronized Image getImage(URL url) {
		// Each image is kept so that releaseResources can flush it.
		Image image = Toolkit.getDefaultToolkit().createImage(url);
		images.add(image);
		return image;
	}

	/**
	 * @return the applet of the panel when its name is the given one
	 */
	@Override
	public Applet getApplet(String name) {
		Applet applet = panel.getApplet();
		// Only the panel's own applet can match, by its name parameter ignoring case. A null or
		// other name gives null.
		return applet != null && name != null && name.equalsIgnoreCase(params.get("name")) ? applet : null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		Applet applet = panel.getApplet();
		return Collections.enumeration(applet == null ? List.of() : List.of(applet));
	}

	@Override
	public void showDocument(URL url) {
		showDocument(url, null);
	}

	/**
	 * Opens an http page with a target in the browser, and any other location in the panel of the applet.
	 */
	@Override
	public void showDocument(URL url, String target) {
		String location = url.toString();
		// A null or _self target, or a location that is not http, replaces the applet of this
		// panel on the event dispatch thread.
		if (target != null && !"_self".equals(target) && AppletParams.isHttpUrl(location)) {
			DesktopUtils.browse(location);
		} else {
			SwingUtilities.invokeLater(() -> {
				panel.startApplet(location);
				if (panel.isFocused()) {
					panel.setFocused(true); // Shows the new location in the location field
				}
			});
		}
	}

	@Override
	public void showStatus(String status) {
		if (StringUtils.isNotBlank(status)) {
			panel.getIDEInterface().log(status);
		}
	}

	@Override
	public synchronized void setStream(String key, InputStream stream) throws IOException {
		// A null stream removes the key. The replaced stream is closed unless it is the same
		// object, so setting the same stream again leaves it open.
		InputStream previous = stream == null ? streams.remove(key) : streams.put(key, stream);
		if (previous != null && previous != stream) {
			previous.close();
		}
	}

	@Override
	public synchronized InputStream getStream(String key) {
		return streams.get(key);
	}

	@Override
	public synchronized Iterator<String> getStreamKeys() {
		// Iterates over a copy, so a later setStream does not disturb a caller's iteration.
		return new ArrayList<>(streams.keySet()).iterator();
	}

	/**
	 * Stops the audio clips, flushes the images and closes the streams handed to the applet.
	 */
	public synchronized void releaseResources() {
		audioClips.forEach(AudioClip::stop);
		audioClips.clear();
		images.forEach(Image::flush);
		images.clear();
		// A stream that fails to close is logged, and the rest are still closed.
		for (InputStream stream : streams.values()) {
			try {
				stream.close();
			} catch (IOException ex) {
				LogManager.logError(ex);
			}
		}
		streams.clear();
	}
}
