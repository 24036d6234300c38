/*
 * Wraps an amount in minor units rendered by MoneyFormat.formatGrouped; toText also records
 * length, the whole text when trimDecimals is set and otherwise without the decimal part, so "1
 * 234.56" gives 5.
 */
package unnamed;

public final class ScaledValue {
    public long value;
    public int length;
    public boolean trimDecimals;

    public ScaledValue() {
        length = 0;
        trimDecimals = false;
    }

    public final String toText() {
        String result;
        result = MoneyFormat.formatGrouped(value);

        if (trimDecimals) {
            length = result.length();
            return result;
        }

        length = result.length() - MoneyFormat.getDecimalWidth();
        return result;
    }

    /**
     * Calls toText only to refresh length.
     */
    public final int getLength() {
        toText();
        return length;
    }
}
