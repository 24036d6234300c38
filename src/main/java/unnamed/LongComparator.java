package unnamed;

/** The comparer which interpretes its input as longs */
class LongComparator extends ValueComparator {
    private final ItemList list;
    
    LongComparator(ItemList list) {
        this.list = list;
    }
    public int compare(Object o1, Object o2) {
        // Both arguments must be Long; anything else throws ClassCastException.
        return compareLongs(((Long)o1).longValue(), ((Long)o2).longValue());
    }
}
