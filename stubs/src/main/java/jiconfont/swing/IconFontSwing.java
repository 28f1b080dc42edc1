// Stand-in for a jiconfont class whose served version (jiconfont-swing) has no buildButton: Swing icons and buttons drawing an icon font glyph.
package jiconfont.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;

import jiconfont.IconCode;
import jiconfont.IconFont;
import jiconfont.icons.font_awesome.FontAwesome;

/**
 * Builds Swing icons from icon codes. The only font available is the Font Awesome font of
 * jiconfont-font_awesome; the glyph is painted in the foreground colour of the component.
 */
public final class IconFontSwing {

    private static Font font;

    private IconFontSwing() {
    }

    /**
     * @param iconCode the icon
     * @return a 16 pixel icon of the glyph
     */
    public static Icon buildIcon(IconCode iconCode) {
        // The size is fixed at 16 pixels here, while the jiconfont-swing buildIcon takes it as an
        // argument.
        return new GlyphIcon(getFont(iconCode).deriveFont(16f), iconCode.getUnicode(), 16);
    }

    /**
     * @param iconCode the icon
     * @return a button showing the 16 pixel icon of the glyph
     */
    public static JButton buildButton(IconCode iconCode) {
        return new JButton(buildIcon(iconCode));
    }

    private static synchronized Font getFont(IconCode iconCode) {
        // This stub needs no register call, unlike jiconfont-swing, which only draws fonts first
        // passed to IconFontSwing.register.
        IconFont iconFont = FontAwesome.getIconFont();
        if (!iconFont.getFontFamily().equals(iconCode.getFontFamily())) {
            return new Font(iconCode.getFontFamily(), Font.PLAIN, 1);
        }
        if (font == null) {
            try (InputStream in = iconFont.getFontInputStream()) {
                font = Font.createFont(Font.TRUETYPE_FONT, in);
            } catch (IOException | FontFormatException e) {
                throw new IllegalStateException("Cannot load the font " + iconFont.getFontFamily(), e);
            }
        }
        return font;
    }

    /**
     * A glyph centred in a square.
     */
    private static final class GlyphIcon implements Icon {

        private final Font glyphFont;
        private final String glyph;
        private final int size;

        GlyphIcon(Font glyphFont, char unicode, int size) {
            this.glyphFont = glyphFont;
            this.glyph = String.valueOf(unicode);
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Color color = c == null ? Color.DARK_GRAY
                    : c.isEnabled() ? c.getForeground() : UIManager.getColor("Label.disabledForeground");
            g2.setColor(color != null ? color : Color.GRAY);
            g2.setFont(glyphFont);
            FontMetrics metrics = g2.getFontMetrics();
            int glyphX = x + (size - metrics.stringWidth(glyph)) / 2;
            int glyphY = y + (size - metrics.getAscent() - metrics.getDescent()) / 2 + metrics.getAscent();
            g2.drawString(glyph, glyphX, glyphY);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }
}
