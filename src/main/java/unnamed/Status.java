/*
 * Pairs an integer code with optional text; a code of zero, as in EMPTY, means no status.
 */
package unnamed;

/**
 * Status code and description. */
public class Status {
	public static final Status EMPTY = new Status(0, null);

	private int code;
	private String text;

	public Status(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	/**
	 * Returns false for null and for a zero code, so EMPTY never counts as present.
	 */
	public static boolean isPresent(Status status) {
		return status != null && status.getCode() != 0;
	}

}
