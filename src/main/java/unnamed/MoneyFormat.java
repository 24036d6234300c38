/*
 * Converts between long amounts in minor units and decimal text, using the shared static decimals
 * count and a group delimiter read from VarStore key "s2036", a space when absent.
 */
package unnamed;

public final class MoneyFormat {
    public static int decimals = 2;

    /**
     * Returns 10 to the power decimals, e.g. 100 for 2; int overflow starts at 10 decimals.
     */
    public static int powerOfTen() {
        int result, n;
        result = 1;
        n = decimals;
        
        while (n > 0) {
            result *= 10;
            n--;
        }

        return result;
    }

    public static int getDecimalWidth() {
        // Width of the decimal part including the point: 3 for two decimals, 0 for none.
        return (decimals > 0) ? decimals + 1 : 0;
    }

    /**
     * Trace: "-123456.00" gets delimiters at i=4 and i=1, giving "- 123 456.00"; the cleanup below
     * drops the one right after the sign, leaving "-123 456.00".
     */
    public static String groupThousands(String text) {
        int i;
        StringBuffer sb;
        
        sb = new StringBuffer(text);

        int decPos = text.lastIndexOf(46);

        if (decPos == -1) {
            decPos = text.length();
        }

        char grpDelim = ((String) VarStore.getOr("s2036", " ")).charAt(0);

        // Walks right to left so each insert leaves the positions still to visit unchanged.
        for (i = decPos - 1; i > 0; i--) {
            if (((decPos - i) % 3) == 0) {
                sb.insert(i, grpDelim);
            }
        }

        String normalized = sb.toString();
        boolean needsClean = false;
        
        if (sb.charAt(0) == 45) {
            int sp = normalized.indexOf(grpDelim);
            needsClean = (sp == 1);
        }

        if (needsClean) {
            sb.delete(1, 2);
        }

        return sb.toString();
    }

    /**
     * Left-pads with zeros after any sign, then places the point: 5 gives "0.05", -5 gives
     * "-0.05", 12345 gives "123.45".
     */
    public static String formatFixed(long value) {
        StringBuffer sb = new StringBuffer();
        sb.append(value);

        boolean negative = value < 0;
        int requiredLen = negative ? decimals + 2 : decimals + 1;

        while (sb.length() < requiredLen) {
            int insertPos = negative ? 1 : 0;
            sb.insert(insertPos, '0');
        }

        if (decimals > 0) {
            sb.insert(sb.length() - decimals, '.');
        }

        return sb.toString();
    }

    public static String formatGrouped(long value) {
        return groupThousands(formatFixed(value));
    }

    /**
     * Strips delimiters and spaces, appends precision zeros, then removes the point and cuts to
     * precision fraction digits, truncating without rounding: "1 234.5" at precision 2 gives
     * 123450 and "12" gives 1200. Null or unparsable text gives 0.
     */
    public static long parseScaled(String text, int precision) {
        if (text == null) {
            return 0L;
        }

        try {
            char delim = ((String) VarStore.getOr("s2036", " ")).charAt(0);
            int idx;

            while ((idx = text.indexOf(delim)) >= 0) {
                text = new StringBuffer().append(text.substring(0, idx)).append(text.substring(idx + 1)).toString();
            }

            StringBuffer work = new StringBuffer(text);
            int i = work.length();

            while (i-- > 0) {
                if (work.charAt(i) == 32) {
                    work.deleteCharAt(i);
                }
            }

            String cleaned = work.toString();
            int z = 0;

            while (z++ < precision) {
                work.append('0');
            }

            int dot;
            if ((dot = cleaned.indexOf(46)) != -1) {
                work.deleteCharAt(dot);
                work.setLength(dot + precision);
            }

            return Long.parseLong(work.toString());
        } catch (Exception ex) {
            return 0L;
        }
    }

    public static long parseDefault(String text) {
        return parseScaled(text, decimals);
    }
}
