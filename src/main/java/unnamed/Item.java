package unnamed;

/**
 * An entry of a stored list: the key it is found by and the text shown for it.
 */
public interface Item {
	public String getKey();

	public String getLabel();
}
