package unnamed;

/**
 * Amount input: digits and '.'.
 */
public class AmountField extends NumberField {

    public AmountField(String label, String text, int maxLen) {
        super(label, text, 6, maxLen);
    }

    /** A digit typed on the zero amount the form starts with replaces it. */
    protected void typeChar(char ch) {
        if ("0.00".equals(getText())) {
            setText("");
        }
        super.typeChar(ch);
    }
}
