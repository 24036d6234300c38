package unnamed;

/**
 * Takes the literal text of a field mask out of an entered value, leaving what was typed into the
 * mask's slots: "+7(903)1234567" with mask "+7(<!^\\d${3}>)<!^\\d${7}>" gives "9031234567".
 */
public class AccountDecoder {
    private final DynamicMask mask;

    /** A malformed mask throws IllegalArgumentException. */
    public AccountDecoder(String pattern) {
        mask = new DynamicMask(pattern);
    }

    public String decode(String value) {
        StringBuffer laid = mask.formatValue(value);
        char[] template = mask.getTemplate();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < template.length; i++) {
            if (template[i] >= '\u2000' && laid.charAt(i) != 0) {
                result.append(laid.charAt(i));
            }
        }
        return result.toString();
    }
}
