package unnamed;

public abstract class ValueComparator {
	
	/**
	 * Compares objects o1 and o2.
	 */
	public abstract int compare(Object o1, Object o2);

	/**
	 * Compare as longs.
	 */
	public int compareLongs(long l1, long l2) {
		// Compares rather than subtracts, since l1 - l2 can overflow an int.
		return 
			(int)
					(l1 > l2 ? 
							1 :
							(l1 < l2 ?
									-1 : 0));
	}
	
}
