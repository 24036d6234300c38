/*
 * Edits text through a MaskedInput built from a template, with multi-tap entry where repeated
 * presses of one digit key cycle through that key's characters. Both constructors seed the
 * MaskedInput, record its initial segment measure in originalValue and keep the cursor from
 * starting before it. Each edit sets cursorPos to the position the MaskedInput returns and calls
 * persist, which writes the display text under getString(4) and posts the getValue(40) event.
 * commit re-reads the stored text, trims it to fit the input and reloads it before leaving edit
 * mode.
 */
package unnamed;

public class MultiTapEditor extends Component {

    public MaskedInput getInput() {
        return input;
    }

    private MaskedInput input;
    /**
     * Segment measure taken at construction; updateSoftKeys compares it with cursorPos to tell
     * whether the cursor has moved from its starting point.
     */
    private int originalValue;

    public MultiTapEditor(AttributeElement data) {
        super(data);
        inputMode = 5;

        input = new MaskedInput(Storage.expandVars(getString(29)), '0', null);
        input.setText(Storage.getStringOrNull(getString(4)));
        setValue(26, (Object) input.getValue());
        setValue(36, (Object) Storage.getStringOrNull("s1038"));
        setInt(35, input.totalLength(true));
        originalValue = input.measureSegment(true);

        buffer.setLength(0);
        buffer.append(input.getDisplayText());
        // Keeps the cursor from starting inside the leading part measured by measureSegment(true).
        if (cursorPos < originalValue) cursorPos = originalValue;
    }

    public void saveText(String filled) {
        input.setText(filled);
        // Stores the display text the input produces, not the filled argument itself, and posts no
        // event, unlike persist.
        Storage.setString(getString(4), input.getDisplayText());
    }

    public MultiTapEditor(
            AttributeElement parent, AttributeElement contents, String text,
            String tip, String filler, String initial, int capacity
    ) {
        super(
                null, 5, parent, contents, null, text, null);

        input = new MaskedInput(initial, ' ', filler);

        setValue(26, (Object) input.getValue());
        setValue(27, (Object) tip);
        setValue(36, (Object) Storage.getStringOrNull("s1038"));
        setInt(35, input.totalLength(true));
        setInt(21, capacity);
        originalValue = input.measureSegment(true);

        buffer.setLength(0);
        buffer.append(input.getDisplayText());
        if (cursorPos < originalValue) cursorPos = originalValue;

        // Unlike the data-driven constructor, this one persists at once, so storage holds the
        // initial text from the start.
        persist();
    }

    protected void resetState() {
        String before = Storage.getStringOr(getString(4), "");
        buffer.setLength(0);
        buffer.append(before);
        lastKeyTime = 0;
        cycleIndex = 0;
        cursorPos = input.getPosition();
        screen.onShow();
    }


    public void clearInput() {
        // backspace returns the new cursor position; the multi-tap path also uses this to remove
        // the previous cycled character before inserting its replacement.
        cursorPos = input.backspace();
        persist();
        updateSoftKeys();
    }

    public boolean hasEntries() {
        return input.isComplete();
    }

    protected int handleKey(int keyCode) {
        registerKeyPress(keyCode);
        try {
            // A single-character segment forces keyState 0, and any exception from
            // getSegmentLength is handled the same way.
            if (input.getSegmentLength() == 1) {
                keyState = 0;
            }
        } catch (Exception e) {
            keyState = 0;
        }
        int local = 0;
        // keyState and shifted choose one of five rows of 11 labels, and the label used is entry
        // 10 of that row; for example keyState 1 unshifted gives row 2 and index 2 * 11 + 10 = 32.
        if (2 == keyState && !shifted) local = 4;
        else if (2 == keyState && shifted) local = 3;
        else if (1 == keyState && !shifted) local = 2;
        else if (1 == keyState && shifted) local = 1;
        softLabel = softLabels[local * 11 + 10];

        boolean appending = false;
        if (keyCode >= '0' && keyCode <= '9') {
            // Repeated presses of the same key within 600 ms cycle through its characters
            long now = System.currentTimeMillis();
            // Example: a second press of the same key within 600 ms gives cycleIndex 1, replacing
            // the previous character with keyChars' second one; on a three-character key the
            // fourth quick press wraps back to index 0. A one-character key always starts fresh.
            if (now - lastKeyTime > 600 || keyCode != lastKey || 1 == keyChars.length()) {
                cycleIndex = 0;
                lastKey = keyCode;
                appending = true;
            } else {
                cycleIndex++;
                if (cycleIndex == keyChars.length()) cycleIndex = 0;
            }
            lastKeyTime = now;

            char c = (char) keyChars.charAt(cycleIndex);
            // Only a repeat press removes the last character first, so the cycled character
            // replaces it instead of being added after it.
            if (!appending) clearInput();
            cursorPos = input.insertChar(c);
            persist();
            return -1;
        } else {
            if (keyCode == -8) {
                clearInput();
                persist();
            }
            if (keyCode == 4) cursorPos = input.moveLeft();
            else if (keyCode == 6) cursorPos = input.moveRight();
        }

        // Keys 2, 8 and 5 leave edit mode and redraw; 5 is swallowed, while 2 and 8 are returned.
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
        Storage.setString(getString(4), input.getDisplayText());
        eventQueue.post(getValue(40));
    }


    public void updateSoftKeys() {
        if (Storage.getBoolean("*not9") && screen.editing) {
            // The right soft key shows the #iright text and command only while the cursor differs
            // from its starting position.
            boolean dirty = originalValue != cursorPos;
            Storage.setString("#right", dirty ? Storage.getStringOrNull("#iright") : screen.softKeys.getString(36));
            Storage.setRaw("#rightcom", dirty ? rightComText : screen.softKeys.getValue(37));
        }
    }

    public void commit() {
        String saved = Storage.getStringOr(getString(4), "");
        try {
            // Keeps only the last totalLength(false) characters; for example a 12-character saved
            // string with total length 10 loses its first 2. A negative trim leaves the string
            // whole.
            int trim = saved.length() - input.totalLength(false);
            if (trim >= 0)
                saved = saved.substring(trim, saved.length());
            cursorPos = input.setText(saved);
            persist();
        } catch (Exception e) {
            e.printStackTrace();
        }
        screen.editing = false;
        screen.onShow();
    }
}
