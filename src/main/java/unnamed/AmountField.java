package unnamed;

/**
 * Amount input: digits and '.'.
 */
public class AmountField extends NumberField {

    public AmountField(String label, String text, int maxLen) {
        super(label, text, 6, maxLen);
    }
}
