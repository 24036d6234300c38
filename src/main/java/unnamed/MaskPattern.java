package unnamed;

/**
 * Represents a token that takes a specific value and returns
 * true/false if that value is acceptable.
 */
public class MaskPattern extends Token {

	private int dynamicStart;
	private int dynamicEnd;

	/**
	 * 
	 * @param mask
	 */
	public MaskPattern(String mask) {
		setMask(mask);
	}
	
	public int getKind() {
		return 1;
	}

	/**
	 * Determines if the value represented is in the range defined by this instance.
	 * @param value The value to evaluate.
	 * @return True is the value is in the valid range.
	 */
	public boolean matches(String value) {

		// mask the value into its parts
		return StringUtil.matchesPattern(
					value, 
					text.substring(dynamicStart, dynamicEnd))
				&& value.length() >= getStart()
				&& value.length() <= getEnd();
	}
	
	/**
	 * Try to get a value that works for the pattern.
	 */
	public String getDynamicValue() {
		
		return StringUtil.parseSpec(
				text.substring(dynamicStart, dynamicEnd));
	}

	/**
	 * The pattern between "<!^" and "$" must also be accepted by StringUtil.parseSpec.
	 */
	public static boolean isValidMask(String spec) {
		
		// dynamic sequences should contain this
		final String prefix = "<!" + "^";
		final String postfix = "$";
		final String suffix = ">";
		final String size1 = "{";
		final String size2 = ",";
		final String size3 = "}";
		
		// can contain static value and/or dynamic sequence
		int prefixPos = spec.indexOf(prefix);
		int postfixPos = spec.indexOf(postfix);
		int sizePos1 = spec.indexOf(size1, postfixPos + 1);
		int sizePos2 = spec.indexOf(size2, sizePos1 + 1);
		// The "}" is searched from "{", so it is found whether or not a comma is present.
		int sizePos3 = spec.indexOf(size3, sizePos1 + 1);
		int suffixPos = spec.indexOf(suffix);
		int limit = spec.length();
		
		boolean result =
				// prefix, postfix, and suffix exist
				(prefixPos == 0 && postfixPos != -1 && suffixPos == limit - 1)
				
				// size is either one value or two comma-separated values
				&& (sizePos1 != -1 && sizePos3 != -1);
		
		if (result) {
			// size parameters are csv values or a single number
			try {
				// The size values must parse as ints, otherwise the mask is rejected rather than
				// throwing.
				if (sizePos2 == -1) {
					Integer.parseInt(
							spec.substring(sizePos1 + 1, sizePos3));
				} else {
					Integer.parseInt(
							spec.substring(sizePos1 + 1, sizePos2));
					Integer.parseInt(
							spec.substring(sizePos2 + 1, sizePos3));
				}
			} catch (NumberFormatException nfe) {
				result = false;
			}
		}
		if (result) {
			// pattern following prefix is a valid variable, etc pattern
			String varPattern = spec.substring(
					prefixPos + prefix.length(),
					postfixPos);
			if (StringUtil.parseSpec(varPattern) == null) {
				result = false;
			}
		}
		
		return result;
	}

	/**
	 *
	 * @param mask
	 */
	protected void setMask(String mask) {
		
		if (isValidMask(mask)) {
			this.text = mask;
			
			// (key name start/end)
			this.dynamicStart = "<!".length() + "^".length();
			// The first "$" ends the pattern, so the pattern itself cannot contain "$".
			this.dynamicEnd = mask.indexOf("$");
			
			int sizePos1 = mask.indexOf("{", dynamicEnd+1);
			int sizePos2 = mask.indexOf(",", sizePos1+1);
			int sizePos3 = mask.indexOf("}", sizePos1+1);

			// get 1 or 2 size values
			int minLen;
			if (sizePos2 == -1) {
				minLen = Integer.parseInt(
						mask.substring(sizePos1 + 1, sizePos3));
			} else {
				minLen = Integer.parseInt(
						mask.substring(sizePos1 + 1, sizePos2));
			}
			// Start and end are reused as inclusive length bounds in matches.
			setStart(minLen);
			
			int maxLen = -1;
			if (sizePos2 == -1) {
				// A single size such as "{3}" means exactly that length, so start and end are both
				// 3.
				maxLen = minLen;
			} else {
				maxLen = Integer.parseInt(
						mask.substring(sizePos2 + 1, sizePos3));
			}
			setEnd(maxLen);
			
		} else {
			throw new IllegalArgumentException(
					"Illegal format of mask: " + mask 
					+ ". It may contain static and dynamic parts. Dynamic parts must start with "
					+ "<!" + "^" + " contain "
					+ "$" + ", string dimension like "
					+ "{" + "N[" + "," + "M]" + "}" + " and end with "
					+ ">");
		}
	}
}
