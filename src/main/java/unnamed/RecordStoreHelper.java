/*
 * Stores byte payloads in MIDP record stores with a fixed number of zero bytes in front of each
 * payload, and strips those bytes again on read. The static methods open a store by name, do one
 * operation and fully close it in a finally block. An instance from open keeps one store and
 * prefix length for repeated adds, reads and enumerations until close is called. Platform failures
 * are rethrown as RecordStoreException types tagged with the operation, while missing record ids
 * on read or delete are ignored.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreHelper {

	/**
	 * Opened by open and used by every instance method, so it must not be used after close().
	 */
	private RecordStore store;
	/**
	 * Count of leading bytes placed before the payload in every record this helper writes and
	 * skipped by every read.
	 */
	private int prefixLength;
	
	/**
	 * Instances come only from open, which sets both fields.
	 */
	private RecordStoreHelper() {}

	/**
	 * レコードの追加
	 * @param storeName
	 * @param data レコード値 (null の場合は新しい空レコードを追加する)
	 * @param prefixLength
	 * @return 追加されたレコード番号
	 * @throws RecordStoreFullException
	 * @throws RecordStoreNotFoundException
	 * @throws RecordStoreException
	 * 
	 */
	public static int addRecord(String storeName, byte[] data, int prefixLength) throws RecordStoreException {
		RecordStore store = null;
		try {
			// Only this static add creates a missing store; the other static operations open with
			// false and fail with RecordStoreNotFoundException instead.
			store = openStore(storeName, true);
			return addRecord(store, data, prefixLength);
		} finally {
			// Also runs when openStore threw; store is then null and close does nothing.
			close(store);
		}
	}

	/**
	 * レコードの追加
	 * @param data レコード値 (null の場合は新しい空レコードを追加する)
	 * @return 追加されたレコード番号
	 * @throws RecordStoreFullException
	 * @throws RecordStoreNotFoundException
	 * @throws RecordStoreException
	 */
	public int addRecord(byte[] data) throws RecordStoreException {
		return addRecord(store, data, prefixLength);
	}

	/**
	 * レコードの追加
	 * @param recordStore
	 * @param data レコード値 (null の場合は新しい空レコードを追加する)
	 * @param prefixLength
	 * @return 追加されたレコード番号
	 * @throws RecordStoreFullException
	 * @throws RecordStoreNotFoundException
	 * @throws RecordStoreException
	 */
	private static int addRecord(RecordStore recordStore, byte[] data, int prefixLength) throws RecordStoreException {
		try {
			// Example: prefixLength 4 and a 10-byte payload give a 14-byte record, with bytes 0 to
			// 3 left zero and the payload at 4 to 13; null data gives a record of just the 4 zero
			// bytes.
			int length = prefixLength + (data != null ? data.length : 0);
			byte[] writeData = new byte[length];
			if (data != null) {
				System.arraycopy(data, 0, writeData, prefixLength, data.length);
			}
			return recordStore.addRecord(writeData, 0, writeData.length);

		} catch (RecordStoreNotFoundException e) {
			// The two specific types are caught first so callers can still tell a missing store
			// from a full one; the last catch wraps everything else, including a
			// NegativeArraySizeException from a negative prefixLength.
			throw new RecordStoreNotFoundException("rsAddRecord:" + e);
		} catch (RecordStoreFullException e) {
			throw new RecordStoreFullException("rsAddRecord:" + e);
		} catch (Exception e) {
			throw new RecordStoreException("rsAddRecord:" + e);
		}
	}

	/**
	 * 指定されたレコードを上書き
	 * @param storeName
	 * @param recordId
	 * @param data
	 * @param prefixLength
	 * @throws RecordStoreFullException
	 * @throws RecordStoreNotFoundException
	 * @throws RecordStoreException
	 */
	public static void writeRecord(String storeName, int recordId, byte[] data, int prefixLength) throws RecordStoreException {
		RecordStore store = null;
		try {
			store = openStore(storeName, false);
			setRecord(store, recordId, data, prefixLength);
		} finally {
			close(store);
		}
	}

	/**
	 * Builds the record with the same layout as addRecord and replaces the whole record; unlike
	 * addRecord, an invalid id is caught by the general clause and wrapped as a plain
	 * RecordStoreException.
	 */
	private static void setRecord(RecordStore recordStore, int recordId, byte[] data, int prefixLength) throws RecordStoreException {
		try {
			int length = prefixLength + (data != null ? data.length : 0);
			byte[] writeData = new byte[length];
			if (data != null) {
				System.arraycopy(data, 0, writeData, prefixLength, data.length);
			}
			recordStore.setRecord(recordId, writeData, 0, writeData.length);
		} catch (RecordStoreFullException e) {
			throw new RecordStoreFullException("rsSetRecord: " + e);
		} catch (Exception e) {
			throw new RecordStoreException("rsSetRecord: " + e);
		}
	}

	/**
	 * 指定レコードのレコード値を返す
	 * @param storeName
	 * @param recordId
	 * @param prefixLength
	 * @return data レコード値    存在しない場合は null
	 * @throws RecordStoreException
	 * @throws RecordStoreNotFoundException
	 */
	public static byte[] readRecord(String storeName, int recordId, int prefixLength) throws RecordStoreException {
		RecordStore store = null;
		byte[] data = null;
		try {
			store = openStore(storeName, false);
			return getRecord(store, recordId, prefixLength);
		} finally {
			close(store);
		}
	}

	public byte[] readRecord(int recordId) throws RecordStoreException {
		return getRecord(store, recordId, prefixLength);
	}

	private static byte[] getRecord(RecordStore recordStore, int recordId, int prefixLength) throws RecordStoreException {
		byte[] data = null;
		try {
			// Reads through the instance store or a freshly opened one, with the same prefix
			// length that was used for writing.
			byte[] readData = recordStore.getRecord(recordId);
			if (readData == null) {
				throw new NullPointerException("Data stored in RMS is null");
			}
			// A record no longer than the prefix, such as one added with null data, reads back as
			// null, just like a missing record, so an empty payload cannot be told apart from
			// none.
			if (readData.length <= prefixLength) {
				// NoData state
				return null;
			}
			// Example: a 14-byte record with prefix 4 yields a 10-byte array copied from offset 4.
			data = new byte[readData.length - prefixLength];
			System.arraycopy(readData, prefixLength, data, 0, data.length);

		} catch (InvalidRecordIDException e) {
			// NOP. 指定レコードが存在しない場合
		} catch (Exception e) {
			throw new RecordStoreException("getRecord: " + e);
		}
		// Still null when the id did not exist, because that exception is swallowed above.
		return data;
	}

	/**
	 * 指定レコードを削除
	 * @param storeName
	 * @param recordId
	 * @throws RecordStoreException
	 * @throws RecordStoreNotFoundException
	 */
	public static void deleteRecord(String storeName, int recordId) throws RecordStoreException {
		RecordStore store = null;
		try {
			store = openStore(storeName, false);
			deleteRecord(store, recordId);
		} finally {
			close(store);
		}
	}

	/**
	 * Deleting an id that does not exist is not an error, so repeated deletes do nothing.
	 */
	private static void deleteRecord(RecordStore recordStore, int recordId) throws RecordStoreException {
		try {
			recordStore.deleteRecord(recordId);
		} catch (InvalidRecordIDException e) {
			// NOP. 削除時に存在しない場合
		} catch (Exception e) {
			throw new RecordStoreException("rsDeleteRecord: " + e);
		}
	}

	/**
	 * 指定 RecordStore に追加できるバイト数を返す
	 * @param storeName
	 * @return 指定 RecordStore に追加できるバイト数
	 */
	public static int getAvailableSize(String storeName) throws RecordStoreException {
		// openStore sits outside the try, so when it fails there is nothing to close; inside the
		// try the store is never null.
		RecordStore store = openStore(storeName, false);
		try {
			return store.getSizeAvailable();
		} catch (Exception e) {
			throw new RecordStoreException(e.toString());
		} finally {
			close(store);
		}
	}

	/**
	 * 指定 RecordStore のバイト数を返す
	 * @param storeName
	 * @return 指定 RecordStore のバイト数
	 */
	public static int getSize(String storeName) throws RecordStoreException {
		RecordStore store = openStore(storeName, false);
		try {
			return store.getSize();
		} catch (Exception e) {
			throw new RecordStoreException(e.toString());
		} finally {
			close(store);
		}
	}

	/**
	 * The caller owns the open store and must call close() to release it.
	 */
	public static RecordStoreHelper open(String name, boolean createIfNecessary, int prefixLength) throws RecordStoreException {
		RecordStoreHelper result = new RecordStoreHelper();
		result.prefixLength = prefixLength;
		result.store = openStore(name, createIfNecessary);
		return result;
	}

	public void close() {
		close(store);
	}
	
	/**
	 * RecordStore を閉じる (開かれた回数分、閉じられなくなるまで閉じる)
	 */
	private static void close(RecordStore recordStore) {
		// MIDP counts each openRecordStore call and needs one closeRecordStore per open, so the
		// loop keeps closing until RecordStoreNotOpenException shows the store is fully closed.
		if (recordStore != null) {
			try {
				while (true) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException e) {
				// NOP
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 
	 * @param storeName
	 * @param createIfNecessary
	 * @throws RecordStoreException
	 * @throws RecordStoreNotFoundException
	 */
	private static RecordStore openStore(String storeName,
			boolean createIfNecessary) throws RecordStoreException {
		RecordStore result = null;
		try {
			// With createIfNecessary false, a missing store raises RecordStoreNotFoundException,
			// which is rethrown with the store name added.
			result = RecordStore.openRecordStore(storeName, createIfNecessary);
		} catch (RecordStoreNotFoundException e) {
			throw new RecordStoreNotFoundException("openRecordStore: " + e + " " + storeName);
		} catch (Exception e) {
			throw new RecordStoreException("openRecordStore: " + e + " " + storeName);
		}
		return result;
	}

	/**
	 * RecordStore 全体を削除
	 * @param storeName
	 * @throws RecordStoreException
	 */
	public static void deleteStore(String storeName) throws RecordStoreException {
		try {
			// 存在しなくなるまで削除を繰り返す
			while (true) {
				// The loop ends only through an exception, normally RecordStoreNotFoundException
				// once the store is gone; that catch must stay before its superclass
				// RecordStoreException.
				RecordStore.deleteRecordStore(storeName);
			}
		} catch (RecordStoreNotFoundException exc) {
			// 存在しない場合には何もしない
		} catch (RecordStoreException exc) {
			// 削除に失敗しても、既に存在しなければ無視する
			if (exists(storeName)) {
				// Other failures, for example a store that is still open, are reported only if the
				// store is still listed.
				throw new RecordStoreException("deleteRecordStore: " + storeName + '\n' + exc);
			}
		} catch (Exception exc) {
			throw new RecordStoreException("deleteRecordStore: " + exc);
		}
	}

	/**
	 * 指定したレコードストアが存在するかチェック
	 * @param storeName
	 * @return
	 */
	public static boolean exists(String storeName) {
		boolean exists = false;
		if (storeName != null) {
			// A null name returns false without listing, and the listing is null when the suite
			// has no stores.
			String[] recordNames = RecordStore.listRecordStores();
			if (recordNames != null) {
				for (int i = 0; i < recordNames.length; i++) {
					if (storeName.equals(recordNames[i])) {
						exists = true;
						break;
					}
				}
			}
		}
		return exists;
	}

	/**
	 * Passes prefixLength to RecordReader together with the enumeration; with keepUpdated true,
	 * the enumeration follows later changes to the store.
	 */
	public RecordReader enumerate(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) throws RecordStoreNotOpenException {
		RecordEnumeration recordEnum = store.enumerateRecords(filter, comparator, keepUpdated);
		return new RecordReader(recordEnum, prefixLength);
	}

}
