// Stand-in for the maker's shared framework (not the original): font changes of components.
package com.quabelix.ui;

import java.awt.Font;

import javax.swing.JComponent;

/**
 * Font helpers.
 */
public final class FontUtils {

    private FontUtils() {
    }

    /**
     * @param component the component whose font becomes bold
     */
    public static void makeBold(JComponent component) {
        Font font = component.getFont();
        if (font != null) {
            component.setFont(font.deriveFont(font.getStyle() | Font.BOLD));
        }
    }
}
