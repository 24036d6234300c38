/*
 * Holds a vertical list of view items, keeps one selected, and paints them stacked down from the
 * host's content top. Adding items, clearing or changing the selection marks the layout stale. The
 * next paint then works out the first visible item so the selection fits the content height, and
 * sums the total height and scroll offset reported to the host. Selection moves through
 * nextSelectable and previousSelectable, which skip items whose active flag is false. Keys go
 * first to the selected item, then to the menu's arrow handling, then to the base widget.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A menu which contains its own items */
class Menu extends Widget {
	/** Vector of items */
    Vector items;
    /**
     * When set, paint stops right after drawing the selected item, even if more would fit.
     */
    boolean cycling;
    /** Number of current item */
    protected int selected = -1;
    /** True if the selected item gets marked */
    boolean selectable = true;
    /**
     * Cleared by every change to the items or the selection; paint then runs layoutItems before
     * drawing.
     */
    boolean layoutValid;
    /** First visible item */
    int firstVisible;
    /** Height of the whole layout */    
    int totalHeight;
    /** Offset of the first visible item */    
    int scrollOffset;
    
    Menu() {
        items = new Vector();
    }
    
    void addItem(ViewBase item) {
        item.setOwner(this);
        items.addElement(item);
        layoutValid = false;
    }
    
    ViewBase itemAt(int i) {
        return (ViewBase) items.elementAt(i);
    }
    
    public ViewBase findItem(String name) {
    	ViewBase result = null;
        for (int i = 0; i < itemCount(); i++) {
            ViewBase item = (ViewBase) items.elementAt(i);
            if (item != null && item.getName() != null && item.getName().equals(name)) {
                result = item;
                break;
            }
        }
        return result;
    }
    
    void clear() {
        // detach items from this menu before removing them
        for (int i = 0; i < itemCount(); i++) {
            itemAt(i).setOwner((Menu) null);
        }
        items.removeAllElements();
        layoutValid = false;
        firstVisible = 0;
        selected = -1;
    }
    
    int itemCount() {
        return items.size();
    }

    public void paint(Graphics g) {
        if (!layoutValid) {
            layoutItems();
        }
        int vy = host.contentY;
        ViewBase item;
        for (int i = firstVisible, s = items.size(); i < s; i++) {
            item = (ViewBase) items.elementAt(i);
            item.viewCode = vy;
            item.paint(g);
            vy += item.getReturnCode();
            // Each item's getReturnCode is its height. Drawing stops once the running y passes
            // host.menuY, so the last item drawn may be partly covered.
            if (vy > host.menuY || cycling && i == selected) {
                // in cycling mode painting stops at the selected item
                break;
            }
        }
    }
    
    private void layoutItems() {
        if (selected == -1) {
            // first time -> select first item
            selected = 0;
            if (selectable && items != null && items.size() > 0
                    && ((ViewBase) itemAt(0)).active) {
                itemAt(0).setClosing(true);
            }
        }
        // When the selection is at or above the first visible item, firstVisible simply snaps to
        // the selection.
        int i = selected;
        // visibility consideration
        if (firstVisible < selected) {
            // Walks up from the selection, adding heights while they fit the content height. For
            // example, with content height 60, items 20 high, selected 5 and firstVisible 0, the
            // sums are 20, 40 and 60 for items 5, 4 and 3. Item 2 would make 80, so firstVisible
            // becomes 3.
            int sum = itemAt(selected).getReturnCode();
            while (i > firstVisible) {
                sum += itemAt(i - 1).getReturnCode();
                if (sum > host.contentHeight) {
                    break;
                }
                i--;
            }
        }
        firstVisible = i;
        totalHeight = 0;
        scrollOffset = 0;
        // scrollOffset sums the heights above firstVisible, and totalHeight sums all heights;
        // getScrollOffset and getContentHeight report these two values.
        for (i = 0; i < items.size(); i++) {
            int height = itemAt(i).getReturnCode();
            if (i < firstVisible) {
                scrollOffset += height;
            }
            totalHeight += height;
        }
        layoutValid = true;
    }
    
    protected void invalidate() {
        layoutValid = false;
        onShow();
    }    
    
    public void selectFirst() {
        if (selected >= 0 && selected < itemCount()) {
            itemAt(selected).setClosing(false);
        }
        selected = -1;
        // With selected reset to -1, nextSelectable finds the first active item. If there is none,
        // select rejects the out-of-range result and selected stays -1.
        select(nextSelectable(selected));
    }
    
    /** Computes number of the next selectable item. */
    protected int nextSelectable(int from) {
        int i;
        boolean found = false;
        for (i = from + 1; i < itemCount(); i++) {
            if (((ViewBase) itemAt(i)).active) {
                found = true;
                break;
            }
        }
        // A miss returns itemCount()+1, which select rejects, so moving down past the last active
        // item leaves the selection where it is.
        return found ? i : itemCount() + 1;
    }
    
    protected int previousSelectable(int from) {
        int i;
        boolean found = false;
        for (i = from - 1; i >= 0; i--) {
            if (((ViewBase) itemAt(i)).active) {
                found = true;
                break;
            }
        }
        // A miss returns -1, which select rejects in the same way.
        return found ? i : -1;
    }

    protected void select(int newSelected) {
        // Selecting the current index, or an index out of range, does nothing and triggers no
        // repaint.
        if (selected != newSelected && newSelected >= 0 && newSelected < itemCount()) {
            if (selectable && selected >= 0) {
                itemAt(selected).setClosing(false);
            }
            selected = newSelected;
            notifySelection();
        }
    }
    
    public void notifySelection() {
        // Marks the newly selected item through setClosing, then forces a relayout so firstVisible
        // follows the selection.
        if (selectable) {
            itemAt(selected).setClosing(true);
        }
        invalidate();
    }
    
    /** Selects an item which is placed under coordinates (x,y) in menu space */
    public void onSizeChanged(int x, int y) {
        ViewBase item;
        for (int i = firstVisible, s = items.size(); i < s; i++) {
            item = (ViewBase) items.elementAt(i);
            // The hit test uses the viewCode each item received during the last paint, so it only
            // matches items drawn then.
            if (y >= item.viewCode && y < item.viewCode + item.getReturnCode()) {
                select(i);
                item.onPointerEvent(x, y);
                break;
            }
        }
    }
    
    /** Computes total menu height */
    public int getContentHeight() {
        return totalHeight;
    }
    
    public int getScrollOffset() {
        return scrollOffset;
    }
    
    public void handleKey(int code) {
        long currentHeldTime = System.currentTimeMillis();
        // keyRepeat is the negation of host.isRepeat(). It is passed to the selected item, and it
        // decides whether offsetY restarts at 0 or counts up below.
        boolean keyRepeat = !host.isRepeat();
        // try to process keystroke with selected item
        if (selected >= 0 && selected < items.size()
                && itemAt(selected).handleKey(code, keyRepeat)) {
            return;
        }
        switch (code) {
        // Codes -4 and -2 move down and -3 and -1 move up. The guard avoids searching beyond the
        // last index.
        case -4:
        case -2:
            if (selected + 1 < items.size()) {
                select(nextSelectable(selected));
            }
            break;
        case -3:
        case -1:
            select(previousSelectable(selected));
            break;
        default :
            // if key wasn't recognized by the menu, pass it to the base widget
            super.handleKey(code);
            break;
        }
        if (!keyRepeat) {
            offsetY = 0;
        } else {
            offsetY++;
        }
        timestamp = currentHeldTime;
    }
    
}
