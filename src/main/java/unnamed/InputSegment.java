package unnamed;

/**
 * One piece of a mask: either literal text or an editable "<...{min,max}>" field.
 */
public class InputSegment {
  
	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append('[').append(fixedText).append(", ").append(type).append(", ").append(minLength).append(", ").append(maxLength).append(", ").append(content.toString()).append(']');
		return sb.toString();		
	}

	private String fixedText;
	// 0 = fixed text, 1 = digits, 3 = any characters
	private byte type;
	private int minLength;
	private int maxLength;
	
	/** The current content */
	private StringBuffer content = new StringBuffer();
	private char padChar;
	
	
	
	/**
	 * Determines whether the segment accepts the given string.
	 * @param str the string to be checked
	 * @return true if the string is accepted
	 */
	public boolean matches(String str) {
		switch (type) {
			case 0:
				return fixedText.equals(str);
			case 1:
				// a lone minus sign counts as the start of a number
				try {
					// Digits are checked with Long.parseLong, so values beyond the long range are
					// rejected. Type 3 checks only the length.
					if (str.length() == 1 && "-".equals(str))
						str += "0";
					Long.parseLong(str);
				} catch (Exception e) {
					return false;
				}
				break;
			default:
				break;
		}
		return str.length() >= minLength && str.length() <= maxLength;
	}
	
	public boolean hasValidChars() {
		if (type == 0) {
			return true;
		}
		for (int i = 0; i < content.length(); i++) {
			char ch = content.charAt(i);
			// Only the characters are checked, not where a '-' appears.
			if (type != 3 && !(ch >= '0' && ch <= '9') && ch != '-') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determines whether a specific character could be put at a specific
	 * position. A character already at that position is removed.
	 * @param key the char to be checked
	 * @param insertAfter the position at which the key should be put
	 * @return true if the key could be inserted
	 */
	public boolean canInsert(char key, int insertAfter) {
		// Overwrites rather than inserts. With max 3 and content "123", inserting at 1 removes '2'
		// and the check passes, giving "1x3". At 3 nothing is removed and 4 > 3 is rejected.
		if (type == 3 || (key >= '0' && key <= '9') || key == '-') {
			if (content.length() > insertAfter) {
				removeAt(insertAfter);
			}
			return content.length()+1 <= maxLength;
		} else {
			return false;
		}
	}
	
	public String getDisplayValue() {
		if (type == 0) {
			return fixedText;
		} else {
			// Pads the content in place, so later length checks count the pad characters.
			while (content.length() < minLength) {
				content.append(padChar);
			}
			return content.toString();
		}
	}
	
	/**
	 * Sets the value of this segment if the segment accepts it.
	 * @param newValue the new value of the segment
	 * @return true if the segment accepted the value 
	 */
	public boolean setValue(String newValue) {
		if (matches(newValue)) {
			content.setLength(0);
			content.append(newValue);
			return true;
		} else {
			return false;
		}
	}
	
	public boolean insertAt(int position, char key) {
		if (type != 0 && canInsert(key, position)) {
			content.insert(position, key);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Removes the character at the given position.
	 * @param position of character which to delete
	 * @return false if there is no character at that position
	 */
	public boolean removeAt(int position) {
		try {
			content.deleteCharAt(position);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public InputSegment(String source, char padChar) {
		this.padChar = padChar;
		if ('<' == source.charAt(0)) {
			fixedText = source;
			// The tag letters before '{' (123) choose the type: '.' (46) or '[' gives 3, 'd' (100)
			// gives 1, checked in that order. Anything else throws.
			type = (byte) (source.substring(1, source.indexOf(123, 1)).indexOf(46) > -1 ? 3 :
				source.substring(1, source.indexOf(123, 1)).indexOf(100) > -1
				? 1 :
				source.substring(1, source.indexOf(123, 1)).indexOf('[') > -1
				? 3
						: 0);
			if (0 == type)
				throw new RuntimeException("illegal submask (unknown type): " + source);
			int begin = source.indexOf(123);
			if (-1 == begin) {
				throw new RuntimeException("illegal submask (unknown size): " + source);
			}
			begin += 1;
			// 44 is ',' and 125 is '}'. "<d{3,5}>" gives min 3 and max 5, while "<d{4}>" sets both
			// to 4.
			int comma = source.indexOf(44, begin);
			int end = source.indexOf(125, begin);
			if (-1 == comma) {
				minLength = maxLength = Integer.parseInt(source.substring(begin, end));
			} else {
				minLength = Integer.parseInt(source.substring(begin, comma));
				maxLength = Integer.parseInt(source.substring(comma+1, end));
			}
		} else {
			fixedText = source;
			type = 0;
			minLength = maxLength = source.length();
		}
	}
	
	static byte getType(InputSegment seg) {
		return seg.type;
	}

	static int getMaxLength(InputSegment seg) {
		return seg.maxLength;
	}

	static int getMinLength(InputSegment seg) {
		return seg.minLength;
	}
}
