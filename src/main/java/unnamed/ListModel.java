package unnamed;

/**
 * The rows a NumberedList shows.
 */
public interface ListModel {

    int getCount();

    ThemeProvider getItem(int index);

    /** Rows take their colour from the item's colour index. */
    boolean hasCustomColors();

    /** Rows show the item's icon. */
    boolean hasImages();

    /** A key pressed on the list, with the selected index. */
    void onKey(int selected, int code);
}
