/*
 * Pairs an integer key with a label and a state that starts at 1; equals and hashCode use only the
 * key, so same-key items are interchangeable in hash tables.
 */
package unnamed;

public final class KeyedItem
{
    public int state;
    public int key;
    public String label;

    public final boolean equals(Object o) {
        if ((o instanceof KeyedItem) && ((KeyedItem) o).key == this.key) {
            return true;
        }

        return false;
    }

    public final int hashCode() {
        return this.key;
    }

    public KeyedItem(int key, String label) {
        this.key = key;
        this.state = 1;
        this.label = label;
    }
}
