/*
 * Splits a mask string into InputSegment objects, plain text runs and '<...>' editable parts, and
 * drives an edit cursor across them. The cursor lives in three shared fields: position counts
 * characters across the whole display text, s_index picks the segment and s_offset is the offset
 * inside it. moveRight, moveLeft, insertChar and backspace keep all three in step, crossing
 * segment borders through stepForward and stepBack. applyText spreads a whole string over the
 * segments, either only checking it (validate) or also storing it (setText and the constructor's
 * default value).
 */
package unnamed;

import java.util.Vector;

public class MaskedInput {
	private Vector segments;
	/**
	 * Passed to every segment as its pad character, and appended by applyText to fill short parts.
	 */
	private char placeholder;
	
	// State variables
	private int position;
	private int s_index;
	/**
	 * Character offset inside the segment at s_index.
	 */
	private int s_offset;
	
	public MaskedInput(String content, char placeholder, String defaultValue) {
		this.segments = new Vector();
		this.placeholder = placeholder;

		int end;
		String str;
		// Each pass cuts one segment off the front: plain text up to the next '<', or a '<' part
		// up to and including the next '>'. With no closing sign the rest becomes one segment;
		// e.g. "ab<...>cd" gives "ab", "<...>" and "cd".
		while (0 < content.length()) {
			if ('<' != content.charAt(0)) { 
				end = content.indexOf('<');
				if (-1 == end)
					end = content.length();
			} else {
				end = content.indexOf('>')+1;
				if (0 == end)
					end = content.length();
			}
			str = content.substring(0, end);
			InputSegment segment = new InputSegment(str, this.placeholder);
			this.segments.addElement(segment);
			content = content.substring(end);
		}
		
		// A null default leaves every segment empty and the cursor fields at zero.
		if (null == defaultValue)
			return;
		
		applyText(defaultValue, true);
	}
	
	/**
	 * Consumes newInput from the front segment by segment and returns whether every tried part
	 * matched; null input counts as a match, and with autoapply false nothing is stored.
	 */
	private boolean applyText(String newInput, boolean autoapply) {
		if (null == newInput)
			return true;
		boolean allMatch = true;
		StringBuffer buffer = new StringBuffer(20);
		// Stops once the input is used up, so later segments keep their content.
		for (int i = 0; i < segments.size() && 0 < newInput.length(); i++) {
			InputSegment segment = (InputSegment)segments.elementAt(i);
			// type 0 is fixed text
			if (InputSegment.getType(segment) != 0) {
				// If the remaining input is shorter than the minimum the loop never runs and the
				// segment takes nothing.
				bigloop:
					for (int k = InputSegment.getMinLength(segment); 
						k <= Math.min(newInput.length(), InputSegment.getMaxLength(segment)); 
						k++) {
						if (!segment.matches(newInput.substring(0, k)))
						{
							// A failing empty prefix is passed over and the next length tried.
							if (k != 0) { 
								int length = k-1;
								buffer.setLength(0);
								buffer.append(newInput.substring(0, length));
								// E.g. digit segment, minimum 2, maximum 4, input "12a": "12"
								// matches at k=2, "12a" fails at k=3, so "12" is kept unpadded and
								// "a" stays for the next segment.
								while (!segment.matches(buffer.toString()) 
									&& buffer.length() < InputSegment.getMaxLength(segment)) {
									buffer.append(placeholder);
								}
								allMatch &= segment.matches(buffer.toString());
								if (autoapply) {
									segment.setValue(buffer.toString());
								}
								newInput = newInput.substring(length);
								break bigloop; 
							}
						} else {
							// Only the last k stores, so the segment takes the longest prefix it
							// accepts.
							if (k == Math.min(newInput.length(), InputSegment.getMaxLength(segment))) {
								allMatch &= segment.matches(newInput.substring(0, k));
								if (autoapply) {
									segment.setValue(newInput.substring(0, k));
								}
								newInput = newInput.substring(k);
								break bigloop; 
							}
						}
					}
			} else {
				int maxLength = InputSegment.getMaxLength(segment);
				// Fixed text is consumed only when it equals the next characters and more input
				// follows; shorter input is neither checked nor consumed.
				if (newInput.length() > maxLength) {
					allMatch &= segment.matches(newInput.substring(0, maxLength));
					if (segment.matches(newInput.substring(0, maxLength))) { 
						newInput = newInput.substring(maxLength);
					}
				}
			}
		}
		return allMatch;
	}


	public int totalLength(boolean fixedText) {
		int len = 0;
		for(int i = 0; i < segments.size(); i++) {
			InputSegment seg = (InputSegment)segments.elementAt(i);
			if (fixedText || InputSegment.getType(seg) != 0) {
				len += InputSegment.getMaxLength(seg);
			}
		}
		return len;
	}
	
	public int getPosition() {
		return position;
	}
	
	/**
	 * getDisplayValue pads each editable segment to its minimum and leaves that padding in its
	 * content.
	 */
	public String getValue() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < segments.size(); i++) {
			InputSegment seg = (InputSegment)segments.elementAt(i);
			if (InputSegment.getType(seg) != 0) {
				result.append(seg.getDisplayValue());
			}
		}
		return result.toString();
	}
	
	public String getDisplayText() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < segments.size(); i++) {
			InputSegment segment = (InputSegment) segments.elementAt(i);
			result.append(segment.getDisplayValue());
		}
		return result.toString();
	}

	/**
	 * Returns 0, or the first segment's length when it is fixed text; with skip the cursor also
	 * moves there. An empty segment list makes elementAt throw.
	 */
	public int measureSegment(boolean skip) {
		InputSegment seg = (InputSegment)segments.elementAt(0);
		int pos = (0 != InputSegment.getType(seg) 
				? 0 : InputSegment.getMaxLength(seg));
		int index = (pos == 0 ? 0 : 1);

		if (skip) {
			// when the first segment is fixed we jump overit
			s_index = index;
			s_offset = 0;
			position = pos;
		}
		return pos;
	}
	
	public int getSegmentLength() {
		return InputSegment.getType((InputSegment) segments.elementAt(s_index));
	}
	
	public boolean validate(String value) {
		return applyText(value, false);
	}
	
	/**
	 * On a mismatch the cursor stays, 0 is returned, and parts that matched remain stored.
	 */
	public int setText(String newStr) {
		if (applyText(newStr, true)) {
			return measureSegment(true);
		} else return 0;
	}
	
	/**
	 * Checks only characters present, so an empty or short segment still passes.
	 */
	public boolean isComplete() {
		for(int i = 0; i < segments.size(); i++) {
			InputSegment seg = (InputSegment)segments.elementAt(i);
			if (!seg.hasValidChars()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Fixed text is jumped over whole; a last fixed segment steps back instead. In an editable
	 * segment the cursor moves while below the larger of minimum and display length, then steps on
	 * and recurses, possibly across several segments.
	 */
	public int moveRight() {
		InputSegment s = (InputSegment)segments.elementAt(s_index);
		if (InputSegment.getType(s) == 0) {
			if (s_index == segments.size()-1) {
				stepBack();
			} else {				
				stepForward();
				// s is still the segment being left, so its length is added.
				position += InputSegment.getMaxLength(s);
			}
		} else {
			if (s_offset < Math.max(InputSegment.getMinLength(s), 
					s.getDisplayValue().length())) {
				position++;
				s_offset++;
			} else if (s_index < segments.size()-1) {
				stepForward();
				return moveRight();
			}
		}
		return position;
	}

	/**
	 * Leaving fixed text subtracts its length, except at index 0, where the cursor jumps to its
	 * end.
	 */
	public int moveLeft() {
		InputSegment s = (InputSegment)segments.elementAt(s_index);
		if (InputSegment.getType(s) == 0) {
			if (s_index == 0) {
				stepForward();
				position = InputSegment.getMaxLength(s);
			} else {
				stepBack();
				position -= InputSegment.getMaxLength(s);
			}
		} else {
			if (s_offset > 0) {
				position--;
				s_offset--;
			} else if (s_index > 0) {
				stepBack();
				return moveLeft();
			}
		}
		return position;
	}
	
	/**
	 * Moves to the end of the previous segment.
	 */
	private void stepBack() {
		// The end is the larger of display length and minimum; callers ensure s_index is above 0.
		s_index--;
		InputSegment seg = (InputSegment)segments.elementAt(s_index);
		s_offset = Math.max(seg.getDisplayValue().length(), 
				InputSegment.getMinLength(seg));
	}
	
	private void stepForward() {
		s_offset = 0;
		s_index++;
	}

	/**
	 * Fixed text passes the key to the next segment. At an occupied offset canInsert first removes
	 * that character, so typing overwrites; a full segment passes the key on.
	 */
	public int insertChar(char key) {
		InputSegment s = (InputSegment)segments.elementAt(s_index);

		if (InputSegment.getType(s) == 0) {
			if (s_index == segments.size()-1) {
				stepBack();
				return position;
			} else {
				stepForward();
				position += InputSegment.getMaxLength(s);
				return insertChar(key);
			}
		} else {
			if (s_offset < InputSegment.getMaxLength(s)) {
				if (s.insertAt(s_offset, key)) { 
					position++;
					s_offset++;
				}
			} else if (s_index < segments.size()-1) {
				stepForward();
				return insertChar(key);
			}
			return position;
		}
	}
	
	/**
	 * At offset 0 it steps into the previous segment and repeats. At the first editable spot,
	 * found by measureSegment(false) without moving the cursor, the character under it is removed
	 * instead.
	 */
	public int backspace() {
		InputSegment s = (InputSegment)segments.elementAt(s_index);
		if (InputSegment.getType(s) == 0) {
			if (s_index == 0) {
				stepForward();
				position = InputSegment.getMaxLength(s);
			} else {
				position -= InputSegment.getMaxLength(s);
				stepBack();
				return backspace();
			}
			return position;
		} else {
			if (s_offset > 0) {
				if (s.removeAt(s_offset-1)) {
					position--;
					s_offset--;
				}
			} else if (position == measureSegment(false)) {
				s.removeAt(s_offset);
			} else if (s_index > 0) {
				stepBack();
				return backspace();
			}
			return position;
		}
	}
}
