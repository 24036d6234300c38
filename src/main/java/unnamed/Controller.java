/*
 * Acts as the full-screen canvas and main loop of the user interface. Input callbacks only record
 * the event in fields and wake a single worker thread. Each pass of that thread runs queued tasks,
 * delivers the pending key and pointer event to the current page, ticks it and repaints, with
 * paint drawing only after an update has finished. The loop polls every 30 ms while there was
 * recent input or the page is selecting or scrolling, and otherwise blocks until the next input.
 * Editing an on-screen field switches to a system TextBox, whose OK and Cancel commands store the
 * result and return to this canvas.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import mob2.App;

/**
  Does almost all work of receiving user input, updating pages
  and drawing them on screen.
*/
public final class Controller
    extends Canvas
    implements Runnable, CommandListener
{
    /**
     * Clearing this ends the loop after the current pass and then destroys the application.
     */
    static public boolean running = true;
    /**
     * Holds the mapped code of the last key event, or -1 after a release.
     */
    static public int lastKey;
    // hotkeys, cursor movements, screen repaint
    private Thread workerThread = new Thread(this);
    /**
     * Gate for paint: false while the loop updates pages, true once an update has completed.
     */
    private boolean painted = false;
    /**
     * Only one key event is held; a later press or release overwrites lastKey before the loop
     * reads it.
     */
    private boolean keyPending;
    /**
     * pointerAction is 0 when nothing is pending, 1 for press, 2 for drag and 3 for release.
     */
    private int pointerAction, pointerX, pointerY;
    public static Hashtable cache = new Hashtable();

    /**
     * Compared with lastFrameTime to keep the loop polling for 1500 ms after any input.
     */
    public static long lastInputTime = System.currentTimeMillis();

    public static long lastFrameTime;

    public static Controller instance;

    /**
     * Set from the platform property at construction; it changes how character key codes are
     * mapped.
     */
    public static boolean isRim = false;
    
    // for field content editing
    private FormItem currentItem;
    private javax.microedition.lcdui.TextBox textBox;
    private javax.microedition.lcdui.Command okCommand;
    private javax.microedition.lcdui.Command cancelCommand;
    

    private boolean firstPaint = true;
    

    /**
     Measures the screen, dispatches the start task and starts the main
     thread.
    */    
    public Controller() {
        // Full-screen mode is switched on first, so the width and height stored next refer to the
        // full screen.
        setFullScreenMode(true);
        Page2.screenWidth = getWidth();
        Page2.screenHeight = getHeight();
        // Set before the worker starts, because mapKeyCode and other callers use instance.
        instance = this;
        TaskQueue.dispatch("start");
        lastFrameTime = 0;
        workerThread.start();

        VarStore.setBoolean("*not9", true);

        // Computed after the worker thread has already started.
        isRim = App.getSystemProperty("microedition.platform").startsWith("RIM");
    }
    
    
    /**
     Wakes up this screen's thread upon user input.
    */
    public final void wake() {
        // Pairs with the wait in run; notify releases the loop from an indefinite wait.
        synchronized (workerThread) {
            workerThread.notify();
        }
    }


    /**
     Records the time of the latest user input and wakes up the thread.
    */
    public final void markInput() {
        // Refreshing the input time keeps the loop in its 30 ms polling mode for the next 1.5 s.
        lastInputTime = System.currentTimeMillis();
        wake();
    }

    
    /**
     Runs the main loop: runs pending tasks, passes key and pointer events
     to the current page, repaints, then sleeps briefly while there is
     recent input or page activity and otherwise waits for input.
    */
    public final void run() {
        try {
            while (running) {
                lastFrameTime = System.currentTimeMillis();
                // Cleared during the update so a paint triggered by the system meanwhile draws
                // nothing.
                painted = false;
                try {
                    // Queued tasks run first, so a task that changes the current page takes effect
                    // before input is delivered.
                    TaskQueue.flush();
                    Page2 cp = PageManager.getCurrentPage();
                    if (cp != null) {
                        // The flag is cleared before handling, so an event arriving during
                        // handling is kept for the next pass.
                        if (keyPending) {
                            keyPending = false;
                            cp.handleKeyPress(lastKey);
                        }
                        // Pointer action is reset before handling, so an event that arrives
                        // during handling is kept for the next pass.
                        if (pointerAction != 0) {
                            int pa = pointerAction, px = pointerX, py = pointerY;
                            pointerAction = 0;
                            cp.handlePointer
                                (pa, px, py);
                        }
                        cp.tick();
                    }
                } catch (Exception excc) { }
                // Exceptions from tasks or page handlers are discarded above, so one failure does
                // not stop the loop.
                painted = true;
                repaint();
                serviceRepaints();
                Page2 cp = PageManager.getCurrentPage();
                // Example: input at 1000 ms and a frame at 2400 ms gives 1400, so the loop keeps
                // polling; at 2600 ms it would wait for input.
                boolean b = lastFrameTime - lastInputTime < 1500;
                // A page in selection mode or with a nonzero scroll state keeps animating without
                // input.
                b |= (cp != null) && (cp.selectionMode || cp.scrollState != 0);
                // An InterruptedException from sleep or wait leaves the loop and shows the fatal
                // error form.
                if (b) Thread.sleep(30);
                else synchronized(workerThread) {
                    workerThread.wait(0);
                }
            }
            // Reached only after running is cleared.
            App.instance.destroyApp(true);
        } catch (Exception exc) {
            // The form carries an EXIT command, which commandAction turns into destroying the
            // application.
            Form f = new Form("Fatal error!");
            f.append(exc.toString());
            f.addCommand(new javax.microedition.lcdui.Command
                ("Exit", javax.microedition.lcdui.Command.EXIT, 0));
            f.setCommandListener(this);
            App.setScreen(f);
        }
    }

    
    /**
     Draws the current page once the main loop has finished its update.
     @param g graphics context to draw on
    */
    protected final void paint(Graphics g) {
        // Skips drawing while the loop is in the middle of an update.
        if (painted) {
            // On the first paint after an update the height is read again, replacing the
            // constructor's value for all pages.
            if (firstPaint) {
                firstPaint = false;
                Page2.screenHeight = getHeight();
            }
            Page2 cp = PageManager.getCurrentPage();
            if (null != cp) cp.paint(g);
        }
    }

    
    /**
     Handles pressing of a key.
     @param i MIDP keycode
    */
    protected final void keyPressed(int i)
    {
        lastKey = mapKeyCode(i);
        keyPending = true;
        markInput();
    }
    
    
    /**
     Maps directions to the keypad codes 2, 4, 5, 6 and 8, and the
     device-specific soft key codes to -6 (left) and -7 (right).
    */
    private static int mapKeyCode(int key) {
        // Codes of 32 and above are treated as characters and returned unchanged except on RIM
        // devices.
        if (key >= 32) {
            // On RIM, direction game actions map to the keypad digits, e.g. LEFT gives 4 and FIRE
            // gives 5.
            if (isRim) {
                int keycode = 0;
                try {
                    keycode = instance.getGameAction(key);
                    if (Canvas.LEFT == keycode) {
                        return 4;
                    } else if (Canvas.FIRE == keycode) {
                        return 5;
                    } else if (Canvas.RIGHT == keycode) {
                        return 6;
                    } else if (Canvas.UP == keycode) {
                        return 2;
                    } else if (Canvas.DOWN == keycode) {
                        return 8;
                    } 
                } catch (IllegalArgumentException iae) {}

                // On RIM the q and p letters stand in for the left and right soft keys.
                if (key == 'q' || key == 'Q') {
                    return -6;
                } else if (key == 'p' || key == 'P') {
                    return -7;
                }
            }
            return key;
        }

        // getGameAction throws IllegalArgumentException for invalid codes; that is ignored and the
        // code goes on to the table below.
        try {
            int keycode = instance.getGameAction(key);
            if (Canvas.LEFT == keycode) {
                return 4;
            } else if (Canvas.FIRE == keycode) {
                return 5;
            } else if (Canvas.RIGHT == keycode) {
                return 6;
            } else if (Canvas.UP == keycode) {
                return 2;
            } else if (Canvas.DOWN == keycode) {
                return 8;
            }
        } catch (IllegalArgumentException iae) {}
        
        // Device-specific soft key codes are folded to -6 for left and -7 for right; select codes,
        // including 13, become 5.
        if (key == -1
            || key == -6
            || key == -21
            || key == 21
            || key == -202)
            
            key = -6;

        else if (key == -4
            || key == -7
            || key == -22
            || key == 22
            || key == -203)

            key = -7;

        else if (key == -10
            || key == -20
            || key == 20
            || key == 23
            || key == -26
            || key == -200
            || key == 13)

            key = 5;
        
        // Codes not in any list pass through unchanged, e.g. -3 stays -3.
        return key;
    }

    
    /**
     Handles releasing of a key.
     @param i MIDP keycode
    */
    protected final void keyReleased(int i) {
        // A release is reported to the page as key -1.
        lastKey = -1;
        keyPending = true;
        markInput();
    }
    
    
    /**
     * Handles the pointer being pressed.
     */
    protected final void pointerPressed(int x, int y)
    {
        // Only the latest pointer event survives until the loop runs.
        pointerAction = 1;
        pointerX = x;
        pointerY = y;
        markInput();
    }


    /**
     Handles the pointer being released.
    */
    protected final void pointerReleased(int x, int y)
    {
        // Code 3 marks release; drag uses 2 and press uses 1.
        pointerAction = 3;
        pointerX = x;
        pointerY = y;
        markInput();
    }

    
    /**
     Handles the pointer held and dragged to a new position.
    */
    protected final void pointerDragged(int x, int y)
    {
        // Dragging repeatedly just overwrites the coordinates, so the page sees the last position
        // of each pass.
        pointerAction = 2;
        pointerX = x;
        pointerY = y;
        markInput();
    }

    
    /**
     Starts editing of an on-form input field in a system text box.
     @param f field being edited
    */
    public final void showTextInput(FormItem f) {
        currentItem = f;
        // Int 21 holds the TextField constraints; string 4 names the variable whose current value
        // is shown.
        int constraints = f.getInt(21);
        String init = VarStore.getStringOr(f.getString(4), "");
        // Phone input keeps digits and only a leading '+', e.g. "+12 34-5" becomes "+12345".
        if (javax.microedition.lcdui.TextField.PHONENUMBER == constraints) {
        	StringBuffer buf = new StringBuffer(init.length());
        	for (int i = 0; i < init.length(); i++) {
        		char c = init.charAt(i);
        		// The '+' test includes i == 0, so a '+' later in the text is dropped.
        		if (c >= '0' && c <= '9' || '+' == c && i == 0) {
        			buf.append(c);
        		}
        	}
        	init = buf.toString();
        }
        // Width comes from int 35 but is raised to the initial text length so the text fits.
        int columns = f.getInt(35);
        if (columns < init.length()) {
            columns = init.length();
        }
        int pfcons = 0;
        // Amount entries always use 12 columns and the DECIMAL constraint at creation.
        if (currentItem instanceof AmountEntryScreen) {
            columns = 12;
            pfcons = javax.microedition.lcdui.TextField.DECIMAL;
        }
        // Zero columns would be rejected by TextBox, so 8 is used as a minimum default.
        if (columns == 0) columns = 8;
        textBox = new javax.microedition.lcdui.TextBox
            (VarStore.expand(f.getString(27, "Input:")), init,
            columns, pfcons);
        
        // The node's own constraints replace those given to the constructor, including DECIMAL for
        // amounts; if rejected, any text is allowed.
        try {
            textBox.setConstraints(constraints);
        } catch (IllegalArgumentException iae) {
            textBox.setConstraints(javax.microedition.lcdui.TextField.ANY);
        }

        String okButton = f.getString(32, "Ok");
        okButton = VarStore.expand(okButton);
        // Commands are reused while their label is unchanged; a different label creates a new
        // command.
        if (null == okCommand || false == okButton.equals(okCommand.getLabel())) {
            okCommand = new javax.microedition.lcdui.Command
                (okButton, javax.microedition.lcdui.Command.OK, 0);
        }
        textBox.addCommand(okCommand);

        String undoButton = f.getString(36, "Cancel");
        undoButton = VarStore.expand(undoButton);
        if (null == cancelCommand || false == undoButton.equals(cancelCommand.getLabel())) {
            cancelCommand = new javax.microedition.lcdui.Command
                (undoButton, javax.microedition.lcdui.Command.CANCEL, 1);
        }
        textBox.addCommand(cancelCommand);

        textBox.setCommandListener(this);
        App.setScreen(textBox);
    }
    
    
    /**
     Handles commands of the text input box and of the fatal error form.
     @param c pressed button
     @param d target window
    */
    public final void commandAction(javax.microedition.lcdui.Command c,
        javax.microedition.lcdui.Displayable d)
    {
        // Covers the EXIT command of the fatal error form.
        if (c.getCommandType() == javax.microedition.lcdui.Command.EXIT) {
            App.instance.destroyApp(true);
            return;
        } else if (c == okCommand) {
            String var = currentItem.getString(4);
            String text = textBox.getString();
            int t = textBox.getConstraints();
            // Exact comparison, so a constraint with modifier flags added is stored as a plain
            // string.
            if (t == javax.microedition.lcdui.TextField.DECIMAL
                || t == javax.microedition.lcdui.TextField.NUMERIC) {

                VarStore.setParsed(var, text);
            } else {
                VarStore.setString(var, text);
            }
            // Amount screens also receive the value parsed as money from the same text.
            if (currentItem instanceof AmountEntryScreen) {
                ((AmountEntryScreen)currentItem).setValue
                    (MoneyFormat.parseDefault(text));
            }
            // The field's object 11 is dispatched as its follow-up tasks, after the value is
            // stored.
            TaskQueue.dispatch(currentItem.getObject(11));
            currentItem.cancelInput();
        }
        // Reached for OK and Cancel alike; Cancel discards the text and just restores the canvas.
        currentItem = null;
        textBox = null;
        setFullScreenMode(true);
        App.setScreen(this);
    }
}
