/*
 * Builds, sizes, positions, paints and handles keys for one form element whose settings live in
 * numbered slots of the Palette it extends. An element comes either from explicit constructor
 * arguments or from a parent Palette, and in the second case readAttributes turns string slots
 * into palettes, images and sizes. layout must run before setPosition and paint. It stores the
 * image rectangle in slot 7, the text rectangle or panel metrics in slot 6 and the wrapped line
 * ranges in slot 14, and paint reads these back. Panels (type 6) recurse into their children in
 * slot 48 for layout, positioning and painting. Text input keeps one static buffer, cursor and
 * multi-tap state that every input element shares.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FormItem extends Palette {
    /**
     * Only the Palette base is set up here. type stays 0 (label) and style stays null until
     * something assigns it; paintLayer is the only method shown that falls back to the default
     * palette on a null style.
     */
    public FormItem() {
        super(5);
    }

    /**
     * Fills the slots directly instead of parsing strings: image in 12, text in 8, name in 4 and
     * command in 11. A type outside 1–9 becomes 0, so 10 or -3 both give a label. A null normal
     * palette falls back to the default, and a null focus palette reuses the normal one, so
     * focusing then changes nothing visible.
     */
    public FormItem(Image img, int type, Palette normalPal, Palette focusPal, String text, String name, Object cmd) {
        super(24);
        setValue(12, img);
        this.type = type > 0 && type <= 9 ? type : 0;
        if (normalPal == null) {
            normalPal = Palette.defaultPalette;
        }
        this.style = normalPal;
        setValue(17, this.style);
        setValue(18, focusPal != null ? focusPal : this.style);
        setValue(8, text);
        setValue(4, name);
        setValue(11, cmd);
    }

    /**
     * readAttributes runs at once, so type, style, width and height are set before any call to
     * layout.
     */
    public FormItem(Palette parent) {
        super(parent);
        this.readAttributes();
    }
    /**
     * The index in this array is the numeric type used throughout the class. readAttributes maps
     * the name in slot 1 to it, for example "checkbox" to 2 and "panel" to 6.
     */
    public static final String[] typeNames = new String[]{"label", "button", "checkbox", "header", "imglist", "input", "panel", "radio", "separator", "soft", "form", "alert", "menu"};
    public int type;
    public Palette style;
    /**
     * Set only by setFocused. It controls the caret drawing in paint and the focus frame in
     * paintLayer.
     */
    private boolean highlighted = false;
    /**
     * Absolute coordinates assigned by setPosition. paintChildren subtracts the panel position or
     * the page scroll from them to get drawing coordinates.
     */
    public int posX;
    public int posY;
    /**
     * Zero means no fixed size. layout computes a size for a zero value and only clamps a non-zero
     * value to the limits it receives.
     */
    public int width;
    public int height;
    /**
     * Assigned at the start of layout's main work. collectChildren, the input handlers and
     * paintChildren all dereference it, so they depend on layout having run.
     */
    public Page2 owner;
    /**
     * backAction is dispatched by an input element's fire key when "#inative" is set or
     * Controller.isRim is true. clearAction becomes the right soft-key command in "*not9" editing
     * while the cursor is past the start.
     */
    public static final Action backAction = new Action(19);
    public static final Action clearAction = new Action(20);
    /**
     * Working copy of the text being edited. resetInput loads it from the variable named in slot
     * 4, and each edit writes it back to that variable.
     */
    public static final StringBuffer inputBuffer = new StringBuffer();
    /**
     * Frame time of the last character key. Another press of the same key within 600 ms cycles to
     * the next letter instead of starting a new character.
     */
    public static long lastKeyTime;
    public static int lastKey;
    /**
     * Index inside keyChars of the letter currently chosen by repeated presses of one key.
     */
    public static int charIndex;
    /**
     * Caret position in inputBuffer. Multi-tap replaces the character just before it, and
     * backspace removes that character.
     */
    public static int cursorPos;
    /**
     * Toggled by the '*' key (code 42). Together with multiTapState it chooses the letter table.
     */
    public static boolean upperCase;
    /**
     * Letters of the last digit key pressed in the current table. It is cleared by other keys,
     * except '#', '*' and -1.
     */
    public static String keyChars;
    /**
     * Label of the current input mode. paintHint draws it whenever it is non-null.
     */
    public static String keyHint;
    /**
     * Built on first use in showKeyChars as five tables of eleven entries. The last two tables
     * come from VarStore.pop entries.
     */
    public static String[] keyLabels;
    /**
     * Last character entered. paint shows it in clear text for 600 ms, even in a masked field.
     */
    private static char lastChar;
    /**
     * Cycles 0, 1, 2 with the '#' key. 0 selects the digit table; 1 and 2 select letter tables, in
     * upper or lower case according to upperCase.
     */
    public static int multiTapState;

    /**
     * Turns the raw slots into working values. The type comes from the name in slot 1, and an
     * unknown name gives 0. Slot 17 may hold a Palette or a string of the form normal|focus. The
     * first part resolves against the default palette and is stored back as the normal palette.
     * The focus palette is resolved only if slot 18 does not already hold one. Slot 12 may hold a
     * string image|image2; both parts are expanded, converted with getAs 'i', and stored in slots
     * 12 and 26. Integer slots 9 and 10 give a fixed width and height.
     */
    public final void readAttributes() {
        this.type = VarStore.indexOfObject(typeNames, this.getString(1));
        if (-1 == this.type) {
            this.type = 0;
        }
        String secondPalette = null;
        Object paletteObj = this.getValue(17);
        this.style = Palette.defaultPalette;
        if (paletteObj instanceof String) {
            String input = (String) paletteObj;
            String[] parts = VarStore.splitTopLevel(input, '|');
            this.style = Palette.resolve(parts[0], Palette.defaultPalette);
            this.setValue(17, this.style);
            // If the split yields one part, index 0 is reused, so the focus palette resolves from
            // the same name as the normal one.
            secondPalette = parts[1 < parts.length ? 1 : 0];
        } else if (paletteObj instanceof Palette) {
            this.style = (Palette) paletteObj;
        }
        // secondPalette stays null unless slot 17 was a string. this.style is passed as the
        // fallback for the resolution.
        if (!(this.getValue(18) instanceof Palette)) {
            this.setValue(18, Palette.resolve(secondPalette, this.style));
        }
        Object imgObj = this.getValue(12);
        if (imgObj instanceof String) {
            String input = (String) imgObj;
            String[] parts = VarStore.splitTopLevel(input, '|');
            Image img = (Image) VarStore.getAs(VarStore.expand(parts[0]), 'i');
            this.setValue(12, img);
            Object img2 = VarStore.getAs(VarStore.expand(parts[1 < parts.length ? 1 : 0]), 'i');
            this.setValue(26, img2);
        }
        Object w = this.getValue(9);
        if (w instanceof Integer) {
            this.width = (Integer) w;
        }
        Object h = this.getValue(10);
        if (h instanceof Integer) {
            this.height = (Integer) h;
        }
        // Makes style non-null on return whatever the palette resolution produced, so later
        // methods can call it without checks.
        if (this.style == null) {
            this.style = Palette.defaultPalette;
        }
    }

    /**
     * Computes the size and internal rectangles within maxWidth by maxHeight, where 0 means no
     * limit. Padding uses style slot 21 as a default, overridden per side by slots 24 (top), 25
     * (bottom), 22 (left) and 23 (right). Panels lay out their children and return early. Other
     * types build an image rectangle and a text rectangle, both in the {width, height, x, y} order
     * of rect.
     */
    public final void layout(Page2 owner, int maxWidth, int maxHeight) {
        if (maxWidth != 0 && this.width > maxWidth) {
            this.width = maxWidth;
        }
        if (maxHeight != 0 && this.height > maxHeight) {
            this.height = maxHeight;
        }
        int padVal = this.style.getInt(21, 0);
        int padTop = this.style.getInt(24, padVal);
        int padBottom = this.style.getInt(25, padVal);
        int padLeft = this.style.getInt(22, padVal);
        int padRight = this.style.getInt(23, padVal);
        int screenX = padLeft;
        // The inner size is the fixed size minus padding, otherwise the limit minus padding,
        // otherwise 0. Example: width 0, maxWidth 120, padLeft 4 and padRight 6 give availWidth
        // 110.
        int availWidth = this.width != 0 ? this.width - padLeft - padRight : (maxWidth != 0 ? maxWidth - padLeft - padRight : 0);
        int availHeight = this.height != 0 ? this.height - padTop - padBottom : (maxHeight != 0 ? maxHeight - padTop - padBottom : 0);
        this.owner = owner;
        int lineHeight = this.style.lineHeight();
        if (6 == this.type) {
            this.collectChildren();
            // Panel metrics stored in slot 6 in rectangle order: content width, content height, x
            // offset (left padding) and y offset (top padding).
            int[] properties = new int[4];
            FormItem[] kids = (FormItem[]) this.getValue(48);
            if (kids != null) {
                int totalCount = kids.length;
                // Slot 16 selects the arrangement. 1 flows children into rows, 2 stacks them at
                // the width of the widest child, and 0 stacks them stretched to availWidth. Any
                // other value lays out no children.
                int layoutMode = this.getInt(16, 0);
                int lineH = 0;
                if (1 == layoutMode) {
                    // flow layout: children fill rows up to the available width
                    int lineWidth = 0;
                    int i = 0;
                    // Only heights are summed here. setPosition later replays the same wrapping
                    // rule to place the children, so the two loops must stay in step. Example:
                    // availWidth 100 and children of 60×10, 50×20 and 30×15 give the rows {60} and
                    // {50, 30}, for a total height of 10 + 20 = 30.
                    while (i < totalCount) {
                        FormItem child = kids[i++];
                        child.layout(owner, availWidth, availHeight);
                        boolean wrap = child.width + lineWidth > availWidth;
                        if (!wrap && lineH < child.height) {
                            lineH = child.height;
                        }
                        if (wrap || i == totalCount) {
                            properties[1] += lineH;
                            lineWidth = 0;
                            lineH = wrap ? child.height : 0;
                            // If the last child itself wrapped, no later child closes its row, so
                            // its height is added here.
                            if (wrap && i == totalCount) {
                                properties[1] += lineH;
                            }
                        }
                        lineWidth += child.width;
                    }
                } else if (2 == layoutMode || layoutMode == 0) {
                    for (int i = 0; i < totalCount; ++i) {
                        FormItem child = kids[i];
                        // In mode 2 an unbounded panel lets its children size against the full
                        // screen width instead of 0.
                        child.layout(owner, 2 == layoutMode && availWidth == 0 ? Page2.screenWidth : availWidth, availHeight);
                        int[] arr = properties;
                        arr[1] += child.height;
                        if (2 == layoutMode) {
                            if (lineH < child.width) {
                                lineH = child.width;
                            }
                            continue;
                        }
                        // Mode 0 overrides each child's computed width with the panel's inner
                        // width after the child's own layout.
                        child.width = availWidth;
                    }
                    // In mode 2, lineH holds the widest child width rather than a height. Every
                    // child is set to that width, and it becomes the content width.
                    if (2 == layoutMode) {
                        for (int i = 0; i < totalCount; ++i) {
                            kids[i].width = lineH;
                        }
                        properties[0] = lineH;
                    }
                }
            }
            // A panel whose children add no height takes the inner height as its content height.
            if (0 == properties[1]) {
                properties[1] = availHeight;
            }
            // A known inner width replaces the measured content width, including the mode 2
            // widest-child width.
            if (availWidth != 0) {
                properties[0] = availWidth;
            }
            properties[2] = screenX;
            properties[3] = padTop;
            this.setValue(6, properties);
            // A size left at zero takes the limit when one was given; otherwise it is the content
            // plus padding.
            if (this.width == 0) {
                this.width = maxWidth == 0 ? padLeft + properties[0] + padRight : maxWidth;
            }
            if (this.height == 0) {
                this.height = maxHeight == 0 ? padTop + properties[1] + padBottom : maxHeight;
            }
            return;
        }
        int[] imgRect = null;
        int[] textRect = null;
        // Alignment slot 16 defaults to 4, the value that reserves room for the image before a
        // label's or button's text. Text alignment slot 42 equal to 1 centres both text and image.
        int alignment = this.getInt(16, 4);
        int textAlignment = this.getInt(42, 4);
        boolean rtl;
        // With the "#arabic" flag set, the start x comes from the right padding. Text and image
        // are then anchored to the right inner edge further down.
        if (rtl = VarStore.getBoolean("#arabic")) {
            screenX = padRight;
        }
        Image img = (Image) this.getValue(12);
        if (img != null) {
            imgRect = FormItem.rect(screenX, 0, img.getWidth(), img.getHeight());
        }
        // Space reserved before the text. Checkbox and radio reserve padLeft plus lineHeight for
        // their box. Label and button reserve padLeft plus the image width, but only with an image
        // and alignment 4. Other types reserve nothing. Example: a label with a 16-pixel image and
        // padLeft 2 reserves 18.
        int imgOffset = this.type == 2 || this.type == 7 ? padLeft + lineHeight : (this.type == 0 || 1 == this.type ? (img != null && alignment == 4 ? padLeft + img.getWidth() : 0) : 0);
        // A label always gets text, so the text branch below always runs for labels.
        if (this.type == 0 && null == this.getString(8)) {
            this.setValue(8, "");
        }
        if (null != this.getString(8)) {
            char c;
            int textAvail = availWidth - imgOffset;
            String rawText = VarStore.expand(this.getString(8)).trim();
            boolean needsFilter = false;
            int tLen = rawText.length();
            int lastIdx = 0;
            // Looks for characters below space other than newline, and for two spaces in a row. If
            // neither occurs, the expanded text is used as is without a copy. The scan stops at
            // the first control character, which alone forces filtering.
            while (lastIdx < tLen && ((c = rawText.charAt(lastIdx)) >= ' ' || c == '\n')) {
                if (lastIdx != 0 && ' ' == rawText.charAt(lastIdx - 1) && ' ' == c) {
                    needsFilter = true;
                }
                ++lastIdx;
            }
            String processedText;
            if (lastIdx == tLen && !needsFilter) {
                processedText = rawText;
            } else {
                // drop control characters other than newlines and collapse runs of spaces
                StringBuffer filtered = new StringBuffer(tLen);
                int pos = 0;
                char prev = '\0';
                while (pos < tLen) {
                    char cur = rawText.charAt(pos++);
                    if (cur < ' ' && cur != '\n') {
                        continue;
                    }
                    // prev is updated only for characters that are not skipped. So "a \t b"
                    // becomes "a b": the tab is removed and the second space is dropped because
                    // prev is still a space.
                    if (' ' != cur || ' ' != prev) {
                        filtered.append(cur);
                    }
                    prev = cur;
                }
                processedText = filtered.toString();
            }
            // Backslash escapes are resolved after whitespace cleanup, so an escaped space can
            // still be merged with a neighbouring space.
            String unescapedText = FormItem.unescape(processedText);
            // The prefix in slot 19 is expanded once, stored back expanded, and joined to the text
            // with one space. collectChildren also registers items that have this slot with the
            // owner page.
            if (null != this.getString(19)) {
                String prefix = VarStore.expand(this.getString(19));
                this.setValue(19, prefix);
                unescapedText = new StringBuffer().append(prefix).append(" ").append(unescapedText).toString();
            }
            this.setValue(8, unescapedText);
            Font f = this.style.font();
            int textPixelWidth;
            // Single-line case: the text is narrower than textAvail and has no newline (char 10).
            // No line ranges are built here, and paint draws the whole string when slot 14 is
            // null.
            if ((textPixelWidth = FormItem.measureText(f, unescapedText)) < textAvail && -1 == unescapedText.indexOf(10)) {
                textRect = FormItem.rect(0, 0, textPixelWidth, f.getHeight());
            } else {
                // Headers (type 3) and items with slot 45 set get one line. Others use slot 13,
                // where 0 lets wrapping continue to the end of the text.
                int maxLines = 3 != this.type && !this.isSet(45) ? this.getInt(13, 0) : 1;
                // For unlimited text the range buffer is sized generously: twice the one-line
                // width divided by textAvail, plus countLines of the text, plus one. Example:
                // width 500 and textAvail 100 give 5 shifted left once, 10, before the other
                // terms. Each line needs three ints, and the wrappers trim the unused tail.
                int estimatedLines = maxLines == 0 ? (FormItem.measureText(f, unescapedText) / textAvail << 1) + VarStore.countLines(unescapedText, '\n') + 1 : maxLines;
                int[] wrapBuf = new int[estimatedLines * 3];
                // Under "#arabic" the lines are cut from the end of the text; otherwise from the
                // start.
                if (VarStore.getBoolean("#arabic")) {
                    textRect = this.wrapTextFromEnd(wrapBuf, textAvail, maxLines);
                } else {
                    textRect = this.wrapText(wrapBuf, textAvail, maxLines);
                }
            }
        }
        // Checkbox and radio use a square of one line height at the top-left inner corner as their
        // image rectangle.
        if (2 == this.type || 7 == this.type) {
            imgRect = FormItem.rect(screenX, padTop, lineHeight, lineHeight);
        }
        if (5 == this.type) {
            // The input field box spans the inner width and is four pixels taller than a line.
            imgRect = FormItem.rect(screenX, padTop, availWidth, lineHeight + 4);
        }
        // The soft-key bar uses its text rectangle for the whole inner area and expands its label
        // slots 32, 38 and 36 once here. Its width always becomes maxWidth.
        if (9 == this.type) {
            textRect = FormItem.rect(padLeft, padTop, availWidth, availHeight);
            this.setValue(32, VarStore.expand(this.getString(32)));
            this.setValue(38, VarStore.expand(this.getString(38)));
            this.setValue(36, VarStore.expand(this.getString(36)));
            this.width = maxWidth;
            if (this.height == 0) {
                this.height = lineHeight + padTop + padBottom;
            }
        } else if (this.type == 0 || 1 == this.type || 2 == this.type || 7 == this.type || 3 == this.type) {
            if (this.width == 0) {
                // Headers span the limit. The other types add both paddings, the text width and,
                // with an image, the image width plus another left padding. Example: padding 2 and
                // 2, text 40 and image 16 give 2 + 2 + 40 + 16 + 2 = 62.
                this.width = 3 == this.type ? maxWidth : padLeft + padRight + (textRect == null ? 0 : textRect[0]) + (imgRect == null ? 0 : imgRect[0] + padLeft);
            }
            // Height is the taller of text and image, plus top and bottom padding.
            if (this.height == 0) {
                this.height = textRect != null ? textRect[1] : 0;
                if (imgRect != null && imgRect[1] > this.height) {
                    this.height = imgRect[1];
                }
                this.height += padTop + padBottom;
            }
        } else if (5 == this.type) {
            if (this.width == 0) {
                this.width = maxWidth;
            }
            if (this.height == 0) {
                this.height = lineHeight + 4 + padTop + padBottom;
            }
        }
        if (null != this.getString(8)) {
            // Centred text is placed within maxWidth, not within the element width. Example:
            // maxWidth 100 and text 40 give x 30. Otherwise, RTL text ends at the inner right edge
            // and LTR text starts at screenX, each shifted by imgOffset when there is an image.
            textRect[2] = 1 == textAlignment ? maxWidth - textRect[0] >> 1 : (rtl ? (imgRect == null ? screenX + availWidth - textRect[0] : screenX + availWidth - textRect[0] - imgOffset) : (imgRect == null ? screenX : screenX + imgOffset));
            textRect[3] = padTop;
        }
        if (imgRect != null) {
            this.setValue(7, imgRect);
            // A centred image is centred in the element width. Otherwise it sits at the right
            // inner edge in RTL or at screenX in LTR.
            imgRect[2] = 1 == textAlignment ? this.width - imgRect[0] >> 1 : (rtl ? screenX + (availWidth - imgRect[0]) : screenX + 0);
            // The image is centred vertically in the full element height. Example: height 30 and
            // an image 16 high give y 7.
            imgRect[3] = this.height - imgRect[1] >> 1;
        }
        if (textRect != null) {
            this.setValue(6, textRect);
        }
    }

    /**
     * Packs a rectangle as {width, height, x, y}. The slot 6 and slot 7 arrays and the panel
     * metrics use this order.
     */
    private static int[] rect(int x, int y, int w, int h) {
        int[] r = new int[4];
        r[2] = x;
        r[3] = y;
        r[0] = w;
        r[1] = h;
        return r;
    }

    /**
     * Rebuilds slot 48 from the Palette children, each turned into an element by
     * BaseProtocol.findHandler; null results are skipped. Header-type children and those with slot
     * 45 set become the owner's leftItem. Soft-bar children and those with slot 46 set become its
     * bottomBar. Only the remaining children stay in the panel. Any child with a prefix in slot 19
     * is also appended to owner.items, which is created on first use.
     */
    public void collectChildren() {
        Vector childVec = null;
        Vector rawChildren = this.getChildren();
        if (rawChildren != null) {
            childVec = new Vector(rawChildren.size());
            for (int i = 0; i < rawChildren.size(); ++i) {
                Palette raw = (Palette) rawChildren.elementAt(i);
                FormItem item = BaseProtocol.findHandler(raw);
                if (item != null) {
                    if (3 == item.type || item.isSet(45)) {
                        // A later matching child replaces an earlier one, so the last header or
                        // soft bar found wins.
                        this.owner.leftItem = item;
                    } else if (9 == item.type || item.isSet(46)) {
                        this.owner.bottomBar = item;
                    } else {
                        childVec.addElement(item);
                    }
                    if (null != item.getString(19)) {
                        if (null == this.owner.items) {
                            this.owner.items = new Vector();
                        }
                        this.owner.items.addElement(item);
                    }
                }
            }
        } else {
            // With no Palette children, slot 24 names a VarStore object. Only a Vector is used,
            // and its elements must be FormItem instances because copyInto fills a FormItem array.
            Object target = VarStore.getObject(this.getString(24));
            if (target instanceof Vector) {
                childVec = (Vector)target;
            }
        }
        FormItem[] arr = null;
        if (childVec != null) {
            arr = new FormItem[childVec.size()];
            childVec.copyInto(arr);
        }
        // Slot 48 becomes null when there is no child list. Each reader of slot 48 shown here
        // checks for that.
        this.setValue(48, arr);
    }

    /**
     * Stores the absolute position. For a panel, it also places the children by replaying layout's
     * row rules, so it needs every child's size from layout. Flow mode wraps against this.width
     * and places a row only when it closes, because the next child overflows or the list ends. The
     * stacking modes put each child at the panel's x, one below another.
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        if (6 == this.type) {
            FormItem[] rowChildren = (FormItem[]) this.getValue(48);
            if (rowChildren != null) {
                int total = rowChildren.length;
                int mode = this.getInt(16, 0);
                int startX = x;
                int rowH = 0;
                if (1 == mode) {
                    int rowW = 0;
                    int rowStart = 0;
                    int i = 0;
                    while (i < total) {
                        FormItem child = rowChildren[i++];
                        boolean wrap = child.width + rowW > this.width;
                        if (!wrap && rowH < child.height) {
                            rowH = child.height;
                        }
                        if (wrap || i == total) {
                            // place the finished row, then start the next one below it
                            int memberIdx = rowStart;
                            // rowStart becomes the first index of the next row: the overflowing
                            // child (i - 1) on a wrap, otherwise the list end. Example: widths 60,
                            // 50 and 30 in width 100 place child 0 when child 1 overflows, then
                            // children 1 and 2 at the end.
                            rowStart = wrap ? i - 1 : i;
                            while (memberIdx < rowStart) {
                                FormItem member = rowChildren[memberIdx++];
                                member.setPosition(x, y);
                                x += member.width;
                            }
                            x = startX;
                            y += rowH;
                            rowW = 0;
                            rowH = wrap ? child.height : 0;
                            // A last child that wrapped forms a row on its own, so it is placed
                            // directly at the start of the new row.
                            if (wrap && i == total) {
                                child.setPosition(x, y);
                            }
                        }
                        rowW += child.width;
                    }
                } else if (2 == mode || mode == 0) {
                    int i = 0;
                    while (i < total) {
                        FormItem child = rowChildren[i++];
                        child.setPosition(this.posX, y);
                        y += child.height;
                    }
                }
            }
        }
    }

    /**
     * Returns the same string when there is no backslash (char 92), and null for null.
     */
    private static String unescape(String src) {
        if (src != null) {
            if (-1 == src.indexOf(92)) {
                return src;
            }
            StringBuffer sb = new StringBuffer(src.length());
            int i = 0;
            int sLen = src.length();
            while (i < sLen) {
                char ch = src.charAt(i++);
                // A backslash is dropped only when a character other than a backslash follows it;
                // that next character is kept. A trailing backslash, or one followed by another
                // backslash, is kept. Example: "a\,b" becomes "a,b", while two backslashes in a
                // row stay two.
                if ('\\' != ch || i == sLen || '\\' == src.charAt(i)) {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Skips control characters such as newline, so multi-line text measures as if it were on one
     * line. This is why layout also checks for a newline separately.
     */
    private static int measureText(Font f, String s) {
        int sum = 0;
        for (int i = s.length() - 1; i >= 0; --i) {
            char ch;
            if ((ch = s.charAt(i)) < ' ') continue;
            sum += f.charWidth(ch);
        }
        return sum;
    }

    /**
     * Breaks slot 8 into lines no wider than maxW and writes three ints per line into ranges:
     * start offset, length and pixel width. The "..." width is reserved whenever the running
     * maxLines counter is 1, which is the last permitted line. A start value of 0 goes negative
     * and never reaches 0 again, so the text wraps to its end.
     */
    private int[] wrapText(int[] ranges, int maxW, int maxLines) {
        String content = this.getString(8);
        Font f = this.style.font();
        int offset = 0;
        int rangeIdx = 0;
        int lineStart = 0;
        int maxLineW = 0;
        int sLen = content.length();
        do {
            int lineW = 0;
            int breakPos = -1;
            while (offset < sLen) {
                char ch = content.charAt(offset);
                if ('\n' == ch) {
                    break;
                }
                int cw = f.charWidth(ch);
                if (lineW + cw <= maxW - (1 == maxLines ? f.stringWidth("...") : 0)) {
                    // After a space the break falls on the space, which is consumed later. After
                    // another listed character it falls just past it, so that character stays on
                    // the current line. Example: "foo-bar" overflowing at "b" breaks after "-".
                    if (-1 != " _|&:>,./;-)\\".indexOf(ch)) {
                        breakPos = ' ' == ch ? offset : offset + 1;
                    }
                    lineW += cw;
                    ++offset;
                    continue;
                }
                // With no break character seen, the line is cut at the first character that does
                // not fit.
                if (-1 != breakPos) {
                    offset = breakPos;
                }
                break;
            }
            ranges[rangeIdx++] = lineStart;
            ranges[rangeIdx++] = offset - lineStart;
            int substrW = f.substringWidth(content, lineStart, offset - lineStart);
            if (maxLineW < substrW) {
                maxLineW = substrW;
            }
            ranges[rangeIdx++] = substrW;
            // One space or newline at the break is consumed, so the next line does not start with
            // it.
            if (offset != content.length() && (' ' == content.charAt(offset) || '\n' == content.charAt(offset))) {
                ++offset;
            }
            lineStart = offset;
        } while (offset != content.length() && 0 != --maxLines);
        int lastEnd;
        // If the lines did not reach the end of the text, slot 8 is cut after the last line and
        // "..." is appended. The last line's length grows by 3 and its width by the width of
        // "...".
        if ((lastEnd = ranges[rangeIdx - 3] + ranges[rangeIdx - 2]) < content.length()) {
            this.setValue(8, new StringBuffer(content.substring(0, lastEnd)).append("...").toString());
            int[] arr = ranges;
            arr[rangeIdx - 2] = arr[rangeIdx - 2] + 3;
            arr = ranges;
            arr[rangeIdx - 1] = arr[rangeIdx - 1] + f.stringWidth("...");
            if (maxLineW < ranges[rangeIdx - 1]) {
                maxLineW = ranges[rangeIdx - 1];
            }
        }
        // The returned height takes ranges.length / 3 as the line count, so the array is resized
        // to exactly the entries used.
        int excess = rangeIdx - ranges.length;
        if (excess != 0) {
            ranges = (int[]) VarStore.resizeArray(ranges, excess);
        }
        this.setValue(14, ranges);
        return FormItem.rect(0, 0, maxLineW, f.getHeight() * ranges.length / 3);
    }

    // right-to-left variant: lines are broken starting from the end of the text
    private int[] wrapTextFromEnd(int[] ranges, int maxW, int maxLines) {
        // Uses the same three-int line format as wrapText, but builds lines backwards from the end
        // of the text. The first triple therefore covers the final part of the text, and lineStart
        // of the last triple written is the earliest offset kept.
        String content = this.getString(8);
        Font f = this.style.font();
        int offset = content.length() - 1;
        int rangeIdx = 0;
        int maxLineW = 0;
        int lineStart;
        do {
            int wrapW = maxW - (1 == maxLines ? f.stringWidth("...") : 0);
            int curIdx = offset;
            String text = this.getString(8);
            Font fnt = this.style.font();
            int lineW = 0;
            int brkPos = -1;
            int found;
            // Walks left from offset until one of three stops. At the start of the text the line
            // starts at 0. At a newline the line starts just after it. At a character that does
            // not fit, the line falls back to the last break character seen: a space break starts
            // the line after the space, and any other break character starts the line on itself.
            while (true) {
                if (curIdx < 0) {
                    found = 0;
                    break;
                }
                char ch = text.charAt(curIdx);
                if ('\n' == ch) {
                    found = curIdx + 1;
                    break;
                }
                int cw = fnt.charWidth(ch);
                if (lineW + cw > wrapW) {
                    found = -1 == brkPos ? curIdx + 1 : brkPos;
                    break;
                }
                if (-1 != " _|&:>,./;-)\\".indexOf(ch)) {
                    brkPos = ' ' == ch ? curIdx + 1 : curIdx;
                }
                lineW += cw;
                --curIdx;
            }
            lineStart = found;
            ranges[rangeIdx++] = lineStart;
            ranges[rangeIdx++] = offset - lineStart + 1;
            int substrW = f.substringWidth(content, lineStart, offset - lineStart + 1);
            if (maxLineW < substrW) {
                maxLineW = substrW;
            }
            ranges[rangeIdx++] = substrW;
            // The next line ends before lineStart, skipping one separating space or newline. A
            // lineStart of 0 ends the loop.
            if ((offset = lineStart - 1) < 0 || ' ' != content.charAt(offset) && '\n' != content.charAt(offset)) continue;
            --offset;
        } while (lineStart != 0 && 0 != --maxLines);
        // If text before the earliest kept line remains, it is replaced by a leading "...". The
        // last triple's length and width grow to cover the ellipsis.
        if (lineStart > 0) {
            this.setValue(8, new StringBuffer("...").append(content.substring(lineStart)).toString());
            int arr[] = ranges;
            arr[rangeIdx - 2] = arr[rangeIdx - 2] + 3;
            arr = ranges;
            arr[rangeIdx - 1] = arr[rangeIdx - 1] + f.stringWidth("...");
            if (maxLineW < ranges[rangeIdx - 1]) {
                maxLineW = ranges[rangeIdx - 1];
            }
            // the last line now starts with the "..." prefix, the others shift to the shortened text
            int shiftIdx = rangeIdx - 3;
            ranges[shiftIdx] = 0;
            while (shiftIdx != 0) {
                shiftIdx -= 3;
                // Each earlier triple describes later text, which moves by lineStart - 3 because
                // the first lineStart characters were replaced by three. Example: with lineStart
                // 20, offset 35 becomes 18.
                ranges[shiftIdx] -= lineStart - 3;
            }
        }
        int excess = rangeIdx - ranges.length;
        if (excess != 0) {
            ranges = (int[]) VarStore.resizeArray(ranges, excess);
        }
        this.setValue(14, ranges);
        return FormItem.rect(0, 0, maxLineW, f.getHeight() * ranges.length / 3);
    }

    /**
     * Draws at x, y using the rectangles from layout, and panels hand off to paintChildren.
     * Checkbox, radio and input draw their control inside the slot 7 rectangle. The soft-key bar
     * draws itself and returns. All other types then draw their image and text, line by line when
     * slot 14 holds ranges.
     */
    public void paint(Graphics g, int x, int y) {
        if (6 == this.type) {
            this.paintChildren(g, x, y);
            return;
        }
        int[] imgRect = (int[])this.getValue(7);
        g.setColor(this.style.getInt(7));
        if (2 == this.type) {
            // The box is three quarters of the line height, rounded down, and centred in the line.
            // Example: line height 20 gives 15, with a top margin of 2.
            int size = this.style.lineHeight() / 4 * 3;
            int bx = x + imgRect[2];
            int by = y + imgRect[3] + (this.style.lineHeight() - size) / 2;
            VarStore.drawBorder(g, this.style, bx, by, size, size);
            // Checked state is the boolean variable named by slot 4. The tick is two strokes, each
            // drawn three times one pixel lower to thicken it.
            if (VarStore.getBoolean(this.getString(4))) {
                int t = size / 3;
                int x0 = bx + 2;
                int y0 = by + t;
                for (int offset = 0; offset < 3; ++offset) {
                    g.drawLine(x0, y0 + offset, x0 + t, y0 + t + offset);
                    g.drawLine(x0 + t, y0 + t + offset, x0 + t + (size << 1) / 3 - 2, y0 + t + offset - (size << 1) / 3 + 2);
                }
            }
        } else if (7 == this.type) {
            int size = this.style.lineHeight() / 4 * 3;
            int bx = x + imgRect[2];
            int by = y + imgRect[3] + (this.style.lineHeight() - size) / 2;
            g.drawRect(bx, by, size, size);
            // A radio is on when the variable named by slot 4 equals this element's own value in
            // slot 26. handleKeyPress stores that value on the fire key.
            if (this.getString(26, "").equals(VarStore.getStringValue(this.getString(4)))) {
                g.fillRect(bx + 2, by + 2, size - 3, size - 3);
            }
        } else if (5 == this.type) {
            int fx = x + imgRect[2];
            int fy = y + imgRect[3];
            g.setColor(this.style.getInt(6));
            g.fillRect(fx, fy, imgRect[0], imgRect[1]);
            VarStore.drawBorder(g, this.style, fx, fy, imgRect[0], imgRect[1]);
            // An empty value shows the placeholder from slot 34 instead.
            String value = VarStore.getStringOr(this.getString(4), "");
            boolean masked = this.isSet(31);
            String placeholder = this.getString(34, "");
            if (value == null || value.length() == 0) {
                value = placeholder;
            }
            Font fnt = this.style.font();
            int starW = fnt.charWidth('*');
            boolean recentKey = false;
            // The caret is drawn only while focused and while the owner page is in selection mode.
            // recentKey is true within 600 ms of the last character key.
            if (this.highlighted && this.owner.selectionMode) {
                recentKey = Controller.lastFrameTime - lastKeyTime < 600L;
                int caretX = 0;
                try {
                    // A masked caret position is the star width times cursorPos. A cursorPos
                    // beyond the shown value raises the caught exception, leaving caretX at 0.
                    caretX = masked ? starW * cursorPos : fnt.substringWidth(value, 0, cursorPos);
                } catch (IndexOutOfBoundsException e) {}
                // blinking caret
                if (-1 != this.owner.lastKey2 || !recentKey && Controller.lastFrameTime % 800L > 400L) {
                    // The caret stays on while the owner's lastKey2 is not -1. Otherwise it shows
                    // in the second half of each 800 ms period, but not just after a key.
                    g.setColor(0);
                    g.drawLine(fx + caretX + 3, fy + 3, fx + caretX + 3, imgRect[1] + fy - 1);
                }
                // Just after a keypress, the character before the caret gets a highlight box so
                // the current multi-tap choice is visible. When masked, the box is offset by the
                // star width.
                if (recentKey && !"".equals(value)) {
                    int lastW = this.style.font().charWidth(lastChar);
                    g.setColor(13421772);
                    g.fillRect(fx + caretX + 3 - (masked ? starW : lastW), fy + 2, lastW, imgRect[1] - 4);
                }
            }
            Font textFont = this.style.font();
            g.setColor(this.style.getInt(7));
            g.setFont(textFont);
            // The baseline is computed from the element height, not the box height, and the text
            // is drawn with BOTTOM anchoring.
            int ty = fy + (this.height + textFont.getHeight()) / 2;
            if (masked) {
                int cx = fx + 4;
                for (int idx = 0; idx < value.length(); idx++) {
                    // While a key is recent, the character at cursorPos - 1 shows as lastChar;
                    // every other character shows as a star.
                    char c = recentKey && idx == cursorPos - 1 ? lastChar : '*';
                    g.drawChar(c, cx, ty, Graphics.BOTTOM | Graphics.LEFT);
                    cx += g.getFont().charWidth(c);
                }
            } else {
                int valueW;
                // Text fits when it is narrower than the box minus 8 pixels, 4 on each side. RTL
                // pushes fitting text to the right margin, and wider text goes to
                // drawTextEllipsis.
                if ((valueW = textFont.stringWidth(value)) < imgRect[0] - 8) {
                    g.drawString(value, fx + 4 + (VarStore.getBoolean("#arabic") ? imgRect[0] - 8 - valueW : 0), ty, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    VarStore.drawTextEllipsis(g, value, valueW, imgRect[0] - 8, fx + 4, ty);
                }
            }
        } else if (9 == this.type) {
            this.paintSoftKeys(g);
            return;
        }
        // Headers fill their background at their absolute position before the image and text are
        // drawn.
        if (3 == this.type) {
            g.setColor(this.style.getInt(6));
            g.fillRect(this.posX, this.posY, this.width, this.height);
        }
        Image img = (Image)this.getValue(12);
        if (img != null && imgRect != null) {
            g.drawImage(img, x + imgRect[2], y + imgRect[3], Graphics.TOP | Graphics.LEFT);
        }
        int[] textRect = (int[])this.getValue(6);
        if (textRect != null) {
            g.setColor(this.style.getInt(7));
            Font fnt = this.style.font();
            int fh = fnt.getHeight();
            g.setFont(fnt);
            int tx = x + textRect[2];
            // ty starts at the baseline of the first line: top offset plus one font height.
            int ty = y + (textRect[3] + fh);
            int[] ranges = (int[])this.getValue(14);
            String text = this.getString(8);
            if (ranges == null) {
                g.drawString(text, tx, ty, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            int rangeIdx = 0;
            // The owner's viewTop and viewHeight bound the visible band. Lines are skipped one
            // font height at a time until a baseline reaches viewTop, and drawing stops once a
            // line's top passes the band's end.
            int viewTop = ((Page2)this.owner).viewTop;
            int limit = viewTop + this.owner.viewHeight;
            // skip lines above the visible area
            while (viewTop > ty && rangeIdx < ranges.length) {
                ty += fh;
                rangeIdx += 3;
            }
            if (rangeIdx >= ranges.length || limit < ty - fh) {
                return;
            }
            boolean rtl = VarStore.getBoolean("#arabic");
            while (rangeIdx < ranges.length && limit > ty - fh) {
                // In RTL each line is right-aligned inside the text rectangle, using the pixel
                // width stored in its triple.
                g.drawSubstring(text, ranges[rangeIdx], ranges[rangeIdx + 1], tx + (rtl ? textRect[0] - ranges[rangeIdx + 2] : 0), ty, Graphics.BOTTOM | Graphics.LEFT);
                ty += fh;
                rangeIdx += 3;
            }
        }
    }

    /**
     * Fills a bar at the bottom of the screen and draws the "#left", "#center" and "#right" labels
     * from VarStore. Each button gets a third of the inner width when a centre label exists,
     * otherwise half. Slot 20 holds the highlighted index (0 left, 1 centre, 2 right, -1 none).
     * The highlighted button gets a box in style colour 9 and its text in colour 12.
     */
    public final void paintSoftKeys(Graphics g) {
        int i;
        int[] lRect = (int[])this.getValue(6);
        String lText = VarStore.getStringValue("#left");
        String cText = VarStore.getStringValue("#center");
        String rText = VarStore.getStringValue("#right");
        int highlightIdx = this.getInt(20);
        g.setColor(this.style.getInt(6));
        g.fillRect(0, Page2.screenHeight - this.height, Page2.screenWidth, this.height);
        // lRect comes from layout for this type: inner width, inner height, left padding and top
        // padding. Example: an inner width of 120 gives buttons of 40 with a centre label, or 60
        // without.
        int btnW = null != cText ? lRect[0] / 3 : lRect[0] / 2;
        int color7 = this.style.getInt(7);
        int color12 = this.style.getInt(12);
        Font f = this.style.font();
        if (-1 != highlightIdx) {
            g.setColor(this.style.getInt(9));
            if (highlightIdx == 0 && null != lText) {
                int hlW;
                if ((hlW = f.stringWidth(lText)) > btnW) {
                    hlW = btnW;
                }
                // The highlight box is the label width capped at btnW plus twice the left padding.
                g.fillRect(0, this.posY, hlW + 2 * lRect[2], this.height);
            } else if (1 == highlightIdx && null != cText) {
                int hlW;
                if ((hlW = f.stringWidth(cText)) > btnW) {
                    hlW = btnW;
                }
                g.fillRect(lRect[0] - hlW >> 1, this.posY, hlW + 2 * lRect[2], this.height);
            } else if (2 == highlightIdx && null != rText) {
                int hlW;
                if ((hlW = f.stringWidth(rText)) > btnW) {
                    hlW = btnW;
                }
                g.fillRect(lRect[0] - hlW, this.posY, hlW + 2 * lRect[2], this.height);
            }
        }
        g.setFont(f);
        int textY = lRect[3] + this.posY + f.getHeight();
        if (null != lText) {
            g.setColor(highlightIdx == 0 ? color12 : color7);
            if ((i = f.stringWidth(lText)) < btnW) {
                g.drawString(lText, lRect[2], textY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                VarStore.drawTextEllipsis(g, lText, i, btnW, lRect[2], textY);
            }
        }
        if (null != cText) {
            g.setColor(1 == highlightIdx ? color12 : color7);
            if ((i = f.stringWidth(cText)) < btnW) {
                // The centre label is centred across the whole inner width, not within its third.
                g.drawString(cText, lRect[2] + (lRect[0] - i) / 2, textY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                VarStore.drawTextEllipsis(g, cText, i, btnW, lRect[2] + btnW, textY);
            }
        }
        if (null != rText) {
            g.setColor(2 == highlightIdx ? color12 : color7);
            if ((i = f.stringWidth(rText)) < btnW) {
                // The right label ends at the inner right edge.
                g.drawString(rText, lRect[2] + lRect[0] - i, textY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                VarStore.drawTextEllipsis(g, rText, i, btnW, lRect[2] + lRect[0] - btnW, textY);
            }
        }
    }

    /**
     * Draws keyHint in a box at the right edge of the image rectangle, its bottom one pixel below
     * that rectangle's top. In letter modes, within 600 ms of a key, it also draws that key's
     * letters to the hint's left with the current letter highlighted.
     */
    public final void paintHint(Graphics g, int x, int y) {
        if (keyHint != null) {
            int[] imgRect = (int[])this.getValue(7);
            Font f = Palette.defaultFont;
            int fh = f.getHeight();
            g.setFont(f);
            int tx = x + imgRect[2];
            int ty = y + (imgRect[3] - fh + 1);
            g.setColor(15628032);
            int keyW = f.stringWidth(keyHint) + 2;
            g.fillRect(tx + imgRect[0] - keyW, ty, keyW, fh);
            g.setColor(0);
            g.drawString(keyHint, tx + imgRect[0] - keyW + 1, ty + fh, Graphics.BOTTOM | Graphics.LEFT);
            if (multiTapState != 0 && Controller.lastFrameTime - lastKeyTime < 600L && keyChars != null) {
                g.setColor(39423);
                int charW = f.stringWidth(keyChars) + 2;
                tx = tx + imgRect[0] - charW - f.stringWidth(keyHint) - 2;
                g.fillRect(tx, ty, charW, fh);
                int hiX = f.substringWidth(keyChars, 0, charIndex);
                int hiW = f.charWidth(keyChars.charAt(charIndex));
                g.setColor(13421772);
                g.fillRect(tx + hiX + 1, ty, hiW, fh);
                g.setColor(0);
                g.drawString(keyChars, tx + 1, ty + fh, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * paintChildren calls this twice per child. Before paint, fillBg true fills the background in
     * style colour 6, where 0 means no fill. After paint, fillBg false draws a two-pixel frame in
     * style colour 17 around a highlighted element.
     */
    public final void paintLayer(Graphics g, int x, int y, boolean fillBg) {
        if (fillBg) {
            if (this.style == null) {
                this.style = Palette.defaultPalette;
            }
            int color6 = this.style.getInt(6);
            if (color6 != 0) {
                g.setColor(color6);
                g.fillRect(x, y, this.width, this.height);
            }
        } else if (this.highlighted) {
            int color17 = this.style.getInt(17, 0);
            if (color17 != 0) {
                g.setColor(color17);
                if (x >= 2) {
                    x -= 2;
                }
                // The frame extends beyond the element by 2 pixels on each side, unless the
                // element is nearly screen-wide; then it is kept within the width.
                int adjW = this.width < Page2.screenWidth - 4 ? this.width + 4 : this.width - 1;
                g.drawRect(x, y - 2, adjW, this.height + 4);
                g.drawRect(x + 1, y - 1, adjW - 2, this.height + 2);
            }
        }
    }

    /**
     * Finds the first child the owner reports as visible. The search starts at the index cached in
     * slot 22 and moves backwards and forwards from it, then walks back to the start of the
     * visible run and caches that index for the next frame. Children are then painted in order
     * until one is not visible.
     */
    public final void paintChildren(Graphics g, int x, int y) {
        int curX = x;
        FormItem[] children = (FormItem[])this.getValue(48);
        if (children == null || 0 == children.length) {
            return;
        }
        int start = this.getInt(22, 0);
        int j = start + 1;
        int i;
        // i scans down from the cached start while j scans up. Whichever finds a visible child
        // first ends the search; if i ends below 0, nothing is visible.
        for (i = start; (i < 0 || -1 == this.owner.visibilityOf(children[i])) && (i >= 0 || j < children.length); --i) {
            if (j < children.length && -1 != this.owner.visibilityOf(children[j])) {
                i = j;
                break;
            }
            ++j;
        }
        if (i < 0) {
            return;
        }
        while (i >= 0 && -1 != this.owner.visibilityOf(children[i])) {
            --i;
        }
        this.setInt(22, ++i);
        // Inside a panel, children are offset by the difference between the given x, y and the
        // panel's own position. For other types, the page's horizontal scroll, view top and
        // vertical scroll give the offset.
        int offsetX = 6 == this.type ? curX - this.posX : this.posX - ((Page2)this.owner).scrollX;
        int offsetY = 6 == this.type ? y - this.posY : ((Page2)this.owner).viewTop - this.owner.scrollY;
        int idx = i;
        while (idx < children.length) {
            FormItem child = children[idx++];
            if (-1 == this.owner.visibilityOf(child)) {
                return;
            }
            int cx = child.posX + offsetX;
            int cy = child.posY + offsetY;
            // Order matters: background first, then content, then the focus frame on top.
            child.paintLayer(g, cx, cy, true);
            child.paint(g, cx, cy);
            child.paintLayer(g, cx, cy, false);
        }
    }

    /**
     * The soft bar handles its keys here; checkbox and radio handle only code 5, and input routes
     * keys to inputKey while editing. Where this method acts on a key it mostly returns -1 or -2.
     * It returns the key code when it does nothing with it.
     */
    public int handleKeyPress(int keyCode) {
        if (9 == this.type) {
            int idx;
            idx = -1;
            // A soft key whose command exists only records its index in slot 20. Key -1 then
            // dispatches the recorded command and clears the index. A left or centre key without a
            // command returns 5, and a right key without one returns -2.
            if (-6 == keyCode) {
                if (null == VarStore.getObject("#leftcom")) {
                    return 5;
                }
                idx = 0;
            } else if (5 == keyCode) {
                if (null == VarStore.getObject("#centercom")) {
                    return 5;
                }
                idx = 1;
            } else if (-7 == keyCode) {
                if (null == VarStore.getObject("#rightcom")) {
                    return -2;
                }
                idx = 2;
            } else if (-1 == keyCode) {
                int current = this.getInt(20);
                if (-1 != current) {
                    Object softCmd = current == 0 ? VarStore.getObject("#leftcom") : (1 == current ? VarStore.getObject("#centercom") : VarStore.getObject("#rightcom"));
                    TaskQueue.dispatch(softCmd);
                    this.setInt(20, -1);
                    return -2;
                }
                return -1;
            }
            if (-1 != idx) {
                this.setInt(20, idx);
                return -2;
            }
            return keyCode;
        }
        if (5 == this.type) {
            // With "*not9" set, any key except 8 and 2 starts editing and is passed on to
            // inputKey. Otherwise editing starts only with key 5, unless "#inative" or
            // Controller.isRim applies, in which case backAction is dispatched instead.
            if (VarStore.getBoolean("*not9")) {
                if (!this.owner.selectionMode && keyCode != 8 && keyCode != 2) {
                    this.owner.selectionMode = true;
                    this.resetInput();
                }
                return this.inputKey(keyCode);
            }
            if (this.owner.selectionMode) {
                return this.inputKey(keyCode);
            }
            if (5 == keyCode) {
                if (!VarStore.getBoolean("#inative") && !Controller.isRim) {
                    this.owner.selectionMode = true;
                    this.resetInput();
                } else {
                    TaskQueue.dispatch(backAction);
                }
                return -1;
            }
        }
        // Key 5 toggles a checkbox variable or sets a radio variable to slot 26, then dispatches
        // the command in slot 11.
        if (5 == keyCode) {
            if (2 == this.type) {
                VarStore.setBoolean(this.getString(4), !VarStore.getBoolean(this.getString(4)));
            } else if (7 == this.type) {
                VarStore.setObject(this.getString(4), this.getString(26));
            }
            TaskQueue.dispatch(this.getValue(11));
            return -1;
        }
        return keyCode;
    }

    /**
     * Loads the variable named in slot 4 into inputBuffer, truncating both the buffer and the
     * variable to the length in slot 35, and puts the cursor at the end. Input types 2 and 5,
     * which inputKey limits to digits (type 5 also allows '-' and '.'), reset multiTapState to the
     * digit table.
     */
    public void resetInput() {
        String s = VarStore.getStringOr(this.getString(4), "");
        int maxLen = this.getInt(35);
        if (s.length() > maxLen) {
            s = s.substring(0, maxLen);
            VarStore.setObject(this.getString(4), s);
        }
        inputBuffer.setLength(0);
        inputBuffer.append(s);
        lastKeyTime = 0L;
        charIndex = 0;
        cursorPos = s.length();
        int inputType = this.getInt(21, 0);
        if (5 == inputType || 2 == inputType) {
            multiTapState = 0;
        }
        this.owner.updateCommands();
    }

    /**
     * '*' (42) toggles case, and '#' (35) cycles multiTapState except in input types 2 and 5. The
     * state and case then choose one of five eleven-entry tables: digits, upper letters, lower
     * letters, and two tables read from VarStore.
     */
    public final void showKeyChars(int key) {
        if (keyLabels == null) {
            keyLabels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "123", "0", "1 .-,_", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "AB", "0", "1 .-,_", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz", "ab", "0", "1 .-,_", VarStore.pop("key_A"), VarStore.pop("key_D"), VarStore.pop("key_G"), VarStore.pop("key_J"), VarStore.pop("key_M"), VarStore.pop("key_P"), VarStore.pop("key_T"), VarStore.pop("key_W"), VarStore.pop("KEYMODE"), "0", "1 .-,_", VarStore.pop("key_a"), VarStore.pop("key_d"), VarStore.pop("key_g"), VarStore.pop("key_j"), VarStore.pop("key_m"), VarStore.pop("key_p"), VarStore.pop("key_t"), VarStore.pop("key_w"), VarStore.pop("keymode")};
        }
        int inputType = this.getInt(21, 0);
        if (key == 42) {
            upperCase = !upperCase;
        }
        if (key == 35 && (inputType != 5 && inputType != 2)) {
            multiTapState = 2 == multiTapState ? 0 : multiTapState + 1;
        }
        int labelIdx = 0;
        if (2 == multiTapState && !upperCase) {
            labelIdx = 4;
        } else if (2 == multiTapState && upperCase) {
            labelIdx = 3;
        } else if (1 == multiTapState && !upperCase) {
            labelIdx = 2;
        } else if (1 == multiTapState && upperCase) {
            labelIdx = 1;
        }
        // each key table has 11 entries: ten digit keys followed by the mode label
        labelIdx *= 11;
        // Entry 10 of each table is the mode label. Example: state 1 in lower case gives labelIdx
        // 22, so key '5' (53) gives keyLabels[27], "jkl", and the hint keyLabels[32], "ab".
        keyHint = keyLabels[labelIdx + 10];
        if (key >= 48 && key <= 57) {
            keyChars = keyLabels[labelIdx + key - 48];
            if (49 == key) {
                // Key '1' gets punctuation for input types 1, 4 and 5 instead of its table entry.
                keyChars = inputType == 1 ? "1.@_-" : (inputType == 4 ? "1./_%=&@?$" : (inputType == 5 ? "1.-" : keyChars));
            }
        } else if (key != 35 && key != 42 && -1 != key) {
            keyChars = null;
        }
    }

    /**
     * Printable codes other than '*' and '#' enter a character. The same digit again within 600 ms
     * replaces the character before the cursor with the key's next letter, wrapping at the end.
     * Otherwise a new character is inserted at the cursor while the buffer is under the slot 35
     * limit and the cursor is not at it. At the limit, the character before the cursor is
     * overwritten. Codes -8, 4 and 6 delete or move the cursor, and 2, 8 and 5 end editing.
     */
    public int inputKey(int kc) {
        this.showKeyChars(kc);
        if (kc >= 32 && 42 != kc && 35 != kc) {
            boolean insertMode = false;
            // A key whose table entry has one character, such as a digit in the digit table,
            // always starts a new character.
            if (Controller.lastFrameTime - lastKeyTime > 600L || kc != lastKey || keyChars != null && 1 == keyChars.length()) {
                charIndex = 0;
                lastKey = kc;
                insertMode = this.getInt(35) != cursorPos && inputBuffer.length() < this.getInt(35);
            } else if (keyChars != null && ++charIndex == keyChars.length()) {
                charIndex = 0;
            }
            lastKeyTime = Controller.lastFrameTime;
            // Digit keys take their letter from keyChars; any other printable code is entered as
            // that character itself.
            char ch = kc >= 48 && kc <= 57 ? keyChars.charAt(charIndex) : (char)kc;
            // lastChar and lastKeyTime are updated even when input types 2 and 5 reject the
            // character.
            if ((lastChar = ch) < '0' || ch > '9') {
                int inputType = this.getInt(21, 0);
                if (2 == inputType || 5 == inputType && '-' != ch && '.' != ch) {
                    return -1;
                }
            }
            if (insertMode) {
                inputBuffer.insert(cursorPos++, ch);
            } else if (0 != cursorPos) {
                inputBuffer.setCharAt(cursorPos - 1, ch);
            }
            // Each accepted character writes the buffer to the variable named in slot 4 and
            // dispatches the change command in slot 40.
            VarStore.setObject(this.getString(4), inputBuffer.toString());
            TaskQueue.dispatch(this.getValue(40));
            return -1;
        }
        if (kc == -8) {
            this.backspace();
        } else if (kc == 4 && cursorPos > 0) {
            --cursorPos;
        } else if (kc == 6 && cursorPos < inputBuffer.length()) {
            ++cursorPos;
        } else if (kc == 2 || kc == 8 || kc == 5) {
            this.cancelInput();
            if (5 == kc) {
                return -1;
            }
        }
        this.updateHint();
        return kc;
    }

    /**
     * In "*not9" editing, the right soft key clears a character while the cursor is past the
     * start, using the "#iright" label and clearAction. At position 0 it reverts to the bar's
     * label in slot 36 and command in slot 37.
     */
    public void updateHint() {
        if (VarStore.getBoolean("*not9") && this.owner.selectionMode) {
            String hint = cursorPos != 0 ? VarStore.getStringValue("#iright") : this.owner.bottomBar.getString(36);
            VarStore.setObject("#right", hint);
            Object cmd = cursorPos != 0 ? clearAction : this.owner.bottomBar.getValue(37);
            VarStore.setObject("#rightcom", cmd);
        }
    }

    /**
     * Deletes the character before the cursor. At position 0 with a non-empty buffer it deletes
     * the first character instead, because the cursor cannot move further left.
     */
    public void backspace() {
        if (cursorPos != 0) {
            --cursorPos;
        }
        if (0 != inputBuffer.length()) {
            inputBuffer.deleteCharAt(cursorPos);
        }
        this.syncText();
        this.updateHint();
    }

    /**
     * Writes the buffer to the bound variable and dispatches the change command in slot 40, the
     * same as after a typed character.
     */
    public void syncText() {
        VarStore.setObject(this.getString(4), inputBuffer.toString());
        TaskQueue.dispatch(this.getValue(40));
    }

    /**
     * Leaves editing on the owner page, refreshes its commands and dispatches the change command
     * in slot 40.
     */
    public void cancelInput() {
        this.owner.selectionMode = false;
        this.owner.updateCommands();
        TaskQueue.dispatch(this.getValue(40));
    }

    /**
     * True for elements that react to the fire key: those with a command in slot 11, plus input,
     * checkbox and radio.
     */
    public final boolean hasCommand() {
        return null != this.getValue(11) || 5 == this.type || 2 == this.type || 7 == this.type;
    }

    /**
     * Swaps style between the focus palette in slot 18 and the normal one in slot 17. layout is
     * not rerun here, so sizes stay those computed with the palette active at layout time.
     */
    public final void setFocused(boolean focused) {
        this.highlighted = focused;
        this.style = this.highlighted ? (Palette) this.getValue(18) : (Palette) this.getValue(17);
    }

    /**
     * Depth-first search of this element and its slot 48 descendants for the first whose string
     * slot attr equals value. Children are tried from last to first, and a null value finds
     * nothing.
     */
    public final FormItem findByAttr(int attr, String value) {
        if (value == null) {
            return null;
        }
        return this.findChild(this, attr, value);
    }

    private FormItem findChild(FormItem parent, int attr, String value) {
        if (value.equals(parent.getString(attr))) {
            return parent;
        }
        FormItem[] kids = (FormItem[])parent.getValue(48);
        if (kids != null) {
            int i = kids.length - 1;
            while (i >= 0) {
                FormItem child;
                if ((child = this.findChild(kids[i], attr, value)) != null) {
                    return child;
                }
                --i;
            }
        }
        return null;
    }
}
