package unnamed;

import java.util.Vector;

/**
 * A field mask such as "+7(<!^\\d${3}>)<!^\\d${7}>": literal text and "<...>" patterns. The
 * template has one char per position: literals as themselves, pattern slots as DIGIT_SLOT or
 * TEXT_SLOT (both from 0x2000 up), as many as the pattern's maximum length.
 */
public class DynamicMask {
	static final char DIGIT_SLOT = '\u4000';
	static final char TEXT_SLOT = '\u8000';

	private Token[] parts;
	private char[] template;
	private int minLength;
	private int maxLength;

	public DynamicMask(String mask) {
		Vector v = new Vector();
		int i = 0;
		while (i < mask.length()) {
			int open = mask.indexOf('<', i);
			if (open < 0) {
				open = mask.length();
			}
			if (open > i) {
				v.addElement(new LiteralToken(mask.substring(i, open)));
			}
			if (open < mask.length()) {
				int close = mask.indexOf('>', open);
				if (close < 0) {
					throw new IllegalArgumentException(mask);
				}
				v.addElement(new MaskPattern(mask.substring(open, close + 1)));
				open = close + 1;
			}
			i = open;
		}
		parts = new Token[v.size()];
		v.copyInto(parts);
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < parts.length; j++) {
			Token t = parts[j];
			minLength += t.getStart();
			maxLength += t.getEnd();
			if (t.getKind() == 0) {
				sb.append(t.getText());
			} else {
				char slot = "\\\\d".equals(((MaskPattern) t).getDynamicValue()) ? DIGIT_SLOT : TEXT_SLOT;
				for (int k = 0; k < t.getEnd(); k++) {
					sb.append(slot);
				}
			}
		}
		template = sb.toString().toCharArray();
	}

	public char[] getTemplate() {
		return template;
	}

	public Token[] getParts() {
		return parts;
	}

	public int getMinLength() {
		return minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	/** Whether a value with its literals, as MaskedTextField.getRawValue gives it, fits the mask. */
	public boolean matches(String value) {
		return split(value, 0, 0, new String[parts.length]);
	}

	/** The value laid over the template: empty slots are char 0. */
	public StringBuffer formatValue(String value) {
		String[] values = new String[parts.length];
		if (!split(value, 0, 0, values)) {
			throw new IllegalArgumentException(value);
		}
		StringBuffer sb = new StringBuffer(template.length);
		for (int j = 0; j < parts.length; j++) {
			sb.append(values[j]);
			for (int k = values[j].length(); k < parts[j].getEnd(); k++) {
				sb.append('\u0000');
			}
		}
		return sb;
	}

	/** Whether ch may stand at a template position. */
	public static boolean charsMatch(char ch, char slot) {
		if (slot < '\u2000') {
			return ch == slot;
		}
		return (slot & DIGIT_SLOT) != DIGIT_SLOT || ch >= '0' && ch <= '9';
	}

	private boolean split(String value, int part, int pos, String[] out) {
		if (part == parts.length) {
			return pos == value.length();
		}
		Token t = parts[part];
		if (t.getKind() == 0) {
			out[part] = t.getText();
			return value.startsWith(t.getText(), pos)
					&& split(value, part + 1, pos + t.getText().length(), out);
		}
		for (int n = Math.min(t.getEnd(), value.length() - pos); n >= t.getStart(); n--) {
			String s = value.substring(pos, pos + n);
			if (t.matches(s) && split(value, part + 1, pos + n, out)) {
				out[part] = s;
				return true;
			}
		}
		return false;
	}
}
