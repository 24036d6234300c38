/*
 * Keeps shared view state: a highlight color and four per-kind counters, with a listener list that
 * is told of every color or counter change. It also keeps a most-recently-used list of LogEntry
 * entries, keyed by name and capped at 32.
 */
package unnamed;

import java.util.Vector;

public class ParserContext {
    int color;
    protected int[] counters;
    /**
     * Fixed colors picked by index 0-3 through getPaletteColor; there is no bounds check, so other
     * indexes throw.
     */
    static final int[] palette = {0xFFFFFF, 0xCCFFCC, 0xFFCCCC, 0xCCCCCC};

    Vector listeners;
    Vector recent = new Vector();

    public ParserContext() {
        color = 0x99FF99;
        counters = new int[4];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        listeners = null;
    }

    public int getColor() {
        return color;
    }

    public void setProgress(int col) {
        color = col;
        notifyListeners();
    }

    public int getPaletteColor(int index) {
        return palette[index];
    }

    /**
     * 
     * @param kind 0-3
     * @return
     */
    public int getCounter(int kind) {
        return counters[kind];
    }

    public int getTotal() {
        return counters[0] + counters[1];
    }

    public void increment(int kind, long amount) {
        counters[kind]++;
        notifyListeners();
    }

    public void transfer(int kind1, int kind2) {
        // Moves one item between kinds without changing the sum of the counters; listeners are
        // notified once.
        counters[kind1]--;
        counters[kind2]++;
        notifyListeners();
    }

    public void addListener(Refreshable lnr) {
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(lnr);
    }

    /**
     * Listeners run synchronously on the caller's thread, in the order they were added; the list
     * is created lazily, so with none registered nothing happens.
     */
    private void notifyListeners() {
        if (listeners == null) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((Refreshable) listeners.elementAt(i)).refresh();
        }
    }

    /**
     * Moves an existing entry with this name to the front after refreshing it, or inserts a new
     * one at the front.
     */
    public synchronized void log(String name) {
        final int size = recent.size();
        int count = size;
        for (int j = 0; j < count; j++) {
            LogEntry s = (LogEntry) recent.elementAt(j);
            if (s.name.equals(name)) {
                s.refresh();
                if (j != 0) {
                    recent.removeElementAt(j);
                    recent.insertElementAt(s, 0);
                }
                return;
            }
        }
        recent.insertElementAt(new LogEntry(this, name), 0);
        // size is the count before the insert, so with 32 entries the list briefly holds 33 and
        // index 32, the oldest, is dropped.
        if (size >= 32) {
            recent.removeElementAt(size); // delete last
        }
    }

    String toText() {
        StringBuffer sb = new StringBuffer();
        final int count = recent.size();
        for (int i = 0; i < count; i++) {
            LogEntry s = (LogEntry) recent.elementAt(i);
            // Each line shows the entry's time, its name and its count in brackets, most
            // recent first.
            sb.append(s.getToken().formatDateTime()).append(' ');
            sb.append(s.name);
            sb.append(" (").append(Strings.getString(191)).append(' ');
            sb.append(LogEntry.getCount(s));
            sb.append(")\n");
        }
        return sb.toString();
    }

    public String getLast() {
        if (recent.size() > 0) {
            return ((LogEntry) recent.elementAt(0)).name;
        }
        return null;
    }
}
