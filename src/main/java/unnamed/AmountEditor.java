/*
 * Edits a numeric amount held in a DigitEditor, mirroring its text into the shared buffer and
 * storing it in Storage under the key from getString(4). The constructor loads the stored text
 * through FixedPoint.parseFixedDefault and falls back to zero on any failure. Digit keys, the
 * clear key and key 42 each change the amount, move the cursor to its end and call persist, which
 * also posts the getValue(40) event. updateSoftKeys then picks the right soft key by whether the
 * amount is zero.
 */
package unnamed;

public class AmountEditor extends Component {
    private DigitEditor amount;

    public AmountEditor(AttributeElement data) {
        super(data);
        inputMode = 5;
        setValue(36, (Object) Storage.getStringOrNull("s1038"));
        setInt(21, 5);
        amount = new DigitEditor();
        // Starting from zero gives the cursor a defined position below even if loading the stored
        // text fails.
        amount.setValue(0L);

        buffer.setLength(0);
        cursorPos = amount.getLength();

        try {
            String text = Storage.getStringOrNull(getString(4));
            amount.setValue(FixedPoint.parseFixedDefault(text));
        } catch (Exception e) {
            amount.setValue(0L);
        }
        buffer.append(amount.getText());
    }

    public void setAmount(long value) {
        amount.setValue(value);
        // Stores the editor's formatted text rather than the raw value, in the same form the
        // constructor parses back; unlike persist, no event is posted.
        Storage.setString(getString(4), amount.getText());
    }

    protected void resetState() {
        // An absent stored value gives an empty buffer; the multi-tap timing fields are reset
        // before the screen redraws.
        String saved = Storage.getStringOr(getString(4), "");
        buffer.setLength(0);
        buffer.append(saved);
        lastKeyTime = 0;
        cycleIndex = 0;
        cursorPos = amount.getLength();
        screen.onShow();
    }

    public void clearInput() {
        amount.insertZero();
        cursorPos = amount.getLength();
        persist();
        updateSoftKeys();
    }

    public long getAmount() {
        return amount.getValue();
    }

    protected int handleKey(int keyCode) {
        registerKeyPress(keyCode);
        keyState = 0;

        if (keyCode == 42) {
            // Multiply the integer part by 1000, keeping the fractional digits
            long locked = amount.getValue();
            // The bound keeps the scaled value in range. Example: with scaleFactor() returning
            // 100, the value 1234 splits into digits 34 and 1200, giving 1000 * 1200 + 34 =
            // 1200034.
            if (locked < 100000000) {
                if (FixedPoint.paddedDigits() > 0) {
                    long digits = locked % FixedPoint.scaleFactor();
                    amount.setValue(1000 * (locked - digits) + digits);
                } else {
                    amount.setValue(locked * 1000);
                }
            }
            cursorPos = amount.getLength();
            persist();
        }

        if (keyCode >= '0' && keyCode <= '9') {
            System.currentTimeMillis();
            amount.insertDigit((char) keyCode);
            cursorPos = amount.getLength();
            persist();
            // Digit keys return -1 and skip the soft-key update at the end.
            return -1;
        } else {
            if (keyCode == -8) {
                clearInput();
                persist();
            }
            if (keyCode == 4) cursorPos = amount.endEdit();
            else if (keyCode == 6) cursorPos = amount.beginEdit();
        }

        // Keys 2, 8 and 5 leave edit mode and redraw the screen; 5 is swallowed by returning -1,
        // while 2 and 8 are returned to the caller.
        if (keyCode == 2 || keyCode == 8 || keyCode == 5) {
            FormScreen listScreen = screen;
            listScreen.editing = false;
            listScreen.onShow();
            if (5 == keyCode) return -1;
        }
        updateSoftKeys();
        return keyCode;
    }

    protected void persist() {
        Storage.setString(getString(4), amount.getText());
        eventQueue.post(getValue(40));
    }

    public void updateSoftKeys() {
        // A non-zero amount shows the #iright text and command; zero falls back to the screen's
        // own soft key values 36 and 37.
        if (Storage.getBoolean("*not9") && screen.editing) {
            boolean hasValue = amount.getValue() != 0;
            Storage.setString("#right", hasValue ? Storage.getStringOrNull("#iright") : screen.softKeys.getString(36));
            Storage.setRaw("#rightcom", hasValue ? rightComText : screen.softKeys.getValue(37));
        }
    }
}
