package unnamed;

/**
Edits a fixed-point value one digit at a time.
*/
public class DigitEditor {
	private long value;
	private int length = 0;
	private boolean editing = false;

	public void setValue(long val) {
		value = val;
	}

	/**
	Returns the current value.
	*/
	public long getValue() { return value; }

	/**
	Returns the formatted value and updates the length of the current edit value.
	*/
	public java.lang.String getText() {
		String text = FixedPoint.formatWithSeparators(value);
		// While editing, the length covers all characters; otherwise the last paddedDigits
		// characters are left out.
		if(editing) length = text.length();
		else length = text.length() - FixedPoint.paddedDigits();
		return text;
	}

	/**
	Gets the length of the current edit value (recalculated by calling getText).
	*/
	public int getLength() {
		// Called only for its side effect of recomputing length.
		getText();
		return length;
	}

	/**
	In editing mode inserts a '0' into the fractional digits,
	in non-editing mode removes the last integer digit.
	Returns the length of the current edit value.
	*/
	public int insertZero()
	{
		StringBuffer numbers = new StringBuffer(FixedPoint.formatFixed(value));
		// That includes the hidden digits
		if(editing) {
			// Inserts relative to the end of the text, so the result holds for any number of
			// integer digits.
			numbers.insert(numbers.length() - FixedPoint.paddedDigits() + 1, '0');
			length = numbers.length();
		}
		else {
			numbers.deleteCharAt(numbers.length() - FixedPoint.paddedDigits() - 1);
			length = numbers.length() - FixedPoint.paddedDigits();
		}
		value = FixedPoint.parseFixedDefault(numbers.toString());
		return length;
	}

	/**
	Call this when the user presses a numeric key.
	Returns the length of the current edit value.
	*/
	public int insertDigit(char digit)
	{
		StringBuffer numbers = new StringBuffer(FixedPoint.formatFixed(value));
		if(editing) {
			numbers.deleteCharAt(numbers.length() - FixedPoint.paddedDigits() + 1);
			numbers.append(digit);
			length = numbers.length();
		}
		else {
			// limit the number of digits
			if(numbers.length() < 12)
				numbers.insert(numbers.length() - FixedPoint.paddedDigits(), digit);
			length = numbers.length()-FixedPoint.paddedDigits();
		}
		value = FixedPoint.parseFixedDefault(numbers.toString());
		return length;
	}

	/**
	Call this when the user presses the decimal point.
	Returns the length of the current edit value.
	*/
	public int beginEdit() {
		// Editing mode is entered only when paddedDigits is positive; otherwise this only reports
		// the length.
		if(FixedPoint.paddedDigits() > 0) editing = true;
		length = getText().length();
		return length;
	}

	/**
	Leaves editing mode.
	Returns the length of the current edit value.
	*/
	public int endEdit() {
		editing = false;
		length = getText().length()-FixedPoint.paddedDigits();
		return length;
	}
}
