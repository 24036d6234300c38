/*
 * Scrollable page of form items: layout stacks the children held in attribute 48 top to bottom and
 * sizes and places the viewport, and paint draws the clipped content, scrollbars, soft key bar and
 * header. Key, pointer and timer input either move focus or scroll, sharing lastKey2, scrollState
 * and the input timestamp in Controller. A held keypad digit first tries to step focus to the
 * nearest command item in that direction; when none can be reached, scrollState is switched on and
 * tick scrolls with growing speed until an edge clears its bit. The first call of updateCommands
 * runs the page's setup tasks and its first layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mob2.App;

public class Page2 extends FormItem {

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Screen y where visible content begins, below the header when there is one.
     */
    public int viewTop;
    /**
     * Scroll offsets in content coordinates; clampX and clampY keep them between zero and the
     * content overhang.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Height of the content window left after the header and, on full screen pages, the bottom
     * bar.
     */
    public int viewHeight;
    /**
     * Sum of stacked child heights plus a 4 pixel margin above and below.
     */
    private int contentHeight;
    private int contentWidth;
    /**
     * Header laid out across the page width at the top; its height moves viewTop down and shrinks
     * viewHeight.
     */
    public FormItem leftItem;
    /**
     * Soft key bar pinned to the screen bottom; it sees every key before the focused item does.
     */
    public FormItem bottomBar;
    public FormItem focusItem;
    public Vector items;
    private boolean showScrollbars;
    private boolean pendingRegister;

    public boolean selectionMode = false;

    private boolean firstShow = true;
    /**
     * Scroll offsets when key scrolling began; tick adds the distance travelled since then to
     * these.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Bit 1 means horizontal and bit 2 vertical scrolling is running, so 3 is both; 0 makes tick
     * repeat the held key to move focus instead of scrolling.
     */
    public int scrollState = 0;
    /**
     * Key held since its press, or -1 when none is held.
     */
    public int lastKey2;
    /**
     * Milliseconds before the held key repeats; it starts at 200 and drops by 50 per repeat to a
     * floor of 50.
     */
    private int flingThreshold;
    private int lastX;
    private int lastY;
    /**
     * Set only by a press on the bottom bar, so that only such presses send a release key.
     */
    private boolean pointerDown = false;
    /**
     * Best candidate and its distance, shared by the recursive findNearest during one search.
     */
    private static FormItem nearestItem;
    private static int nearestDistance;

    public Page2() {
        owner = this;
    }

    public Page2(Palette src) {
        owner = this;
        copyFrom(src);
    }

    /**
     * The name hash in attribute 25 is what showPage matches to find this page in history again.
     */
    public Page2(String theme, String name) {
        owner = this;
        copyFrom(Palette.create(theme, null, 4, name));
        // attribute 25 holds the page hash used for history lookup
        setInt(25, (theme + name).hashCode());
        // Makes the first paint call PageManager.previousPage once.
        pendingRegister = true;
    }

    public void layout() {
        readAttributes();
        items = null;
        collectChildren();

        // type 10: full screen page
        if (10 == this.type) {
            width = screenWidth;
            height = screenHeight;
        }
        // A height of zero means the page takes the full screen height.
        viewHeight = height != 0 ? height : screenHeight;
        viewTop = 0;
        if (null != leftItem) {
            leftItem.layout(this, width, 0);
            viewHeight -= leftItem.height;
            viewTop += leftItem.height;
            // titleHeight is static, so the first header laid out while it is zero fixes it for
            // every page.
            if (0 == titleHeight) {
                titleHeight = viewTop;
            }
        }
        if (null != bottomBar) {
            bottomBar.layout(this, screenWidth, screenHeight);
            bottomBar.posY = screenHeight - bottomBar.height;
            // Only a page as tall as the screen loses the bar's height here; smaller pages are
            // clipped to the viewport later.
            if (height == screenHeight) {
                viewHeight -= bottomBar.height;
            }
        }

        // attribute 48: child items
        FormItem []kids = (FormItem [])getObject(48);
        if (null != kids) {
            // Children are stacked from y 4, e.g. heights 20 and 30 land at 4 and 24 and give
            // contentHeight 58.
            int layoutY = 4;
            for (int i = 0; i < kids.length; i++) {
                FormItem kid = kids[i];
                kid.layout(this, width, 0);
                kid.setPosition(0, layoutY);
                if (10 == this.type) {
                    kid.width = this.width;
                }
                layoutY += kid.height;
            }
            contentHeight = layoutY + 4;
        }

        // Pages that are not type 10 size from their first child when width or height is zero,
        // with 8 pixels of height padding.
        if (10 != this.type) {
            // size
            if (0 == width && null != kids) {
                width = kids[0].width;
            }
            if (0 == height && null != kids) {
                height = kids[0].height + 8;
            }
            // clip size to fit viewport
            viewHeight = height;
            // E.g. screenHeight 320, a 30 pixel bar and titleHeight 20 cap viewHeight at 270.
            int viewport = screenHeight - (null == bottomBar ? 0 : bottomBar.height)
                                        - titleHeight;
            if (viewHeight > viewport) {
                viewHeight = viewport;
            }
            // align: horizontal 1 = center, 8 = right; vertical 16 = top, 2 = center
            int alignH = getInt(42, 1);
            int alignV = getInt(43, 2);
            // E.g. screenWidth 240 and width 200: centered gives 20, right aligned 35, any other
            // value 5.
            posX = alignH == 1 ? (screenWidth - width) / 2
                        : alignH == 8 ? screenWidth - width - 5 : 5;
            posY = alignV == 16 ? titleHeight : alignV == 2
                        ? (screenHeight - height) / 2
                        : screenHeight - height - (null != bottomBar ? bottomBar.height : 0) - 5;
            viewTop = posY;
            if (leftItem != null) {
                leftItem.posX = posX;
                leftItem.posY = posY;
                viewTop += leftItem.height;
                viewHeight -= leftItem.height;
            }
        } else {
            width = screenWidth;
            height = screenHeight;
        }

        contentWidth = width;

        if (null != getObject(48)) {

            // Focus is restored to the child whose attribute 4, or failing that attribute 8,
            // matches the previously focused item.
            FormItem focus2 = focusItem == null ? null : findByAttr(4,
                    focusItem.getString(4));
            if (null == focus2) {
                focus2 = focusItem == null ? null : findByAttr(8, focusItem.getString(8));
            }
            // With no match the view goes to the top and a downward search from the top picks the
            // first command item; lastKey2 is set to 8 only for that search.
            if (null == focus2) {
                this.scrollX = this.scrollY = 0;
                lastKey2 = 8;
                setFocus(null);
                focus2 = findNearestItem();
                lastKey2 = -1;
            }
            if (null != focus2) {
                // In the fallback setFocus(null) has cleared focusItem, so a hidden item is
                // scrolled to and focused only when it was found by attribute.
                if (-1 != visibilityOf(focus2)) {
                    setFocus(focus2);
                } else if (null != focusItem) {
                    scrollIntoView(focus2, 0, 4);
                    setFocus(focus2);
                }
            }

        }

        showScrollbars = true;
        // Resetting the idle time keeps the scrollbars on screen for 1300 ms of tick.
        Controller.lastInputTime = Controller.lastFrameTime;
    }

    public void onLeave() {
        if (null != focusItem) {
            focusItem.setFocused(false);
        }
        TaskQueue.dispatch(getString(23));
    }

    public final int visibilityOf(FormItem kid) {
        return visibilityAt(kid, kid.posX, kid.posY);
    }

    /**
     * @return -1 = invisible 1 = partly visible, 0 = fully in viewport
     */
    private int visibilityAt(FormItem kid, int x, int y) {
        if (x + kid.width < scrollX || x > scrollX + this.width
                || y + kid.height < scrollY || y > scrollY + viewHeight) {
            return -1;
        }
        // Only vertical containment decides 0; e.g. scrollY 0, viewHeight 100 and an item at y 90
        // of height 20 give 1.
        return y >= scrollY && y + kid.height <= scrollY + viewHeight ? 0 : 1;
    }

    public final void paint(Graphics g) {
        // The result is not kept; the call happens once, on the first paint.
        if (pendingRegister) {
            pendingRegister = false;
            PageManager.previousPage(this);
        }
        // Content is drawn clipped to the viewport, then the clip is reset so bars and header can
        // draw outside it.
        g.setClip(posX, viewTop, width, viewHeight);
        paintLayer(g, posX, posY, true);
        paintChildren(g, 0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // draw scrollbars
        if (showScrollbars) {
            // vertical scrollbar drawn at right
            if (contentHeight > viewHeight) {
                int vsx = posX + width - vScrollTrack.getWidth();
                int indent = contentWidth > width ? 4 : 0;
                // The thumb length is the visible share of the track, e.g. viewHeight 100 and
                // contentHeight 400 give 25, never under 8; indent leaves a 4 pixel corner when
                // both bars show.
                int bar = (viewHeight - indent) * (viewHeight
                                        - indent) / (contentHeight - indent);
                if (bar < 8) bar = 8;
                int vty = viewTop;
                int aty = vty + (viewHeight - indent) - bar;
                // The thumb moves from viewTop to aty in proportion to the scroll, e.g. scrollY
                // 150 of 300 moves it down 37 pixels.
                vty += (aty - vty) * scrollY / (contentHeight - viewHeight);
                // top
                    g.drawImage(vScrollTop, vsx, vty, Graphics.TOP | Graphics.LEFT);
                // The 2 pixel end caps are taken out of the tiled track length.
                vty += 2; bar -= 4;
                VarStore.tileImage(g, vScrollTrack, vsx, vty,
                            vScrollTrack.getWidth(), bar);
                    int barY = vty + bar;
                    g.drawImage(vScrollBottom, vsx, barY, Graphics.TOP | Graphics.LEFT);
            }
            // horizontal scrollbar at bottom
            if (contentWidth > width) {
                // Despite the names, hsx is the bar's y coordinate and hty its x coordinate, which
                // moves with scrollX.
                int hsx = viewTop + viewHeight - hScrollTrack.getHeight() - 1;
                int indent = contentHeight > viewHeight ? 4 : 0;

                int bar = (width - indent) * (width - indent) / (contentWidth - indent);
                if (bar < 8) bar = 8;
                int hty = posX;
                int aty = hty + ( (width - indent)) - bar;
                hty += ( (aty - hty) * scrollX / (contentWidth - width));
            // left
                    g.drawImage(hScrollLeft, hty, hsx, Graphics.TOP | Graphics.LEFT);
                hty += 2; bar -= 4;
                VarStore.tileImage(g, hScrollTrack, hty, hsx,
                            bar, hScrollTrack.getHeight() );
                        int barx = hty + bar;
            g.drawImage(hScrollRight, barx, hsx, Graphics.TOP | Graphics.LEFT);
            }
        }
        // draw statuslines
        if (null != bottomBar) {
            bottomBar.paintSoftKeys(g);
            if (10 == this.type) {
                VarStore.tileImage(g, null, posX, bottomBar.posY - 1, screenWidth, 1);
            }
        }
        if (null != leftItem) {
            leftItem.paint(g, 0, 0);
            VarStore.tileImage(g, null, posX, viewTop, screenWidth, 4);
        }
        // draw action hint
        if (selectionMode) {
            // Screen position of the focused item is its content position shifted by the scroll;
            // selection mode is expected to have a focused item.
            focusItem.paintHint(g, posX - scrollX + focusItem.posX,
                        viewTop - scrollY + focusItem.posY);
        }
    }

    public final void updateCommands() {
        // The first call runs the tasks in attribute 19 and then lays the page out.
        if (firstShow) {
            firstShow = false;
            TaskQueue.runTasks(getString(19));
            layout();
        }
        if (null != bottomBar) {
            // When *not9 is set, selection mode leaves the left and center keys as the bar defines
            // them and swaps only the right key.
            boolean action9 = VarStore.getBoolean("*not9");
            String lt = selectionMode && !action9
                    ? VarStore.getStringValue("#ileft")
                    : bottomBar.getString(32);
            VarStore.setObject("#left", lt);
            Object lc = selectionMode && !action9
                    ? FormItem.backAction : bottomBar.getObject(33);
            VarStore.setObject("#leftcom", lc);
            String ct = selectionMode && !action9
                    ? null : bottomBar.getString(38);
            VarStore.setObject("#center", ct);
            Object cc = selectionMode && !action9 ? null
                    : bottomBar.getObject(39);
            VarStore.setObject("#centercom", cc);
            // In selection mode the right key always becomes the #iright label with the clear
            // action.
            String rt = selectionMode
                    ? VarStore.getStringValue("#iright")
                    : bottomBar.getString(36);
            VarStore.setObject("#right", rt);
            Object rc = selectionMode ? FormItem.clearAction : bottomBar.getObject(37);
            VarStore.setObject("#rightcom", rc);
        }
    }

    public final void tick() {
        // Tasks in attribute 47 run on every tick and count as input, which keeps the scrollbars
        // visible.
        if (null != getString(47)) {
            TaskQueue.runTasks(getString(47));
            Controller.lastInputTime = Controller.lastFrameTime;
        }

        // Milliseconds since the last input or the last key repeat.
        int delta = (int)(Controller.lastFrameTime - Controller.lastInputTime);
        if (-1 == lastKey2) {
            if (showScrollbars) {
                // Once no key is held, scrollbars hide after 1300 ms of idle.
                showScrollbars = delta < 1300;
            }
            return;
        }
        if (0 == scrollState) {
            if (delta > flingThreshold) {
                // Repeats speed up: with a held key the gaps are 200, 150, 100, then 50 ms.
                if (50 != flingThreshold) {
                    flingThreshold -= 50;
                }
                if (null != focusItem) {
                    focusItem.handleKeyPress(Controller.lastKey);
                }
                updateFocus();
                Controller.lastInputTime = Controller.lastFrameTime;
            }
            return;
        }
        // Scroll distance grows with the square of hold time, e.g. 320 ms gives 102400 >> 10 = 100
        // pixels from the drag start.
        int speed = delta * delta >> 10;
        // Keypad digits map to directions: 1, 4, 7 left and 3, 6, 9 right; 1, 2, 3 up and 7, 8, 9
        // down.
        scrollX = clampX(dragStartX + ((4 == lastKey2)
                                        || (1 == lastKey2)
                                        || (7 == lastKey2)
                                        ? -speed
                                        : (6 == lastKey2)
                                        || (3 == lastKey2)
                                        || (9 == lastKey2) ? speed : 0));
        scrollY = clampY(dragStartY + ((2 == lastKey2)
                                        || (1 == lastKey2)
                                        || (3 == lastKey2)
                                        ? -speed
                                        : (8 == lastKey2)
                                        || (7 == lastKey2)
                                        || (9 == lastKey2) ? speed : 0));
        updateFocus();
    }

    public int handleKeyPress(int key) {
        if (null != bottomBar) {
            // -2 from the bar means the key was used up, so neither the focused item nor scrolling
            // sees it.
            if (-2 == (key = bottomBar.handleKeyPress(key))) {
                return -2;
            }
        }
        if (null != focusItem) {
            key = focusItem.handleKeyPress(key);
        }
        // key released?
        if (-1 == key) {
            lastKey2 = -1;
            scrollState = 0;
        } else if (-1 == lastKey2) {
            showScrollbars = true;
            lastKey2 = key;
            updateFocus();
            flingThreshold = 200;
        }

        // shortcut key?
        if (null != items && key > 9) {
            for (int i = items.size() - 1; i >= 0; i--) {
                FormItem item = (FormItem)items.elementAt(i);
                if (item.getString(19).charAt(0) == key) {
                    TaskQueue.dispatch(item.getString(11));
                }
            }
        }

        return key;
    }

    private int clampX(int scrollX) {
        if (scrollX < 0) {
            // Hitting either horizontal edge clears bit 1 and keeps only vertical scrolling.
            scrollState &= 2;
            scrollX = 0;
        } else if (scrollX > contentWidth - width) {
            scrollState &= 2;
            scrollX = contentWidth - width;
        }
        return scrollX;
    }

    private int clampY(int scrollY) {
        if (scrollY < 0) {
            // Hitting either vertical edge clears bit 2 and keeps only horizontal scrolling.
            scrollState &= 1;
            scrollY = 0;
        } else if (scrollY > contentHeight - viewHeight) {
            scrollState &= 1;
            // When the content fits in the view the only offset allowed is 0.
            scrollY = viewHeight < contentHeight ? contentHeight - viewHeight : 0;
        }
        return scrollY;
    }

    private void updateFocus() {
        // Digit keys look for a focus target; other keys except -1 only start scrolling.
        if (lastKey2 >= 0 && lastKey2 <= 9) {
            boolean found = false;
            FormItem item = findNearestItem();
            if (null != item) {
                int vis = visibilityOf(item);
                if (0 == vis) {
                    setFocus(item);
                    found = true;
                } else {
                    // Only keys 4, 6, 2 and 8 nudge by 5 pixels; diagonal keys leave dx and dy at
                    // 0.
                    int dx = 0, dy = 0;
                    if (6 == lastKey2) {
                        dx = 5;
                    } else if (4 == lastKey2) {
                        dx = -5;
                    }
                    if (2 == lastKey2) {
                        dy = -5;
                    } else if (8 == lastKey2) {
                        dy = 5;
                    }
                    // A target half in view, or one that would be after a 5 pixel step, is
                    // scrolled in gradually rather than skipped.
                    if (1 == vis || 1 == visibilityAt(item, item.posX + dx,
                                                            item.posY + dy)) {
                        scrollIntoView(item, dx, dy);
                        setFocus(item);
                        found = true;
                    }
                }
            }
            if (!found) {
                if (null != focusItem && -1 == visibilityOf(focusItem)) {
                    setFocus(null);
                }
                // With no target, scrolling starts from the current offsets unless it already runs
                // or selection mode blocks it.
                if (0 == scrollState && !selectionMode) {
                    dragStartX = scrollX;
                    dragStartY = scrollY;
                    scrollState = 3;
                }
            } else {
                scrollState = 0;
            }
        } else if (-1 != lastKey2) {
            scrollState = 3;
        }
    }

    public final void handlePointer(int action, int x, int y) {
        // 1 = pressed, 2 = dragged, 3 = released
        if (action == 1) {
            // A press on the bottom bar becomes a soft key: with a center command the screen
            // splits in thirds, e.g. at width 240 x 100 gives 5 and x 170 gives -7; otherwise in
            // halves between -6 and -7.
            if (null != bottomBar && y >= bottomBar.posY) {
                boolean center = null != VarStore.getStringValue("#center");
                int key = -6;
                if (center && x > screenWidth / 3) {
                    key = 5;
                }
                if (center && x >= screenWidth / 3 * 2
                        || !center && x > screenWidth >> 1) {
                    key = -7;
                }
                handleKeyPress(key);
                pointerDown = true;
                return;
            }
            FormItem item = itemAt(this, x, y);
            if (null != item) {
                // Tapping the focused item runs its attribute 11 action; type 5 items also go back
                // and type 2 items get key 5.
                if (item.equals(focusItem)) {
                    TaskQueue.dispatch(item.getObject(11));
                    if (5 == item.type) {
                        TaskQueue.dispatch(FormItem.backAction);
                    } else if (2 == item.type) {
                        item.handleKeyPress(5);
                    }
                } else {
                    // Moving to another item while editing cancels the focused item's input first.
                    if (PageManager.getCurrentPage().selectionMode) {
                        focusItem.cancelInput();
                    }
                    setFocus(item);
                }
            }
            lastX = x;
            lastY = y;
        } else if (action == 2) {
            // Content follows the finger: moving the pointer 10 pixels left raises scrollX by 10.
            scrollX = clampX(scrollX - x + lastX);
            scrollY = clampY(scrollY - y + lastY);
            if (null != focusItem && -1 == visibilityOf(focusItem)) {
                setFocus(null);
            }
            lastX = x;
            lastY = y;
            showScrollbars = contentHeight > viewHeight;
        } else if (action == 3) {
            // Releases after a tap on content send no key.
            if (pointerDown) {
                handleKeyPress(-1);
                pointerDown = false;
            }
        }
    }

    /**
     * The static accumulators are reset before every search, so only one search may run at a time.
     */
    private FormItem findNearestItem() {
        nearestDistance = Integer.MAX_VALUE;
        nearestItem = null;
        findNearest(this);
        return nearestItem;
    }

    private void setFocus(FormItem focus) {
        if (null != focusItem) {
            focusItem.setFocused(false);
        }
        focusItem = focus;
        if (null != focusItem) {
            focusItem.setFocused(true);
            // Pages of type 11 and 12 do not publish the focused item's id, text and action.
            if (12 != this.type && 11 != this.type) {
                VarStore.setObject("#cid", focusItem.getString(4));
                VarStore.setObject("#text", focusItem.getString(8));
                VarStore.setObject("#action", focusItem.getObject(11));
            }
            // A focus target not fully in view is centered vertically, e.g. posY 300, height 20
            // and viewHeight 100 give scrollY 260, and horizontal scroll resets to 0.
            if (0 != visibilityOf(focusItem)) {
                scrollX = 0;
                scrollY = clampY(focusItem.posY + (focusItem.height - viewHeight) / 2);
            }
            // The tasks in attribute 40 run after each focus change to a non-null item.
            TaskQueue.runTasks(getString(40));
        }
    }

    private void findNearest(FormItem i) {
        // The focused item is never its own candidate.
        if (i.equals(focusItem)) return;
        // Items with a command are candidates and their children are not searched; others only
        // pass the search on to the children in attribute 48.
        if (i.hasCommand()) {
            int x = scrollX;
            int y = scrollY;
            // Distances are measured from the focused item, else from the scroll origin, or for
            // keys 2 and 4 without focus from the bottom right of the view.
            if (null != focusItem) {
                x = focusItem.posX;
                y = focusItem.posY;
            } else if ((2 == lastKey2) || (4 == lastKey2)) {
                x = scrollX + screenWidth;
                y = scrollY + viewHeight;
            }
            int distance = Integer.MAX_VALUE;
            // Up and down take any item above or below; left and right take only items at exactly
            // the same y.
            if ((2 == lastKey2 && i.posY < y) || (8 == lastKey2 && i.posY > y)) {
                distance = Math.abs(i.posY - y);
            } else if (i.posY == y && ((6 == lastKey2 && i.posX > x)
                            || (4 == lastKey2 && i.posX < x))) {
                distance = Math.abs(i.posX - x);
            }
            // Unmatched items keep Integer.MAX_VALUE and never win, and on a tie the first item in
            // tree order stays.
            if (nearestDistance > distance) {
                nearestDistance = distance;
                nearestItem = i;
            }
        } else {
            FormItem[] kids = (FormItem[])i.getObject(48);
            if (null != kids) {
            for (int idx = 0; idx < kids.length; idx++) {
                findNearest(kids[idx]);
                }
            }
        }
    }

    /**
     * Hit test in screen coordinates, depth first, returning the first command item whose box
     * includes the point, edges included.
     */
    private FormItem itemAt(FormItem i, int pX, int pY) {
        // A visible command item that misses ends its branch; any other item, including a command
        // item wholly out of view, searches its children.
        if (i.hasCommand() && -1 != visibilityOf(i)) {
            int leftX = posX + i.posX - scrollX;
            int topY = viewTop + i.posY - scrollY;
            int rigthX = leftX + i.width;
            int bottomY = topY + i.height;
            if (pX >= leftX && pX <= rigthX && pY >= topY && pY <= bottomY) {
                return i;
            }
        } else {
            FormItem[] kids = (FormItem [])i.getObject(48);
            if (null != kids) {
            for (int idx = 0; idx < kids.length; idx++) {
                    FormItem item = itemAt(kids[idx], pX, pY);
                if (null != item) {
                    return item;
                }
            }
        }
        }
        return null;
    }

    private void scrollIntoView(FormItem scroll, int dx, int dy) {
        // A virtual position is stepped back against the scroll direction until fully visible,
        // e.g. dy 5, scrollY 0, viewHeight 100 and an item at 90 of height 20 stop at 80 and
        // scroll by 10.
        int x = scroll.posX;
        int y = scroll.posY;
        // Scrolling up stops once the item's top is in view, which ends the loop for an item taller
        // than the view.
        while (0 != dy && 0 != visibilityAt(scroll, x, y) && y > 0
                && (dy > 0 || y < scrollY))  {
            x -= dx;
            y -= dy;
        }
        // dy of 0 skips the loop and leaves the scroll unchanged.
        if (y < 0) y = 0;
        scrollY += (scroll.posY - y);
        if (scrollY < 0) scrollY = 0;
    }

    /**
     * Height of the first header laid out, shared by all pages for viewport size and top
     * alignment.
     */
    private static int  titleHeight;

    /**
     * Scrollbar pieces drawn by paint: 2 pixel end caps and 16 pixel track tiles, built once for
     * all pages.
     */
    private static Image vScrollTop;
    private static Image vScrollTrack;
    private static Image vScrollBottom;
    private static Image hScrollLeft;
    private static Image hScrollRight;
    private static Image hScrollTrack;

    static {
        int [] alphaSteps = { 179, 115, 51, 26 };
        final int [] colors = new int[1024];
        Display.getDisplay(App.instance).numAlphaLevels();
        // vertical scrollbar top part
        vScrollTop = Image.createRGBImage(new int [] { 0xffffffff, 0xffdddddd, 0xffdddddd,
                0xffffffff, 0xffdddddd, 0xff444444, 0xff444444, 0xffdddddd }, 4, 2, false);
        // vertical scrollbar track part
        int [] vTrackRGB = { 0xffdddddd, 0xff444444, 0xff444444, 0xffdddddd };
        // Each of the 16 rows of the 4 pixel wide track repeats the same four pixels.
        for (int i = 0; i < 64; i++) {
            colors[i] = vTrackRGB[i & 3];
        }
        vScrollTrack = Image.createRGBImage(colors, 4, 16, false);
        // vertical scrollbar bottom part
        vScrollBottom = Image.createRGBImage(new int [] { 0xffdddddd, 0xff444444,
                0xff444444, 0xffdddddd, 0xffffffff, 0xffdddddd, 0xffdddddd, 0xffffffff }, 4, 2, false);
        // horizontal left part
        hScrollLeft = Image.createRGBImage(new int [] { 0xffffffff, 0xffdddddd, 0xffdddddd, 0xff444444,
                0xffdddddd, 0xff444444, 0xffffffff, 0xffdddddd }, 2, 4, false);
        // horizontal right part
        int [] hRightRGB = { 0xffdddddd, 0xffffffff, 0xff444444, 0xffdddddd,
                0xff444444, 0xffdddddd, 0xffdddddd, 0xffffffff };
        hScrollRight = Image.createRGBImage(hRightRGB, 2, 4, false);
        // horizontal track part, one color per row of 16 pixels
        for (int i = 0; i < 64; i++) {
            // Row r of the track takes element 2r of hRightRGB, the left pixel of row r of the
            // right cap.
            colors[i] = hRightRGB[i / 16 << 1];
        }
        hScrollTrack = Image.createRGBImage(colors, 16, 4, false);
    }
}
