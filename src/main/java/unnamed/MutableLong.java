/*
 * Holds a long in a public field that callers can change in place.
 */
package unnamed;

public class MutableLong {
	public long value;

	public MutableLong(long i) {
		value = i;
	}

	public String toString() {
		return Long.toString(value);
	}
}
