/*
 * Adapts an array of MenuItem entries to ListModel as a fixed, non-cyclic list that ignores move
 * notifications.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ChoiceList implements ListModel {
    MenuItem[] items;
    boolean withIcons;

    /**
     * hasImages reports false for lists built this way.
     */
    public ChoiceList(MenuItem[] d) {
        items = d;
    }

    /**
     * icons, when given, must have at least as many entries as labels; passing null builds items
     * without icons and makes hasImages report false.
     */
    public ChoiceList(String[] labels, Image[] icons) {
        int count = labels.length;
        items = new MenuItem[count];
        if (icons == null) {
            withIcons = false;
            for (int i = 0; i < count; i++) {
                items[i] = new MenuItem(labels[i],null);
            }
        } else {
            withIcons = true;
            for (int i = 0; i < count; i++) {
                items[i] = new MenuItem(labels[i], icons[i]);
            }
        }
    }

    public boolean hasCustomColors() {
        return false;
    }

    public boolean hasImages() {
        return withIcons;
    }

    public void onKey(int selected, int code) {
    }

    public int getCount() {
        return items.length;
    }

    public ThemeProvider getItem(int n) {
        return items[n];
    }
}
