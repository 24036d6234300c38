/*
 * Supplies an item's id, title and labels, plus a color index and icon chosen by the otherParty
 * flag.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ThemeProvider{

    long getId();

    String getTitle();

    int getColorIndex(boolean otherParty);

    Image getIcon(boolean otherParty);

    String[] getLabels();

}
