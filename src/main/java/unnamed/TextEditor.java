package unnamed;

import java.util.Vector;

/**
 * Masked text input with a cursor. The mask is split into segments at the
 * "&lt;...&gt;" parts; the cursor steps over fixed segments and edits the others.
 */
public final class TextEditor extends Object {

	public Vector segments = new Vector();
	private char padChar = ' ';
	/** Current segment index */
	int segIndex;
	// offset in current segment
	private int segOffset;
	// offset in the whole string
	int cursor;

	/**
	 * Split the mask into segments and apply the initial text, if any.
	 * @param mask input mask
	 * @param padChar not used, segments are padded with a space
	 * @param text initial text or null
	 */
	public TextEditor(String mask, char padChar, String text) {
		// separate mask string into segments
		String temp = mask;
		while (temp.length() > 0) {
			int endSeg = (temp.charAt(0) == '<'? (temp.indexOf('>') + 1): temp.indexOf('<'));
			if (endSeg <= 0) {
				endSeg = temp.length();
			}
			InputMask im = new InputMask(temp.substring(0, endSeg), this.padChar);
			this.segments.addElement(im);
			temp = temp.substring(endSeg);
		}
		// apply initial text
		if (null == text) {
			return;
		}
		this.feedInput(text, true);
	}

	/**
	 * Validate the text against the segments in order and, if commit is set,
	 * store the matching parts in them.
	 * @param want text to apply
	 * @param commit whether to store the text
	 * @return true if all checked parts were valid
	 */
	public boolean feedInput(String want, boolean commit) {
		if (null == want) {
			return true;
		}
		boolean ok = true;
		StringBuffer tmp = new StringBuffer(20);
		for (int j, i = 0; i < this.segments.size() && want.length() != 0; i++) {
			InputMask im = (InputMask) this.segments.elementAt(i);
			if (im.mode != 0) {
				j = Math.min(want.length(), im.maxLength);
				for (int max = j, k = im.minLength; k <= max; k++) {
					// go from start of the segment
					if (im.isValid(want.substring(0, k))) {
						if (k == max) {
							ok &= im.isValid(want.substring(0, k));
							if (commit) {
								im.trySetText(want.substring(0, k));
							}
							want = want.substring(k);
							break;
						}
					} else {
						if (k != 0) {
							// just before
							int l = k - 1;
							tmp.setLength(0);
							tmp.append(want.substring(0, l));
							while (!im.isValid(tmp.toString())) {
								if (tmp.length() >= im.maxLength) {
									break;
								}
								tmp.append(padChar);
							}
							ok &= im.isValid(tmp.toString());
							if (commit) {
								im.trySetText(tmp.toString());
							}
							want = want.substring(l);
							break;
						}
					}
				}
			} else {
				// just cut by max. length
				j = im.maxLength;
				if (want.length() > j) {
					ok &= im.isValid(want.substring(0, j));
					if (im.isValid(want.substring(0, j))) {
						want = want.substring(j);
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Count the characters of all segments, or of the editable ones only unless primary is set.
	 * @param primary whether to count fixed segments too
	 * @return number of characters
	 */
	public final int countChars(boolean primary) {
		int count = 0;
		InputMask im;
		for (int i = 0; i < this.segments.size(); i++) {
			im = (InputMask) this.segments.elementAt(i);
			if (primary || im.mode != 0) {
				count += im.maxLength;
			}
		}
		return count;
	}

	/**
	 * Return editable segments only
	 */
	public final String getEditableText() {
		StringBuffer sb = new StringBuffer();
		InputMask im;
		for (int i = 0; i < this.segments.size(); i++) {
			im = (InputMask) this.segments.elementAt(i);
			if (im.mode != 0) {
				sb.append(im.getPaddedText());
			}
		}
		return sb.toString();
	}

	public final String getFullText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.segments.size(); i++) {
			sb.append(((InputMask) this.segments.elementAt(i)).getPaddedText());
		}
		return sb.toString();
	}

	public final int moveToStart(boolean ok) {
		InputMask im = (InputMask) this.segments.elementAt(0);
		int sc = (im.mode != 0? 0: im.maxLength);
		int si = (sc != 0? 1: 0);
		if (ok) {
			// actually, reset mask position
			this.segIndex = si;
			this.segOffset = 0;
			this.cursor = sc;
		}
		return sc;
	}

	public final int inputText(String text) {
		if (this.feedInput(text, true)) {
			return this.moveToStart(true);
		}
		return 0;
	}

	public final int moveRight() {
		InputMask im;
		do {
			im = (InputMask) this.segments.elementAt(this.segIndex);
			if (im.mode == 0) {
				if (this.segIndex != this.segments.size() - 1) {
					this.nextSegment();
					this.cursor += im.maxLength;
				} else {
					this.prevSegment();	// step back from the trailing fixed segment
					break;
				}
			} else if (this.segOffset < Math.max(im.minLength, im.getPaddedText().length())) {
				// inside the same segment
				this.cursor++;
				this.segOffset++;
				break;
			} else if (this.segIndex != this.segments.size() - 1) {
				// move to next segment
				this.nextSegment();
				continue;	// note here
			}
			break;
		} while (true);
		return this.cursor;
	}

	public final int moveLeft() {
		InputMask im;
		do {
			im = (InputMask) this.segments.elementAt(this.segIndex);
			if (im.mode == 0) {
				if (this.segIndex != 0) {
					this.prevSegment();
					this.cursor -= im.maxLength;
				} else {
					this.nextSegment();	// step forward from the leading fixed segment
					break;
				}
			} else if (this.segOffset > 0) {
				// inside the same segment
				this.cursor--;
				this.segOffset--;
				break;
			} else if (this.segIndex > 0) {
				// move to previous segment
				this.prevSegment();
				continue;	// note here
			}
			break;
		} while (true);
		return this.cursor;
	}

	private void prevSegment() {
		// go to prev segment and set position to end of it
		this.segIndex--;
		InputMask x = (InputMask) this.segments.elementAt(this.segIndex);
		this.segOffset = Math.max(x.getPaddedText().length(), x.minLength);
	}

	/**
	 * Go to the beginning of the next segment.
	 */
	private void nextSegment() {
		this.segOffset = 0;
		this.segIndex++;
	}

	/**
	 * Insert a char at the cursor.
	 * @param ch char to insert
	 * @return the new cursor position
	 */
	public final int insertChar(char ch) {
		boolean ok;
		InputMask im;
		do {
			im = (InputMask) this.segments.elementAt(this.segIndex);
			if (im.mode == 0) {
				if (this.segIndex != this.segments.size() - 1) {
					this.nextSegment();
					this.cursor += im.maxLength;
					continue;
				}
				this.prevSegment();
				break;
			}
			if (this.segOffset < im.maxLength) {
				if (ok = im.insertChar(this.segOffset, ch)) {
					this.cursor++;
					this.segOffset++;
					break;
				}
				break;	// !ok - stay still
			}
			if (this.segIndex != this.segments.size() - 1) {
				// move to next segment
				this.nextSegment();
				continue;	// note here
			}
			break;	// cannot instert at the end of last seg
		} while (true);
		return this.cursor;
	}

	/**
	 * Delete the char before the cursor.
	 * @return the new cursor position
	 */
	public final int deleteChar() {
		InputMask im;
		do {
			im = (InputMask) segments.elementAt(segIndex);
			if (im.mode == 0) {
				// just move
				if (this.segIndex != 0) {
					this.cursor -= im.maxLength;
					this.prevSegment();
				} else {
					this.nextSegment();
					break;
				}
				continue;
			} else if (this.segOffset > 0) {
				// inside the same segment
				if (im.deleteChar(this.segOffset - 1)) {
					this.cursor--;
					this.segOffset--;
				}
				break;
			} else if (cursor == moveToStart(false)) {
				im.deleteChar(segOffset);
				break;
			} else if (this.segIndex > 0) {
				// move to prev segment
				this.prevSegment();
				continue;	// note here
			}
			break; // nowhere to move
		} while (true);
		return this.cursor;
	}
}
