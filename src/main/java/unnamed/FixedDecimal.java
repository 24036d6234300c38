/*
 * Keeps a decimal amount as a long scaled by a power of ten. It formats that value by putting a
 * dot before the last scale digits, and it parses text back into the scaled form. toString and
 * format(long) use two places.
 */
package unnamed;

/**
 * Fixed-point decimal number. */
public class FixedDecimal {
	public static final FixedDecimal ZERO = new FixedDecimal(0);

	private long scaledValue;

	public FixedDecimal(long scaledValue) {
		this.scaledValue = scaledValue;
	}

	public String toString() {
		return format(scaledValue);
	}

	public boolean equals(Object object) {
		return scaledValue == ((FixedDecimal)object).scaledValue;
	}

	public static String format(long minorValue) {
		return format(minorValue, 2);
	}

	public static String format(long scaledValue, int scale) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(scaledValue);
		if (scale > 0) {
			// Zeros go in after any leading minus sign until there is at least one integer digit,
			// so format(-5, 2) gives "-0.05" and format(7, 2) gives "0.07".
			int start = scaledValue < 0 ? 1 : 0;
			while (buffer.length() < start + scale + 1) {
				buffer.insert(start, '0');
			}
			buffer.insert(buffer.length() - scale, '.');
		}
		return buffer.toString();
	}

	public static FixedDecimal parse(String textValue, int scale) {
		return new FixedDecimal(parseScaled(textValue, scale));
	}

	public static int parseScaledInt(String textValue, int scale) {
		return (int)parseScaled(textValue, scale);
	}

	/** O(n) implementation without pow() calls. */
	public static long parseScaled(String textValue, int scale) {
		long r;
		long fractPart;

		final int end = textValue.length();
		if (end == 0) {
			throw new NumberFormatException("empty");
		}

		int dot = textValue.indexOf('.');
		if (dot >= 0) {
			if (dot > 0) {
				String integerPart = textValue.substring(0, dot);
				r = Long.parseLong(integerPart);
			}
			else {
				r = 0;
			}

			// The integer part is scaled up first. Fraction digits past scale are dropped without
			// rounding, so "1.239" at scale 2 gives 123, and a short fraction is padded, so "1.2"
			// gives 120. A trailing dot adds nothing: "3." gives 300.
			for (int i = 0; i < scale; i++) {
				r *= 10;
			}
			dot++;

			int fractEnd = dot + scale;
			if (dot < end) {
				int realScale = end - dot;
				if (realScale > scale) {
					String fractPartStr = textValue.substring(dot, dot + scale);
					fractPart = Long.parseLong(fractPartStr);
				}
				else {
					String fractPartStr = textValue.substring(dot, end);
					fractPart = Long.parseLong(fractPartStr);
					for (int i = realScale; i < scale; i++) {
						fractPart *= 10;
					}
				}
				// The sign test reads the text, not r, so "-0.5" gives -50 even though its integer
				// part parses to 0, and "-1.25" gives -125.
				if (textValue.charAt(0) == '-') {
					r -= fractPart;
				}
				else {
					r += fractPart;
				}
			}
		}
		else {
			// Text without a dot must parse as a plain long, which is then scaled; "7" at scale 2
			// becomes 700.
			r = Long.parseLong(textValue);
			for (int i = 0; i < scale; i++) {
				r *= 10;
			}
		}
		return r;
	}

}
