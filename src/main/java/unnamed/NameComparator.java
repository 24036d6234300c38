package unnamed;

/** Compares two records by name. */
class NameComparator extends ValueComparator {

    public int compare(Object o1, Object o2) {
        return ((Record) o1).getName().compareTo(((Record) o2).getName());
    }
}
