/*
 * Base for a piece of text carrying a start and end position. Subclasses decide whether it matches
 * a raw number and which integer kind it reports.
 */
package unnamed;

public abstract class Token {

	protected String text;
	private int start;
	private int end;

	public int getStart() {
		return start;
	}

	protected void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	protected void setEnd(int end) {
		this.end = end;
	}

	public abstract boolean matches(String rawNumber);

	public String getText() {
		return text;
	}

	public abstract int getKind();
}
