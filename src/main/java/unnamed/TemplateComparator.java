/*
 * Orders RecordEntry objects by name with String.compareTo, so the order is case-sensitive and
 * upper-case letters come first.
 */
package unnamed;

/** Compares two templates by name. */
class TemplateComparator extends ValueComparator {
    private final TemplateStore store;

    TemplateComparator(TemplateStore store) {
        this.store = store;
    }

    public int compare(Object o1, Object o2) {
        return ((RecordEntry) o1).name.compareTo(((RecordEntry) o2).name);
    }
}
