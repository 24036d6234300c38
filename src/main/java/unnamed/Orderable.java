package unnamed;

/**
 * Ordering over a set of objects, used by VarStore.sort.
 */
public interface Orderable {

	/**
	 * Compares this object to the given object.
	 * A positive result places this object before the given one,
	 * a negative result after it.
	 */ 
	public int compareTo(Orderable otherObj);
	
}
