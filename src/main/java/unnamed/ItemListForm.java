/*
 * Page that lists a Vector of Items loaded from the record store under a key. It rebuilds the menu
 * rows from that Vector and saves the Vector back on every layout. Key 5 toggles edit mode, which
 * swaps the shared row palette MainScreen.palette[6] for a green style. In edit mode, keys 2 and 8
 * move the item whose key matches #cid up or down. onLeave restores the normal palette.
 */
package unnamed;

import java.util.Vector;

/**
 * <p>
 * User interface page for managing item lists
 * </p>
 * 
 */
public final class ItemListForm extends Page2 {
	private static Palette normalStyle = MainScreen.palette[6];
	private static Palette editStyle;

	private boolean editing = false;
	private final Vector items2;
	private final String storeKey;

	private Vector displayRows = new Vector();
	private boolean firstRun = true;

	static {
		editStyle = new Palette(0xAAFFAA, 1);
		editStyle.setInt(21, 2);
	}

	public ItemListForm(String title, String userData, String key) {
		super(Palette.create(title, null, 4, userData));
		items2 = (Vector) VarStore.loadFromRMS(key);
		storeKey = key;
	}

	/**
	 * Rebuilds the displayed rows from the stored items
	 */
	public final void collectChildren() {
		super.collectChildren();
		if (firstRun) {
			// On the first run, displayRows is published under the name held in the panel child's
			// string 24. Later runs clear and refill that same Vector in place.
			VarStore.setObject(findByAttr(1, "panel")
					.getString(24), displayRows);
			firstRun = false;
		}
		displayRows.removeAllElements();

		for (int i = 0; i < items2.size(); ++i) {
			Item q = (Item) items2.elementAt(i);
			// An item without a label is shown as its key in brackets, for example "[abc]".
			MainScreen.addMenuItem(displayRows, null == q.getLabel() ? "["
					+ q.getKey() + "]" : q.getLabel(), q.getKey(), "");
		}
	}

	public final void onLeave() {
		super.onLeave();
		MainScreen.palette[6] = normalStyle;
	}

	private void swapItems(int i, int j) {
		Object a = items2.elementAt(i);
		items2.setElementAt(items2.elementAt(j), i);
		items2.setElementAt(a, j);
		layout();
	}

	public final void updateFocus() {
		// Sorting is followed by layout, which also persists the new order.
		VarStore.sort(items2);
		layout();
	}

	public final void layout() {
		super.layout();
		VarStore.saveToRMS(storeKey, items2);
	}

	public final int handleKeyPress(int key) {
		// key 5 toggles edit mode, keys 2 and 8 move the current item
		if (5 == key) {
			editing = !editing;
			MainScreen.palette[6] = editing ? editStyle : normalStyle;
			layout();
		}
		if (editing && (2 == key || 8 == key)) {
			String current_id = VarStore.getStringValue("#cid");
			
			int pos = -1;
			for (int i = 0; i < items2.size(); ++i) {
				Item q = (Item) items2.elementAt(i);
				if (q.getKey().equals(current_id)) {
					pos = i;
					break;
				}
			}
			
			// Nothing moves when no item matches (pos -1), when key 2 hits the first item, or when
			// key 8 hits the last one.
			if (2 == key && pos > 0)
				swapItems(pos, pos-1);
			if (8 == key && pos >= 0 && pos != items2.size() - 1)
				swapItems(pos, pos+1);
			
			// In edit mode keys 2 and 8 are consumed and never reach the superclass.
			return key;
		}
		return super.handleKeyPress(key);
	}
}
