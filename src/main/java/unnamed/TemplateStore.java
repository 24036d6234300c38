/*
 * Keeps the entries of the "jtermit.templates" record store in a dense array, indexes 0 to
 * count-1. The constructor reads every record, sorts the entries, then deletes and re-creates the
 * store so the records are written back in sorted order with fresh ids. addTemplate and
 * dropTemplate update the store and the array together, and the array also serves a list view
 * through ListModel.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class TemplateStore implements ListModel {

	/**
	 * Capacity is the record count plus four spare slots; slots from count upward stay null.
	 */
	private RecordEntry[] templates; // auto-sorted in ctor
	int count;

	public TemplateStore() throws RecordStoreException {
		RecordStoreHelper recordStore = null;
		try {
			recordStore = RecordStoreHelper.open("jtermit.templates", true, 1);
			RecordReader recordReader = recordStore.enumerate(null, null, false);
			int recordCount = recordReader.getRecordCount();

			templates = new RecordEntry[recordCount + 4];

			count = 0;
			// With an empty store, reading, sorting and rewriting are all skipped, and the finally
			// block just closes the store.
			if (recordCount > 0) {
				while (recordReader.hasNext()) {
					try {
						int id = recordReader.getRecordId();
						byte[] data = recordStore.readRecord(id);
						RecordEntry entry = new RecordEntry(id, data);
						templates[count++] = entry;
					} catch (Exception e) {
						// unreadable records are skipped
					}
				}
				// The store is closed before the sort so that it can be deleted. recordStore is
				// set to null next so that a failed delete does not make the finally block close
				// it again.
				recordStore.close();
				StreamUtil.sort(templates, count, new TemplateComparator(this));

				// Delete old store
				try {
					// Re-create the record store.
					// Re-write templates in sorted order.
					recordStore = null;
					// Re-adding gives every entry a new record id, which is stored back in its id
					// field. Any failure during this step becomes a RecordStoreException.
					RecordStoreHelper.deleteStore("jtermit.templates");
					recordStore = RecordStoreHelper.open("jtermit.templates", true, 1);
					if (templates != null) {
						for(int i = 0; i < templates.length; i++) {
							if (templates[i] != null) {
								byte[] data = templates[i].toBytes();
								templates[i].id = recordStore.addRecord(data);
							}
						}
					}

				} catch (Exception e) {
					throw new RecordStoreException("ru.drametra.handler.TemplateStore.new");
				}
			}
		} finally {
			if (recordStore != null) {
				recordStore.close();
			}
		}
	}

	public void addTemplate(String theName, ImageTable theImages) throws RecordStoreFullException {
		try {
			RecordEntry entry = new RecordEntry(theName, theImages);
			byte[] data = entry.toBytes();
			entry.id = RecordStoreHelper.addRecord("jtermit.templates", data, 1);
			// The array grows by four slots when only one free slot is left, copying the count
			// live entries. For example, 7 entries in 8 slots grow to 12 slots before the eighth
			// is stored; the record is already in the store at that point.
			if ((count + 1) == templates.length) {
				// grow array size
				RecordEntry[] existing = new RecordEntry[1 + templates.length + 3];
				System.arraycopy(templates, 0, existing, 0, count);
				templates = existing;
			}
			templates[count++] = entry;

		} catch (RecordStoreFullException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException("addTemplate", e);
		}
	}

	public void saveTemplate(RecordEntry aUserBlock) throws RecordStoreFullException {
		try {
			byte[] data =  aUserBlock.toBytes();
			// Overwrites the record under the entry's current id, so the entry must carry an id
			// from this store. A full store is rethrown unchanged, and other failures are wrapped
			// in NetworkException.
			RecordStoreHelper.writeRecord("jtermit.templates", aUserBlock.id, data, 1);
		} catch (RecordStoreFullException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException("addTemplate", e);
		}
	}

	public void dropTemplate(int theIndex) {
		try {
			int id = templates[theIndex].id;
			// Later entries shift down one place to keep the array dense, and the freed last slot
			// is cleared before the record is deleted. An index that does not hold an entry ends
			// in a NetworkException.
			for (int i = theIndex + 1; i < count; i++) {
				templates[i-1] = templates[i];
			}
			templates[--count] = null;

			RecordStoreHelper.deleteRecord("jtermit.templates", id);
		} catch (Exception e) {
			throw new NetworkException("dropTemplate", e);
		}
	}

	public boolean isEmpty() {
		return count == 0;
	}

	public int getCount() {
		return count;
	}

	public RecordEntry getTemplate(int index) {
		// An index at or beyond count returns null instead of reading a cleared slot.
		if (index >= count) {
			return null;
		}
		return templates[index];
	}

	// implements ListModel

	public ThemeProvider getItem(int i) {
		return getTemplate(i);
	}

	public boolean hasCustomColors() {
		return false;
	}

	public void onKey(int selected, int code) {
	}

	public boolean hasImages() {
		return false;
	}

}
