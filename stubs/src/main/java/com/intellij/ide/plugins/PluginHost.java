// Stand-in for the IntelliJ IDE itself (not the original): an example host doing the IDE's part for one plug-in. It
// reads the plug-in's META-INF/plugin.xml, builds each registered tool window with its factory, shows them in a
// window with the IDE log, and runs the registered actions from the Tools menu.
package com.intellij.ide.plugins;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;

import java.awt.BorderLayout;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginHost {

	private static final Logger LOGGER = Logger.getInstance(PluginHost.class);

	private final Project project = new Project() {
	};
	private final Map<String, AnAction> actions = new LinkedHashMap<>();
	private final JFrame frame = new JFrame("IDE host stand-in");
	private final JTabbedPane toolWindows = new JTabbedPane(JTabbedPane.LEFT);
	private final JTextArea log = new JTextArea(8, 80);

	/**
	 * Loads the plug-in described by pluginXml. Call it on the event dispatch thread.
	 */
	public PluginHost(URL pluginXml) throws Exception {
		logToArea();
		JMenu tools = new JMenu("Tools");
		ClassLoader loader = PluginHost.class.getClassLoader();
		Element root;
		try (InputStream in = pluginXml.openStream()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		frame.setTitle("IDE host stand-in - " + text(root, "name"));
		NodeList extensions = root.getElementsByTagName("extensions");
		for (int i = 0; i < extensions.getLength(); i++) {
			Element extension = (Element) extensions.item(i);
			if ("com.intellij".equals(extension.getAttribute("defaultExtensionNs"))) {
				NodeList windows = extension.getElementsByTagName("toolWindow");
				for (int j = 0; j < windows.getLength(); j++) {
					Element window = (Element) windows.item(j);
					Class<?> factoryClass = loader.loadClass(window.getAttribute("factoryClass"));
					Icon icon = icon(loader, factoryClass, window.getAttribute("icon"));
					ToolWindow toolWindow = ToolWindowManager.getInstance(project).registerToolWindow(window.getAttribute("id"),
							Boolean.parseBoolean(window.getAttribute("canCloseContents")), icon);
					toolWindows.addTab(toolWindow.getId(), icon, toolWindow.getComponent());
					ToolWindowFactory factory = (ToolWindowFactory) factoryClass.getDeclaredConstructor().newInstance();
					factory.createToolWindowContent(project, toolWindow);
				}
			}
		}
		NodeList actionElements = root.getElementsByTagName("action");
		for (int i = 0; i < actionElements.getLength(); i++) {
			Element action = (Element) actionElements.item(i);
			String id = action.getAttribute("id");
			actions.put(id, (AnAction) loader.loadClass(action.getAttribute("class")).getDeclaredConstructor().newInstance());
			JMenuItem item = new JMenuItem(action.getAttribute("text"));
			item.addActionListener(e -> runAction(id));
			tools.add(item);
		}
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(tools);
		frame.setJMenuBar(menuBar);
		log.setEditable(false);
		log.setLineWrap(true);
		frame.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, toolWindows, new JScrollPane(log)), BorderLayout.CENTER);
		((JSplitPane) frame.getContentPane().getComponent(0)).setResizeWeight(0.8);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(1000, 750);
	}

	public static void main(String[] args) {
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
			System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT,%1$tL %4$7s - %3$s - %5$s%6$s%n");
		}
		SwingUtilities.invokeLater(() -> {
			try {
				new PluginHost(PluginHost.class.getClassLoader().getResource("META-INF/plugin.xml")).getFrame().setVisible(true);
			} catch (Exception ex) {
				LOGGER.error("Cannot load the plug-in", ex);
			}
		});
	}

	public Project getProject() {
		return project;
	}

	public JFrame getFrame() {
		return frame;
	}

	/**
	 * Runs the action registered under id, as its menu item does.
	 */
	public void runAction(String id) {
		try {
			actions.get(id).actionPerformed(new AnActionEvent(project));
		} catch (RuntimeException ex) {
			LOGGER.error(ex);
		}
	}

	/**
	 * Every line of the IDE log (java.util.logging) is also shown in the log area.
	 */
	private void logToArea() {
		SimpleFormatter formatter = new SimpleFormatter();
		java.util.logging.Logger.getLogger("").addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				String line = formatter.format(record);
				SwingUtilities.invokeLater(() -> log.append(line));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	/**
	 * An icon is a resource path ("/icons/x.png") or a constant ("AppletRunnerIcons.X" in package icons, or a full
	 * class name).
	 */
	private static Icon icon(ClassLoader loader, Class<?> factoryClass, String icon) throws Exception {
		if (icon.isEmpty()) {
			return null;
		} else if (icon.startsWith("/")) {
			return IconLoader.getIcon(icon, factoryClass);
		}
		String className = icon.substring(0, icon.lastIndexOf('.'));
		Class<?> iconClass;
		try {
			iconClass = loader.loadClass(className);
		} catch (ClassNotFoundException ex) {
			iconClass = loader.loadClass("icons." + className);
		}
		return (Icon) iconClass.getField(icon.substring(icon.lastIndexOf('.') + 1)).get(null);
	}

	private static String text(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
