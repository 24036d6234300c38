/*
 * A text row that wraps its text to the host width minus 4 pixels and records the resulting height
 * through setReturnCode. Wrapping is deferred to initialize, which paint runs lazily; setText
 * clears the initialized flag and invalidates the owner's layout so the next paint wraps again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends ViewBase {
    private Status style;
    private Vector lines;

    public TextLabel(String iText, boolean iSelectable) {
        setName(iText);
        active = iSelectable;
        // Provisional one-line height until initialize measures the wrapped text.
        setReturnCode(Theme.defaultFont.getHeight() + 4);
    }

    /**
     * A present style makes the label selectable; while closing is set, the owner's center action
     * follows it.
     */
    public void setStyle(Status iStyle) {
        style = iStyle;
        if (Status.isPresent(style)) {
            active = true;
        }
        if (closing) {
            owner.setCenterAction(style);
        }
    }

    public void setClosing(boolean iState) {
        super.setClosing(iState);
        owner.setCenterAction(iState ? style : Status.EMPTY);
    }

    public void setText(String iText) {
        setName(iText);
        initialized = false;
        owner.layoutValid = false;
        refreshOwner();
    }

    /**
     * Height is line height times line count plus 4; e.g. three lines of a 16-pixel font give 52.
     */
    public void initialize() {
        Font font = Theme.boldFont;
        lines = TextUtils.wrapText(font, ((Widget)owner).host.width - 4, getName());
        setReturnCode(font.getHeight() * lines.size() + 4);
        initialized = true;
    }
    public void paint(Graphics g) {
        if (!initialized) initialize();
        g.setColor(getHeight(closing));
        g.fillRect(0, viewCode, ((Widget)owner).host.width, getReturnCode());
        g.setColor(getWidth(closing));
        Font font = closing ? Theme.boldFont : Theme.defaultFont;
        g.setFont(font);
        int h = font.getHeight();
        int count = lines.size();
        int y = 2 + viewCode;
        for (int i = 0; i < count; i++) {
            g.drawString((String)lines.elementAt(i), 2, y, Graphics.TOP | Graphics.LEFT);
            y += h;
        }
        // A single-line label with a style gets an underline one pixel below the baseline, as wide
        // as its text.
        if (count == 1 && Status.isPresent(style)) {
            y = viewCode + 2 + font.getBaselinePosition() + 1;
            g.drawLine(2, y, 2 + font.stringWidth(getName()), y);
        }
    }

}
