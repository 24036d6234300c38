/*
 * Shows a stored Vector of ListEntry items as a list and lets the user reorder it. Key 5 toggles a
 * mark mode that swaps the shared colors[6] style; in that mode keys 2 and 8 swap the item whose
 * id is in #cid with its neighbour. Each swap, sort and toggle calls initialize, which rebuilds
 * the screen and saves the vector back under the same key; hide restores the default style.
 */
package unnamed;

import java.util.Vector;

public class ReorderableListScreen extends FormScreen {
    /**
     * Read once at class load, so hide can put back the style colors[6] held before any screen
     * changed it.
     */
    public static final AttributeElement defaultStyle = PaymentController.colors[6];
    public static final AttributeElement activeStyle = new AttributeElement(0xAAFFAA, 1);
    static {
        activeStyle.setInt(21, 2);
    }
    private boolean markMode = false;
    private final Vector items2;
    private final String storageKey;
    private Vector labels = new Vector();
    private boolean firstPaint = true;

    public ReorderableListScreen(String title, String listPanel, String storage) {
        super(AttributeElement.load(title, null, 4, listPanel));
        this.items2 = (Vector) Storage.loadRecord(storage);
        this.storageKey = storage;
    }

    public void refreshList() {
        super.refreshList();
        if (firstPaint) {
            // The labels vector is registered under the panel's getString(24) key once; later
            // refreshes refill that same vector in place.
            Storage.setRaw(findElement(1, "panel").getString(24), labels);
            firstPaint = false;
        }
        labels.removeAllElements();
        int idx = 0;
        while (idx < items2.size()) {
            ListEntry item = (ListEntry) items2.elementAt(idx++);
            // Entries without a label show their id in brackets, for example id 7 gives [7].
            PaymentController.addDataItem(
                    labels, item.getLabel() == null ? ("[" + item.getId() + "]") : item.getLabel(),
                    item.getId(), ""
            );
        }
    }

    public void hide() {
        super.hide();
        PaymentController.colors[6] = defaultStyle;
    }

    private int indexOfId(String value) {
        for (int i = 0; i < items2.size(); i++)
            if (((ListEntry) items2.elementAt(i)).getId().equals(value))
                return i;
        return -1;
    }

    private void swapItems(int idx1, int idx2) {
        Object curr = items2.elementAt(idx1);
        items2.setElementAt(items2.elementAt(idx2), idx1);
        items2.setElementAt(curr, idx2);
        initialize();
    }

    public void updateCursor() {
        Storage.sortElements(items2);
        initialize();
    }

    public void initialize() {
        super.initialize();
        Storage.saveRecord(storageKey, items2);
    }

    public int processKey(int keyCode) {
        // Key 5 toggles reorder mode; keys 2 and 8 then move the selected item up or down
        if (keyCode == 5) {
            markMode = !markMode;
            PaymentController.colors[6] = markMode ? activeStyle : defaultStyle;
            initialize();
        }
        if (markMode && (keyCode == 2 || keyCode == 8)) {
            int idx = indexOfId(Storage.getStringOrNull("#cid"));
            // The bounds stop the first item moving up and the last moving down; an id not found
            // gives -1 and nothing moves.
            if (keyCode == 2 && idx > 0)
                swapItems(idx, idx - 1);
            if (keyCode == 8 && idx >= 0 && idx != items2.size() - 1)
                swapItems(idx, idx + 1);
            // In mark mode keys 2 and 8 are consumed here and do not reach the parent's handling.
            return keyCode;
        }
        return super.processKey(keyCode);
    }
}
