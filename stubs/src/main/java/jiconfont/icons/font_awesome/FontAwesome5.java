// Stand-in for a jiconfont class that no served jiconfont has: the Font Awesome 5 icon names used here, drawn with the served Font Awesome 4.7 font.
package jiconfont.icons.font_awesome;

import jiconfont.IconCode;

/**
 * Font Awesome 5 icon names mapped to the Font Awesome 4.7 glyphs of jiconfont-font_awesome.
 */
public enum FontAwesome5 implements IconCode {

    FOLDER_OPEN(FontAwesome.FOLDER_OPEN);

    private final FontAwesome glyph;

    FontAwesome5(FontAwesome glyph) {
        this.glyph = glyph;
    }

    @Override
    public char getUnicode() {
        return glyph.getUnicode();
    }

    @Override
    public String getFontFamily() {
        return glyph.getFontFamily();
    }
}
