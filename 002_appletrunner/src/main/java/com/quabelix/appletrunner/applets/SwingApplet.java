package com.quabelix.appletrunner.applets;

import com.quabelix.util.NoObfuscation;
import com.quabelix.util.StringUtils;

/**
 * Applet class used to call a method of a Swing class in an application.
 */
@NoObfuscation
public class SwingApplet extends EmbeddedApplet {

    private static final String SWING_CLASS = "SwingClass";
    private static final String SWING_METHOD = "SwingMethod";
    private static final String ARGS = "Args";

    @Override
    protected String getApplicationName() {
        // The component name is used as the application name unless it is blank or a generated
        // default such as "panel3"; otherwise the simple name of the Swing class is used.
        String panelName = getName(), className;
        if (StringUtils.isNotBlank(panelName) && !panelName.matches("panel[0-9]+")) {
            return panelName;
        }

        className = getParameter(SWING_CLASS);
        // For "a.b.MyApp" this gives "MyApp"; a name without a dot is returned whole because
        // lastIndexOf gives -1.
        return className.substring(className.lastIndexOf(".") + 1);
    }

    /**
     * Creates and shows the Swing main frame based on the SwingApplet parameters
     * (Swing class, method and comma separated arguments).
     */
    @Override
    public void start() {
        // Args is split on commas, so a single argument cannot itself contain a comma.
        startApplet(getParameter(SWING_CLASS), getParameter(SWING_METHOD), StringUtils.toStringArray(getParameter(ARGS), ","));
    }
}
