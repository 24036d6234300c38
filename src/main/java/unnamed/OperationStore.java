package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Stores and manages the persistent set of saved operations and the daily
 * reports built from them.
 */
public class OperationStore implements ListModel {
    /** All loaded operations, sorted by key */
    private ImageTable[] operations;
    /** Number of all loaded operations */
    private int operationCount;
    /** All loaded reports */
    private SaveData[] reports;
    private DeviceInfo logger;
    ParserContext listener;
    /**
     * Notified when the set of operations changes.
     */
    NumberedList changeListener;

    /**
     * Create new instance.
     * 
     * @param logger
     * @param listener
     * @param maxReports
     * @param maxOperations
     */
    public OperationStore(DeviceInfo logger, ParserContext listener,
            int maxReports, int maxOperations) throws RecordStoreFullException {
        this.listener = listener;
        this.logger = logger;
        // RecordStoreFullException passes through unchanged so callers can react to a full store.
        // Any other failure is wrapped. Operations are loaded before reports.
        try {
            loadOperations(maxOperations);
            loadReports(maxReports);
        } catch (RecordStoreFullException e) {
			throw e;
        } catch (Exception e) {
            throw new NetworkException("ru.drametra.handler.OperationStore.new", e);
        }
    }

    /**
     * Load saved operations from persistent storage.
     * 
     * @param maxOperations
     *            maximum number of operations to keep in storage. Finished
     *            operations beyond this number are purged
     */
    private void loadOperations(int maxOperations) throws RecordStoreException {
        RecordStoreHelper store = null;
        try {
            store = RecordStoreHelper
                    .open("jtermit.operation", true, 1);
            RecordReader en = store.enumerate(null, null, false);
            int count = en.getRecordCount();
            // Sixteen spare slots leave room for addOperation before it has to grow the array.
            operations = new ImageTable[count + 16];
            operationCount = 0;
			if (count > 0) {
				while (en.hasNext()) {
					// An unreadable record is skipped silently. It is then lost, since the store
					// is rewritten from memory below.
					try {
						int i = en.getRecordId();
                        byte[] data = store.readRecord(i);
                        ImageTable operation = new ImageTable(i, data);
                        operations[operationCount++] = operation;
                        listener.increment(operation.getKind(),
                                operation.getFromAmount());
                    } catch (Exception e) {
                    }
                }
                store.close();
                // findOperation's binary search relies on this ascending key order.
                StreamUtil.sort(operations, operationCount, new KeyComparator());
                compact(maxOperations);
                try {
                    store = null;
                    // The store is deleted and rebuilt from the compacted list, so every record
                    // gets a new id, which is written back to its operation.
                    RecordStoreHelper.deleteStore("jtermit.operation");
                    store = RecordStoreHelper.open("jtermit.operation", true,
                            1);
					if (operations != null) {
						for (int i = 0; i < operations.length; i++) {
							if (operations[i] != null) {
								byte data[] = operations[i].serialize();
								operations[i].storeId = store.addRecord(data);
							}
						}
					}
                } catch (RecordStoreFullException e) {
                    throw e;
                } catch (Exception e) {
                    throw new NetworkException(
                            "ru.drametra.handler.OperationStore.loadOperations", e);
                }
            }
        } finally {
            if (store != null) {
                store.close();
            }
        }
    }

    /**
     * Load reports table from persistent storage.
     * 
     * @param maxReports
     *            maximal number of reports to keep in storage
     */
    private void loadReports(int maxReports) throws RecordStoreException {
        RecordStoreHelper store = null;
        int reportCount = 0;
        try {
            int count = 0;
            store = RecordStoreHelper.open("jtermit.report", true,
                    1);
            RecordReader en = store.enumerate(null, null, false);
            count = en.getRecordCount();
            // The array has at least maxReports slots. After this method it always holds exactly
            // maxReports, which addReport's shift relies on.
            reports = new SaveData[count > maxReports ? count : maxReports];
            if (count > 0) {
                while (en.hasNext()) {
                    try {
                        int id = en.getRecordId();
                        byte[] data = store.readRecord(id);
                        SaveData report = new SaveData(id, data);
                        reports[reportCount++] = report;
                    } catch (Exception e) {
                        /*
                         * Skip invalid entry and continue with the rest
                         * instead of failing completely
                         */
                    }
                }
                store.close();
                StreamUtil.sort(reports, reportCount, new ReportComparator(this));
				// Keeps the first maxReports entries in ReportComparator order. Example: with 10
				// stored and maxReports 7, three are not rewritten and vanish with the old store.
				if (reports.length > maxReports) {
					SaveData[] newReports = new SaveData[maxReports];
					System.arraycopy(reports, 0, newReports, 0, maxReports);
					reports = newReports;
				}
                try {
                    store = null;
                    RecordStoreHelper.deleteStore("jtermit.report");
                    store = RecordStoreHelper.open("jtermit.report", true,
                            1);
					if (reports != null) {
						for (int i = 0; i < reports.length; i++) {
							if (reports[i] != null) {
								byte data[] = reports[i].toBytes();
								reports[i].loadedVersion = store.addRecord(data);
							}
						}
					}
                } catch (RecordStoreFullException e) {
                    throw e;
                } catch (Exception e) {
					throw new RecordStoreException(
                            "ru.drametra.handler.OperationStore.loadReports");
                }
            }
        } finally {
            if (store != null) {
                store.close();
            }
        }
        // Clears the unused slots, so empty days read as null.
        for (int i = reportCount; i < maxReports; i++) {
            reports[i] = null;
        }
    }

    public static void clearStores() {
        // Each store is deleted independently, and any failure is ignored.
        try {
            RecordStoreHelper.deleteStore("jtermit.operation");
        } catch (Exception ignored) {
        }
        try {
            RecordStoreHelper.deleteStore("jtermit.report");
        } catch (Exception ignored) {
        }
    }

    /**
     * Purge old operations from memory and persistent storage.
     * 
     * @param maxOperations
     *            maximum number of operations to keep. This includes both those
     *            in the memory and those in persistent storage
     */
    public synchronized void compact(int maxOperations) {
        // Any exception aborts compaction silently.
        try {
            // A full purge is triggered when the store's used size reaches three times
            // getCapacity, whatever the operation count.
            boolean recompactAll = RecordStoreHelper
                    .getSize("jtermit.operation") >= RecordStoreHelper.getAvailableSize
                    ("jtermit.operation") * 3;
            if (operationCount <= maxOperations && !recompactAll) {
                return; // no compaction necessary
            }
            // Stable in-place compaction. Finished operations are purged in array order until
            // count falls to maxOperations, or all of them on a full purge. Unfinished ones are
            // always kept. Example: with 5 finished operations and a maximum of 3, the first two
            // are deleted and dest ends at 3.
            int src = 0;
            int dest = 0;
            int count = operationCount;
            while (src < operationCount) {
                /*
                 * The following iteration assigns operations[dest] the value of
                 * operations[src], and moves src and dest.
                 */
                ImageTable operation = operations[dest] = operations[src];
                if (operation.isCompleted()) {
                    if (count > maxOperations || recompactAll) {
                        try {
                            RecordStoreHelper.deleteRecord("jtermit.operation",
                                    operation.storeId);
                            operation.storeId = 0;
                            count--;
                        } catch (Exception e) {
                            // this record is still not purged
                            dest++;
                        }
                    } else {
                        dest++;
                    }
                } else {
                    dest++;
                }
                src++;
            }

            if (operationCount > dest) {
                // remove all operations in range [dest; operationCount)
                while (operationCount > dest) {
                    // Clears tail references so purged operations can be collected.
                    operations[--operationCount] = null;
                }
                if (changeListener != null) {
                    changeListener.reselect();
                }
            }
        } catch (Exception e) {
        }
    }
    //<editor-fold defaultstate="collapsed" desc="ListModel implementation">
    public int getCount() {
        return operationCount;
    }

    /**
     * Get entry by index in "from last to first" order. If specified index is
     * too high, null is returned.
     * 
     * @param index
     * @return operation found by index
     */
    public ImageTable getOperationFromEnd(int index) {
        // Index 0 is the last element in key order.
        if (index >= operationCount) {
            return null;
        }
        return operations[operationCount - index - 1];
    }

    /**
     * Look for the operation with specified key. If not found, returns null.
     * 
     * @param key
     * @return operation, if search is successfull; null if no operation found
     *         for specified key
     */
    public ImageTable findOperation(long key) {
        // Binary search over [0, operationCount). It requires ascending keys. addOperation appends
        // at the end, so new keys must not be smaller than existing ones for lookups to stay
        // correct.
        int l = 0;
        int u = operationCount - 1;
        int m;
        while (l <= u) {
            m = (l + u) >> 1;
            long kv = operations[m].createdTime;
            if (kv < key) {
                l = m + 1;
            } else if (kv <= key) {
                return operations[m];
            } else {
                u = m - 1;
            }
        }
        return null;
    }

    public ThemeProvider getItem(int index) {
        return getOperationFromEnd(index);
    }

    public boolean hasCustomColors() {
        return true;
    }

    public boolean hasImages() {
        return true;
    }

    public void onKey(int selected, int code) {
        /*
         * Nothing to do here, as all updates are made immediately.
         */
    }
    //</editor-fold>

    /**
     * Add the specified operation to the list.
     * 
     * @param operation operation to save
     */
    public synchronized void addOperation(ImageTable operation)
            throws RecordStoreFullException {
        try {
            // The record is written before the in-memory list changes, so a storage failure leaves
            // the list untouched.
            operation.startDate = Timestamp.now();
            operation.storeId = RecordStoreHelper.addRecord("jtermit.operation",
                    operation.serialize(), 1);
            // Grows while one slot still remains. With length 16 and 15 stored, the array becomes
            // 32 before the 16th is added.
            if (operationCount + 1 == operations.length) {
                // increase buffer by 16 operations
                ImageTable[] newValue = new ImageTable[operations.length + 16];
                System.arraycopy(operations, 0, newValue, 0, operationCount);
                operations = newValue;
            }
            // The slot is filled before the count grows, so an unlocked reader never sees it empty.
            operations[operationCount] = operation;
            operationCount++;
            // Operations with reportKey -1 stay out of daily reports. Others count under variant
            // 0.
            if (operation.providerId != -1) {
                addReport(operation.startDate, (byte) 0,
                        operation.getFromAmount());
            }
            listener.increment(operation.getKind(), operation.getFromAmount());
            if (changeListener != null) {
                changeListener.reselect();
            }
        } catch (RecordStoreFullException e) {
			throw e;
        } catch (Exception e) {
            throw new NetworkException("ru.drametra.handler.OperationStore.add", e);
        }
    }

    /**
     * Cancels specified operation, if possible.
     * 
     * @param operation operation to cancel
     * @return true, if operation can be cancelled; false, if operation can not
     *         be cancelled
     */
    public boolean cancelOperation(ImageTable operation)
            throws RecordStoreFullException {
        // Locks the operation itself, so the cancellable check and the state change cannot
        // interleave with setOperationState.
        synchronized (operation) {
            if (!operation.isCancellable()) {
                return false;
            }

            int oldState = operation.getKind();
            // The old state is passed on so listeners can move their totals.
            operation.status = 2;
            persistOperation(operation, oldState);
            return true;
        }
    }

    /**
     * Change state of operation.
     * 
     * @param operation operation to change state
     * @param state new state of operation
     * @return true, if state successfully changed; false, if values were the
     *         same
     */
    public boolean setOperationState(ImageTable operation, byte state)
            throws RecordStoreFullException {
        synchronized (operation) {
			// For the same state, nothing is written and no report is added.
			if (operation.status == state) {
				return false;
			}
            int oldState = operation.getKind();
            operation.status = state;
            // Only states 4, 5, 10 and 13 stamp stateChanged, and only those add a report below.
            // State 4 goes under variant 3, states 5 and 13 under variant 1, and state 10 under
            // variant 2.
            switch (operation.status) {
            case 4:
            case 5:
            case 10:
            case 13:
                operation.endDate = Timestamp.now();
            }
            persistOperation(operation, oldState);
			if (operation.providerId != -1) {
				switch (operation.status) {
				case 4:
					addReport(operation.endDate,
							(byte) 3,
							operation.getFromAmount());
					break;
				case 5:
				case 13:
					addReport(operation.endDate,
							(byte) 1, operation.getFromAmount());
					break;
				case 10:
					addReport(operation.endDate,
							(byte) 2, operation.getFromAmount());
					break;
				}
			}
			return true;
        }
    }
    
    /**
     * Replace record in the underlying store with the version of operation
     * given.
     * 
     * @param operation operation to persist
     * @param oldState old state of operation, before persisting
     */
    private synchronized void persistOperation(ImageTable operation,
            int oldState) throws RecordStoreFullException {
        try {
            // Overwrites the existing record in place, so recordId must still be valid.
            byte[] data = operation.serialize();
            RecordStoreHelper.writeRecord("jtermit.operation",
                    operation.storeId, data, 1);
            listener.transfer(oldState, operation.getKind());
            logger.refreshOperation(operation);
            if (changeListener != null) {
                changeListener.reselect();
            }
        } catch (RecordStoreFullException e) {
			throw e;
        } catch (Exception e) {
            throw new NetworkException(
                    "ru.drametra.handler.OperationStore.updateOperation", e);
        }
    }

    /**
     * Adds specified report into the list. Reports are grouped by date - so,
     * if specified report has the same date as the record currently on top of
     * internal list, it is merged with it, otherwise it is added to the top
     * and the bottom one is dropped.
     * 
     * @param state timestamp of operation state
     * @param stateVariant state variant to update
     * @param amount amount of operation
     */
    public synchronized void addReport(Timestamp state, byte stateVariant,
            long amount) throws RecordStoreFullException {
        try {
            // reports[0] is the newest day. A report on the same date is merged into it. Otherwise
            // a new one is stored, the array shifts down one slot and the last entry falls off.
            // ReportView shows variants 0 to 3.
            SaveData report;
            report = reports[0];
            if (report != null && state.sameDate(report.state)) {
                report.levels[stateVariant]++;
                report.times[stateVariant] += amount;
                byte[] data = report.toBytes();
                RecordStoreHelper.writeRecord("jtermit.report",
                        report.loadedVersion, data,
                        1);
            } else {
            	report = new SaveData(state);
                report.levels[stateVariant] = 1;
                report.times[stateVariant] += amount;
                report.loadedVersion = RecordStoreHelper.addRecord("jtermit.report",
                        report.toBytes(), 1);
                System.arraycopy(reports, 0, reports, 1, reports.length - 1);
                reports[0] = report;
            }
        } catch (RecordStoreFullException e) {
			throw e;
        } catch (Exception e) {
            throw new NetworkException(
                    "ru.drametra.handler.OperationStore.addReport", e);
        }
    }

    /**
     * Returns table with reports for each day.
     * 
     * @return
     */
    public SaveData[] getReports() {
        // Returns the live array, which changes as reports are added.
        return reports;
    }
}
