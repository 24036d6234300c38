/*
 * Holds payment transactions in three lists: queue (pending), done (completed, not yet archived)
 * and history (archived, newest first, capped at limit). complete moves an item from queue to
 * done, archiveDone from done to history, and archive from queue to history. Most changes persist
 * the whole log under "paymentslogic" through VarStore. getInstance loads one instance lazily.
 * queue and done are static, so readers such as BalanceBar see them, and the private constructor
 * replaces them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Log of payment transactions: queued, done and archived
 */

public final class PaymentLog implements Storable {
	public static Vector queue = new Vector(1);
	public static Vector done = new Vector(1);
	private Vector history;
	public int limit = 100;
	private static PaymentLog instance;
	
	/**
	 * Writes a '/' marker byte and then the three vectors; the +1 in the result counts the marker.
	 */
	public final int write(DataOutputStream os) throws IOException {
		if (null != os)
			os.writeByte('/');
		int bytes = VarStore.writeValue(os, queue);
		bytes += VarStore.writeValue(os, done);
		bytes += VarStore.writeValue(os, history);
		return bytes + 1;
	}

	/**
	 * Reads the three vectors in the order write emits them. If an instance already exists, the
	 * data just read is discarded and the existing instance is returned.
	 */
	public static synchronized PaymentLog read(DataInputStream is) throws IOException {	
		Vector tqueue = (Vector) VarStore.readValue(is);
		Vector tdone = (Vector) VarStore.readValue(is);
		Vector h = (Vector) VarStore.readValue(is);
		if (null == instance)
			instance = new PaymentLog(tqueue, tdone, h);
		return instance;	
	}
	
	public static void reset() {
		VarStore.saveToRMS("paymentslogic", null);
	}

	public static synchronized PaymentLog getInstance() {
		if (null == instance) {
			instance = (PaymentLog) VarStore.loadFromRMS("paymentslogic");
			if (null == instance) {
				// On the first run, an empty log is created and saved at once.
				instance = new PaymentLog(new Vector(), new Vector(), new Vector());
				VarStore.saveToRMS("paymentslogic", instance);
			}
		}
		return instance;
	}

	private PaymentLog(Vector tqueue, Vector tdone, Vector th) {
		queue = tqueue;
		done = tdone;
		history = th;
	}

	public synchronized final boolean add(Transaction t) {
		t.setStatus(16);
		// With s2066 set and a non-empty queue, a new transaction goes to the front instead of the
		// back.
		if (VarStore.getBoolean("s2066") && queue.size() > 0)
			queue.insertElementAt(t, 0);
		else
			queue.addElement(t);
		VarStore.saveToRMS("paymentslogic", this);
		// The transaction is always added; the result turns false once the queue reaches limit,
		// e.g. at 100 entries.
		return queue.size() < limit;
	}

	public synchronized final void setStatus(Transaction t, int value) {
		if (null == t)
			return;
		// The value goes into the sequence field; status is left unchanged.
		t.sequence = value;
	}

	public synchronized final boolean complete(Transaction t, int code) {
		if (null == t)
			return true;
		// A status below 64 becomes 32, and code is stored as the sequence. Only a transaction
		// still in the queue moves to done.
		if (t.status < 64)
			t.setStatus(32);
		setStatus(t, code);
		if (queue.removeElement(t))
			done.addElement(t);
		VarStore.saveToRMS("paymentslogic", this);
		return done.size() < limit;
	}

	/**
	 * Moves the head of the queue to its tail and returns it, so repeated calls cycle through all
	 * entries. An empty queue makes firstElement throw, which yields null.
	 */
	public synchronized final Transaction rotate() {
		try {
			Transaction t = (Transaction) queue.firstElement();
			queue.removeElementAt(0);
			queue.addElement(t);
			return t;
		} catch (Exception e) {
		}
		return null;
	}

	public synchronized final Transaction[] getDone(boolean flush) {
		// Returns a copy of done as an array; flush is not used.
		Transaction[] list = new Transaction[done.size()];
		done.copyInto(list);
		return list;
	}

	public synchronized final void archiveDone(Transaction t, boolean tick) {
		if (null == t)
			return;
		// tick gives status 81 and otherwise 98; statsFor uses these two values to split history.
		t.setStatus(tick ? 81 : 98);
		if (done.removeElement(t)) {
			history.insertElementAt(t, 0);
		}
		VarStore.saveToRMS("paymentslogic", this);
		// Trimming happens after the save, so the stored copy can hold one entry over limit until
		// the next save.
		if (history.size() > limit)
			history.setSize(limit);
	}

	public synchronized final void archive(Transaction t) {
		if (null == t)
			return;
		if (queue.removeElement(t)) {
			history.insertElementAt(t, 0);
			t.setStatus(98);
		}
		VarStore.saveToRMS("paymentslogic", this);
		if (history.size() > limit)
			history.setSize(limit);
	}

	public static int size() {
		return queue.size();
	}

	public synchronized final void settle(long tid) {
		Transaction t;
		// instanceof is false for null, so an unknown id changes nothing.
		if (((t = find(tid)) instanceof Payment)) {
			((Payment) t).finish();
			VarStore.saveToRMS("paymentslogic", this);
		}
	}

	private synchronized Transaction findIn(Vector v, long tid) {
		Transaction t = null;
		for (int i = 0; i < v.size(); ++i) {
			if (((Transaction) v.elementAt(i)).getTimestamp() == tid) {
				t = (Transaction) v.elementAt(i);
				break;
			}
		}
		return t;
	}

	private static long[] sumForDay(Vector v, long tid, boolean invert_status) {
		int count = 0;
		long total = 0;
		for (int i = 0; i < v.size(); ++i) {
			Transaction t = (Transaction) v.elementAt(i);
			// Two times fall on the same day when both format to the same "D.M.y" string.
			if (GmtClock.format(t.getDate(), "D.M.y").equals(
					GmtClock.format(tid, "D.M.y"))) {
				// Statuses 98 and 66 are not ok, and invert_status counts only those. For example,
				// history entries with status 81 and 98 give count 1 for both what 81 and what 98.
				boolean ok = (t.status != 98 && t.status != 66);
				if (invert_status ^ ok) {
					count++;
					if (t instanceof Payment)
						total += ((Payment) t).fromAmount;
					else
						total += MoneyFormat.parseDefault(t.amountText);
				}
			}
		}
		return new long[] { count, total };
	}

	private static boolean contains(Vector v, int agent, String title, long tid) {
		for (int i = 0; i < v.size(); ++i) {
			Transaction t = (Transaction) v.elementAt(i);
			if (GmtClock.format(t.getDate(), "D.M.y").equals(
					GmtClock.format(tid, "D.M.y"))) {
				if (t.getAgentId() == agent && (t instanceof Payment)) {
					Payment p = (Payment) t;
					if (title.equals(p.title))
						return true;
				}
			}
		}
		return false;
	}

	public final boolean exists(int agent, String title) {
		// Today is the current time converted by GmtClock.toLocal.
		long tid = GmtClock.toLocal(System.currentTimeMillis(), true);
		return contains(history, agent, title, tid) ||
			contains(done, agent, title, tid) ||
			contains(queue, agent, title, tid);
	}

	public synchronized final Transaction find(long tid) {
		Transaction t;
		// Searches history, then done, then queue by timestamp; the first match wins.
		if (null == (t = findIn(history, tid)))
			t = findIn(done, tid);
		if (null == t)
			t = findIn(queue, tid);
		return t;
	}

	public synchronized final long[] statsFor(long tid, int what) {
		switch (what) {
		case 16:
			return sumForDay(queue, tid, false);
		case 32:
			return sumForDay(done, tid, false);
		case 81:
			return sumForDay(history, tid, false);
		case 98:
			return sumForDay(history, tid, true);
		}
		// An unknown what value yields {-1, -1}.
		return new long[] { -1, -1 };
	}

	public synchronized final Transaction[] all() {
		int size = queue.size() + done.size() + history.size();
		Transaction[] list = new Transaction[size];
		if (0 == size)
			return list;

		int i = 0;
		Enumeration e = queue.elements();
		while (e.hasMoreElements())
			list[i++] = (Transaction) e.nextElement();
		e = done.elements();
		while (e.hasMoreElements())
			list[i++] = (Transaction) e.nextElement();
		e = history.elements();
		while (e.hasMoreElements())
			list[i++] = (Transaction) e.nextElement();

		// Entries from all three lists are merged and then ordered by VarStore.quickSort.
		VarStore.quickSort(list, 0, size - 1);
		return list;
	}
}
