/*
 * Holds the plugin icon, loaded from a classpath resource relative to this interface.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public interface AppletRunnerIcons {
    Icon APPLET_RUNNER_ICON = IconLoader.getIcon("/icons/AppletRunner.png", AppletRunnerIcons.class);
}
