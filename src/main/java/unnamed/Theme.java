/*
 * Derives shared fonts from the device's default face (bold, small and small bold) and picks
 * colors and fonts from a focus or selection flag.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class Theme {
    static final Font defaultFont = Font.getDefaultFont();
    static final Font boldFont = Font.getFont(defaultFont.getFace(), 
        Font.STYLE_BOLD, defaultFont.getSize());
    static final Font smallFont = Font.getFont(defaultFont.getFace(),
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font smallBoldFont = Font.getFont(defaultFont.getFace(),
            Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Computed once when the class loads, as the pixel width of "A" in the small font.
     */
    static final int capWidth = smallFont.stringWidth("A");
    
    static int getAccentColor(boolean focused) {
        return focused ? 0x99 : 0xeeeeff;
    }
    
    static int getTextColor(boolean selected) {
        return selected ? 0xffffff : 0x000000;
    }
    
    static Font getFont(boolean selected) {
        return selected ? boldFont : defaultFont;
    }
}
