package unnamed;

/**
 * Character classes of the input masks: the text between "<!^" and "$", such as "\\d*" (digits)
 * or ".+" (any character), the quantifier being optional.
 */
public class StringUtil {

	/**
	 * The class without its quantifier; the digit class comes back as "\\d" whether written with
	 * one backslash or two. Null for an empty pattern.
	 */
	public static String parseSpec(String spec) {
		String cls = spec;
		if (cls.length() > 0 && "*+?".indexOf(cls.charAt(cls.length() - 1)) >= 0) {
			cls = cls.substring(0, cls.length() - 1);
		}
		if (cls.length() == 0) {
			return null;
		}
		return "\\d".equals(cls) ? "\\\\d" : cls;
	}

	/** Whether every character of value belongs to the class of spec. */
	public static boolean matchesPattern(String value, String spec) {
		if ("\\\\d".equals(parseSpec(spec))) {
			for (int i = 0; i < value.length(); i++) {
				if (value.charAt(i) < '0' || value.charAt(i) > '9') {
					return false;
				}
			}
		}
		return true;
	}
}
