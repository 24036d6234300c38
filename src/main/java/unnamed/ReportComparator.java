package unnamed;

/** Orders daily reports newest first, so the first entries are the days to keep. */
class ReportComparator extends ValueComparator {
    private final OperationStore store;

    ReportComparator(OperationStore store) {
        this.store = store;
    }

    public int compare(Object o1, Object o2) {
        return ((SaveData) o2).state.compareWith(((SaveData) o1).state);
    }
}
