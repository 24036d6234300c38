/*
 * Keeps the value in text, with textLength, cursor and the firstSlot..slotEnd bounds kept
 * alongside it. handleKey turns key codes into characters and applies them through typeChar,
 * replaceSlot or deleteBackward; typeChar and deleteBackward then clamp the cursor through
 * skipLiterals. Multi-tap relies on lastKey, lastKeyTime and selectedIndex kept between calls. The
 * read methods and parseValue check the value only when called, throwing a ValidationException
 * headed by the label. paint draws the label and the box, and paintText shifts long text left to
 * keep the cursor visible.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text input item: the label on one row, the value in a box below it. Input types: 2 digits,
 * 6 digits and '.' (amounts, dates DD.MM.YY), 18 and 26 text, 19 digit password (PIN), 27 text
 * password. Digit keys type; pressing the same key again within a second replaces the character
 * with the key's next one (multi-tap). '*' types '.' in type 6, '#' switches the letter case in
 * text. The left soft key (-6) deletes the character before the cursor, -3/-4 move the cursor;
 * keys the field does not use go to the owner.
 */
public class NumberField extends ViewBase {
    /**
     * Indexed by digit; text types append the digit itself, so key 2 cycles through "abc2" and key
     * 0 through a space and "0".
     */
    private static final String[] KEY_CHARS = {" ", ".,-+@_/:", "abc", "def", "ghi", "jkl", "mno",
            "pqrs", "tuv", "wxyz"};

    protected StringBuffer text = new StringBuffer();
    /**
     * Kept equal to text.length() by every edit; typeChar stops it at maxLength.
     */
    protected int textLength;
    protected int cursor;
    /** Cursor bounds. */
    protected int firstSlot;
    protected int slotEnd;
    protected int inputMode;
    protected int maxLength;
    /** Top of the value box, and of the text inside it. */
    protected int posY;
    protected int textOffsetY = 2;
    /** Index of the last typed character in its key's characters. */
    protected int selectedIndex;
    private boolean readOnly;
    private boolean upperCase;
    /**
     * Set to 0 after any key that typed nothing, so a cursor move or a deletion breaks a multi-tap
     * run.
     */
    private int lastKey;
    private long lastKeyTime;

    protected NumberField() {
        // The item height that paint fills: two font heights plus 10 pixels for the label margin
        // and the box.
        setReturnCode(Theme.defaultFont.getHeight() * 2 + 10);
    }

    public NumberField(String label, String value, int type, int maxLen) {
        this();
        setLabel(label);
        inputMode = type;
        maxLength = maxLen;
        active = true;
        setText(value == null ? "" : value);
    }

    protected void setLabel(String label) {
        setName(label);
    }

    public void setText(String value) {
        text = new StringBuffer(value);
        textLength = text.length();
        slotEnd = textLength;
        cursor = textLength;
        refreshOwner();
    }

    public void setValue(String value) {
        setText(value == null ? "" : value);
    }

    public String getText() {
        return text.toString();
    }

    public String getValue() {
        return getText();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        refreshOwner();
    }

    public String readValue(boolean required) throws ValidationException {
        String value = getValue();
        if (required && value.length() == 0) {
            throw createValidationException(Strings.getString(72));
        }
        return value;
    }

    public String readText(boolean required, int minLen, int maxLen) throws ValidationException {
        String value = readValue(required);
        // An empty value skips the length check, so only required rejects it; with limits 4..6,
        // "123" fails.
        if (value.length() > 0 && (value.length() < minLen || value.length() > maxLen)) {
            throw createValidationException(Strings.getString(76) + ' ' + minLen + " - " + maxLen);
        }
        return value;
    }

    public long readLong(boolean required, long min, long max) throws ValidationException {
        String value = readValue(required);
        // An empty optional value returns 0, the same as a typed "0".
        if (value.length() == 0) {
            return 0;
        }
        long result;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw createValidationException(Strings.getString(74));
        }
        if (result < min || result > max) {
            throw createValidationException(Strings.getString(73) + ' ' + min + " - " + max);
        }
        return result;
    }

    public Timestamp readDate(boolean required) throws ValidationException {
        String value = readValue(required);
        if (value.length() == 0) {
            return null;
        }
        try {
            return Timestamp.parseDate(value);
        } catch (NumberFormatException e) {
            throw createValidationException(Strings.getString(75));
        }
    }

    /**
     * The value as a number with scale decimals (2 gives minor units). A max of 0 or less sets no
     * upper bound.
     */
    public long parseValue(int scale, boolean required, long min, long max) throws ValidationException {
        String value = readValue(required);
        if (value.length() == 0) {
            return 0;
        }
        long result;
        try {
            result = FixedDecimal.parseScaled(value, scale);
        } catch (NumberFormatException e) {
            throw createValidationException(Strings.getString(74));
        }
        // With scale 2, "12.5" gives 1250; with max 0 only min is checked, and the message ends
        // with " - ".
        if (result < min || max > 0 && result > max) {
            throw createValidationException(Strings.getString(73) + ' ' + FixedDecimal.format(min, scale)
                    + " - " + (max > 0 ? FixedDecimal.format(max, scale) : ""));
        }
        return result;
    }

    public void applyLimits(long value, long min, long max, int scale) throws ValidationException {
        // Unlike parseValue, max is always checked here, even when it is 0 or less.
        if (value < min || value > max) {
            throw createValidationException(Strings.getString(73) + ' ' + FixedDecimal.format(min, scale)
                    + " - " + FixedDecimal.format(max, scale));
        }
    }

    protected ValidationException createValidationException(String message) {
        return new ValidationException(getName() + '\n' + message);
    }

    public void initialize() {
        // the cursor starts on an input position
        skipLiterals(cursor);
        super.initialize();
    }

    public boolean handleKey(int keyCode, boolean repeat) {
        if (readOnly) {
            return false;
        }
        int type = getInputType();
        // In digit types 2, 6 and 19, a digit key types only its digit and '#' does not switch
        // case; codes 48..57 are '0'..'9'.
        boolean digits = type == 2 || type == 6 || type == 19;
        String chars = null;
        if (keyCode >= 48 && keyCode <= 57) {
            chars = digits ? String.valueOf((char) keyCode) : KEY_CHARS[keyCode - 48] + (char) keyCode;
            if (upperCase) {
                chars = chars.toUpperCase();
            }
        } else if (keyCode == 42 && type == 6) {
            chars = ".";
        } else if (keyCode == 35 && !digits) {
            upperCase = !upperCase;
        } else if (keyCode == -6) {
            // At the start of the value the left soft key returns false and goes to the owner.
            if (!deleteBackward()) {
                return false;
            }
        } else if (keyCode == -3 && cursor > firstSlot) {
            moveLeft();
        } else if (keyCode == -4 && cursor < slotEnd) {
            moveToNextSlot();
        } else {
            return false;
        }
        long now = System.currentTimeMillis();
        if (chars != null) {
            // Pressing the same key again within 1000 ms replaces the character before the cursor
            // with the next one in the key's set. Pressing '2' three times quickly in a text type
            // gives 'a', then 'b', then 'c'; a fourth press gives '2'. Digit types have one
            // character per key, so every press inserts.
            if (keyCode == lastKey && now - lastKeyTime < 1000 && chars.length() > 1) {
                selectedIndex = (selectedIndex + 1) % chars.length();
                replaceSlot(chars.toCharArray());
            } else {
                selectedIndex = 0;
                typeChar(chars.charAt(0));
            }
        }
        // Cleared on '#', deletion and cursor moves, so the next digit starts a new character.
        lastKey = chars != null ? keyCode : 0;
        lastKeyTime = now;
        refreshOwner();
        return true;
    }

    protected int getInputType() {
        return inputMode;
    }

    protected void typeChar(char ch) {
        // At maxLength the character is dropped, but lastKey is still set, so a quick repeat of
        // the key replaces the character before the cursor.
        if (textLength < maxLength) {
            text.insert(cursor, ch);
            textLength++;
            slotEnd = textLength;
            skipLiterals(cursor + 1);
        }
    }

    /** Replaces the character before the cursor with the key's selectedIndex-th one. */
    protected void replaceSlot(char[] allowedChars) {
        if (cursor > firstSlot) {
            text.setCharAt(cursor - 1, allowedChars[selectedIndex]);
        }
    }

    protected boolean deleteBackward() {
        if (cursor > firstSlot) {
            text.deleteCharAt(cursor - 1);
            textLength--;
            slotEnd = textLength;
            skipLiterals(cursor - 1);
            return true;
        }
        return false;
    }

    /** Puts the cursor at destCursor, kept within firstSlot..slotEnd. */
    protected void skipLiterals(int destCursor) {
        // The min is applied before the max, so firstSlot wins if slotEnd is below it.
        cursor = Math.max(firstSlot, Math.min(destCursor, slotEnd));
    }

    protected void moveToNextSlot() {
        skipLiterals(cursor + 1);
    }

    protected void moveLeft() {
        skipLiterals(cursor - 1);
    }

    public void paint(Graphics g) {
        if (!initialized) {
            initialize();
        }
        int width = ((Widget) owner).host.width;
        Font font = getFont(closing);
        int h = Theme.defaultFont.getHeight();
        g.setColor(getHeight(closing));
        g.fillRect(0, viewCode, width, getReturnCode());
        g.setColor(getWidth(closing));
        g.setFont(font);
        g.drawString(getName(), 2, viewCode + 2, Graphics.TOP | Graphics.LEFT);
        // The box starts one font line plus 4 pixels below the item top and is h + 4 pixels tall.
        posY = viewCode + h + 4;
        g.setColor(readOnly ? 0xcccccc : 0xffffff);
        g.fillRect(0, posY, width - 1, h + 4);
        g.setColor(0x000000);
        g.drawRect(0, posY, width - 1, h + 4);
        // The clip is saved, narrowed to the box interior so long text stops at the border, and
        // then restored so later items paint unclipped.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(1, posY + 1, width - 2, h + 3);
        g.setFont(Theme.defaultFont);
        paintText(g, Theme.defaultFont);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws the value from x 2, shifted left when the cursor would be past the box. */
    protected void paintText(Graphics g, Font fnt) {
        String s = text.toString();
        // Password types 19 and 27 draw one '*' per character, and cursorX is measured on the
        // stars.
        if (inputMode == 19 || inputMode == 27) {
            char[] stars = new char[textLength];
            for (int i = 0; i < stars.length; i++) {
                stars[i] = '*';
            }
            s = new String(stars);
        }
        int cursorX = fnt.substringWidth(s, 0, cursor);
        // With width 100 and cursorX 120, x is 100 - 6 - 120 = -26, which puts the cursor at 94;
        // short text stays at x 2.
        int x = Math.min(2, ((Widget) owner).host.width - 6 - cursorX);
        g.drawString(s, x, posY + textOffsetY, Graphics.TOP | Graphics.LEFT);
        if (closing) {
            paintCursor(g, fnt, x + cursorX);
        }
    }

    protected void paintCursor(Graphics g, Font fnt, int x) {
        g.drawLine(x, posY + textOffsetY, x, posY + textOffsetY + fnt.getHeight() - 1);
    }
}
