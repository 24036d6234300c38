/*
 * Runs one form screen: it lays out a title bar, a soft key bar and a column of child items, then
 * turns key presses and pointer events into focus moves, scrolling and posted script commands.
 * layoutItems fixes the viewport (contentY, viewHeight) and the content extents. visibilityOf,
 * clipState and scrollIntoView build on those to decide when the focus can move and how far the
 * view scrolls. animate is called repeatedly and drives key auto-repeat, the quadratic fling
 * scroll and the hiding of idle scroll bars, all timed from MainCanvas.lastInputTime. Shared
 * static images are built once by initImages when the class loads and drawn by paint and its
 * helpers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mob2.App;

// a screen holding a title bar, a soft key bar and scrollable content

public class FormScreen extends Component {
    
    // screen size 
    public static int screenWidth = 0, screenHeight = 0;
    // content origin, scroll offsets and extents of the visible and the total content
    public int contentY, scrollX, scrollY, viewHeight, contentHeight, contentWidth;
    /**
     * focused is the one child that has focus; titleBar and softKeys are laid out and drawn apart
     * from the child items read from object slot 48.
     */
    public Component titleBar, softKeys, focused;
    public Vector items;
    protected boolean scrollBarsVisible, needsTitle;
    public boolean editing=false;
    // height of the first laid out title bar, used as top position of dialogs
    static int leftBarWidth;

    /**
     * Stays true until the first onShow, so initialize and the show command run only on the first
     * showing.
     */
    private boolean initialized=true;
    protected int animStartX, animStartY;
    /**
     * Bit 0 means a horizontal fling and bit 1 a vertical one; 3 runs both, and clampX and clampY
     * clear one bit each when a border is hit.
     */
    public int animState=0;
    /**
     * -1 means idle; otherwise it holds the key that started the current move, with 2, 4, 6 and 8
     * moving up, left, right and down, and 1, 3, 7 and 9 the diagonals.
     */
    public int direction;
    /**
     * Wait before the next auto-repeat of the held key, measured against the time since the last
     * input.
     */
    protected int animDelay;
    protected int lastPointerX, lastPointerY;
    /**
     * Set by a press on the soft key bar, so that the matching release sends -1 and ends the key
     * action.
     */
    private boolean tapPending=false;
    /**
     * Scratch state for searchFocus, shared by every screen and reset by findNextFocus before each
     * search.
     */
    private static Component bestMatch;
    private static int bestDistance;
    
    public FormScreen(){
        currentForm = this;
    }
    public FormScreen(AttributeElement attributeElement) {
        currentForm = this;
        setElement(attributeElement);
    }

    /**
     * Screens built from a file and fragment are the ones ScreenStack creates and finds again.
     */
    public FormScreen(String file, String fragment) {
        currentForm = this;
        setElement(AttributeElement.load(file, null, 4, fragment));
        // ScreenStack.findScreen matches screens against this hash in int slot 25.
        setInt(25, (file+fragment).hashCode());
        needsTitle = true;
    }

    /**
     * Lays out the screen, then tries to give focus back to a child with the old focused id
     * (string 4) or, failing that, the old text (string 8).
     */
    public void initialize() {
        Component bm1;
        
        layoutItems();
        if ( null!=getObject(48) ) {
            bm1 = null==focused ? null : findChild(4, focused.getString(4));
            if ( null==bm1 ) {
                bm1 = null==focused ? null : findChild(8, focused.getString(8));
            }
            // Without a match, the view goes back to the top and a downward search (direction 8)
            // starting with no focus picks the first candidate; direction is then set back to
            // idle.
            if ( null==bm1 ) {
                scrollX = scrollY = 0;
                direction = 8;
                setFocus(null);
                bm1 = findNextFocus();
                direction = -1;
            }
            if ( null!=bm1 ) {
                // A candidate that cannot be seen is scrolled to and focused only if a focus still
                // exists at this point.
                if ( -1!=visibilityOf(bm1) ) {
                    setFocus(bm1);
                } else if ( null != focused ) {
                    scrollIntoView(bm1, 0, 4);
                    setFocus(bm1);
                }
            }
        }
        scrollBarsVisible = true;
        MainCanvas.lastInputTime = MainCanvas.timer.now;
    }

    public void layoutItems() {
        int x, y, i, alignX, alignY;
        Component bm, items[];

        resetLayout();
        this.items = null;
        prepareLayout();

        // screens of type 10 fill the whole display
        if (10 == type) {
            width = screenWidth;
            height = screenHeight;
        }
        // Starts as the full screen height and has the bar heights taken off below.
        viewHeight = height!=0 ? height : screenHeight;
        
        // lay out and position title and softkey items
        contentY = 0;
        if ( null!=titleBar ) {
            titleBar.layout(this, width, 0);
            contentY += titleBar.height;
            // Set only on the first layout with a title bar, so every later screen uses that first
            // height as its top offset.
            if ( 0==leftBarWidth )
                leftBarWidth = contentY;
            viewHeight -= contentY;
        }
        if ( null!=softKeys ) {
            // The soft key bar is laid out against the whole screen and pinned to its bottom edge.
            softKeys.layout(this, screenWidth, screenHeight);
            softKeys.top = screenHeight-softKeys.height;
            if ( height==screenHeight )
                viewHeight -= softKeys.height;
        }

        // lay out children and position them in the main viewport

        items = (Component[]) getObject(48);
        if ( null!=items ) {
            // Items are stacked with a 4-pixel margin above and below; heights 20 and 30 put them
            // at y 4 and 24 and give contentHeight 58.
            y = 4;
            for ( i=0; i<items.length; i++) {
                bm = items[i];
                bm.layout(this, width, 0);
                bm.setPosition(0,y);
                if ( 10 == type )
                    bm.width = width;
                y += bm.height;
            }
            contentHeight = y + 4;
        }
        
        // adjust own size, viewHeight and x/y coordinates

        if ( 10 != type ) {
            // A screen that is not full-screen and has no set size takes its width from the first
            // item and its height from that item plus 8.
            if ( 0==width && null!=items ) width = items[0].width;
            if ( 0==height && null!=items ) height = items[0].height+8;
            viewHeight = height;
            // The viewport may not reach below the space left between the title height at the top
            // and the soft key bar.
            x = screenHeight-(null==softKeys ? 0 : softKeys.height)-leftBarWidth;
            if ( viewHeight>x ) viewHeight=x;
                
            alignX = getInt(42,1);
            alignY = getInt(43,2);

            // Alignment 1 centres the screen, 8 puts it 5 pixels from the right edge and any other
            // value 5 pixels from the left.
            left = alignX == 1 ? (screenWidth - width)/2 : alignX==8 ? screenWidth - width-5 : 5;
            // Vertical alignment 16 puts it right under the first title height, 2 centres it, and
            // any other value puts it 5 pixels above the soft key bar.
            top = alignY == 16 ? leftBarWidth : alignY==2 ? (screenHeight - height)/2 : screenHeight - height - (null==softKeys?0:softKeys.height)-5;
            
            contentY = top;
                        
            if ( null!=titleBar ) {
                titleBar.left = left;
                titleBar.top = top;
                contentY += titleBar.height;
                viewHeight -= titleBar.height;
            }
        } else {
            width = screenWidth;
            height = screenHeight;
        }
        contentWidth = width;
    }

    public void hide() {
        if ( null!=focused )
            focused.setFocused(false);
        // Takes focus off the focused child, then posts string 23 as the hide event.
        EventQueue.post(getString(23));
    }
    
    // determines if component bm1 is fully or partly visible inside this screen at its current position
    // it is fully visible if returned value is 0, partly visible if 1 or not visible at all if it is -1

    public int visibilityOf(Component bm1) {
        return clipState(bm1, bm1.left, bm1.top);
    }

    // determines visibility state of component bm1 when it is moved to position (x,y)
    // returns 0 if it is fully visible, -1 if is not visible at all or 1 if is partially visible

    public int clipState(Component bm1, int x, int y) {
        // With scrollY 0 and viewHeight 100, an item at top 90 with height 20 overlaps the view
        // but passes its bottom, so the result is 1.
        if ( x+bm1.width>=scrollX && x<=scrollX+width && y+bm1.height>=scrollY && y<=scrollY+viewHeight ) {
            if ( y>=scrollY && y+bm1.height<=scrollY+viewHeight )
                return 0; // fully visible
            else
                return 1; // partially visible
        }
        return -1; // not visible
    }

    public void paint(Graphics g) {
        Component bm1;
        // Done only on the first paint of a screen built from a file: the previous screen's area
        // is tiled with the dim overlay, and this screen gets its shadow.
        if ( needsTitle ) {
            needsTitle = false;
            bm1 = ScreenStack.previousOf(this);
            if ( null!=dimOverlay ) {
                if ( null!=bm1 )
                    ScriptUtils.tileImage(g, dimOverlay, bm1.left, bm1.top, bm1.width, bm1.height);
                drawBottomBar(g);
            }
    
        }
        // Children are clipped to the content viewport under the title bar, so scrolled items
        // cannot cover the bars.
        g.setClip(left, contentY, width, viewHeight);
        drawFrame(g, left, top, true);
        drawChildren(g, 0, 0);
        // The clip is reset so that scroll bars and bars can draw outside the viewport.
        g.setClip(0, 0, screenWidth, screenHeight);
        if ( scrollBarsVisible ) {
            if ( contentHeight > viewHeight )
                drawVScrollBar(g);
            if ( contentWidth > width )
                drawHScrollBar(g);
        }
        if ( null!=softKeys ) {
            softKeys.draw(g);
            if ( 10 == type )
                ScriptUtils.tileImage(g, dividerLine, left, softKeys.top-1, screenWidth, 1);
        }
        if ( null!=titleBar ) {
            titleBar.drawAt(g, 0, 0);
            // A 4-pixel shaded band runs under the title bar across the whole screen width.
            ScriptUtils.tileImage(g, trackFillH, left, contentY, screenWidth, 4);
        
        }
        // The editor sits at the focused child's screen position, which is its content position
        // moved by the viewport origin and the scroll offsets.
        if ( editing ) {
            focused.drawEditor(g, left - scrollX + focused.left,
                      contentY - scrollY + focused.top);
        }
    }

    public void onShow() {
        if ( initialized ) {
            initialized = false;
            // Command string 19 runs before the first layout.
            EventQueue.runCommand(getString(19));
            initialize();
        }        
        if ( null!=softKeys ) {
            boolean not9 = ScriptUtils.getBoolean("*not9");
            // While editing, the left and centre keys get the edit labels unless "*not9" is set;
            // the right key below changes whenever editing is on.
            ScriptUtils.setString("#left", editing&&!not9 ? ScriptUtils.getStringOrNull("#ileft") : softKeys.getString(32));
            ScriptUtils.setRaw("#leftcom", editing&&!not9 ? editLeftCommand : softKeys.getObject(33));
            ScriptUtils.setString("#center", editing&&!not9 ? null : softKeys.getString(38));
            ScriptUtils.setRaw("#centercom", editing&&!not9 ? null : softKeys.getObject(39));
            ScriptUtils.setString("#right", editing ? ScriptUtils.getStringOrNull("#iright") : softKeys.getString(36));
            ScriptUtils.setRaw("#rightcom", editing ? editRightCommand : softKeys.getObject(37));
        }
    }
    public void animate() {
        int t, t2;
        
        // Command string 47 runs on each call when present and counts as input, so the idle timer
        // starts again.
        if ( null!=getString(47) ) {
            EventQueue.runCommand(getString(47));
            MainCanvas.lastInputTime = MainCanvas.timer.now;
        }
        // t is how long it has been since the last input.
        t = (int)(MainCanvas.timer.now - MainCanvas.lastInputTime);
        // When idle, the only work is to hide the scroll bars once 1300 units pass with no input.
        if ( -1==direction ) {
            if ( scrollBarsVisible )
                scrollBarsVisible = t<1300;
            return;
        }
        if ( 0!=animState ) {
            // The fling distance grows with the square of the time: t = 320 gives 102400 >> 10 =
            // 100 pixels from the start position.
            t2 = t * t >> 10;
            scrollX = clampX(animStartX + ((4==direction||1==direction||7==direction ? -1 : 6==direction||3==direction||9==direction ? 1 : 0)
                                           * t2));
            scrollY = clampY(animStartY + ((2==direction||1==direction||3==direction ? -1 : 8==direction||7==direction||9==direction ? 1 : 0)
                                           * t2));

            updateCursor();
        } else if (t > animDelay ) {
            // Each repeat makes the delay 50 shorter, from 200 to 150, 100 and then 50, where it
            // stays.
            if ( animDelay!=50 )
                animDelay -= 50;

            if ( null!=focused )
                focused.handleKey(MainCanvas.pendingKey);
                
            updateCursor();
            MainCanvas.lastInputTime = MainCanvas.timer.now;
        }
    }
    
    public int handleKey(int key) {
        int i;
        Component bm1;

        if ( null!=softKeys ) {
            // The soft key bar sees the key first; -2 means it consumed the key.
            key = softKeys.handleKey(key);
            if ( -2==key ) return -2;
        }

        if ( null!=focused )
            key = focused.handleKey(key);

        if ( -1 == key ) {
            // key action canceled
            direction = -1;
            animState = 0;
        } else if ( -1==direction ) {
            // start managing cursor animation
            scrollBarsVisible = true;
            // Only the first key of a move is taken: it starts a cursor move at once, and animate
            // repeats it after 200.
            direction = key;
            updateCursor();
            animDelay = 200;
        }
        
        // handle accelerator characters

        if ( null!=items && key>9 ) {
            // Each item whose string 19 starts with the key char gets its string 11 posted,
            // checked from the last item to the first.
            for ( i = items.size(); --i>=0; ) {
                bm1 = (Component)items.elementAt(i);
                if ( bm1.getString(19).charAt(0) == key )
                    EventQueue.post(bm1.getString(11));
            }
        }
        return key;
    }
    
    // keep the scroll position inside the content; stop animating on that axis at a border

    protected int clampX(int x) {
        if ( x<0 ) {
            x = 0;
            // Hitting the left or right border clears bit 0 and keeps any vertical fling going.
            animState &= 2;
        } else if ( x>contentWidth-width ) {
            x = contentWidth-width;
            animState &= 2;
        }
        return x;
    }

    protected int clampY(int y) {
        if ( y<0 ) {
            y = 0;
            animState &= 1;
        } else if ( y>contentHeight-viewHeight ) {
            // When the content is shorter than the view, the only valid offset is 0.
            y = viewHeight<contentHeight ? contentHeight-viewHeight : 0;
            animState &= 1;
        }
        return y;
    }

    private void updateCursor() {

        // Keys 0 to 9 move the focus; any other key that is not -1 starts a fling in both axes.
        if ( direction>=0 && direction<=9 ) {
            // direction key pressed; move focus to the best candidate
            Component bm1 = findNextFocus();
            int moveState;

            boolean scrollDone = false;
            if ( null!=bm1 ) {
                moveState = visibilityOf(bm1);
                if ( 0==moveState ) {
                    setFocus(bm1);
                    scrollDone = true;
                } else {
                    // Candidates off screen are tested 5 pixels further along the move, so an item
                    // just past the edge scrolls into view instead of being skipped.
                    int dx = 4==direction ? -5 : 6==direction ? 5 : 0;
                    int dy = 2==direction ? -5 : 8==direction ? 5 : 0;

                    // A candidate that is still wholly out of view after that step keeps the focus
                    // where it is, and the form flings instead.
                    if ( 1==moveState || 1==clipState(bm1, bm1.left+dx, bm1.top+dy) ) {
                        scrollIntoView(bm1, dx, dy);
                        setFocus( bm1 );
                        scrollDone = true;
                    }
                }
            }
            if ( scrollDone ) {
                animState = 0;
            } else {
                // If no move happened, a focused child that has scrolled out of view loses focus.
                if ( null!=focused && -1==visibilityOf(focused) )
                    setFocus(null);
                if ( 0==animState && !editing ) {
                    // bumped end of form; continue animating
                    animStartX = scrollX;
                    animStartY = scrollY;
                    animState = 3;
                }
            }
        } else if ( -1!=direction ) {
            // fling the form to that direction
            animState = 3;
        }
    }

    // handling pointer events: 1 is a tap, 2 a drag and 3 a release

    public void handlePointer(int state, int x, int y) {
        int i, key;
        Component c;

        if ( 1 == state ) {
            if ( null != softKeys && y >= softKeys.top ) {
                // handle softkey pressed
                i = null!=ScriptUtils.getStringOrNull("#center") ? 1 : 0;
                key = -6;
                if ( i!=0 && x > screenWidth / 3 ) key = 5;
                if ( i!=0 && x >= screenWidth / 3 * 2 || i==0 && x > screenWidth >> 1 ) key = -7;
                handleKey(key);
                // Makes the release send -1, which ends any repeat or fling the press started.
                tapPending = true;
            } else {
                c = componentAt(this, x, y);
                if ( null!=c ) {
                    // Tapping the focused child posts its action (object 11); type 5 also posts
                    // the edit left command, and type 2 gets key 5.
                    if ( c.equals(focused) ) {
                        // tapping the focused component activates its action
                        EventQueue.post(c.getObject(11));
                        if ( 5 == c.type ) {
                            EventQueue.post(editLeftCommand);
                        } else if ( 2 == c.type )
                            c.handleKey(5);
                    } else {
                        // change active component of the screen
                        if ( ScreenStack.getCurrentScreen().editing )
                            endEditing();
                        // A tap on another child ends any edit on the current screen before the
                        // focus moves.
                        setFocus(c);
                    }
                }
                lastPointerX = x;
                lastPointerY = y;
            }
        } else if ( 2 == state ) {
            // scroll form by dragging pen over a cell
            scrollX = clampX(scrollX - x + lastPointerX);
            scrollY = clampY(scrollY - y + lastPointerY);

            if ( null!=focused && -1==visibilityOf(focused) )
                setFocus(null);
            lastPointerX = x;
            lastPointerY = y;
            // While dragging, scroll bars show only when the content is taller than the view.
            scrollBarsVisible = contentHeight>viewHeight;
        } else if ( 3 == state && tapPending ) {
            // release after a softkey press cancels the key
            handleKey(-1);
            // A release that follows a press outside the soft key bar sends nothing.
            tapPending = false;
        }
    }

    // finds next best component to get focus if pressing UP, DOWN, LEFT or RIGHT

    public Component findNextFocus() {
        // Searches the whole tree for the closest focusable child in the current direction; it
        // returns null when there is none.
        bestDistance = Integer.MAX_VALUE;
        bestMatch = null;
        searchFocus(this);
        return bestMatch;
    }

    public void setFocus(Component bm1) {
        if ( null!=focused )
            focused.setFocused(false);
        focused = bm1;
        if ( null!=focused ) {
            focused.setFocused(true);
            // Screens of types 11 and 12 leave the #cid, #text and #action script variables as
            // they are.
            if ( 12 != type && 11 != type ) {
                // refresh information about active component's identifier, text and action
                ScriptUtils.setString("#cid", focused.getString(4));
                ScriptUtils.setString("#text", focused.getString(8));
                ScriptUtils.setRaw("#action", focused.getObject(11));
            }
            if ( 0!=visibilityOf(focused) ) {
                // component is not fully visible; scroll the view
                scrollX = 0;
                // The view is centred on the child: top 300, height 20 and viewHeight 100 give
                // scrollY 260 before clamping.
                scrollY = clampY( focused.top+(focused.height-viewHeight)/2 );
            }
            // run the focus change command
            EventQueue.runCommand(getString(40));
        }
    }
    
    // find next best focus candidate
    
    public void searchFocus(Component bm1) {
        int x, y;
        Component[] items;
        
        // The focused child itself is never a candidate.
        if ( bm1.equals(focused) )
            return;
        if ( bm1.isFocusable() ) {
            x = scrollX;
            y = scrollY;
            // The search starts at the focused child's top-left; with no focus, up and left start
            // from the bottom-right of the view, other keys from its top-left.
            if ( null!=focused ) {
                x = focused.left;
                y = focused.top;
            } else if ( 2==direction || 4==direction ) {
                x = scrollX + screenWidth;
                y = scrollY + viewHeight;
            }
            // Up and down score by the vertical gap only; left and right count only children on
            // exactly the same top line, and any other child scores MAX_VALUE.
            if ( 2==direction && bm1.top<y || 8==direction && bm1.top>y ) {
                x = Math.abs(bm1.top-y);
            } else if ( bm1.top==y && (6==direction && bm1.left>x || 4==direction && bm1.left<x) ) {
                x = Math.abs(bm1.left-x);
            } else {
                x = Integer.MAX_VALUE;
            }
            // The strict comparison keeps the first child found when two are equally close.
            if ( bestDistance > x ) {
                bestDistance = x;
                bestMatch = bm1;
            }
        } else {
            // Only children of non-focusable components are searched; a focusable component's own
            // children are not.
            items = (Component[]) bm1.getObject(48);
            if ( null != items ) for ( x = 0; x<items.length; x++ )
                searchFocus(items[x]);
        }
    }
    
    // find first component containing location (x,y)
    
    public Component componentAt(Component c, int x, int y) {
        int ox, oy, i;
        Component[] items;

        // Hit testing is depth first; a focusable child that is in view ends the search at its own
        // bounds, even if they miss.
        if ( c.isFocusable() && -1!=visibilityOf(c) ) {
            // Content coordinates become screen coordinates by adding the viewport origin and
            // taking away the scroll offsets.
            ox = c.left+left-scrollX;
            oy = c.top+contentY-scrollY;
            if ( x<ox || x>ox+c.width || y<oy || y>oy+c.height )
                return null;
            else
                return c;
        }
        items = (Component[]) c.getObject(48);
        if (null != items) for ( i=0; i<items.length; i++ ) {
            c = componentAt(items[i], x, y);
            if ( null!=c ) return c;
        }
        return null;
    }
    
    // scroll a component into view by stepping its position back by (dx, dy) until it fits

    public void scrollIntoView(Component bm1, int dx, int dy) {
        int bx = bm1.left, by = bm1.top;

        // Steps the position back by (dx, dy) until it is fully visible or reaches the top; going
        // up, it stops once the top is in view. Only scrollY changes, by the total step, so three
        // steps of dy=5 scroll by 15.
        while ( 0!=dy && 0!=clipState(bm1, bx, by) && by > 0 && (dy > 0 || by < scrollY) ) {
            bx -= dx;
            by -= dy;
        }

        if ( by < 0 ) 
            by = 0;
        scrollY += bm1.top-by;
        if ( scrollY < 0 )
            scrollY = 0;
    }
    
    static void initImages() {
        int[] shades = {179, 115, 51, 26};
        int[] pixels = new int[1024];
        int[] stripe, end;
        int a, x, y, s, clear, light, dark;
        boolean translucent;

        // Translucent images are made only when the display has more than two alpha levels;
        // without it, only the scroll bar images are made, and they are opaque.
        translucent = Display.getDisplay(App.instance).numAlphaLevels() > 2;
        if ( translucent ) {
            // half transparent overlay drawn over the screen below a dialog
            for ( x = 0; x < 1024; )
                pixels[x++] = App.deviceType == 6 ? 0x40000000 : 0x40000000;
            dimOverlay = Image.createRGBImage(pixels, 32, 32, true);

            // The shades go into the alpha byte, giving four rows of 16 pixels, one shade per row.
            for ( x = 0; x < 16; x++ ) {
                pixels[x] = shades[0] << 24;
                pixels[x+16] = shades[1] << 24;
                pixels[x+32] = shades[2] << 24;
                pixels[x+48] = shades[3] << 24;
            }
            trackFillH = Image.createRGBImage(pixels, 16, 4, true);

            // The same pixel buffer is filled again for each image, and createRGBImage reads just
            // width times height entries from its start.
            for ( x = 0; x < 16; )
                pixels[x++] = 0x7F000000;
            dividerLine = Image.createRGBImage(pixels, 16, 1, true);

            // A 4-by-16 strip that repeats the four shades across each row.
            s = 0;
            for ( x = 0; x < 64; ) {
                pixels[x++] = shades[s++] << 24;
                s &= 3;
            }
            trackFillV = Image.createRGBImage(pixels, 4, 16, true);

            // shadow corners fading in from the edges
            for ( y = 0; y < 4; y++ ) {
                // cornerTop: column y grows in alpha down its rows by shades[y] / 5, so column 0
                // gets 35, 70, 105 and 140.
                a = 0;
                for ( x = y; x < 16; x += 4 ) {
                    a += shades[y] / 5;
                    pixels[x] = a << 24;
                }
            }
            cornerTop = Image.createRGBImage(pixels, 4, 4, true);

            for ( y = 0; y < 4; y++ ) {
                // cornerLeft is the same ramp turned sideways: row y grows across its columns by
                // shades[y] / 5.
                a = 0;
                for ( x = 0; x < 4; x++ ) {
                    a += shades[y] / 5;
                    pixels[y*4+x] = a << 24;
                }
            }
            cornerLeft = Image.createRGBImage(pixels, 4, 4, true);

            for ( y = 0; y < 4; y++ ) {
                // cornerRight fades along both axes at once, by writing each pixel and its mirror
                // across the diagonal.
                a = shades[y] - shades[y] / 5;
                for ( x = 0; x <= y; x++ ) {
                    pixels[x*4+y] = a << 24;
                    pixels[y*4+x] = a << 24;
                    a -= shades[y] / 5;
                }
            }
            cornerRight = Image.createRGBImage(pixels, 4, 4, true);
        }

        // scroll bar images
        clear = translucent ? 0 : 0xFFFFFFFF;
        // Without translucency, clear, light and dark are opaque colours, and processAlpha is
        // false for the images below.
        light = translucent ? 0xA0DDDDDD : 0xFFDDDDDD;
        dark = translucent ? 0xA0444444 : 0xFF444444;

        vScrollTrack = Image.createRGBImage(new int[] {
                clear,light,light,clear,light,dark,dark,light
            }, 4, 2, translucent);

        // The thumb body repeats the track's light-dark-dark-light row down 16 rows.
        stripe = new int[] {light, dark, dark, light};
        for ( x = 0; x < 64; x++ )
            pixels[x] = stripe[x & 3];
        vScrollThumb = Image.createRGBImage(pixels, 4, 16, translucent);

        vScrollEnd = Image.createRGBImage(new int[] {
                light,dark,dark,light,clear,light,light,clear
            }, 4, 2, translucent);
        hScrollTrack = Image.createRGBImage(new int[] {
                clear,light,light,dark,light,dark,clear,light
            }, 2, 4, translucent);

        end = new int[] {light, clear, dark, light, dark, light, light, clear};
        hScrollEnd = Image.createRGBImage(end, 2, 4, translucent);
        // Each row of the horizontal thumb is filled with one colour taken from the end cap
        // column, end[0], end[2], end[4] and end[6].
        for ( x = 0; x < 64; x++ )
            pixels[x] = end[x / 16 * 2];
        hScrollThumb = Image.createRGBImage(pixels, 16, 4, translucent);
    }

    public void drawBottomBar(Graphics g) {
        int bx, by, bx2, by2;

        // Draws the drop shadow along the bottom edge and down the right edge of the screen box.
        bx = left;
        by = top + height;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(cornerLeft, bx, by, 20);
        bx += 4;
        bx2 = left + width-16;
        // Whole 16-pixel tiles run along the bottom; with width 50, tiles are drawn at +4 and +20,
        // and the loop stops at +36.
        while ( bx < bx2 ) {
            g.drawImage(trackFillH, bx, by, 20);
            bx += 16;
        }

        // The rest, 14 pixels in that example, is drawn through a clip so it ends at the right
        // edge.
        if ( 0<(bx2 = left + width-bx) ) {
            g.setClip(bx, by, bx2, 4);
            g.drawImage(trackFillH, bx, by, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        
        // cornerRight sits at the bottom-right and cornerTop at the top-right, where the right
        // edge shadow starts.
        bx2 = left + width;
        g.drawImage(cornerRight, bx2, by, 20);
        g.drawImage(cornerTop, bx2, top, 20);

        by = top + 4;
        by2 = top + height-16;
        // The right edge is tiled the same way, starting 4 pixels below the top.
        while ( by < by2 ) {
            g.drawImage(trackFillV, bx2, by, 20);
            by += 16;
        }
        if ( 0<(by2 = top + height-by) ) {
            g.setClip(bx2, by, 4, by2);
            g.drawImage(trackFillV, bx2, by, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    protected void drawVScrollBar(Graphics g) {
        int i, x = left + width - vScrollThumb.getWidth();
        // When a horizontal bar is shown too, 4 pixels are kept free so the two bars do not
        // overlap.
        int i2 = contentWidth > width ? 4 : 0;
        // Thumb length scales with the visible share of the content: viewHeight 100 over
        // contentHeight 400 gives 25, never less than 8.
        int thumbHeight = (viewHeight - i2) * (viewHeight - i2) / (contentHeight - i2);
        if ( thumbHeight < 8 )
            thumbHeight = 8;
        // The thumb moves in step with scrollY over its range; scrollY 150 of 300 puts it (100 -
        // 25) * 150 / 300 = 37 pixels under contentY.
        i = contentY + (viewHeight - i2 - thumbHeight) * scrollY / (contentHeight - viewHeight);
        g.drawImage(vScrollTrack, x, i, 20);
        ScriptUtils.tileImage(g, vScrollThumb, x, i + 2, vScrollThumb.getWidth(), thumbHeight - 4);
        g.drawImage(vScrollEnd, x, i + thumbHeight - 2, 20);
    }

    protected void drawHScrollBar(Graphics g) {
        // The horizontal bar sits on the bottom line of the viewport, 1 pixel above its end.
        int i, y = contentY + viewHeight - hScrollThumb.getHeight() - 1;
        int i2 = contentHeight > viewHeight ? 4 : 0;
        // Same scaling as the vertical bar, from width and contentWidth.
        int thumbWidth = (width - i2) * (width - i2) / (contentWidth - i2);
        if ( thumbWidth < 8 )
            thumbWidth = 8;
        i = left + (width - i2 - thumbWidth) * scrollX / (contentWidth - width);
        g.drawImage(hScrollTrack, i, y, 20);
        ScriptUtils.tileImage(g, hScrollThumb, i+2, y, thumbWidth-4, hScrollThumb.getHeight());
        g.drawImage(hScrollEnd, i+thumbWidth-2, y, 20);

    }

    protected static Image trackFillH;
    protected static Image dividerLine;
    protected static Image trackFillV;
    protected static Image cornerTop;

    protected static Image cornerLeft;

    protected static Image cornerRight;

    /**
     * Tiled over the screen under a dialog on its first paint; it is null when translucency is not
     * available.
     */
    protected static Image dimOverlay;

    protected static Image vScrollTrack;
    protected static Image vScrollThumb;
    protected static Image vScrollEnd;
    protected static Image hScrollTrack;
    protected static Image hScrollThumb;
    protected static Image hScrollEnd;

    static {
        // Runs when the class loads, so App.instance must be ready for the Display lookup by then.
        initImages();
    }
}
