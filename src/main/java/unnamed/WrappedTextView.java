/*
 * Shows either one plain text or a list of lines with optional right-aligned labels, wrapping
 * lazily at paint time to the host's width minus the scroll bar. setText and setLines store the
 * source and clear earlier wrap output; paint wraps on first use into the parallel lines and
 * labels vectors. topLine is the first row drawn, and handleKey moves it by rows or pages and
 * calls onShow. The host supplies width, content area and scroll bar size.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedTextView extends Widget {
    private String text;
    /**
     * lines and labels are parallel: index i of each describes the same screen row. labels is null
     * in plain text mode.
     */
    public Vector lines;
    public Vector labels;
    private int topLine;
    private final Font font = Theme.smallFont;
    private final int lineHeight = font.getHeight();
    /**
     * Rows that fit in the content height after 4 pixels of padding, recomputed each time wrapping
     * happens.
     */
    private int visibleLines;
    /**
     * -1 in plain text mode, otherwise the number of source lines given to setLines; getLimit
     * exposes it.
     */
    private int maxLines = -1;
    public String[] pendingLines;
    private String[] pendingLabels;

    public WrappedTextView(String text) {
        this.text = text;
    }
    
    /**
     * A null argument is ignored and the old content stays.
     */
    public void setText(String s) {
        if (s != null) {
            maxLines = -1;
            text = s;
            lines = null;
            pendingLines = null;
            pendingLabels = null;
            topLine = 0;
            onShow();
        }
    }
    
    /**
     * lines must be non-null, and labels must be non-null and at least as long, since wrapLines
     * reads pendingLabels[i] for every line.
     */
    public void setLines(String[] lines, String[] labels) {
        this.pendingLines = lines;
        this.maxLines = pendingLines.length;
        this.pendingLabels = labels;
        this.lines = null;
        text = null;
        topLine = 0;
        onShow();
    }
    
    /**
     * Every wrapped piece but the last gets a null label. The last piece shares its row with the
     * label when label, one space and piece fit the width. Example: width 100, label 30, space 4,
     * piece 60 total 94 and share a row; a piece of 70 gives 104, so the label is wrapped onto
     * rows of its own with null text.
     */
    public void wrapLines() {
        if (pendingLines != null) {
            topLine = 0;
            lines = new Vector();
            labels = new Vector();
            visibleLines = (host.contentHeight - 4) / lineHeight;
            for (int i = 0; i < pendingLines.length; i++) {
                Vector v;
                if (pendingLines[i] != null) {
                    v = TextUtils.wrapText(
                        font, host.width - host.scrollBarWidth - 4, pendingLines[i]);
                } else {
                    v = new Vector();
                    // A null source line is shown as the literal word null.
                    v.addElement("null");
                }
                int num = v.size() - 1;
                for (int j = 0; j < num; j++) {
                    lines.addElement(v.elementAt(j));
                    labels.addElement(null);
                }
                String val = "";
                // num is -1 when wrapping produced nothing, and the row then holds an empty
                // string.
                if (num >= 0) {
                    val = (String) v.elementAt(num);
                }
                lines.addElement(val);
                if (pendingLabels[i] == null) {
                    labels.addElement(null);
                } else if (font.stringWidth(pendingLabels[i]) + font.charWidth(' ') 
                    + font.stringWidth(val) <= host.width - host.scrollBarWidth - 4) 
                {
                    labels.addElement(pendingLabels[i]);
                } else {
                    labels.addElement(null);
                    v = TextUtils.wrapText(
                        font, host.width - host.scrollBarWidth - 4, pendingLabels[i]);
                    Enumeration en = v.elements();
                    while (en.hasMoreElements()) {
                        lines.addElement(null);
                        labels.addElement(en.nextElement());
                    }
                }
            }
            pendingLines = null;
            pendingLabels = null;
        }
    }

    /**
     * On the first paint, plain text is wrapped and then dropped so it is not wrapped again, or
     * pending lines are wrapped through wrapLines.
     */
    public void paint(Graphics g) {
        if (lines == null) {
            if (text != null) {
                visibleLines = (host.contentHeight - 4) / lineHeight;
                lines = TextUtils.wrapText(
                    font, host.width - host.scrollBarWidth - 4, text);
                text = null;
                labels = null;
            } else if (pendingLines != null) {
                wrapLines();
            }
        }
        
        g.setFont(font);
        int y = host.contentY + 2;
        int bottom = host.contentY + host.contentHeight;
        int count = lines.size();
        int right = host.width - 2 - host.scrollBarWidth;
        for (int i = topLine; i < count; i++) {
            String s = (String) lines.elementAt(i);
            if (TextUtils.isNotEmpty(s)) {
                g.setColor(0);
                // A row starting with '\f' draws a horizontal rule at its top and shows the text
                // after that marker.
                if (s.charAt(0) == '\f') {
                    g.drawLine(2, y, right, y);
                    g.drawSubstring(s, 1, s.length() - 1, 2, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(s, 2, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (labels != null) {
                String _label = (String) labels.elementAt(i);
                if (null != _label) {
                    g.setColor(0xcc);
                    g.drawString(_label, host.width - host.scrollBarWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
                }
            }
            if (y > bottom) {
                break;
            }
            y += lineHeight;
        }
    }
    
    /**
     * -4 pages forward, clamped so the last page fills the screen: with count 25, visibleLines 10
     * and topLine 10, it moves to 20 and is then clamped to 15. -3 pages back down to 0, 48 jumps
     * to the end and 49 to the top. -2 and -1 move one row. Before wrapping, every key goes to the
     * superclass.
     */
    public void handleKey(int keyCode) {
        if (lines == null) {
            super.handleKey(keyCode);
            return;
        }
        int count = lines.size();
        switch (keyCode) {
            case -4:
                if (topLine + visibleLines < count) {
                    topLine += visibleLines;
                    if (topLine + visibleLines >= count) {
                        topLine = count - visibleLines;
                    }
                    onShow();
                }
                break;
            case -3:
                if (count > visibleLines && topLine > 0) {
                    topLine -= visibleLines;
                    if (topLine < 0) {
                        topLine = 0;
                    }
                    onShow();
                }
                break;
            case 48:
                if (count > visibleLines) {
                    topLine = count - visibleLines;
                    onShow();
                }
                break;
            case 49:
                topLine = 0;
                onShow();
                break;
            case -2:
                if (topLine + visibleLines < count) {
                    topLine++;
                    onShow();
                }
                break;
            case -1:
                if (count > visibleLines && topLine > 0) {
                    topLine--;
                    onShow();
                }
                break;
            default:
                super.handleKey(keyCode);
                break;
        }
    }

    /**
     * Row count times line height, or 0 before anything is wrapped.
     */
    public int getContentHeight() {
        int h = 0;
        if (lines != null) {
            h = lineHeight * lines.size();
        }
        return h;
    }

    public int getScrollOffset() {
        return topLine * lineHeight;
    }

    public int getLimit() {
        return maxLines;
    }
}
