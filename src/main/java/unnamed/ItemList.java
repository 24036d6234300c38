/*
 * Holds the ordered array of Record items behind a list view, with an optional header row placed
 * before them, and serializes that array together with a table of Schedule entries. The
 * constructor builds two fixed records, headerItem and footerItem, each with one segment holding a
 * single form field. fromBytes restores the entries first and then the records, linking each
 * record to a shared Schedule and renumbering levels after sorting. Key handling, the move
 * methods, reorder, applyState and loadItems change items in place, and most of them then call the
 * listener's reselect so the view can catch up.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ItemList implements ListModel {
    /**
     * Fixed record with id -1, built in the constructor with one segment holding one form field;
     * it is not stored in items.
     */
    public final Record headerItem;
    public final Record footerItem;
    /**
     * Schedules keyed by Long id. It stays null until fromBytes or applyState sets it, which is
     * why writeEntries writes a zero count when it is null.
     */
    private Hashtable entriesById;
    /**
     * Dereferenced by isHeaderShown, so it must be non-null whenever hasHeader is true before
     * getCount or getItem is called.
     */
    TemplateStore rootGroup;
    public Record[] items;
    /**
     * onKey only reads this flag while locked is true; it then decides whether the move codes are
     * acted on.
     */
    private boolean enabled = false;
    private boolean locked = false;
    
    private boolean hasHeader;
    /**
     * The row that getItem returns at position 0 when the header is shown; it sits outside items
     * and is not counted in items.length.
     */
    private MenuItem headerEntry;
    
    /**
     * Receives reselect after content changes. removeCurrent also reads its selected index, so it
     * must be set before that call.
     */
    private NumberedList listener;
    
    /**
     * items starts empty, so getCount is 0 (or 1 with the header) until something is loaded.
     */
    public ItemList() {
        items = new Record[0];
        
        headerEntry = new MenuItem(Strings.getString(272), null);
        
        headerItem = new Record();
        headerItem.setRecordId(-1);
        headerItem.setName(Strings.getString(259));
        
        FormField field = new FormField();
        field.setTitle(Strings.getString(260));
        field.setPattern("<!^\\\\d*${1,20}>");
        
        ChoiceSet segment = new ChoiceSet();
        segment.setItems(new FormField[] { field });
        
        headerItem.setSegments(new ChoiceSet[] { segment });
        
        
        
        // Second fixed record with id 500, built like headerItem but with its own title and
        // pattern; it is also kept outside items.
        footerItem = new Record();
        footerItem.setRecordId(500);
        footerItem.setName(Strings.getString(282));
        
        FormField f2 = new FormField();
        f2.setTitle(Strings.getString(283));
        f2.setPattern("<!^.+${0,30}>");
        
        ChoiceSet segment2 = new ChoiceSet();
        segment2.setItems(new FormField[] { f2 });
        
        footerItem.setSegments(new ChoiceSet[] { segment2 });
        
    }
    
    /// Sets the enabled flag
    void setEnabled(boolean value) {
        enabled = value;
    }

    /// Toggles the enabled flag
    private void toggleEnabled() {
        enabled = !enabled;
    }

    /// Returns the enabled flag
    private boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Nothing happens unless locked is true. Code -5 flips enabled; only while enabled is true
     * does -1 call moveUp and -2 call moveDown on the selected index.
     */
    public void onKey(int selected, int code) {
        if (locked) {
            if (code == -5) {
                toggleEnabled();
            } else if (isEnabled()) {
                if (code == -1) {
                    moveUp(selected);
                } else if (code == -2) {
                    moveDown(selected);
                }
            }
        }
    }

    void setLocked(boolean value) {
        locked = value;
    }
    
    /**
     * The header row adds one to the record count, for example 3 items with the header shown give
     * 4.
     */
    public int getCount() {
        int result = items.length;
        if (isHeaderShown()) {
            result++;
        }
        return result;
        
    }
    
    /**
     * The header needs both the flag and a non-empty rootGroup.
     */
    public boolean isHeaderShown() {
        return hasHeader && !rootGroup.isEmpty();
    }
    
    /**
     * When the header is shown, position 0 is headerEntry and later positions shift down by one,
     * so position 2 returns items[1].
     */
    public ThemeProvider getItem(int index) {
        if (isHeaderShown()) {
            if (index == 0) {
                return headerEntry;
            }
            index--;
        }
        return itemAt(index);
    }

    public boolean hasCustomColors() {
        return false;
    }

    public boolean hasImages() {
        return false;
    }
    
    /**
     * An index past the end yields null rather than an exception; a negative index still throws.
     */
    public Record itemAt(int index) {
        if (index >= items.length) {
            return null;
        }
        return items[index];
    }
    
    public Record findById(long recordId) {
        return findInArray(items, recordId);
    }
        
    /**
     * Linear scan where the first match wins; it returns null for an empty pool or an unknown id.
     */
    private static Record findInArray(Record[] pool, long id) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].getId() == id) {
                return pool[i];
            }
        }
        return null;
    }

    public void setListener(NumberedList listener) {
        this.listener = listener;
    }
    
    /**
     * Layout: an int schedule count and each schedule, then the record count written with
     * writeShort (only the low 16 bits) and each record. fromBytes reads the same order.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            
            writeEntries(out);
            int count = items.length;
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                items[i].write(out);
            }
        } finally {
            // Closing flushes the DataOutputStream before the buffer is read;
            // ByteArrayOutputStream still returns its bytes after close.
            StreamUtil.close(out);
        }
        return buf.toByteArray();
    }

    /**
     * Entries come out in Hashtable enumeration order, not insertion order, so the byte output may
     * order them differently from how they were added.
     */
    private void writeEntries(DataOutputStream out) throws IOException {
        int count = 0;
        if (entriesById != null) {
            count = entriesById.size();
        }
        out.writeInt(count);
        if (this.entriesById != null) {
            Enumeration en = this.entriesById.elements();
            while (en.hasMoreElements()) {
                Schedule entry = (Schedule) en.nextElement();
                entry.write(out);
            }
        }
    }
    
    /**
     * The schedules are read first and replace entriesById, then the records, each passed the
     * version so Record.read can handle the layout. Each record keeps its first-seen level in the
     * table. For example ids 7, 9, 7 give levels 0, 1 and then 0 again, and the second 7 replaces
     * the first, leaving two records. A zero record count returns early: items stays unchanged and
     * the listener is not notified.
     */
    public void fromBytes(byte[] data, int version) throws IOException {
        ByteArrayInputStream buf = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buf);
        try {
            readEntries(in);
            short count = in.readShort();
            if (count == 0) {
                return;
            }
            Hashtable table = new Hashtable();
            short level = 0;
            for (int i = 0; i < count; i++) {
                Record rec = Record.read(in, version);
                // Replaces the record's own schedule with the shared instance from entriesById
                // that has the same id, or with null when no entry matches.
                rec.setSchedule((Schedule) entriesById.get(new Long(rec.getSchedule().getId())));
                
                Record temp = (Record) table.put(new Long(rec.getId()), rec);
                if (temp == null) {
                    rec.setLevel(level++);
                } else {
                    rec.setLevel(temp.getLevel());
                }
            }
            int amount = table.size();
            Record[] array = new Record[amount];
            Enumeration en = table.elements();
            int n = 0;
            while (en.hasMoreElements()) {
                array[n++] = (Record) en.nextElement();
            }
            // After sorting, levels are renumbered from 1 by position, so three records get 1, 2
            // and 3 whatever they held before.
            StreamUtil.sort(array, amount, new RecordComparator2(this));
            for (int i = 0; i < array.length; i++) {
                array[i].setLevel((short) (i + 1));
            }
            items = array;
        } finally {
            StreamUtil.close(in);
        }
        // Reached only after a non-empty load; the early return inside the try skips it.
        if (listener != null) {
            listener.reselect();
        }
    }

    /**
     * Always replaces the map, even for a count of zero, so stale schedules never survive a load.
     */
    private void readEntries(DataInputStream in) throws IOException {
        int count = in.readInt();
        this.entriesById = new Hashtable();
        for (int i = 0; i < count; i++) {
            Schedule entry = Schedule.read(in);
            entriesById.put(new Long(entry.getId()), entry);
        }
    }
    
    /**
     * Wraps at the top: with 4 items, index 0 swaps with index 3 instead of shifting the whole
     * array.
     */
    public void moveUp(int index) {
        int dest = index - 1;
        if (dest < 0) {
            dest = items.length - 1;
        }
        swapItems(index, dest);
        if (listener != null) {
            listener.reselect();
        }
    }

    /**
     * Wraps at the bottom: the last index swaps with index 0.
     */
    public void moveDown(int index) {
        int dest = index + 1;
        if (dest >= items.length) {
            dest = 0;
        }
        swapItems(index, dest);
        if (listener != null) {
            listener.reselect();
        }
    }

    /**
     * Levels are exchanged along with positions, so each slot keeps the level it had before the
     * swap.
     */
    private void swapItems(int index1, int index2) {
        Record temp = items[index1];
        Record temp2 = items[index2];
        items[index1] = temp2;
        items[index2] = temp;
        short oldLevel = temp.getLevel();
        temp.setLevel(temp2.getLevel());
        temp2.setLevel(oldLevel);
    }

    /**
     * The keys of sortOrder are sorted with LongComparator, and each key's value is taken as a
     * record id to place next. Placed records are set to null in the copy so none is placed twice,
     * and ids with no record are skipped. Records not named keep their relative order at the end.
     * Example: items A(1), B(2), C(3) with sortOrder {k1→3, k2→1}, where k1 sorts first, give C,
     * A, B with levels 0, 1, 2.
     */
    void reorder(Hashtable sortOrder) {
        Long[] order = new Long[sortOrder.size()];
        Enumeration en = sortOrder.keys();
        int n = 0;
        while (en.hasMoreElements()) {
            order[n++] = (Long) en.nextElement();
        }
        StreamUtil.sort(order, order.length, new LongComparator(this));
        Record[] newItems = new Record[items.length];
        Record[] temp = new Record[items.length];
        System.arraycopy(items, 0, temp, 0, items.length);
        
        int dest = 0;
        for (int i = 0; i < order.length; i++) {
            Long index = (Long) sortOrder.get(order[i]);
            if (index != null) {
                long id = index.longValue();
                for (int j = 0; j < temp.length; j++) {
                    if (temp[j] == null) {
                        continue;
                    } else if (temp[j].getId() == id) {
                        newItems[dest] = temp[j];
                        newItems[dest].setLevel((short) dest);
                        dest++;
                        temp[j] = null; 
                        break;
                    }
                }
            }
        }
        
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] != null) {
                newItems[dest] = temp[i];
                newItems[dest].setLevel((short) dest);
                dest++;
            }
        }
        this.items = newItems;
    }

    /**
     * Only the array order changes; levels are not renumbered and the listener is not notified.
     */
    void sortItems() {
        StreamUtil.sort(this.items, this.items.length, new NameComparator());
    }
    
    static ItemList create() {
        return new ItemList();
    }

    /**
     * Replaces entriesById with entries, then, for each state key that matches a record id, links
     * that record to the schedule named by the CommissionRow. Matched keys are removed from
     * states, so the caller is left with only the ids that had no record.
     */
    public void applyState(Hashtable states, Hashtable entries) {
        this.entriesById = entries;
        Enumeration en = states.keys();
        while (en.hasMoreElements()) {
            Long id = (Long) en.nextElement();
            Record rec = this.findById(id.longValue());
            if (rec != null) {
                CommissionRow row = (CommissionRow) states.get(id);
                rec.setSchedule((Schedule) entries.get(new Long(row.getScheduleId())));
                states.remove(id);
            }
        }
        
        if (listener != null) {
            listener.reselect();
        }
    }

    /**
     * Order follows Hashtable key enumeration, and the records' levels are left as they were.
     */
    public void loadItems(Hashtable items) {
        this.items = new Record[items.size()];
        
        Enumeration en = items.keys();
        int n = 0;
        while (en.hasMoreElements()) {
            this.items[n++] = (Record) items.get((Long) en.nextElement());
        }
        if (listener != null) {
            listener.reselect();
        }
    }

    /** Removes the record selected in the list, which shows no header row. */
    public void removeCurrent() {
        // Copies the part before the index and the part after it. For example, with 4 items and
        // index 1, items[0] is kept and items[2..3] move into slots 1..2. An empty array gives a
        // negative array size, so at least one item and a valid index are required.
        int index = listener.getSelectedIndex();
        Record[] newItems = new Record[items.length - 1];
        System.arraycopy(items, 0, newItems, 0, index);
        System.arraycopy(items, index + 1, newItems, index, newItems.length - index);
        items = newItems;
        listener.reselect();
    }

    public void setHasHeader(boolean b) {
        hasHeader = b;
    }
}
