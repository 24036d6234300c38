/*
 * A token for fixed text that matches any input, reports kind 0, and sets both its start and end
 * to the length of its text.
 */
package unnamed;

public class LiteralToken extends Token {

	public LiteralToken(String text) {
		setText(text);
	}

	protected void setText(String text) {
		this.text = text;
		setStart(text.length());
		setEnd(text.length());
	}

	public boolean matches(String rawNumber) {
		return true;
	}

	public int getKind() {
		return 0;
	}

}
