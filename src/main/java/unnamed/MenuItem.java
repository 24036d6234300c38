/*
 * A plain menu entry with an id, text and optional icon that satisfies ThemeProvider with fixed
 * answers: color index 0 and no labels.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class MenuItem implements ThemeProvider {
    long id;
    private String text;
    Image icon;

    public MenuItem(long id, String s, Image icn) {
        this.id = id;
        text = s;
        icon = icn;
    }

    /**
     * Items made this way all share id 0.
     */
    public MenuItem(String s, Image icn) {
        this(0, s, icn);
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return text;
    }

    public int getColorIndex(boolean focused) {
        return 0;
    }

    /**
     * The same icon is returned whether or not the item is focused.
     */
    public Image getIcon(boolean focused) {
        return icon;
    }

    public String[] getLabels() {
        return null;
    }

    public void setText(String text) {
        this.text = text;
    }
}
