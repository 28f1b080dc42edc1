package com.quabelix.appletrunner.applets;

import com.quabelix.util.NoObfuscation;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

/**
 * Hosts a panel, window or root pane produced by a named class inside this applet.
 */
@NoObfuscation
public abstract class EmbeddedApplet extends JApplet {

	protected abstract String getApplicationName();

	public boolean startApplet(String className, String methodName, String... args) {
		try {
			Object panel = createPanel(className, methodName, args);
			if (panel instanceof JComponent) {
				setLayout(new BorderLayout());
				add((JComponent) panel, BorderLayout.CENTER);
			} else if (panel instanceof RootPaneContainer) {
				// A supplied window is hidden and only its root pane contents are shown here.
				hideWindow(panel);
				RootPaneContainer rpc = (RootPaneContainer) panel;
				useRootPane(rpc.getRootPane());
			} else {
				// createPanel guarantees the remaining case is a JRootPane.
				useRootPane((JRootPane) panel);
			}
			revalidate();
			doLayout();
			return true;
		} catch (Exception e) {
			// Any failure is shown in place as a label naming the exception, and false is
			// returned.
			setLayout(new BorderLayout());
			add(new JLabel("Failed to load " + getApplicationName() + " due to " + e.getMessage()
					+ " (" + e.getClass().getName() + ")."), BorderLayout.CENTER);
			return false;
		}
	}

	public Object createPanel(String className, String methodName, String... args) throws Exception {
		Object panel = callMethodWithArgs(className, methodName, args);
		// A null result fails here with a NullPointerException from the message building.
		if (panel instanceof JPanel || panel instanceof JRootPane
				|| panel instanceof RootPaneContainer) {
			return panel;
		} else {
			throw new RuntimeException(
					"Invalid Applet panel, not a JPanel or a JRootPane or a RootPaneContainer: "
							+ panel.getClass().getName());
		}
	}

	/**
	 * Call a public method with variable arguments.
	 * The method can take an array of Strings. If the method is not found, looks for a method
	 * without parameters.
	 * For creating the object, looks for a public constructor with a String array argument, then without argument.
	 * If no object could be created, the method is called on null.
	 * If the method name is blank, the created object is returned.
	 * 
	 * @param className the class to load
	 * @param methodName the method to be called
	 * @param args the method arguments
	 * @return the result of the method call with its arguments
	 * @throws Exception if the class or the method is not found or the call fails
	 */
	public static Object callMethodWithArgs(String className, String methodName, String... args)
			throws Exception {
		Class<?> clazz = Class.forName(className);
		Object object = null;
		try {
			Constructor<?> constructor = clazz.getConstructor(String[].class);
			object = constructor.newInstance(new Object[] { args });
		} catch (NoSuchMethodException e) {
			// If neither constructor works, object stays null and only a static method can then
			// succeed.
			try {
				Constructor<?> constructor = clazz.getConstructor();
				object = constructor.newInstance();
			} catch (Exception ex) {
				// Ignore, no object is created
			}
		}

		// A blank method name returns the created object, possibly null.
		if (StringUtils.isBlank(methodName)) {
			return object;
		}

		Method method;
		try {
			method = clazz.getMethod(methodName, String[].class);
			return method.invoke(object, new Object[] { args });
		} catch (NoSuchMethodException e) {
			// A method taking a String array is preferred; otherwise the no-argument one is tried.
			method = clazz.getMethod(methodName);
			return method.invoke(object);
		}
	}

	/**
	 * Adopts the menu bar, content pane and glass pane; the glass pane is kept when the source has
	 * none.
	 */
	public void useRootPane(JRootPane rootPane) {
		setJMenuBar(rootPane.getJMenuBar());
		setContentPane(rootPane.getContentPane());
		if (rootPane.getGlassPane() != null) {
			setGlassPane(rootPane.getGlassPane());
		}
	}

	private void hideWindow(Object panel) {
		if (!(panel instanceof Window)) {
			return;
		}
		Window wnd = (Window) panel;
		// Disabled and invalidated before hiding so the window does not keep laying out its moved
		// contents.
		if (wnd.isValid()) {
			wnd.setEnabled(false);
			wnd.invalidate();
			if (panel instanceof RootPaneContainer) {
				((RootPaneContainer) panel).getRootPane().revalidate();
			}
		}
		if (wnd.isVisible()) {
			wnd.setVisible(false);
		}
	}

}
