/*
 * Shows a model's items as numbered rows with one selected, with optional icons and per-item
 * colours from the model. A selected title wider than the screen scrolls sideways:
 * updateScrollText sets shared static state and wakes a single ScrollTicker thread through the
 * static lock, and the static accessors at the end let other classes read and lower scrollMillis.
 * Changing the selection can start a DetailLoader thread and stamps lastChangeTime, so
 * paintOverlay shows the item's labels briefly. paint keeps the selection on the visible page and,
 * for an OperationStore model with at most two items, lists status entries below the rows.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NumberedList extends Widget {

    ListModel model;

    boolean customColors;

    boolean showImages;

    /**
     * paintOverlay shows the selected item's labels only within 1500 ms of this time.
     */
    private long lastChangeTime;

    /**
     * x of the scrolled title times 1000. paint draws the title at scrollMillis / 1000, so
     * lowering the value by 1000 moves the text one pixel left.
     */
    private static volatile int scrollMillis;

    /**
     * x at which row text starts, computed with the same formula as xText in paint.
     */
    private static volatile int textOffset;

    private static volatile int textWidth;

    /**
     * True when the selected title does not fit between textOffset and the host width.
     */
    private static volatile boolean scrolling;

    /**
     * Set together with notifyAll on lock whenever a newly selected title needs scrolling.
     */
    private static volatile boolean scrollRequested;

    static volatile boolean threadStarted;

    /**
     * A single ticker thread is shared by all instances; startScrollThread creates it only while
     * this field is null.
     */
    static volatile Thread scrollThread;

    /**
     * The host most recently given to any instance; isScrollExpired reads its width and scroll bar
     * width.
     */
    static MenuCanvas style;
    
    /**
     * Guards the static scroll state, and is the monitor that scroll requests are signalled on.
     */
    static final Object lock = new Object();

    private int selectedIndex;

    /**
     * True when the model has more items than visibleRows. It also makes setSelectedIndex accept
     * indexes out of range and wrap them.
     */
    private boolean multiPage;

    private int topIndex;

    /**
     * Bold pixel width of the item count written as a number, which is the widest number drawn.
     */
    private int numberWidth;

    private int rowHeight;

    private int visibleRows;

    public NumberedList(ListModel model) {
        this.model = model;
        this.customColors = this.model.hasCustomColors();
        this.showImages = this.model.hasImages();
        setSelectedIndex(0);
    }

    public void reselect() {
        if (host != null) {
            setSelectedIndex(selectedIndex);
            host.repaintKeys();
        }
    }

    /**
     * Selected item index.
     */
    int getSelectedIndex() {
        return selectedIndex;
    }

    ThemeProvider getSelectedItem() {
        return model.getItem(selectedIndex);
    }

    /**
     * Changes selected item index.
     * 
     * @param index new selection
     * 
     */
    public void setSelectedIndex(int index) {
        // Indexes out of range wrap only in a multi-page list: -1 becomes the last index, and the
        // count becomes 0. A single-page list ignores them, so the arrow keys stop at the ends.
        if (multiPage || index >= 0 && index < model.getCount()) {
            if (index < 0) {
                selectedIndex = model.getCount() - 1;
            } else if (index >= model.getCount()) {
                selectedIndex = 0;
            } else {
                selectedIndex = index;
            }
            lastChangeTime = System.currentTimeMillis();
            // start thread to get string labels
            if (host != null && model.getItem(selectedIndex).getLabels() != null) {
                Thread thread = new Thread(new DetailLoader(this));
                thread.start();
            }
            updateScrollText();
            startScrollThread();
        }
    }

    private void startScrollThread() {
        // The check and the creation happen under lock, so concurrent selections start at most one
        // ticker.
        synchronized (NumberedList.lock) {
            if (scrollThread == null) {
                scrollThread = new Thread(new ScrollTicker(this));
                // create or enable new scrolling thread
                threadStarted = true;
                scrollThread.start();
            }
        }
    }
    
    /**
     * Whether text scrolling duration has expired.
     */
    private boolean isScrollExpired() {
        // True once the title's left edge, scrollMillis/1000, plus its width (and the scroll bar
        // in a multi-page list) lies left of the screen width. With width 128, a title 200 wide
        // and no scroll bar, this holds once scrollMillis/1000 is below -72.
        return scrollMillis / 1000 + NumberedList.textWidth
                + (multiPage ? style.scrollBarWidth : 0) < style.width;
    }

    private void updateScrollText() {
        synchronized (NumberedList.lock) {
            if (host != null && model.getCount() > 0) {
                // Number column plus two 1-pixel gaps, then either an icon square and a gap, or a
                // third of the font height when there are no icons.
                textOffset = numberWidth + 1 + 1;
                textOffset = showImages ? textOffset + host.fontHeight + 1 : textOffset
                        + host.fontHeight / 3;

                ThemeProvider item = model.getItem(selectedIndex);
                if (item != null) {
                    String text = item.getTitle();
                    // width of the current unscrolled item
                    textWidth = Theme.getFont(true).stringWidth(text);
                    // whether scrolling produced
                    scrolling =  textOffset + textWidth > host.width;
                    // restart scrolling animation
                    scrollMillis = textOffset * 1000;
                    // wake up the scrolling thread
                    if (scrolling) {
                        // A title that fits leaves scrolling false and sends no signal, and paint
                        // then draws it without scrolling.
                        scrollRequested = true;
                        NumberedList.lock.notifyAll();
                    }
                }
            }
        }
    }

    public void setHost(MenuCanvas host) {
        super.setHost(host);
        // Each instance overwrites the shared style, so the expiry check follows the latest host.
        NumberedList.style = host;
        scrolling = false;
        // The layout must come first, because textOffset depends on numberWidth.
        computeLayout();
        updateScrollText();
    }

    private void computeLayout() {
        if (host != null) {
            int numCount = model.getCount();
            rowHeight = host.fontHeight + 1;
            // A row is the font height plus 1. For example, a content height of 100 with font
            // height 15 gives 6 rows of 16.
            visibleRows = host.contentHeight / rowHeight;
            multiPage = numCount > visibleRows;
            numberWidth = Theme.boldFont.stringWidth(String.valueOf(numCount));
        }
    }

    private void scrollToSelection() {
        int numCount = model.getCount();
        // limit bounds of selected index
        if (selectedIndex >= numCount) {
            // over list
            selectedIndex = 0;
        } else if (selectedIndex < 0) {
            // below list
            selectedIndex = numCount - 1;
        }
        // Moving up keeps one row above the selection visible: topIndex becomes the row before it,
        // or 0 at the top.
        if (selectedIndex < topIndex + 1) {
            // refresh up page (eg. when selected index is on top)
            topIndex = selectedIndex - 1;
            if (topIndex < 0) {
                topIndex = 0;
            }
        } else if (selectedIndex - topIndex + 1 > visibleRows - 1) {
            // refresh down page (eg. when selected index is on bottom)
            topIndex = selectedIndex - visibleRows + 1 + 1;
            // Moving down leaves one row below the selection. With 6 rows and selected 7, the
            // branch runs when topIndex is below 3 and sets it to 3, showing rows 3 to 8. The
            // clamp keeps the last page full.
            if (topIndex > numCount - visibleRows) {
                topIndex = numCount - visibleRows;
            }
        }
    }

    public void paint(Graphics g) {
        int squareSize = host.fontHeight;
        int currentY = host.contentY;
        int numCount = model.getCount();
        // An empty model shows a single message string instead of rows.
        if (numCount == 0) {
            g.setFont(Theme.defaultFont);
            g.setColor(0x000000);
            g.drawString(Strings.getString(229), 2, currentY,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            scrollToSelection();

            int menuItemWidth = host.width;
            if (multiPage) {
                menuItemWidth -= host.scrollBarWidth;
            }

            int menuBottom = host.contentY + host.contentHeight;

            // gap considering focus border and its thickness
            int gap = 1;
            // x offset of item number
            int xNumber = numberWidth + gap;
            // x offset of image square
            int xIcon = xNumber + gap;
            // x offset of item text
            int xText = xIcon;
            xText = showImages ? xText + squareSize + gap : xText + host.fontHeight
                    / 3;
            int innerGap = 2;
            // row y
            int rowY = currentY + innerGap;

            boolean selected;
            ThemeProvider item;
            // draw each element with number and image
            int itemIndex = topIndex;
            // Draws at most visibleRows rows starting at topIndex. itemIndex is incremented as
            // each item is fetched, so the number drawn next to it is one-based.
            for (int visualSlot = 0; visualSlot < Math.min(numCount, visibleRows)
                    && currentY < menuBottom; visualSlot++) {
                selected = itemIndex == selectedIndex;
                item = model.getItem(itemIndex++);
                // background decorations
                g.setColor(customColors ? item.getColorIndex(selected) : Theme
                        .getAccentColor(selected));
                g.fillRect(0, currentY, menuItemWidth, rowHeight);
                // text draw (regular)
                g.setColor(Theme.getTextColor(!customColors && selected));
                g.setFont(Theme.getFont(selected));
                // draw item number
                g.drawString(String.valueOf(itemIndex), xNumber, rowY,
                        Graphics.TOP | Graphics.RIGHT);

                // draw item description
                if (selected && scrolling) {
                    // save previous clip
                    int savedClipX = g.getClipX();
                    int savedClipY = g.getClipY();
                    int savedClipWidth = g.getClipWidth();
                    int savedClipHeight = g.getClipHeight();

                    String text = item.getTitle();
                    // Clips to this row's text column, so the scrolled title, whose x can go
                    // negative, never covers the number or the icon.
                    g.setClip(xText, rowY, host.width - xText, rowHeight);
                    g.drawString(text, scrollMillis / 1000, rowY,
                            Graphics.LEFT | Graphics.TOP);
                    // restore clip
                    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                } else {
                    g.drawString(item.getTitle(), xText, rowY,
                            Graphics.LEFT | Graphics.TOP);
                }

                if (showImages) {
                    Image icon = item.getIcon(selected);
                    if (icon != null) {
                        // center vertically on the font height
                        g.drawImage(icon, xIcon, rowY
                                + (Theme.getFont(selected).getHeight() - icon.getHeight())/2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                currentY += rowHeight;
                rowY += rowHeight;
            }
        }
        
        // The status legend appears only for an OperationStore model with 0, 1 or 2 items,
        // starting below the last row drawn. With no items, it first skips one row below the
        // empty-list message.
        if (model instanceof OperationStore) {
            // operations
            int menuBottom = host.contentY + host.contentHeight;
            if (numCount <= 2) {
                int height = numCount == 0 ? squareSize + 1 : rowHeight;
                int gap = 1;
                int innerGap = 2;
                int xNumber = numberWidth + gap + gap;
                // x offset of item text
                int xText = xNumber;
                xText = showImages ? xText + squareSize + gap : xText + host.fontHeight
                        / 3;
                // row y
                int rowY = currentY + innerGap;
                if (numCount == 0) {
                    currentY += height;
                    rowY += height;
                }
                g.setFont(Theme.getFont(false));
                Image icon;
                Hashtable drawnIcons = new Hashtable();
                // Walks the first 14 entries of the status tables and stops once the next row
                // would start at or past the content bottom.
                for (int i = 0; i < 0 + 14 && currentY < menuBottom; i++) {
                    icon = ImageTable.statusIcons[i];
                    Object key = icon != null ? (Object) icon : ImageTable.statusNames[i];
                    // An entry whose icon (or, without icons, whose name) was already drawn is
                    // skipped and takes no row.
                    if (key != null && !drawnIcons.containsKey(key)) {
                        drawnIcons.put(key, "");
                        if (icon != null) {
                            g.drawImage(icon, xNumber, rowY
                                    + (Theme.getFont(false).getHeight() - icon.getHeight())/2,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawString(ImageTable.statusNames[i], xText, rowY,
                                Graphics.LEFT | Graphics.TOP);
                        currentY += height;
                        rowY += height;
                    }
                }
            }
        }
    }

    public void paintOverlay(Graphics g) {
        if (model.getCount() > 0
                && System.currentTimeMillis() - lastChangeTime < 1500) {
            String[] labels = model.getItem(selectedIndex).getLabels();
            if (labels != null && labels.length > 0) {
                Font font = Theme.smallFont;
                int textHeight = font.getHeight();
                g.setFont(font);
                // The box top lines up with the selected row, counting rows from topIndex, and is
                // raised by a quarter of the text height. The box width is the longest label plus
                // Theme.capWidth, and the box sits against the right screen edge.
                int yTextPosition = host.contentY + rowHeight * (selectedIndex - topIndex)
                        - textHeight / 4;
                int yTextTop = yTextPosition;
                int width = 0;
                int height = textHeight * labels.length;
                for (int i = 0; i < labels.length; i++) {
                    if (font.stringWidth(labels[i]) > width) {
                        width = font.stringWidth(labels[i]);
                    }
                }
                width += Theme.capWidth;
                int xTextPosition = host.width - width;
                g.setColor(0xffffe1);
                g.fillRect(xTextPosition, yTextTop, width, height);
                g.setColor(0x000000);
                g.drawRect(xTextPosition, yTextTop, width, height);
                for (int i = 0; i < labels.length; i++) {
                    g.drawString(labels[i], host.width, yTextPosition,
                            Graphics.TOP | Graphics.RIGHT);
                    yTextPosition += textHeight;
                }
            }
        }
    }

    public void onSizeChanged(int dx, int dy) {
        int numCount = model.getCount();
        if (numCount == 0) {
            return;
        }
        // Turns a tap's y into a row index counted from contentY and offset by topIndex; the
        // modulo wraps past the end. With 10 items, topIndex 8 and a tap in the third row, the
        // result is 10 % 10 = 0.
        int item = (dy - host.contentY) / rowHeight + topIndex;
        selectAndRefresh(item % numCount);
    }

    /**
     * Computes total menu height.
     */
    public int getContentHeight() {
        int numCount;
        if (model != null) {
            numCount = model.getCount() * rowHeight;
        } else {
            numCount = rowHeight;
        }
        return numCount;
    }

    public int getScrollOffset() {
        return topIndex * rowHeight;
    }

    private void selectAndRefresh(int item) {
        // Only a different index changes the selection, clamped to the last item. activateDefault
        // runs in every case, so tapping the selected row, or pressing its digit, activates it.
        if (selectedIndex != item) {
            int numCount = model.getCount();
            if (item >= numCount) {
                item = numCount - 1;
            }
            setSelectedIndex(item);
            host.repaintKeys();
        }
        activateDefault();

    }
    
    public void handleKey(int code) {
        // The model receives every key, along with the current selection, before any navigation
        // happens.
        model.onKey(selectedIndex, code);
        int numCount = model.getCount();
        switch (code) {
        case -1:
            setSelectedIndex(selectedIndex - 1);
            onShow();
            break;
        case -2:
            setSelectedIndex(selectedIndex + 1);
            onShow();
            break;
        case -3:
            // Page moves apply only in a multi-page list and wrap by adding or subtracting the
            // count. With 20 items, 6 rows and selected 2, page up gives 2 - 6 + 20 = 16.
            if (numCount > visibleRows) {
                int target = selectedIndex - visibleRows;
                if (target < 0) {
                    target += numCount;
                }
                setSelectedIndex(target);
                onShow();
            }
            break;
        case -4:
            if (numCount > visibleRows) {
                int target = selectedIndex + visibleRows;
                if (target >= numCount) {
                    target -= numCount;
                }
                setSelectedIndex(target);
                onShow();
            }
            break;
        case 48:
            // '0' selects the last item
            setSelectedIndex(numCount - 1);
            onShow();
            break;
        // Digits 1 to 9 select items 0 to 8; selectAndRefresh clamps an index past the end to the
        // last item.
        case 49:
            selectAndRefresh(0);
            break;
        case 50:
            selectAndRefresh(1);
            break;
        case 51:
            selectAndRefresh(2);
            break;
        case 52:
            selectAndRefresh(3);
            break;
        case 53:
            selectAndRefresh(4);
            break;
        case 54:
            selectAndRefresh(5);
            break;
        case 55:
            selectAndRefresh(6);
            break;
        case 56:
            selectAndRefresh(7);
            break;
        case 57:
            selectAndRefresh(8);
            break;
        default:
            super.handleKey(code);
            break;
        }
    }

    /**
     * Static accessors through which other classes read and change the shared scroll state.
     */
    static boolean isScrollRequested() {
        return NumberedList.scrollRequested;
    }

    static boolean setScrollRequested(boolean scrollRequested) {
        return NumberedList.scrollRequested = scrollRequested;
    }

    static boolean isScrolling() {
        return NumberedList.scrolling;
    }

    static boolean checkScrollExpired(NumberedList numberedList) {
        return numberedList.isScrollExpired();
    }

    static int setScrollMillis(int scrollMillis) {
        return NumberedList.scrollMillis = scrollMillis;
    }

    static int getTextOffset() {
        return NumberedList.textOffset;
    }

    /**
     * Subtracts delta from scrollMillis. A delta of 1000 moves the drawn title one pixel left.
     */
    static int reduceScrollMillis(long delta) {
        return NumberedList.scrollMillis -= delta;
    }
}
