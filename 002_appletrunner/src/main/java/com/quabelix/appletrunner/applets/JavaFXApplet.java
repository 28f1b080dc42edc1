/*
 * Runs a JavaFX Application inside a Swing applet through reflection and shows its scene in a
 * JFXPanel. With no "ApplicationMethod" parameter, start constructs the application, calls init
 * and start on the JavaFX thread, and waits for them to finish. Otherwise it launches the class on
 * a separate thread and polls the named static accessors until the application, its stage and the
 * stage's scene exist. getPanel then moves the scene into a JFXPanel, and stop closes the stage
 * and stops the application. The volatile fields carry state between these threads.
 */
package com.quabelix.appletrunner.applets;

import com.quabelix.io.LogManager;
import com.quabelix.util.NoObfuscation;
import com.quabelix.util.StringUtils;
import com.quabelix.util.UnsafeRunnable;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLabel;

@NoObfuscation
public class JavaFXApplet extends JApplet {

	/**
	 * Applet parameter names read through getParameter.
	 */
	private static final String APPLICATION_CLASS = "ApplicationClass";
	private static final String APPLICATION_METHOD = "ApplicationMethod";
	private static final String APPLICATION_STAGE = "ApplicationStage";
	private static final String ARGS = "Args";
	// Set on the JavaFX or launch thread, polled by start
	private volatile Object application;
	private volatile Object applicationStage;
	private volatile boolean started;
	private volatile boolean stopped;

	@Override
	public String getName() {
		String name = super.getName();
		// Generic names such as "panel3" are replaced by the simple name of the application class,
		// so "a.b.MyApp" gives "MyApp", and a name without dots is returned whole.
		if (StringUtils.isNotBlank(name) && !name.matches("panel[0-9]+")) {
			return name;
		}
		String appName = getParameter(APPLICATION_CLASS);
		return appName.substring(appName.lastIndexOf(".") + 1);
	}

	@Override
	public void start() {
		try {
			String appMethod = getParameter(APPLICATION_METHOD);
			if (StringUtils.isBlank(appMethod)) {
				LogManager.logInfo("Starting " + getName() + "...");
				startApplication();
			} else {
				LogManager.logInfo("Launching " + getName() + "...");
				launchApplication();
			}

			JComponent panel = getPanel();
			setLayout(new BorderLayout());
			add(panel, BorderLayout.CENTER);
		} catch (Exception e) {
			LogManager.logError(e);
			add(new JLabel(e.getClass().getSimpleName() + ": " + e.getMessage()));
		}
	}

	/**
	 * The finally block sets started even when construction, init or start fails, so the wait loop
	 * below can end.
	 */
	private void startApplication() throws Exception {
		String appName = getParameter(APPLICATION_CLASS);
		Class<?> appClazz = Class.forName(appName);
		runLater(() -> {
			try {
				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				application = appClazz.getConstructor().newInstance();
				applicationStage = Class.forName("javafx.stage.Stage").getConstructor()
						.newInstance();
	
				Method initMethod = application.getClass().getMethod("init");
				initMethod.invoke(application);
	
				Method startMethod = application.getClass().getMethod("start",
						applicationStage.getClass());
				startMethod.invoke(application, applicationStage);
	
				LogManager.logInfo("JavaFX Application " + getName() + " started.");
			} finally {
				started = true;
			}
		});
	
		// Wait until the application has started or the applet is stopped
		while (!started && !stopped) {
			// The loop polls every 200 ms with no timeout; only a finished start or a call to stop
			// ends it.
			Thread.sleep(200);
		}
	}

	/**
	 * Application.launch blocks until the application exits, so it runs on its own thread. The
	 * caller then polls the static methods named by "ApplicationMethod" and "ApplicationStage"
	 * until they return non-null.
	 */
	private void launchApplication() throws Exception {
		String appName = getParameter(APPLICATION_CLASS);
		final String appMethodName = getParameter(APPLICATION_METHOD);
		final String appStageMethodName = getParameter(APPLICATION_STAGE);

		Class<?> appClazz = Class.forName(appName);
		// public static void launch(Class<? extends Application> appClass, String[] args)
		final Method launchMethod = appClazz.getMethod("launch", Class.class, String[].class);

		String[] params = StringUtils.toStringArray(getParameter(ARGS), ",");
		Thread launchThread = new Thread(() -> {
			try {
				// Marks the toolkit as started by launch, so later runLater calls use
				// Platform.runLater instead of Platform.startup.
				System.setProperty("javafx.loaded", "true");
				// Else hiding the stage, then closing the panel, ends the platform for the next JavaFX applets
				Class.forName("javafx.application.Platform").getMethod("setImplicitExit", boolean.class).invoke(null, false);
				launchMethod.invoke(null, appClazz, params);
			} catch (Exception e) {
				LogManager.logError(e);
				// Setting stopped ends the polling loops in the calling thread.
				stopped = true;
			} catch (Throwable e) {
				LogManager.logError(new Exception(e));
				stopped = true;
			}
		});
		launchThread.setContextClassLoader(getClass().getClassLoader());
		launchThread.start();
	
		while (application == null && !stopped) {
			application = appClazz.getMethod(appMethodName).invoke(null);
			Thread.sleep(200);
		}
		while (applicationStage == null && !stopped) {
			applicationStage = appClazz.getMethod(appStageMethodName).invoke(null);
			Thread.sleep(200);
		}
		// A launch failure before both objects exist becomes an exception, which start shows as a
		// label.
		if (stopped) {
			throw new IllegalStateException("The application " + appName + " was not launched.");
		}
		Object scene = applicationStage.getClass().getMethod("getScene").invoke(applicationStage);
		// If stopped is set first, this loop ends without a scene, and getPanel fails later.
		while (scene == null && !stopped) {
			scene = applicationStage.getClass().getMethod("getScene").invoke(applicationStage);
			Thread.sleep(200);
		}
	}

	/**
	 * The scene is moved into the panel on the JavaFX thread. The stage is then hidden unless the
	 * "nohide" parameter is exactly "true".
	 */
	private JComponent getPanel() throws Exception {
		Class<?> panelClazz = Class.forName("javafx.embed.swing.JFXPanel");
		final JComponent component = (JComponent) panelClazz.getConstructor().newInstance();
		runLater(() -> {
			Object scene = applicationStage.getClass().getMethod("getScene")
					.invoke(applicationStage);
			if (scene == null) {
				throw new IllegalStateException("No scene was defined in the stage.");
			}
			// public void setScene(Scene newScene)
			component.getClass().getMethod("setScene", Class.forName("javafx.scene.Scene")).invoke(component, scene);
			if (!"true".equals(getParameter("nohide"))) {
				applicationStage.getClass().getMethod("hide").invoke(applicationStage);
			}
		});
		return component;
	}

	@Override
	public void stop() {
		// Set before queueing the close, so the wait loops in startApplication and
		// launchApplication end.
		stopped = true;
		try {
			runLater(() -> {
				// Closing and stopping need both stage and application, which a failed start may lack.
				if (application != null && applicationStage != null) {
					Method closeMethod = applicationStage.getClass().getMethod("close");
					closeMethod.invoke(applicationStage);
					Method stopMethod = application.getClass().getMethod("stop");
					stopMethod.invoke(application);
				}
			});
		} catch (Exception e) {
			LogManager.logError(e);
		}
	}

	/**
	 * Calls Platform.runLater through reflection. The first call, when the "javafx.loaded" system
	 * property is not yet "true", uses Platform.startup instead and turns off implicit exit.
	 * Platform.startup refuses to run once the toolkit is running, so that property must be set by
	 * anything else that starts JavaFX. An InvocationTargetException is unwrapped to its cause,
	 * and a non-Exception throwable is wrapped in an Exception.
	 */
	public static void runLater(UnsafeRunnable runnable) throws Exception {
		// Platform.runLater(() -> {...})
		String methodName = "runLater";
		try {
			Class<?> platformClazz = Class.forName("javafx.application.Platform");
			if (!"true".equals(System.getProperty("javafx.loaded"))) {
				platformClazz.getMethod("setImplicitExit", boolean.class).invoke(null, false);
				methodName = "startup";
				System.setProperty("javafx.loaded", "true");
			}
			platformClazz.getMethod(methodName, Runnable.class).invoke(null, runnable);
		} catch (Throwable e) {
			Throwable ex = e;
			if (e instanceof InvocationTargetException) {
				ex = e.getCause();
			}
			if (ex instanceof Exception) {
				throw (Exception) ex;
			} else {
				throw new Exception(ex);
			}
		}
	}
}
