/*
 * Shows a JavaFX Scene in a Swing applet. start adds a JFXPanel, then queues a task on the JavaFX
 * thread that builds the scene with EmbeddedApplet.callMethodWithArgs and sets it on the panel.
 * The "SceneClass", "SceneMethod" and comma-separated "Args" parameters pick the class, factory
 * method and arguments.
 */
package com.quabelix.appletrunner.applets;

import com.quabelix.appletrunner.util.PlaceholderExpander;
import com.quabelix.io.LogManager;
import com.quabelix.util.NoObfuscation;
import com.quabelix.util.StringUtils;
import com.quabelix.util.UnsafeRunnable;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLabel;

@NoObfuscation
public class SceneApplet extends JApplet {

	private static final String SCENE_CLASS = "SceneClass";
	private static final String SCENE_METHOD = "SceneMethod";
	private static final String ARGS = "Args";

	@Override
	public String getName() {
		String name = super.getName();
		// Generic names like "panel2" fall back to the simple name of the scene class.
		if (StringUtils.isNotBlank(name) && !name.matches("panel[0-9]+")) {
			return name;
		}
		String sceneClass = getParameter(SCENE_CLASS);
		return sceneClass.substring(sceneClass.lastIndexOf(".") + 1);
	}

	@Override
	public void start() {
		try {
			LogManager.logInfo("Starting scene " + getName() + "...");

			// The panel is added right away, and its scene is filled in later on the JavaFX
			// thread.
			JComponent jfxPanel = createJFXPanel();
			setLayout(new BorderLayout());
			add(jfxPanel, BorderLayout.CENTER);

			initScene(jfxPanel);
		} catch (Exception e) {
			LogManager.logError(e);
			add(new JLabel(e.getClass().getSimpleName() + ": " + e.getMessage()));
		}
	}

	/**
	 * Constructing a JFXPanel starts the JavaFX toolkit. Setting "javafx.loaded" afterwards makes
	 * JavaFXApplet.runLater call Platform.runLater rather than Platform.startup, and turning off
	 * implicit exit keeps the platform running for later applets.
	 */
	private static JComponent createJFXPanel() throws Exception {
		// JavaFX classes are accessed through reflection
		Class<?> panelClazz = Class.forName("javafx.embed.swing.JFXPanel");
		JComponent component = (JComponent) panelClazz.getConstructor().newInstance();
		Class.forName("javafx.application.Platform").getMethod("setImplicitExit", boolean.class)
				.invoke(null, Boolean.FALSE);
		System.setProperty("javafx.loaded", "true");
		return component;
	}

	/**
	 * The scene object comes from calling SceneMethod on a SceneClass instance (or on null if none
	 * could be built). With a blank SceneMethod, the created instance itself is passed to
	 * setScene, so it must then be a Scene.
	 */
	private void initScene(JComponent jfxPanel) throws Exception {
		final String sceneClass = getParameter(SCENE_CLASS);
		final String sceneMethod = getParameter(SCENE_METHOD);
		final String[] args = StringUtils.toStringArray(getParameter(ARGS), ",");
		UnsafeRunnable runnable = () -> {
			Object scene = EmbeddedApplet.callMethodWithArgs(sceneClass, sceneMethod, args);
			jfxPanel.getClass().getMethod("setScene", Class.forName("javafx.scene.Scene")).invoke(jfxPanel, scene);
		};
		PlaceholderExpander.logDebug(this, () -> "Creating scene from " + sceneClass + "." + sceneMethod);
		JavaFXApplet.runLater(runnable);
	}

}
