/*
 * Keeps operations in three lists, active, completed and archived, as a single instance saved as
 * the record "paymentslogic". getInstance loads that record or creates and saves an empty store;
 * readFrom reads the three vectors in the order writeTo writes them. addItem puts entries in
 * active, complete moves them from active to completed, archiveItem moves active ones to archived
 * and restoreItem moves completed ones to archived, with each of these resaving the whole store.
 * The other methods search the lists by creation time, total items per day or return everything
 * sorted.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class PaymentStore implements Writable {
    /**
     * Static but replaced by each constructor call, so they hold the lists of the store built
     * last.
     */
    public static Vector active = new Vector(1);
    public static Vector completed = new Vector(1);
    private Vector archived;
    /**
     * Limit reported by addItem and complete, and the length archived is cut back to.
     */
    public int maxItems = 100;
    private static PaymentStore instance;

    public int writeTo(DataOutputStream out) throws IOException {
        // The final + 1 counts this leading tag byte.
        if (null != out) out.writeByte(47);
        return Storage.writeValue(out, active) +
                Storage.writeValue(out, completed) +
                Storage.writeValue(out, archived) + 1;
    }

    /**
     * If an instance already exists it is returned unchanged and the vectors just read are
     * dropped.
     */
    public static synchronized PaymentStore readFrom(DataInputStream in) throws IOException {
        Vector active = (Vector) Storage.readValue(in);
        Vector completed = (Vector) Storage.readValue(in);
        Vector archived = (Vector) Storage.readValue(in);
        if (instance == null) instance = new PaymentStore(active, completed, archived);
        return instance;
    }

    public static void clearStore() {
        Storage.saveRecord("paymentslogic", (Object) null);
    }

    public static synchronized PaymentStore getInstance() {
        if (instance == null) {
            instance = (PaymentStore) Storage.loadRecord("paymentslogic");
            // A missing record leads to a new empty store, saved at once so later loads find it.
            if (instance == null) {
                instance = new PaymentStore(new Vector(), new Vector(), new Vector());
                Storage.saveRecord("paymentslogic", instance);
            }
        }
        return instance;
    }

    private PaymentStore(Vector active, Vector completed, Vector archived) {
        PaymentStore.active = active;
        PaymentStore.completed = completed;
        this.archived = archived;
    }

    public synchronized boolean addItem(Operation entry) {
        entry.setStatus(16);
        // With slot 2066 enabled and the list non-empty, new entries go to the front; otherwise to
        // the end.
        if (SlotSetting.isSlotEnabled(2066) && active.size() > 0) {
            active.insertElementAt(entry, 0);
        } else {
            active.addElement(entry);
        }
        Storage.saveRecord("paymentslogic", this);
        // Reports whether there is still room; the entry is added even when the limit is already
        // reached.
        return active.size() < maxItems;
    }

    public synchronized void setStatus(Operation entry, int mask) {
        if (entry == null) return;
        entry.flags = mask;
    }

    public synchronized boolean complete(Operation entry, int status) {
        if (entry == null) return true;
        // Statuses of 64 and above are kept; setStatus below writes entry.flags, which is separate
        // from the value entry.setStatus sets.
        if (entry.getStatus() < 64) entry.setStatus(32);
        setStatus(entry, status);
        // Only entries found in active move to completed; the store is saved either way, and a
        // null entry returns true without saving.
        if (active.removeElement(entry)) completed.addElement(entry);
        Storage.saveRecord("paymentslogic", this);
        return completed.size() < maxItems;
    }

    /**
     * Rotates the queue: the head moves to the tail and is returned, so repeated calls cycle
     * through the active entries; an empty list yields null.
     */
    public synchronized Operation nextItem() {
        try {
            Operation entry = (Operation) active.firstElement();
            active.removeElementAt(0);
            active.addElement(entry);
            return entry;
        } catch (Exception e) {
        }
        return null;
    }

    public synchronized Operation[] listItems(boolean completedOnly) {
        Operation[] result = new Operation[(completedOnly ? completed : active).size()];
        (completedOnly ? completed : active).copyInto(result);
        return result;
    }

    public synchronized void archiveItem(Operation entry) {
        if (entry == null) return;
        // Only entries still in active are archived; newest go to the front, so trimming to
        // maxItems drops the oldest.
        if (active.removeElement(entry)) {
            archived.insertElementAt(entry, 0);
            entry.setStatus(98);
        }
        Storage.saveRecord("paymentslogic", this);
        if (archived.size() > maxItems) {
            archived.setSize(maxItems);
        }
    }

    public synchronized void restoreItem(Operation entry, boolean enabled) {
        if (entry == null) return;
        // The status is set whether or not the entry is found in completed.
        entry.setStatus(enabled ? 81 : 98);
        if (completed.removeElement(entry)) archived.insertElementAt(entry, 0);
        Storage.saveRecord("paymentslogic", this);
        if (archived.size() > maxItems)
            archived.setSize(maxItems);
    }

    public int getActiveCount() {
        return active.size();
    }

    public synchronized void confirmItem(long created) {
        Operation op = findItem(created);
        // Missing entries and non-Payment entries are ignored and nothing is saved.
        if (op instanceof Payment) {
            ((Payment) op).markPending();
            Storage.saveRecord("paymentslogic", this);
        }
    }

    private synchronized Operation findById(Vector pool, long id) {
        int idx = 0;
        while (idx < pool.size()) {
            Operation op = (Operation) pool.elementAt(idx++);
            if (op.getCreated() == id) return op;
        }
        return null;
    }

    private long[] sumByDay(Vector pool, long created, boolean invertFilter) {
        int count = 0;
        long total = 0;
        int idx = 0;
        while (idx < pool.size()) {
            Operation op = (Operation) pool.elementAt(idx++);
            // Days are matched by comparing D.M.y strings of the entry's creation day and the
            // given time.
            if (!DateTimeUtil.formatDate(op.getCreatedDay(), "D.M.y").equals(DateTimeUtil.formatDate(created, "D.M.y"))) continue;
            // Without invertFilter, entries whose status is neither 98 nor 66 count; with it, only
            // those with 98 or 66 count.
            if (!(invertFilter ^ (op.getStatus() != 98 && op.getStatus() != 66))) continue;
            count++;
            if (op instanceof Payment) {
                Payment p = (Payment) op;
                total += p.amount;
            } else {
                // Non-payment entries add their description parsed as a fixed-point amount.
                total += FixedPoint.parseFixedDefault(op.getDescription());
            }
        }
        // Returns {count, total}; for example two matching payments of 500 and 250 give {2, 750}.
        return new long[]{count, total};
    }

    private boolean containsItem(Vector pool, int agent, String account, long created) {
        for (int idx = 0; idx < pool.size(); idx++) {
            Operation op = (Operation) pool.elementAt(idx);
            if (!DateTimeUtil.formatDate(op.getCreatedDay(), "D.M.y").equals(DateTimeUtil.formatDate(created, "D.M.y"))) continue;
            if (op.getAgent() == agent && op instanceof Payment) {
                Payment p = (Payment) op;
                if (account.equals(p.getAccount())) return true;
            }
        }
        return false;
    }

    public boolean hasItem(int agent, String account) {
        // Only today's entries match, since each list is checked against the current time's day.
        long now = System.currentTimeMillis();
        return containsItem(archived, agent, account, now)
                || containsItem(completed, agent, account, now)
                || containsItem(active, agent, account, now);
    }

    public synchronized Operation findItem(long created) {
        Operation op;
        // Lists are searched archived first, then completed, then active, and the first match
        // wins.
        op = findById(archived, created);
        if (op == null) op = findById(completed, created);
        if (op == null) op = findById(active, created);
        return op;
    }

    public synchronized long[] itemsByStatus(long created, int status) {
        switch (status) {
            case 16: return sumByDay(active, created, false);
            case 32: return sumByDay(completed, created, false);
            case 81: return sumByDay(archived, created, false);
            case 98: return sumByDay(archived, created, true);
        }
        // Statuses 81 and 98 both read archived with opposite filters; any other status gives {-1,
        // -1}.
        return new long[]{-1, -1};
    }

    public synchronized Operation[] getAllSorted() {
        Orderable[] all = new Operation[active.size()
                + completed.size()
                + archived.size()];
        // An empty store returns before sorting, so quickSort is never called with the range 0 to
        // -1.
        if (all.length == 0) return (Operation[]) all;
        int idx = 0;
        Enumeration en = active.elements();
        while (en.hasMoreElements()) all[idx++] = (Orderable) en.nextElement();
        en = completed.elements();
        while (en.hasMoreElements()) all[idx++] = (Orderable) en.nextElement();
        en = archived.elements();
        while (en.hasMoreElements()) all[idx++] = (Orderable) en.nextElement();
        Storage.quickSort(all, 0, all.length - 1);
        return (Operation[]) all;
    }
}
