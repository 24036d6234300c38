/*
 * Orders records by ascending level, and records of equal level by name in String.compareTo order.
 */
package unnamed;

/** Compares two records, first by level, then by name */
class RecordComparator2 extends ValueComparator {
    private final ItemList list;
    
    RecordComparator2(ItemList list) {
        this.list = list;
    }
    
    public int compare(Object o1, Object o2) {
        Record r1 = (Record) o1;
        Record r2 = (Record) o2;
        return r1.getLevel() > r2.getLevel() ? 1 : r1.getLevel() < r2.getLevel() ? -1
                : r1.getName().compareTo(r2.getName());
    }
}
