/*
 * Returns proportional-face fonts from Font.getFont: plain at small, medium and large size, and
 * bold at small and medium size.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Creates the fonts UiUtil keeps.
 */
public final class FontFactory {
    public static Font createSmall() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static Font createMedium() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static Font createLarge() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    /**
     * Same size as createSmall; only the style differs.
     */
    public static Font createBold() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * The bold counterpart of createMedium, at medium size.
     */
    public static Font createHeading() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
}
