package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreFullException;

import ru.drametra.jtermit.JTermit;

/**
 * Acts as the Navigator of every widget it builds, so their commands come back to
 * navigate(Status); as the Runnable of the worker thread; and as the receiver of the network
 * client's result callbacks.
 */
public class DeviceInfo implements ResponseHandler, Navigator, Runnable
{
    /**
     * Set by getInstance and cleared by dispose, so the next getInstance after dispose builds a
     * fresh controller.
     */
    public static DeviceInfo instance;
    public Display display;
    public MenuCanvas screen;
    JadVersionChecker jadChecker;
    public JtermitSettings settings;
    protected OperationStore store;
    public NetworkClient client;
    Thread thread;
    /**
     * Monitor shared by waitForResponse, signal, wakeWorker and the worker's idle wait; notifying
     * it ends any of those waits early.
     */
    private final Object lock = new Object();
    protected ParserContext context;
    private ImageTable pendingOp;
    private Record currentRecord;
    private RecordEntry currentEntry;
    /**
     * While true, runLoop sends requests and sleeps 30 s between passes; the settings list (screen
     * 261) toggles it, and switching it off closes the client connection.
     */
    private volatile boolean darkMode = true;
    /**
     * Cleared by dispose or by an interrupt of the idle wait; the worker re-checks it after every
     * blocking network call so it stops promptly.
     */
    volatile boolean running = true;
    /**
     * Request flags set by screen handlers or callbacks; runLoop clears each one just before the
     * matching client call, so a call that throws is not retried until the flag is set again.
     */
    private boolean logPending, updatesPending, batchPending, keyExchangeNeeded, statusPending, pollPending, paymentPending;
    /**
     * Set by swapItems and shown by fillFilter and getAmountText; a null amount means no value has
     * arrived yet.
     */
    private FixedDecimal amount, fee;
    private Timestamp lastUpdate;
    private long lastLoopTime;
    private boolean queryPending;
    /**
     * Filled by validateDateRange and read by the worker when queryPending or rangePending is set.
     */
    private Timestamp fromDate, toDate;
    private String queryText;
    private boolean sincePending, hasPending;
    private boolean rangePending;
    private long rangeStart;
    private Thread bootThread;
    /**
     * Code of the screen now shown; 522 (status dialog) and 527 (progress screen) are treated as
     * transient and never pushed on the back stack.
     */
    private int currentScreen;
    /**
     * Shared commands created when startup screen 1032 is built; navigate(Status) branches on
     * their codes (cmdBack 4, cmdOk 1, cmdSelect 5, cmdAlt 6), not on their captions.
     */
    private static Status cmdBack, cmdOk, cmdSelect, cmdAlt;
    /**
     * Set by signal and cleared by clearResponse; waitForResponse blocks until it is true or
     * running is false.
     */
    private volatile boolean responded;
    /**
     * Back stack of Integer screen codes; navigateTo trims it to the 40 newest entries once it
     * grows past 80.
     */
    private Stack navStack = new Stack();
    private NumberedList listView;
    private Menu menuView;
    private WrappedTextView textScreen;
    ReportView reportView;
    WrappedTextView detailView;
    WrappedTextView filterView;
    PaymentForm paymentForm;
    /**
     * When set, the next build of query menu 1031 adopts currentRecord as its picked record and
     * clears the flag.
     */
    private boolean useCurrent;
    private Record pickedRecord;
    private WrappedTextView fieldsView;
    WrappedTextView entriesView;
    WrappedTextView logView;
    private LoadingIndicator progressView;
    private TextLabel startupLabel;
    WrappedTextView statusView, messageView;
    public static boolean debugEnabled = false, connectedOk = true;
    private String pendingMessage, pendingName;
    /**
     * Per-category error counts and report flags for categories 0 to 4; countError raises a flag
     * on the first and every fifth error, and collectMessages reports and clears one flag at a
     * time.
     */
    int[] errorCounts = new int[5];
    boolean[] errorFlags = new boolean[5];
    static String[] errorNames;
    static String errorSuffix;
    /**
     * Tables received by showGroupA, showGroupB and showGroupC, held until applyPendingSettings or
     * applyPendingMerge consumes them.
     */
    private Hashtable pendingRecords, pendingKeys, pendingValues;
    /**
     * Set by wakeWorker to end the worker's idle wait early; runLoop clears it at the start of
     * every pass.
     */
    private volatile boolean wakeUp = false;
    /**
     * Extra sleep after each one-second wait slice in the idle loop, so one slice lasts about 1.5
     * s.
     */
    private static int loopDelay = 500;
    
    /**
     * Copies the thread field into bootThread only when the MIDlet instance exists; run() later
     * joins bootThread, if it is set, before loading anything.
     */
    private DeviceInfo()
    {
        if (JTermit.instance != null)
            bootThread = thread;
        display = Display.getDisplay(JTermit.instance);
        screen = new MenuCanvas(this);
        jadChecker = new JadVersionChecker();
    }
    
    /**
     * Creates the singleton lazily on the first call and returns the same object after that.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        
        return instance;
    }
    
    /**
     * Pops stack entries until one differs from the current screen, then shows it; popped entries
     * equal to the current screen are discarded. When the stack runs out popNav returns 0, for
     * which createScreen builds no widget, so a nonzero current screen stays as it is.
     */
    public synchronized void showNextScreen() {
        int index;
        do {
            index = popNav();
        } while (index == currentScreen);
        final Widget item = this.createScreen(index);
        // Only a widget that was actually built changes currentScreen; a null result leaves both
        // the state and the display unchanged.
        if (item != null) {
            currentScreen = index;
            screen.setMenu(item);
        }
    }
    
    /**
     * Goes back using two records: the current widget's mode (the return target stored by
     * navigateTo) and the stack top.
     */
    private void refreshScreen() {
        final int focusIndex = screen.currentMenu.getMode();
        // A return target other than the stack top is opened directly; a zero target or one equal
        // to the top falls back to popping the stack.
        if (focusIndex != 0 && focusIndex != (int)navStack.peek())
            navigate(focusIndex);
        else {
            showNextScreen();
            // A second pop skips the progress screen 527, so a refresh never comes to rest on it.
            if (currentScreen == 527)
                showNextScreen();
        }
    }
    
    /**
     * Opens screen n with no explicit return target, so navigateTo derives one from the current
     * screen or the stack.
     */
    public void navigate(final int n) {
        this.navigateTo(n, 0);
    }
    
    /**
     * Opens screen n and records the way back twice: the previous screen is pushed on navStack,
     * and the return target n2 (or a derived one) is stored as the new widget's mode for
     * refreshScreen.
     */
    private synchronized void navigateTo(final int n, final int n2) {
        // Leaves the progress screen first so it is neither pushed nor taken as the return target.
        if (this.currentScreen == 527)
            this.showNextScreen();
        int currentScreen = 0;
        // Only a real previous screen is pushed; the status dialog 522, the progress screen 527
        // and a reload of the same screen leave this at 0, which pushes nothing.
        if (this.currentScreen != 522 && this.currentScreen != 527 && this.currentScreen != n) {
            currentScreen = this.currentScreen;
        }
        int mode = 0;
        // With no explicit target: opening the progress screen keeps the current widget's own
        // target, leaving a dialog or progress screen returns to the stack top, and any other
        // screen becomes the target itself.
        if (n2 == 0) {
            if (n == 527) {
                mode = this.screen.currentMenu.getMode();
            }
            else if (this.currentScreen == 522 || this.currentScreen == 527) {
                if (!navStack.empty()) {
                    mode = (int)navStack.peek();
                }
            }
            else {
                mode = this.currentScreen;
            }
        }
        else {
            mode = n2;
        }
        // Prevents a screen from returning to itself; for example on 264, navigate(264) first
        // gives mode 264, which equals n and is replaced by the local value 0.
        if (mode == n) {
            mode = currentScreen;
        }
        // A failed build returns null and nothing changes: no push, no mode and the display keeps
        // its widget.
        final Widget screen = this.createScreen(n);
        if (screen != null) {
            screen.setMode(mode);
            this.currentScreen = n;
            if (currentScreen != 0) {
                // With 81 entries, 41 of the oldest are removed, leaving 40 before the new push.
                if (navStack.size() > 80) {
                    for (int length = navStack.size() - 40, i = 0; i < length; ++i) {
                        navStack.removeElementAt(0);
                    }
                }
                navStack.push(new Integer(currentScreen));
            }
            this.screen.setMenu(screen);
        }
    }
    
    /**
     * Chooses a builder from the code's bit flags, or a fixed widget for codes 48 to 51, and tags
     * the result with the code in focusIndex so a later call can tell whether a cached list or
     * menu belongs to the same screen. For example 257 (0x101) is a list, 513 (0x201) a text view,
     * 1025 (0x401) a menu.
     */
    private Widget createScreen(final int currentScreen) {
        Widget q = null;
        // Runs before currentScreen changes, so it fires when a new screen is built while
        // directory edit screen 263 is still shown: the lock set in createListScreen is released
        // and the directory saved.
        if (this.currentScreen == 263) {
            this.settings.directory.setLocked(false);
            this.settings.directory.setEnabled(false);
            this.settings.saveDir();
        }
        // bit 0x100 marks list screens, 0x200 text views, 0x400 menus
        if ((currentScreen & 0x100) == 0x100) {
            // A cached list built for a different code is dropped so createListScreen builds a new
            // one; for the same code the cached instance is reused and only refreshed.
            if (this.listView != null && ((Widget)this.listView).focusIndex != currentScreen) {
                this.listView = null;
            }
            q = (this.listView = this.createListScreen(currentScreen));
        }
        else if ((currentScreen & 0x200) == 0x200) {
            // Text screens are not cached here; createTextScreen either builds a new view or hands
            // back one of the shared views created in run().
            q = (this.textScreen = this.createTextScreen(currentScreen));
        }
        else if ((currentScreen & 0x400) == 0x400) {
            // Same caching rule as lists: a menu built for another code is discarded, the one
            // built for this code is reused and its fields reset by createMenu.
            if (this.menuView != null && ((Widget)this.menuView).focusIndex != currentScreen) {
                this.menuView = null;
            }
            q = (this.menuView = this.createMenu(currentScreen));
        }
        else {
            // Codes without any of the three bits: 48 is the report view, created once and
            // refilled from the store on every visit; 49 to 51 share the payment form, which must
            // already exist from openPaymentForm or the result is null.
            switch (currentScreen) {
                case 48: {
                    if (this.reportView == null) {
                        (this.reportView = new ReportView()).setActions(DeviceInfo.cmdOk, Status.EMPTY, Status.EMPTY);
                        this.reportView.setNavigator(this);
                    }
                    this.reportView.setReports(this.store.getReports());
                    q = this.reportView;
                    break;
                }
                case 49:
                case 50:
                case 51: {
                    q = this.paymentForm;
                    break;
                }
            }
        }
        if (q != null) {
            q.focusIndex = currentScreen;
        }
        return q;
    }
    
    /**
     * Builds a menu only when none is cached for this code, then a second switch resets its values
     * on every visit. Exceptions in the reset step, such as a missing record in setFirstField,
     * become a notice and a null result, so navigateTo keeps the current screen.
     */
    private Menu createMenu(final int n) {
        Menu menu = this.menuView;
        if (menu == null) {
            switch (n) {
                // Password change form: field 0 is the new value and field 1 the poll interval;
                // handleSelect case 1025 reads both.
                case 1025: {
                    menu = this.newMenu(DeviceInfo.cmdSelect, DeviceInfo.cmdBack);
                    menu.addItem(new NumberField(Strings.getString(47), "", 19, 10));
                    menu.addItem(new NumberField(Strings.getString(48), "", 2, 3));
                    menu.addItem(new TextLabel(Strings.getString(33), true));
                    menu.addItem(new TextLabel(Strings.getString(34), true));
                    break;
                }
                // Single entry field used by runPasswordLoop during first setup; its code-4
                // command is handled in handleSelect case 1026.
                case 1026: {
                    menu = this.newMenu(Status.EMPTY, DeviceInfo.cmdBack);
                    menu.addItem(new NumberField(Strings.getString(36), "", 19, 10));
                    menu.addItem(new TextLabel(Strings.getString(34), false));
                    break;
                }
                // Connection limits form; handleSelect reads field 0 in the range 5 to 999 and
                // field 1 in 1 to 99.
                case 1027: {
                    menu = this.newMenu(DeviceInfo.cmdSelect, DeviceInfo.cmdBack);
                    menu.addItem(new NumberField(Strings.getString(50), "", 2, 3));
                    menu.addItem(new NumberField(Strings.getString(49), "", 2, 2));
                    break;
                }
                case 1029: {
                    menu = this.createSettingsMenu();
                    break;
                }
                // Query form: items 0 and 1 are the dates (default today), item 3 names the picked
                // record and item 4 is the query text read by applyFilter. The notice count
                // divides the entries view limit by 7 because showEntries writes seven lines per
                // entry, so a limit of 21 lines reports 3 entries, while -1 is passed through
                // unchanged.
                case 1031: {
                    menu = this.newMenu(DeviceInfo.cmdOk, Status.EMPTY);
                    menu.addItem(new NumberField(Strings.getString(37), Timestamp.today().formatDate(), 6, 8));
                    menu.addItem(new NumberField(Strings.getString(38), Timestamp.today().formatDate(), 6, 8));
                    menu.addItem(new TextLabel(Strings.getString(175), false));
                    final TextLabel ti = new TextLabel(Strings.getString(256), true);
                    ti.setStyle(new Status(4, Strings.getString(256)));
                    menu.addItem(ti);
                    menu.addItem(new NumberField(Strings.getString(176), "", 26, 255));
                    final int limit = this.entriesView.getLimit();
                    this.addNotice(menu, (limit == -1) ? limit : (limit / 7), Strings.getString(208));
                    break;
                }
                // Startup screen; it also creates the four shared command statuses, so it has to
                // be built before run() creates its views and before any other screen uses these
                // commands.
                case 1032: {
                    DeviceInfo.cmdBack = new Status(4, Strings.getString(202));
                    DeviceInfo.cmdOk = new Status(1, Strings.getString(199));
                    DeviceInfo.cmdSelect = new Status(5, Strings.getString(203));
                    DeviceInfo.cmdAlt = new Status(6, Strings.getString(204));
                    menu = this.newMenu(DeviceInfo.cmdAlt, Status.EMPTY);
                    String s = Strings.getString(0);
                    if (JtermitSettings.appVersion != null) {
                        s = s + ' ' + JtermitSettings.appVersion;
                    }
                    menu.setTitle(s);
                    menu.selectable = false;
                    // Stops the animation of any earlier indicator before a new one replaces it.
                    this.releaseProgress();
                    this.progressView = new LoadingIndicator();
                    this.progressView.active = true;
                    menu.addItem(this.progressView);
                    // Adds a blank spacer line only when the canvas is at least 210 high.
                    if (this.screen.height >= 210) {
                        menu.addItem(new TextLabel("\u00a0", false));
                    }
                    // The startup label survives rebuilds of this screen so loadApp keeps updating
                    // the same item; run() drops it once startup is over.
                    if (this.startupLabel == null) {
                        this.startupLabel = new TextLabel("", true);
                    }
                    menu.addItem(this.startupLabel);
                    break;
                }
                // First-run login form: item 1 shows the device id, items 2 to 4 are point id,
                // login and password as read by saveLogin; select(2) puts the focus on the point
                // id.
                case 1033: {
                    menu = this.newMenu(DeviceInfo.cmdAlt, new Status(4, Strings.getString(197)));
                    menu.setTitle(Strings.getString(71));
                    menu.addItem(new TextLabel(Strings.getString(237), true));
                    menu.addItem(new TextLabel(this.settings.getDeviceId(), true));
                    menu.addItem(new NumberField(Strings.getString(39), this.settings.pointId, 2, 10));
                    menu.addItem(new NumberField(Strings.getString(40), this.settings.login, 26, 20));
                    menu.addItem(new NumberField(Strings.getString(41), "", 27, 20));
                    menu.select(2);
                    break;
                }
                case 1034: {
                    menu = this.createSettingsMenu();
                    break;
                }
                // Password confirmation fields; handleSelect compares their value with
                // pendingName.
                case 1036:
                case 1037: {
                    menu = this.newMenu(DeviceInfo.cmdSelect, DeviceInfo.cmdBack);
                    menu.addItem(new NumberField(Strings.getString(266), "", 19, 10));
                    break;
                }
                // Unlock prompt: 1038 is used at startup by loadApp, 1039 by runLoop after the
                // idle timeout.
                case 1038:
                case 1039: {
                    menu = this.newMenu(DeviceInfo.cmdAlt, DeviceInfo.cmdBack);
                    menu.addItem(new NumberField(Strings.getString(35), "", 19, 10));
                    break;
                }
                // Threshold form; the reset step finds fields by title, and handleSelect case 1045
                // checks the four values before saving them.
                case 1045: {
                    menu = this.newMenu(DeviceInfo.cmdSelect, DeviceInfo.cmdBack);
                    menu.addItem(new TextLabel(Strings.getString(109), false));
                    menu.addItem(new NumberField(Strings.getString(112), FixedDecimal.format(this.settings.getLowerBound1()), 6, 12));
                    menu.addItem(new NumberField(Strings.getString(113), FixedDecimal.format(this.settings.getUpperBound1()), 6, 12));
                    menu.addItem(new NumberField(Strings.getString(114), FixedDecimal.format(this.settings.getLowerBound2()), 6, 12));
                    menu.addItem(new NumberField(Strings.getString(115), FixedDecimal.format(this.settings.getUpperBound2()), 6, 12));
                    break;
                }
                // Time zone text and an option checkbox; getDialCode combines both when building
                // the offset.
                case 1046: {
                    menu = this.newMenu(DeviceInfo.cmdSelect, DeviceInfo.cmdBack);
                    menu.addItem(new NumberField(Strings.getString(171), JtermitSettings.timeZone, 26, 8));
                    menu.addItem(new CheckBoxItem(Strings.getString(303), JtermitSettings.extendedOption));
                    break;
                }
                // The payment form doubles as this menu, so it is only as fresh as the last
                // openPaymentForm call.
                case 1047: {
                    menu = this.paymentForm;
                    break;
                }
                // Period form: the first field is read as rangeStart by applyPeriod, the date
                // fields by validateDateRange, and the notice reports the fields view limit.
                case 1048: {
                    menu = this.newMenu(DeviceInfo.cmdSelect, Status.EMPTY);
                    menu.addItem(new NumberField(Strings.getString(289), "", 2, 6));
                    menu.addItem(new NumberField(Strings.getString(37), Timestamp.today().formatDate(), 6, 8));
                    menu.addItem(new NumberField(Strings.getString(38), Timestamp.today().formatDate(), 6, 8));
                    this.addNotice(menu, this.fieldsView.getLimit(), Strings.getString(129));
                    break;
                }
                // Update-check prompt: all three command slots are set so either side key leads
                // back; handleSelect case 1049 starts the check when item 0 is focused.
                case 1049: {
                    menu = this.newMenu(DeviceInfo.cmdSelect, DeviceInfo.cmdBack);
                    menu.setActions(DeviceInfo.cmdSelect, DeviceInfo.cmdBack, DeviceInfo.cmdBack);
                    menu.addItem(new TextLabel(Strings.periodLabel, true));
                    break;
                }
                // Shown when a newer version was found; choosing it in handleSelect case 1050
                // opens the platform request and exits.
                case 1050: {
                    menu = this.newMenu(DeviceInfo.cmdSelect, DeviceInfo.cmdBack);
                    menu.setActions(DeviceInfo.cmdSelect, DeviceInfo.cmdBack, DeviceInfo.cmdBack);
                    menu.addItem(new TextLabel(Strings.getString(306), false));
                    break;
                }
            }
        }
        // Reset step, run on every visit, including when the menu came from the cache.
        try {
            switch (n) {
                // Clears the password field so an earlier entry is never shown again, and reloads
                // the stored poll interval.
                case 1025: {
                    ((NumberField)menu.itemAt(0)).setValue("");
                    ((NumberField)menu.itemAt(1)).setValue(Integer.toString(this.settings.pollInterval));
                    break;
                }
                // Single-field prompts always start empty.
                case 1026:
                case 1036:
                case 1037:
                case 1038:
                case 1039: {
                    ((NumberField)menu.itemAt(0)).setValue("");
                    break;
                }
                // Shows the limits currently stored in settings.
                case 1027: {
                    ((NumberField)menu.itemAt(0)).setValue(String.valueOf(this.settings.maxConnections));
                    ((NumberField)menu.itemAt(1)).setValue(String.valueOf(this.settings.retryCount));
                    break;
                }
                // The heading text tells adding (1029) from editing (1034) a template, and
                // setFirstField fills the name field.
                case 1029: {
                    ((TextLabel)menu.itemAt(0)).setText(Strings.getString(225));
                    this.setFirstField(menu);
                    break;
                }
                // After the user picked a directory record (useCurrent set in handleSelect case
                // 1031), currentRecord is adopted once; item 3 then shows its name, or string 256
                // when no record is picked.
                case 1031: {
                    final TextLabel textLabel = (TextLabel)menu.itemAt(3);
                    if (this.useCurrent) {
                        this.useCurrent = false;
                        this.pickedRecord = this.currentRecord;
                    }
                    textLabel.setText((this.pickedRecord == null) ? Strings.getString(256) : this.pickedRecord.getName());
                    menu.invalidate();
                    break;
                }
                // Same as 1029 with the other heading string.
                case 1034: {
                    ((TextLabel)menu.itemAt(0)).setText(Strings.getString(226));
                    this.setFirstField(menu);
                    break;
                }
                // Refreshes the thresholds from settings, since a rejected edit may have left
                // other values in the fields.
                case 1045: {
                    ((NumberField)menu.findItem(Strings.getString(112))).setValue(FixedDecimal.format(this.settings.getLowerBound1()));
                    ((NumberField)menu.findItem(Strings.getString(113))).setValue(FixedDecimal.format(this.settings.getUpperBound1()));
                    ((NumberField)menu.findItem(Strings.getString(114))).setValue(FixedDecimal.format(this.settings.getLowerBound2()));
                    ((NumberField)menu.findItem(Strings.getString(115))).setValue(FixedDecimal.format(this.settings.getUpperBound2()));
                    menu.selectFirst();
                    break;
                }
                case 1046: {
                    ((NumberField)menu.findItem(Strings.getString(171))).setValue(JtermitSettings.timeZone);
                    break;
                }
                case 1049: {
                    menu.selectFirst();
                    break;
                }
            }
        }
        catch (Exception ex) {
            // Any reset failure becomes a notice and the null return keeps the previous screen.
            this.showNotice(ex.getMessage());
            menu = null;
        }
        return menu;
    }
    
    /**
     * Shared by 1029 and 1034: a heading at index 0 and the template name field at index 1, the
     * layout setFirstField and handleSelect rely on.
     */
    private Menu createSettingsMenu() {
        Menu menu = this.newMenu(DeviceInfo.cmdSelect, DeviceInfo.cmdBack);
        menu.addItem(new TextLabel(Strings.getString(225), false));
        menu.addItem(new NumberField(Strings.getString(193), "", 18, 25));
        return menu;
    }
    
    /**
     * Appends a heading whose style carries command 14 (run the query) with caption s, then a
     * result line owned by the menu; for n above 0 that line shows the count with command 13 (open
     * results), otherwise it stays blank. navigate(Status) routes 13 and 14 by whether 1031 or
     * 1048 is current.
     */
    private void addNotice(final Menu menu, final int n, final String s) {
        final TextLabel ti = new TextLabel(Strings.getString(11), true);
        ti.setStyle(new Status(14, s));
        menu.addItem(ti);
        final TextLabel ti2 = new TextLabel("", false);
        ti2.owner = menu;
        if (n > 0) {
            ti2.setText(Strings.getString(174) + ": " + n);
            ti2.setStyle(new Status(13, Strings.getString(207)));
            ti2.active = true;
        }
        else {
            ti2.setStyle(Status.EMPTY);
        }
        menu.addItem(ti2);
    }
    
    /**
     * Builds or returns text screens; 520, 522, 532 and 533 are shared views created in run(), the
     * rest are built fresh. Any exception, including the missing-record error from fillDetails,
     * becomes a notice and a null result.
     */
    private WrappedTextView createTextScreen(final int n) {
        WrappedTextView wrappedTextView = null;
        try {
            switch (n) {
                // Summary shown before an operation is sent; code 5 reopens the payment form via
                // handleAction, code 4 stores the operation via handleSelect.
                case 513: {
                    final Status empty = Status.EMPTY;
                    wrappedTextView = this.newTextForm(null, new Status(5, Strings.getString(214)), DeviceInfo.cmdBack, empty);
                    wrappedTextView.setTitle(Strings.getString(18));
                    this.fillSummary(wrappedTextView);
                    break;
                }
                // Detail view of pendingOp, kept in detailView so fillDetails and refreshOperation
                // can update it.
                case 514: {
                    this.detailView = (wrappedTextView = this.newTextForm(null, DeviceInfo.cmdSelect, Status.EMPTY));
                    this.fillDetails();
                    break;
                }
                case 515: {
                    wrappedTextView = this.newTextForm(Strings.getString(19), DeviceInfo.cmdSelect, DeviceInfo.cmdBack);
                    break;
                }
                // Status screen filled by fillFilter; its right command (code 15) sets logPending
                // and reloads this screen.
                case 519: {
                    this.filterView = (wrappedTextView = this.newTextForm(null, DeviceInfo.cmdOk, new Status(15, Strings.getString(209))));
                    this.fillFilter();
                    break;
                }
                case 520: {
                    wrappedTextView = this.entriesView;
                    break;
                }
                case 521: {
                    wrappedTextView = this.newTextForm(Strings.getString(16), DeviceInfo.cmdSelect, DeviceInfo.cmdBack);
                    break;
                }
                case 522: {
                    wrappedTextView = this.statusView;
                    break;
                }
                // Exit screen: when the context reports a nonzero total it lists the nonzero
                // counters, otherwise the application is destroyed at once.
                case 523: {
                    wrappedTextView = this.newTextForm(null, DeviceInfo.cmdSelect, DeviceInfo.cmdAlt);
                    if (this.context != null && this.context.getTotal() > 0) {
                        String s = Strings.getString(159);
                        int n2;
                        if ((n2 = this.context.getCounter(0)) > 0) {
                            s = s + "\n\f" + Strings.getString(161) + n2 + Strings.getString(162);
                        }
                        int n3;
                        if ((n3 = this.context.getCounter(1)) > 0) {
                            s = s + "\n\f" + Strings.getString(165) + n3 + Strings.getString(166);
                        }
                        wrappedTextView.setText(s);
                        break;
                    }
                    JTermit.instance.destroyApp(true);
                    break;
                }
                // Progress screen with no commands; navigateTo, refreshScreen and showNotice all
                // step around it.
                case 527: {
                    wrappedTextView = this.newTextForm(Strings.getString(12), Status.EMPTY, Status.EMPTY);
                    break;
                }
                // Generic text screen filled by showText; code 4 on it signals the worker waiting
                // in runSetup.
                case 528: {
                    wrappedTextView = this.newTextForm(null, DeviceInfo.cmdAlt, DeviceInfo.cmdBack);
                    break;
                }
                // Asks whether to save a changed template; code 24 goes on to summary 513, code 4
                // saves first (handleSelect case 530).
                case 530: {
                    wrappedTextView = this.newTextForm(Strings.getString(227), new Status(24, Strings.getString(212)), DeviceInfo.cmdBack);
                    wrappedTextView.setTitle(Strings.getString(228));
                    break;
                }
                // Amount-out-of-range warning opened as navigateTo(531, next): code 4 falls to
                // refreshScreen, which follows the mode to next, while code 5 reaches
                // showNextScreen and returns to the form.
                case 531: {
                    wrappedTextView = this.newTextForm(Strings.getString(111), new Status(5, Strings.getString(214)), Status.EMPTY, DeviceInfo.cmdBack);
                    break;
                }
                case 532: {
                    wrappedTextView = this.fieldsView;
                    break;
                }
                case 533: {
                    wrappedTextView = this.logView;
                    break;
                }
            }
        }
        catch (Exception ex) {
            this.showNotice(ex.getMessage());
            wrappedTextView = null;
        }
        return wrappedTextView;
    }
    
    /**
     * Reuses the cached list only when createScreen kept it for this code; the second switch
     * refreshes the settings list captions on every visit.
     */
    private NumberedList createListScreen(final int n) {
        NumberedList list = this.listView;
        if (list == null) {
            switch (n) {
                case 257: {
                    list = this.newList(DeviceInfo.cmdOk, Strings.navLabels, Strings.actionIcons);
                    break;
                }
                case 258: {
                    list = this.newList(DeviceInfo.cmdOk, Strings.tabLabels, null);
                    break;
                }
                // Template lists: 260 picks a template to pay with, 267 edits templates and gets
                // the delete command 26 handled by removeSelected.
                case 260:
                case 267: {
                    list = this.newList(this.settings.templateStore, DeviceInfo.cmdSelect, Status.EMPTY);
                    if (list != null) {
                        if (n == 260) {
                            list.setRightAction(Status.EMPTY);
                            break;
                        }
                        if (n == 267) {
                            list.setRightAction(new Status(26, Strings.getString(216)));
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 261: {
                    list = this.newList(DeviceInfo.cmdOk, Strings.listLabels, null);
                    break;
                }
                // Directory lists share one model registered as its listener; 263 hides the header
                // row, locks the model and offers delete command 32, while 262 shows the header
                // row and unlocks it.
                case 262:
                case 263: {
                    list = this.newList(this.settings.directory, DeviceInfo.cmdOk, new Status(3, Strings.getString(201)));
                    this.settings.directory.setListener(list);
                    this.settings.directory.setEnabled(false);
                    if (n == 263) {
                        this.settings.directory.setHasHeader(false);
                        this.settings.directory.setLocked(true);
                        ((Widget)list).rightAction = new Status(32, Strings.getString(221));
                        break;
                    }
                    this.settings.directory.setHasHeader(true);
                    this.settings.directory.setLocked(false);
                    break;
                }
                case 264: {
                    // Operations history; the right command (code 2) reopens the directory in
                    // payment mode.
                    list = this.newList(this.store, DeviceInfo.cmdOk, new Status(2, Strings.getString(200)));
                    list.setSelectedIndex(list.getSelectedIndex());
                    break;
                }
                case 265: {
                    list = this.newList(DeviceInfo.cmdOk, Strings.softKeyLabels, null);
                    break;
                }
                case 270: {
                    list = this.newList(new Status(3, Strings.getString(201)), Strings.menuLabels, Strings.navIcons);
                    break;
                }
                // Subscription picker built from the static subscription table; code 15 asks the
                // worker to fetch the list again.
                case 272: {
                    list = this.newList(new ChoiceList(toMenuItems(JtermitSettings.subscriptions)), DeviceInfo.cmdSelect, new Status(15, Strings.getString(209)));
                    break;
                }
            }
        }
        // Each settings toggle row is found by either of its two captions and relabelled from the
        // current state, so a cached list stays correct after darkMode or holdConnect changes.
        switch (n) {
            case 261: {
                for (int i = 0; i < list.model.getCount(); ++i) {
                    final String label = ((MenuItem)list.model.getItem(i)).getTitle();
                    if (Strings.dateLabel.equals(label) || Strings.totalLabel.equals(label)) {
                        ((MenuItem)list.model.getItem(i)).setText(this.darkMode ? Strings.dateLabel : Strings.totalLabel);
                    }
                    else if (Strings.amountLabel.equals(label) || Strings.feeLabel.equals(label)) {
                        ((MenuItem)list.model.getItem(i)).setText(JtermitSettings.holdConnect ? Strings.feeLabel : Strings.amountLabel);
                    }
                }
                break;
            }
        }
        // On an empty list the centre command (cmdBack, code 4, which would run handleSelection)
        // is replaced by an empty status.
        if (list != null && list.model.getCount() == 0) {
            list.setCenterAction(Status.EMPTY);
        }
        return list;
    }
    
    /**
     * Converts a table of Long keys to KeyedLabel values into menu items with the key as id; the
     * order follows the Hashtable enumeration, so it is not sorted.
     */
    private static MenuItem[] toMenuItems(final Hashtable hashtable) {
        final MenuItem[] array = new MenuItem[hashtable.size()];
        final Enumeration keys = hashtable.keys();
        int n = 0;
        while (keys.hasMoreElements()) {
            final Long n2 = (Long)keys.nextElement();
            final String label = ((KeyedLabel)hashtable.get(n2)).getLabel();
            final MenuItem menuEntry = new MenuItem(n2.longValue(), label, null);
            array[n++] = menuEntry;
        }
        return array;
    }
    
    /**
     * Opens 528 first because navigateTo builds a new view into textScreen; only then is the text
     * set on it.
     */
    private void showText(final String text) {
        this.navigateTo(528, 0);
        this.textScreen.setText(text);
    }
    
    private WrappedTextView newTextForm(final String title, final Status status, final Status status2) {
        return this.newTextForm(title, status, Status.EMPTY, status2);
    }
    
    /**
     * Every text view gets this object as navigator so its commands reach navigate(Status).
     */
    private WrappedTextView newTextForm(final String title, final Status leftAction, final Status centerAction, final Status rightAction) {
        final WrappedTextView wrappedTextView = new WrappedTextView(title);
        wrappedTextView.setActions(leftAction, centerAction, rightAction);
        wrappedTextView.setNavigator(this);
        return wrappedTextView;
    }
    
    private Menu newMenu(final Status status, final Status status2) {
        return this.newMenu(status, Status.EMPTY, status2);
    }
    
    /**
     * Menus get the three command slots in order left, centre, right, plus this object as
     * navigator.
     */
    private Menu newMenu(final Status status, final Status status2, final Status status3) {
        final Menu menu = new Menu();
        menu.setNavigator(this);
        menu.setActions(status, status2, status3);
        return menu;
    }
    
    /**
     * Releases a waitForResponse caller under the lock; calling wakeWorker also cuts short the
     * idle wait in runLoop.
     */
    private void signal() {
        synchronized (this.lock) {
            this.responded = true;
            this.wakeWorker();
        }
    }
    
    private void clearResponse() {
        this.responded = false;
    }
    
    /**
     * Loops to ignore spurious wake-ups and returns as soon as running is cleared, so callers must
     * re-check running afterwards.
     */
    private void waitForResponse() throws InterruptedException {
        synchronized (this.lock) {
            while (!this.responded && this.running) {
                this.lock.wait();
            }
        }
    }
    
    /**
     * Lists always get cmdBack (code 4) as their centre command, which routes a choice to
     * handleSelection.
     */
    NumberedList newList(final ListModel model, final Status leftAction, final Status rightAction) {
        final NumberedList list = new NumberedList(model);
        list.setActions(leftAction, DeviceInfo.cmdBack, rightAction);
        list.setNavigator(this);
        return list;
    }
    
    /**
     * Convenience for static caption lists; the right command is code 2, which reopens the
     * directory in payment mode.
     */
    NumberedList newList(final Status status, final String[] array, final Image[] array2) {
        return this.newList(new ChoiceList(array, array2), status, new Status(2, Strings.getString(200)));
    }
    
    /**
     * Builds two parallel vectors, a label and a value per line, where a null value marks a
     * heading. pendingOp.fieldValues is indexed like the first segment's items; for items A and B
     * with values "123" and "" the lines are the record name, then "A:" with "123", then the
     * amounts, and B is skipped.
     */
    private void fillSummary(final WrappedTextView wrappedTextView) {
        final Vector vector = new Vector();
        final Vector vector2 = new Vector();
        vector.addElement(this.currentRecord.getName());
        vector2.addElement(null);
        final FormField[] items = this.currentRecord.getSegments()[0].getItems();
        if (null != items) {
            for (int i = 0; i < items.length; ++i) {
                final String s = this.pendingOp.fieldValues[i];
                if (null != s && s.length() != 0) {
                    vector.addElement(items[i].getTitle() + ':');
                    vector2.addElement(s);
                }
            }
        }
        // The directory header record shows a single amount line; all other records show both
        // amounts.
        if (this.pendingOp.providerId == this.settings.directory.headerItem.getId()) {
            wrappedTextView.setTitle(Strings.getString(263));
            vector.addElement(Strings.getString(261));
            vector2.addElement(FixedDecimal.format(this.pendingOp.getFromAmount()) + Strings.getString(51));
        }
        else {
            wrappedTextView.setTitle(Strings.getString(18));
            vector.addElement(Strings.getString(54));
            vector2.addElement(FixedDecimal.format(this.pendingOp.getFromAmount()) + Strings.getString(51));
            vector.addElement(Strings.getString(55));
            vector2.addElement(FixedDecimal.format(this.pendingOp.getToAmount()) + Strings.getString(51));
        }
        wrappedTextView.setLines(toStringArray(vector), toStringArray(vector2));
    }
    
    /**
     * Resolves pendingOp's record (header, footer or a directory match) into currentRecord, since
     * choosing from history 264 sets only pendingOp; when none matches it throws, and
     * createTextScreen turns that into a notice.
     */
    private void fillDetails() {
        final Vector vector = new Vector();
        final Vector vector2 = new Vector();
        if (this.pendingOp.providerId == this.settings.directory.headerItem.getId()) {
            this.currentRecord = this.settings.directory.headerItem;
        }
        else if (this.pendingOp.providerId == this.settings.directory.footerItem.getId()) {
            this.currentRecord = this.settings.directory.footerItem;
        }
        else {
            this.currentRecord = this.settings.directory.findById(this.pendingOp.providerId);
        }
        if (this.currentRecord == null) {
            throw new NullPointerException(Strings.getString(108));
        }
        vector.addElement(this.pendingOp.getStatusName());
        vector2.addElement(null);
        vector.addElement(this.currentRecord.getName());
        vector2.addElement(null);
        // Field lines are added only when the operation carries field values, in the order of the
        // record's first segment.
        if (this.pendingOp.fieldValues != null) {
            final FormField[] items = this.currentRecord.getSegments()[0].getItems();
            for (int i = 0; i < items.length; ++i) {
                final String s = this.pendingOp.fieldValues[i];
                if (s != null && s.length() != 0) {
                    vector.addElement(items[i].getTitle());
                    vector2.addElement(s);
                }
            }
        }
        if (this.pendingOp.providerId == this.settings.directory.headerItem.getId()) {
            this.detailView.setTitle(Strings.getString(287));
            vector.addElement(Strings.getString(261));
            vector2.addElement(FixedDecimal.format(this.pendingOp.getFromAmount()) + Strings.getString(51));
        }
        else {
            this.detailView.setTitle(Strings.getString(286));
            vector.addElement(Strings.getString(54));
            vector2.addElement(FixedDecimal.format(this.pendingOp.getFromAmount()) + Strings.getString(51));
            vector.addElement(Strings.getString(55));
            vector2.addElement(FixedDecimal.format(this.pendingOp.getToAmount()) + Strings.getString(51));
        }
        // Failed operations add their comment and memo, split into label and value at ':', and the
        // error text for the code.
        if (this.pendingOp.isFailed()) {
            TextUtils.splitLines(this.pendingOp.comment, vector, vector2, ':');
            TextUtils.splitLines(this.pendingOp.memo, vector, vector2, ':');
            vector.addElement(Strings.getString(42));
            vector2.addElement(Strings.getOverride(this.pendingOp.errorCode));
        }
        vector.addElement(Strings.getString(43));
        vector2.addElement(String.valueOf(this.pendingOp.attempts));
        vector.addElement(Strings.getString(44));
        vector2.addElement(this.pendingOp.startDate.formatDateTime());
        // The end time line appears only once the operation has one.
        if (this.pendingOp.endDate != null) {
            vector.addElement(Strings.getString(45));
            vector2.addElement(this.pendingOp.endDate.formatDateTime());
        }
        // Right command: 7 (confirm cancellation on 515) for cancellable operations, 22 (save as
        // template via 1029) for completed ones, nothing else; provider id 500 never gets either.
        if (this.pendingOp.isCancellable() && this.pendingOp.providerId != 500L) {
            this.detailView.setRightAction(new Status(7, Strings.getString(281)));
        }
        else if (this.pendingOp.isCompleted() && this.pendingOp.providerId != 500L) {
            this.detailView.setRightAction(new Status(22, Strings.getString(213)));
        }
        else {
            this.detailView.setRightAction(Status.EMPTY);
        }
        this.detailView.setLines(toStringArray(vector), toStringArray(vector2));
    }
    
    /**
     * Copies a vector of strings into an array of the same size; elements may be null.
     */
    private String[] toStringArray(final Vector vector) {
        final String[] array = new String[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (String)vector.elementAt(i);
        }
        return array;
    }
    
    /**
     * Prefills the template name: the first field value when the operation has any, otherwise the
     * record's name; a missing record throws, which createMenu turns into a notice.
     */
    private void setFirstField(final Menu menu) {
        String focusValue;
        final String[] values = this.pendingOp.fieldValues;
        if (values != null && values.length != 0) {
            focusValue = values[0];
        }
        else {
            this.currentRecord = this.settings.directory.findById(this.pendingOp.providerId);
            if (this.currentRecord == null) {
                throw new NetworkException(Strings.getString(108), "");
            }
            focusValue = this.currentRecord.getName();
        }
        ((NumberField)menu.itemAt(1)).setValue(focusValue);
        menu.selectFirst();
    }
    
    /**
     * Builds the status screen lines from the last callback values; a requested log with no amount
     * yet wakes the worker so the request goes out.
     */
    private void fillFilter() {
        final Vector vector = new Vector();
        final Vector vector2 = new Vector();
        if (this.lastUpdate != null) {
            vector.addElement(Strings.getString(167) + ':');
            vector2.addElement(this.lastUpdate.formatTime());
        }
        if (this.amount != null) {
            vector.addElement(Strings.getString(169) + ':');
            vector2.addElement(this.amount.toString());
        }
        if (this.fee != null) {
            vector.addElement(Strings.getString(168) + ':');
            vector2.addElement(this.fee.toString());
        }
        if (this.logPending) {
            vector.addElement(Strings.getString(13));
            if (this.amount == null) {
                this.wakeWorker();
            }
            vector2.addElement(null);
        }
        // More than an hour after JtermitSettings.getStartTime(), a warning line is put on top
        // with an empty value.
        if (System.currentTimeMillis() - JtermitSettings.getStartTime() > 3600000L) {
            vector.insertElementAt(Strings.getString(87), 0);
            vector2.insertElementAt("", 0);
        }
        this.filterView.setLines(toStringArray(vector), toStringArray(vector2));
    }
    
    /**
     * Creates the payment form on first use; n selects the right command: 51 deletes a template
     * (26), 1047 opens the subscription picker (36), any other code puts back on the right. With b
     * true the form starts empty, otherwise it is refilled from pendingOp, and only mode 51 passes
     * the template name.
     */
    private void openPaymentForm(final boolean b, final int n) {
        if (this.paymentForm == null) {
            (this.paymentForm = new PaymentForm(this)).setNavigator(this);
        }
        if (n == 51) {
            this.paymentForm.setActions(DeviceInfo.cmdSelect, DeviceInfo.cmdBack, new Status(26, Strings.getString(216)));
        }
        else if (n == 1047) {
            this.paymentForm.setActions(DeviceInfo.cmdSelect, DeviceInfo.cmdBack, new Status(36, Strings.getString(295)));
        }
        else {
            this.paymentForm.setActions(DeviceInfo.cmdSelect, Status.EMPTY, DeviceInfo.cmdBack);
        }
        if (b) {
            this.paymentForm.setup(this.currentRecord, 0L, null, null);
        }
        else {
            this.paymentForm.setup(this.currentRecord, this.pendingOp.getFromAmount(), this.pendingOp.fieldValues, (n == 51) ? this.currentEntry.name : null);
        }
        // A fresh form focuses its first selectable item; a refilled one moves to the next
        // selectable item after the one selected before.
        int focusIndex;
        if (b) {
            focusIndex = this.paymentForm.nextSelectable(-1);
        }
        else {
            focusIndex = this.paymentForm.nextSelectable(this.paymentForm.selected);
        }
        this.paymentForm.select(focusIndex);
    }
    
    /**
     * Reads the period inputs, resets the result line and hands the request to the worker; an
     * invalid date order stops here with a notice.
     */
    private void applyPeriod() throws ValidationException {
        if (!this.validateDateRange()) {
            return;
        }
        this.rangeStart = ((NumberField)this.menuView.findItem(Strings.getString(289))).readLong(true, 0L, Long.MAX_VALUE);
        this.resetLastItem();
        this.rangePending = true;
        this.wakeWorker();
    }
    
    /**
     * Same path as applyPeriod, but for the text query, which the worker sends with the picked
     * record.
     */
    private void applyFilter() throws ValidationException {
        if (!this.validateDateRange()) {
            return;
        }
        this.queryText = ((NumberField)this.menuView.findItem(Strings.getString(176))).getValue();
        this.resetLastItem();
        this.queryPending = true;
        this.wakeWorker();
    }
    
    /**
     * Replaces the last menu line with a waiting text and an empty style; a last item that is not
     * a TextLabel is ignored through the caught ClassCastException.
     */
    private void resetLastItem() {
        try {
            final String string = Strings.getString(14);
            final TextLabel textLabel = (TextLabel)this.menuView.itemAt(this.menuView.itemCount() - 1);
            textLabel.setText(string);
            textLabel.setClosing(false);
            textLabel.setStyle(Status.EMPTY);
        }
        catch (ClassCastException ex) {}
    }
    
    /**
     * readDate(true) may throw ValidationException, which navigate(Status) shows. A start after
     * the end gives a notice and false; otherwise the range is widened to whole days, so one
     * chosen day runs from 00:00:00 to 23:59:59.
     */
    private boolean validateDateRange() throws ValidationException {
        this.fromDate = ((NumberField)this.menuView.findItem(Strings.getString(37))).readDate(true);
        this.toDate = ((NumberField)this.menuView.findItem(Strings.getString(38))).readDate(true);
        if (this.fromDate.compareWith(this.toDate) > 0) {
            this.showNotice(Strings.getString(233));
            return false;
        }
        this.fromDate.hour = 0;
        this.fromDate.minute = 0;
        this.fromDate.second = 0;
        this.toDate.hour = 23;
        this.toDate.minute = 59;
        this.toDate.second = 59;
        return true;
    }
    
    /**
     * Parallel label and value arrays; the first row is a heading whose value stays null.
     */
    private void showDeviceInfo() {
        final String[] array = new String[4];
        array[0] = Strings.getString(146) + ":\n";
        array[1] = Strings.getString(39);
        array[2] = Strings.getString(40);
        array[3] = Strings.getString(237);
        final String[] array2 = new String[array.length];
        array2[1] = this.settings.pointId;
        array2[2] = this.settings.login;
        array2[3] = this.settings.getDeviceId();
        this.showTable(array, array2);
    }
    
    /**
     * About table; the "Published" value is read from the application descriptor and may be null.
     */
    private void showAbout() {
        this.showTable(new String[] { Strings.getString(145) + ':', Strings.getString(251) + ':', Strings.getString(246) + ':', Strings.getString(252) + ':', Strings.getString(253) + ':' }, new String[] { Strings.getString(0), JtermitSettings.appVersion, JTermit.instance.getAppProperty("Published"), Strings.getString(254), Strings.getString(255) });
    }
    
    /**
     * Divides by 10 before formatting and appends unit string 53; for example 20480 is passed to
     * FixedDecimal.format as 2048.
     */
    private static String formatAmount(final long n) {
        return FixedDecimal.format(n / 10L) + Strings.getString(53);
    }
    
    /**
     * Every reading falls back to string 66 when it cannot be obtained; memory is measured after
     * two collection passes, and the store total is the used size plus the available size.
     */
    private void showSystemInfo() {
        final String[] array = { Strings.getString(147) + ':', Strings.getString(57), Strings.getString(58), Strings.getString(59), Strings.getString(62), Strings.getString(63), Strings.getString(60), Strings.getString(61), Strings.getString(64), Strings.getString(65) };
        String property = System.getProperty("microedition.platform");
        if (property == null || property.length() == 0) {
            property = Strings.getString(66);
        }
        String s = Strings.getString(66);
        String s2 = Strings.getString(66);
        String s3 = Strings.getString(66);
        String s4 = Strings.getString(66);
        try {
            GcHelper.gcAndWait();
            GcHelper.gcAndWait();
            s = formatAmount(Runtime.getRuntime().totalMemory());
            s2 = formatAmount(Runtime.getRuntime().freeMemory());
        }
        catch (Exception ex) {}
        try {
            final int total = RecordStoreHelper.getSize("jtermit.operation");
            final int count = RecordStoreHelper.getAvailableSize("jtermit.operation");
            s3 = formatAmount(count + total);
            s4 = formatAmount(count);
        }
        catch (Exception ex2) {}
        this.showTable(array, new String[] { null, System.getProperty("microedition.configuration"), System.getProperty("microedition.profiles"), property, s, s2, s3, s4, formatAmount(this.client.bytesSent), formatAmount(this.client.bytesReceived) });
    }
    
    /**
     * Fills the shared status view and opens it with the current screen as return target.
     */
    private void showTable(final String[] array, final String[] array2) {
        this.statusView.setLines(array, array2);
        this.showDialog(null, null, this.currentScreen);
    }
    
    private void showInfoText(final String s) {
        this.showDialog(null, s, this.currentScreen);
    }
    
    /**
     * Opens dialog 522 with return target n; code 5 on the dialog goes through handleAction to
     * refreshScreen, which follows that target.
     */
    void showDialog(final String s, final String text, final int n) {
        this.statusView.setTitle(s);
        this.statusView.setText(text);
        this.navigateTo(522, n);
    }
    
    /**
     * Returns to the current screen unless it is the progress screen, in which case 0 makes
     * refreshScreen fall back to the stack.
     */
    void showNotice(final String s) {
        this.showNotice(s, (this.currentScreen != 527) ? this.currentScreen : 0);
    }
    
    void showNotice(final String s, final int n) {
        this.showDialog(Strings.getString(10), s, n);
    }
    
    /**
     * Also called with an empty string, which is how an empty password entry is saved.
     */
    private void saveAndRefresh(final String password) {
        this.settings.setPassword(password);
        this.refreshScreen();
    }
    
    /**
     * Re-renders the detail screen only when the changed operation is the one shown and the canvas
     * is the current display.
     */
    public void refreshOperation(final ImageTable imageTable) {
        if (this.pendingOp == imageTable && this.display.getCurrent() == this.screen && this.currentScreen == 514) {
            this.navigate(514);
        }
    }
    
    /**
     * Entry point for every soft-key command, synchronized with the other screen changers. A
     * pending error summary or message takes precedence: it is shown and the command is dropped.
     */
    public synchronized void navigate(final Status status) {
        try {
            // On the exit screen code 6 quits immediately, before any pending report can intercept
            // it.
            if (this.currentScreen == 523 && status.getCode() == 6) {
                JTermit.instance.destroyApp(true);
                return;
            }
            final String collectMessages = this.collectMessages();
            if (TextUtils.isNotEmpty(collectMessages)) {
                this.showNotice(collectMessages);
                return;
            }
            if (null != this.pendingMessage) {
                this.showNotice(this.pendingMessage);
                this.pendingMessage = null;
                return;
            }
            // Codes 1 to 6 are the shared commands; the rest are screen-specific statuses created
            // by the builders above.
            switch (status.getCode()) {
                case 1: {
                    this.navigate(270);
                    break;
                }
                case 2: {
                    this.navigateTo(262, 49);
                    break;
                }
                case 3: {
                    this.navigate(264);
                    break;
                }
                case 4: {
                    this.handleSelect();
                    break;
                }
                case 5: {
                    this.handleAction();
                    break;
                }
                case 6: {
                    this.navigate(523);
                    break;
                }
                // Cancellation is offered only for operations that still allow it; otherwise a
                // notice explains.
                case 7:
                case 9: {
                    if (this.pendingOp.isCancellable()) {
                        this.navigate(515);
                        break;
                    }
                    this.showNotice(Strings.getString(21));
                    break;
                }
                // Command 13 opens the results of the current query form: entries for 1031, fields
                // for 1048.
                case 13: {
                    if (this.currentScreen == 1031) {
                        this.navigate(520);
                        break;
                    }
                    if (this.currentScreen == 1048) {
                        this.navigate(532);
                        break;
                    }
                    break;
                }
                // Command 14 runs the query of the current form; both paths only set a flag and
                // wake the worker.
                case 14: {
                    if (this.currentScreen == 1031) {
                        this.applyFilter();
                        break;
                    }
                    if (this.currentScreen == 1048) {
                        this.applyPeriod();
                        break;
                    }
                    break;
                }
                // Command 15 requests fresh data for the current screen: the status log, the
                // subscription list or the message log, which is cleared until the reply arrives.
                case 15: {
                    if (this.currentScreen == 519) {
                        this.logPending = true;
                        this.wakeWorker();
                        this.navigate(519);
                        break;
                    }
                    if (this.currentScreen == 272) {
                        this.statusPending = true;
                        this.wakeWorker();
                        this.showNotice(Strings.getString(12) + '\n' + Strings.getString(13));
                        break;
                    }
                    if (this.currentScreen == 533) {
                        this.pollPending = true;
                        this.wakeWorker();
                        this.logView.setText((String)null);
                        this.showNotice(Strings.getString(12) + '\n' + Strings.getString(13));
                        break;
                    }
                    break;
                }
                case 22: {
                    this.navigateTo(1029, 264);
                    break;
                }
                case 24: {
                    this.navigate(513);
                    break;
                }
                // Command 26 deletes the selected template on the template list or template form.
                case 26: {
                    if (this.currentScreen == 267 || this.currentScreen == 51) {
                        this.removeSelected();
                        break;
                    }
                    break;
                }
                // Command 32 deletes the current directory record on 263 and saves the directory
                // at once.
                case 32: {
                    if (this.currentScreen == 263 && this.settings.directory.getCount() > 0) {
                        this.settings.directory.removeCurrent();
                        this.settings.saveDir();
                        this.screen.requestRepaint();
                        break;
                    }
                    break;
                }
                case 36: {
                    if (this.currentScreen == 1047) {
                        this.navigate(272);
                        break;
                    }
                    break;
                }
            }
        }
        catch (ValidationException ex) {
            this.showNotice(ex.getMessage());
        }
        catch (RecordStoreFullException ex4) {
            this.showNotice(Strings.getString(70));
        }
        catch (AppException ex2) {
            this.showNotice(ex2.formatMessage());
        }
        catch (ArithmeticException ex5) {
            this.showNotice(ex5.getMessage());
        }
        catch (Exception ex3) {
            this.showNotice(new NetworkException("cmdAction", ex3).getMessage());
        }
    }
    
    /**
     * Handles code 5: some screens prepare state first, then the display goes back, from the
     * status dialog via its return target and from any other screen by popping the stack.
     */
    private void handleAction() {
        switch (this.currentScreen) {
            case 49: {
                this.navigateTo(262, 49);
                return;
            }
            // Reopens the form behind the summary; for example with stack [..., 260] and a record
            // whose id is not -1, 260 is popped, 49 pushed, and showNextScreen below pops 49 and
            // shows the refilled payment form.
            case 513: {
                int index = this.popNav();
                if (index == 260 || index == 530) {
                    if (this.currentRecord.getId() == -1L) {
                        index = 1047;
                    }
                    else {
                        index = 49;
                    }
                }
                this.navStack.push(new Integer(index));
                this.openPaymentForm(false, index);
                break;
            }
            case 1046: {
                ((CheckBoxItem)this.menuView.itemAt(1)).setChecked(JtermitSettings.extendedOption);
                break;
            }
            case 1050: {
                // Dismissing the update prompt clears the found-update flag.
                this.jadChecker.updateAvailable = false;
                break;
            }
        }
        if (this.currentScreen == 522) {
            this.refreshScreen();
        }
        else {
            this.showNextScreen();
        }
    }
    
    /**
     * Handles code 4: list screens pass the chosen row to handleSelection, every other screen is
     * handled by its code.
     */
    private void handleSelect() throws Exception {
        switch (this.currentScreen & 0x100) {
            case 256: {
                this.handleSelection(this.currentScreen);
                break;
            }
            default: {
                switch (this.currentScreen) {
                    case 49: {
                        // validatePayment has replaced pendingOp with the form's data before
                        // anything else here.
                        if (this.validatePayment()) {
                            final RecordEntry entry = this.currentEntry;
                            // When the form came from a template, both the template rebuilt from
                            // the form and pendingOp are serialized; differing bytes lead to 530
                            // to offer saving the template, equal ones straight to summary 513.
                            final int next = (entry != null && !JtermitSettings.bytesEqual(new RecordEntry(entry.name, new ImageTable(this.paymentForm.item, entry)).toBytes(), new RecordEntry(entry.name, this.pendingOp).toBytes())) ? 530 : 513;
                            // Amounts outside the configured bounds first show warning 531 with
                            // next as its return target.
                            if (this.isInDateRange(this.paymentForm.getAmount())) {
                                // Flagged items skip the summary and go directly to the worker.
                                if (this.paymentForm.item.isFlagged()) {
                                    this.submitPayment();
                                    break;
                                }
                                this.navigate(next);
                                break;
                            }
                            else {
                                this.navigateTo(531, next);
                                break;
                            }
                        }
                        break;
                    }
                    case 50: {
                        if (this.validatePayment()) {
                            this.navigateTo(1034, 265);
                        }
                        break;
                    }
                    case 51: {
                        if (this.validatePayment()) {
                            this.currentEntry.copyFrom(this.pendingOp);
                            this.currentEntry.name = this.paymentForm.getSelectedValue();
                            this.settings.templateStore.saveTemplate(this.currentEntry);
                            this.showNextScreen();
                            break;
                        }
                        break;
                    }
                    case 513: {
                        // The operation is stored first; if storing throws, navigate(Status) shows
                        // the error and nothing else happens, otherwise the directory opens even
                        // when the wake-up fails.
                        this.store.addOperation(this.pendingOp);
                        try {
                            this.wakeWorker();
                        }
                        finally {
                            this.navigateTo(262, 49);
                        }
                        break;
                    }
                    case 515: {
                        boolean cancelled;
                        try {
                            // The progress screen stays up while the store cancels; the finally
                            // returns to history, and the failure notice comes after that so it
                            // stays on top.
                            this.navigate(527);
                            cancelled = this.store.cancelOperation(this.pendingOp);
                            if (cancelled) {
                                this.wakeWorker();
                            }
                        }
                        finally {
                            this.navigate(264);
                        }
                        if (!cancelled) {
                            this.showNotice(Strings.getString(22));
                        }
                        break;
                    }
                    case 521: {
                        this.shutdown();
                        break;
                    }
                    case 528:
                    case 1036:
                    case 1038: {
                        // Releases the worker blocked in loadApp, runSetup or runPasswordLoop,
                        // which then reads the field itself.
                        this.signal();
                        break;
                    }
                    case 530: {
                        try {
                            this.currentEntry.copyFrom(this.pendingOp);
                            this.settings.templateStore.saveTemplate(this.currentEntry);
                        }
                        finally {
                            this.navigate(513);
                        }
                        break;
                    }
                    case 1025: {
                        final String value = ((NumberField)this.menuView.itemAt(0)).getValue();
                        // The poll interval must be 1 to 999 and is saved right away, even if the
                        // password confirmation later fails.
                        final int pollInterval = (int)((NumberField)this.menuView.itemAt(1)).readLong(true, 1L, 999L);
                        this.settings.setPollInterval(pollInterval);
                        // An empty entry clears the password; any other value must be retyped on
                        // 1037 before it is stored.
                        if (null == value || "".equals(value)) {
                            this.saveAndRefresh(value);
                            break;
                        }
                        this.pendingName = value;
                        this.navigateTo(1037, 261);
                        break;
                    }
                    case 1026: {
                        final String value2 = ((NumberField)this.menuView.itemAt(0)).getValue();
                        // During setup an empty entry lets runPasswordLoop read it at once; a
                        // nonempty one needs the confirmation screen 1036 first.
                        if (null == value2 || "".equals(value2)) {
                            this.signal();
                            break;
                        }
                        this.pendingName = value2;
                        this.navigate(1036);
                        break;
                    }
                    case 1027: {
                        final int maxConnections = (int)((NumberField)this.menuView.itemAt(0)).readLong(true, 5L, 999L);
                        final int retryCount = (int)((NumberField)this.menuView.itemAt(1)).readLong(true, 1L, 99L);
                        this.settings.setLimits(maxConnections, retryCount);
                        this.refreshScreen();
                        break;
                    }
                    case 1029:
                    case 1034: {
                        try {
                            // Progress is shown while the template is written, and the finally
                            // leaves the form even when saving throws.
                            this.navigate(527);
                            this.settings.templateStore.addTemplate(((NumberField)this.menuView.itemAt(1)).getValue(), this.pendingOp);
                        }
                        finally {
                            this.refreshScreen();
                        }
                        break;
                    }
                    case 1031: {
                        // Acts as a toggle: a picked record is cleared, otherwise the directory
                        // opens without its header and useCurrent makes the next 1031 build adopt
                        // the chosen record.
                        if (this.pickedRecord != null) {
                            ((TextLabel)this.menuView.itemAt(3)).setText(Strings.getString(256));
                            this.useCurrent = false;
                            this.pickedRecord = null;
                            break;
                        }
                        this.navigate(262);
                        this.settings.directory.setHasHeader(false);
                        this.useCurrent = true;
                        break;
                    }
                    case 1033: {
                        this.saveLogin();
                        break;
                    }
                    case 1037: {
                        final String value3 = ((NumberField)this.menuView.itemAt(0)).getValue();
                        // A mismatch shows an error whose return target is 1025, so the user
                        // enters both values again.
                        if (value3.equals(this.pendingName)) {
                            this.saveAndRefresh(value3);
                            break;
                        }
                        this.showDialog(Strings.getString(4), Strings.getString(9), 1025);
                        break;
                    }
                    case 1039: {
                        final NumberField numberField = (NumberField)this.menuView.itemAt(0);
                        // A correct password after the idle lock reopens the directory in payment
                        // mode.
                        if (this.settings.checkPassword(numberField.getValue())) {
                            this.navigateTo(262, 49);
                            break;
                        }
                        this.showNotice(Strings.getString(4));
                        break;
                    }
                    case 1045: {
                        final long scaled = FixedDecimal.parseScaled(((NumberField)this.menuView.findItem(Strings.getString(112))).getValue(), 2);
                        final long scaled2 = FixedDecimal.parseScaled(((NumberField)this.menuView.findItem(Strings.getString(113))).getValue(), 2);
                        final long scaled3 = FixedDecimal.parseScaled(((NumberField)this.menuView.findItem(Strings.getString(114))).getValue(), 2);
                        final long scaled4 = FixedDecimal.parseScaled(((NumberField)this.menuView.findItem(Strings.getString(115))).getValue(), 2);
                        // Values are parsed with two decimals and each pair must be ordered and
                        // non-negative; when both are nonzero, bound 1 must lie inside bound 2.
                        // For example 1.00–50.00 within 0.50–100.00 passes, but a first lower
                        // bound of 0.40 against 0.50 is rejected.
                        if (scaled > scaled2 || scaled < 0L || scaled3 > scaled4 || scaled3 < 0L || (scaled != 0L && scaled3 != 0L && scaled < scaled3) || (scaled2 != 0L && scaled4 != 0L && scaled2 > scaled4)) {
                            this.showNotice(Strings.getString(110));
                            break;
                        }
                        this.settings.setThresholds(scaled, scaled2, scaled3, scaled4);
                        this.refreshScreen();
                        break;
                    }
                    case 1046: {
                        // The time zone is stored in upper case; an empty value gives a notice and
                        // nothing is saved.
                        final String upperCase = ((NumberField)this.menuView.findItem(Strings.getString(171))).getValue().toUpperCase();
                        if (!TextUtils.isNotEmpty(upperCase)) {
                            this.showNotice(Strings.getString(172));
                        }
                        else {
                            this.settings.setTimeZone(upperCase);
                            this.refreshScreen();
                        }
                        // The checkbox is saved only when it holds the focus, and a failed save is
                        // reported without leaving the screen.
                        if (1 == this.menuView.selected) {
                            JtermitSettings.extendedOption = ((CheckBoxItem)this.menuView.itemAt(1)).isChecked();
                            try {
                                JtermitSettings.getInstance().saveOptions();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                this.showNotice(new NetworkException("saveOptions", ex).getMessage());
                                break;
                            }
                            this.showNextScreen();
                            break;
                        }
                        break;
                    }
                    case 1047: {
                        if (this.validatePayment()) {
                            this.navigate(513);
                            break;
                        }
                        break;
                    }
                    case 1049: {
                        if (0 == this.menuView.selected) {
                            // Shows messageView through setMenu, bypassing navigateTo and the back
                            // stack, then waits on the calling thread in 100 ms steps until the
                            // checker stops running.
                            this.jadChecker.startCheck();
                            this.messageView.setText(Strings.getString(308));
                            this.screen.setMenu(this.messageView);
                            while (this.jadChecker.running) {
                                try {
                                    Thread.sleep(100L);
                                }
                                catch (Exception ex2) {}
                            }
                            if (!this.jadChecker.updateAvailable) {
                                this.showNotice(Strings.getString(309), 261);
                                break;
                            }
                            this.navigate(1050);
                            break;
                        }
                        break;
                    }
                    case 1050: {
                        final MIDlet midlet = JTermit.instance;
                        // Requests the platform to open the update page and then destroys the
                        // application.
                        final JadVersionChecker checker = this.jadChecker;
                        midlet.platformRequest("http://wap.terminal.example");
                        JTermit.instance.destroyApp(true);
                        break;
                    }
                    default: {
                        // Screens with no select action simply go back.
                        this.refreshScreen();
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Rows of caption lists are recognised by comparing their title with localized strings, so the
     * caption decides the action; directory, template and history lists use the index instead.
     */
    private void handleSelection(final int n) {
        int selectedIndex = this.listView.getSelectedIndex();
        final ThemeProvider selectedItem = this.listView.getSelectedItem();
        String s = null;
        if (selectedItem != null) {
            s = selectedItem.getTitle();
        }
        switch (n) {
            case 257: {
                if (Strings.getString(149).equals(s)) {
                    this.navigate(264);
                    break;
                }
                if (Strings.getString(135).equals(s)) {
                    this.navigate(48);
                    break;
                }
                if (Strings.getString(288).equals(s)) {
                    this.navigate(1048);
                    break;
                }
                if (Strings.getString(136).equals(s)) {
                    this.navigate(519);
                    break;
                }
                break;
            }
            case 258: {
                if (Strings.getString(145).equals(s)) {
                    this.showAbout();
                    break;
                }
                if (Strings.getString(146).equals(s)) {
                    this.showDeviceInfo();
                    break;
                }
                if (Strings.getString(147).equals(s)) {
                    this.showSystemInfo();
                    break;
                }
                if (Strings.getString(148).equals(s)) {
                    this.showInfoText(this.context.toText());
                    break;
                }
                if (Strings.getString(149).equals(s)) {
                    this.showInfoText(Strings.getString(67));
                    break;
                }
                if (Strings.getString(150).equals(s)) {
                    this.showInfoText(Strings.getString(68));
                    break;
                }
                if (Strings.getString(151).equals(s)) {
                    this.showInfoText(Strings.getString(69));
                    break;
                }
                if (Strings.getString(280).equals(s)) {
                    this.showInfoText(Strings.getString(279));
                    break;
                }
                break;
            }
            case 260: {
                // Turns the chosen template into pendingOp and shows its summary; a template whose
                // record is missing gives a notice.
                this.loadRecord(selectedIndex);
                if (this.currentRecord == null) {
                    this.showNotice(Strings.getString(108));
                    break;
                }
                this.pendingOp = new ImageTable(this.currentRecord, this.currentEntry);
                this.navigate(513);
                break;
            }
            case 261: {
                if (Strings.fromLabel.equals(s)) {
                    this.navigate(521);
                }
                else if (Strings.toLabel.equals(s)) {
                    this.navigate(1025);
                }
                else if (Strings.rateLabel.equals(s)) {
                    this.navigate(1045);
                }
                else if (Strings.dateLabel.equals(s) || Strings.totalLabel.equals(s)) {
                    // Flips the online state: on, it sets the context progress value and wakes the
                    // worker; off, it sets the other value and closes the client.
                    this.darkMode = !this.darkMode;
                    if (this.darkMode) {
                        this.context.setProgress(10092441);
                        this.wakeWorker();
                    }
                    else {
                        this.context.setProgress(10066329);
                        if (null != this.client) {
                            this.client.close();
                        }
                    }
                    this.navigate(261);
                }
                else if (Strings.amountLabel.equals(s) || Strings.feeLabel.equals(s)) {
                    // Flips the stored hold-connect setting; turning it off closes the socket at
                    // once.
                    this.settings.setHoldConnect(!JtermitSettings.holdConnect);
                    if (!JtermitSettings.holdConnect) {
                        this.client.closeSocket();
                    }
                    this.navigate(261);
                }
                else if (Strings.countLabel.equals(s)) {
                    this.navigate(1027);
                }
                else if (Strings.typeLabel.equals(s)) {
                    this.navigate(263);
                }
                else if (Strings.idLabel.equals(s)) {
                    // Asks the worker to fetch updates and tells the user the request is queued.
                    this.updatesPending = true;
                    this.wakeWorker();
                    this.showNotice(Strings.getString(15));
                }
                else if (Strings.nameLabel.equals(s)) {
                    this.navigate(1046);
                }
                else if (Strings.valueLabel.equals(s)) {
                    this.navigateTo(1049, 0);
                }
                // Re-applies the selection on the rebuilt settings list so the cursor stays on the
                // same row.
                if (this.currentScreen == 261) {
                    this.listView.setSelectedIndex(this.listView.getSelectedIndex());
                }
                break;
            }
            case 262: {
                // With the header row shown, row 0 opens the template list and every other index
                // shifts down by one, so row 3 selects directory item 2.
                if (this.settings.directory.isHeaderShown()) {
                    if (selectedIndex == 0) {
                        this.navigate(260);
                        return;
                    }
                    --selectedIndex;
                }
                if (this.settings.directory.getCount() > 0) {
                    this.currentEntry = null;
                    this.currentRecord = this.settings.directory.itemAt(selectedIndex);
                    if (this.currentRecord != null) {
                        // The directory's mode says why it was opened (49 payment, 50 new
                        // template) and is passed to openPaymentForm; in payment mode the cached
                        // messages for the record are shown first, otherwise refreshScreen follows
                        // the mode to the form.
                        this.openPaymentForm(true, this.screen.currentMenu.getMode());
                        if (this.screen.currentMenu.getMode() == 49) {
                            final Vector messages = MessageCache.getInstance().getMessagesFor(this.currentRecord.getId());
                            this.showPayments(messages);
                            break;
                        }
                        this.refreshScreen();
                        break;
                    }
                    else {
                        this.showNotice(Strings.getString(25));
                        break;
                    }
                }
                break;
            }
            case 263: {
                // Rows of the editable directory do nothing on select; records are removed with
                // command 32.
                break;
            }
            case 264: {
                // History indexes count back from the newest operation, matching the list order.
                this.pendingOp = this.store.getOperationFromEnd(selectedIndex);
                if (this.pendingOp != null) {
                    this.navigate(514);
                    break;
                }
                this.showNotice(Strings.getString(24));
                break;
            }
            case 265: {
                // Either opens the directory in template mode 50 without the header row, or the
                // template list in edit mode 51.
                if (Strings.getString(129).equals(s)) {
                    this.navigateTo(262, 50);
                    this.listView.leftAction = DeviceInfo.cmdSelect;
                    this.settings.directory.setHasHeader(false);
                    break;
                }
                if (Strings.getString(130).equals(s)) {
                    this.navigateTo(267, 51);
                    break;
                }
                break;
            }
            case 267: {
                // Editing a template refills the form from it; the form's commands are then set to
                // select, nothing and back.
                this.loadRecord(selectedIndex);
                if (this.currentRecord != null) {
                    this.pendingOp = new ImageTable(this.currentRecord, this.currentEntry);
                    this.openPaymentForm(false, this.screen.currentMenu.getMode());
                    this.paymentForm.setActions(DeviceInfo.cmdSelect, Status.EMPTY, DeviceInfo.cmdBack);
                    this.refreshScreen();
                    break;
                }
                break;
            }
            case 270: {
                // Main menu rows map one to one onto screens; the pay row clears the directory row
                // shown earlier by using the payment mode.
                if (Strings.okLabel.equals(s)) {
                    this.navigateTo(262, 49);
                    break;
                }
                if (Strings.cancelLabel.equals(s)) {
                    this.currentRecord = this.settings.directory.headerItem;
                    this.openPaymentForm(true, 1047);
                    this.navigate(1047);
                    break;
                }
                if (Strings.backLabel.equals(s)) {
                    this.navigate(257);
                    break;
                }
                if (Strings.exitLabel.equals(s)) {
                    this.currentRecord = null;
                    this.navigate(1031);
                    break;
                }
                if (Strings.helpLabel.equals(s)) {
                    this.navigate(265);
                    break;
                }
                if (Strings.searchLabel.equals(s)) {
                    this.navigate(261);
                    break;
                }
                if (Strings.nextLabel.equals(s)) {
                    this.navigate(533);
                    break;
                }
                if (Strings.saveLabel.equals(s)) {
                    this.navigate(258);
                    break;
                }
                if (Strings.prevLabel.equals(s)) {
                    this.navigate(523);
                    break;
                }
                break;
            }
            case 272: {
                ((NumberField)this.menuView.itemAt(1)).setValue(String.valueOf(selectedItem.getId()));
                this.showNextScreen();
                break;
            }
            default: {
                this.refreshScreen();
                break;
            }
        }
    }
    
    /**
     * On success pendingOp is replaced by a new operation built from the form's item, field values
     * and amount; on failure it is left as it was.
     */
    private boolean validatePayment() {
        final boolean validate = this.paymentForm.validate();
        if (validate) {
            this.pendingOp = new ImageTable(this.paymentForm.item, this.paymentForm.getFieldValues(), this.paymentForm.getAmount());
        }
        return validate;
    }
    
    /**
     * Shows progress, stamps the start time and lets the worker send the operation on its next
     * pass.
     */
    private void submitPayment() {
        this.navigate(527);
        this.pendingOp.startDate = Timestamp.now();
        this.paymentPending = true;
        this.wakeWorker();
    }
    
    /**
     * Returns 0 instead of throwing when the stack is empty; callers treat 0 as no screen.
     */
    private int popNav() {
        if (!this.navStack.empty()) {
            return (int)this.navStack.pop();
        }
        return 0;
    }
    
    /**
     * A template whose createdAt is -1 belongs to the header record; any other value is looked up
     * as a directory id and may yield null. A missing template leaves currentRecord unchanged.
     */
    private void loadRecord(final int n) {
        this.currentEntry = this.settings.templateStore.getTemplate(n);
        if (this.currentEntry != null) {
            if (this.currentEntry.createdAt == -1L) {
                this.currentRecord = this.settings.directory.headerItem;
            }
            else {
                this.currentRecord = this.settings.directory.findById(this.currentEntry.createdAt);
            }
        }
    }
    
    private void saveLogin() throws ValidationException {
        // Point id must be 1 to Integer.MAX_VALUE, login and password 1 to 20 characters; only the
        // hex text of the Md5 digest of the password is stored.
        final int pointId = (int)((NumberField)this.menuView.itemAt(2)).readLong(true, 1L, 2147483647L);
        final String value2 = ((NumberField)this.menuView.itemAt(3)).readText(true, 1, 20);
        final String value3 = ((NumberField)this.menuView.itemAt(4)).readText(true, 1, 20);
        this.settings.setLoginSettings(Integer.toString(pointId), value2, TextUtils.toHex(Md5.digestEncoded(value3, "UTF-8")));
        this.refreshScreen();
        // Releases runSetup, which waits for this submit before sending the key.
        this.signal();
    }
    
    private void removeSelected() {
        final int selectedIndex = this.listView.getSelectedIndex();
        // For example with three templates and the last one selected (index 2), dropping it leaves
        // two, so the selection moves to index 1.
        if (this.listView.model.getCount() > 0 && selectedIndex < this.listView.model.getCount()) {
            this.settings.templateStore.dropTemplate(selectedIndex);
            if (selectedIndex >= this.listView.model.getCount()) {
                this.listView.setSelectedIndex(this.listView.model.getCount() - 1);
            }
            this.screen.refresh();
            this.navigateTo(267, 51);
        }
    }
    
    /**
     * Checks the amount against the first bound pair; an upper bound of 0 disables the check. With
     * bounds 100 and 5000, 50 is rejected and 100 accepted.
     */
    private boolean isInDateRange(final long n) {
        final long upperBound1;
        final long lowerBound1 = this.settings.getLowerBound1();
        return (upperBound1 = this.settings.getUpperBound1()) == 0L || (n >= lowerBound1 && n <= upperBound1);
    }
    
    /**
     * Worker entry: builds the shared text views, waits for the boot thread, loads settings and
     * keys, chooses the first screen and then runs the request loop until running is cleared.
     */
    public void run() {
        this.statusView = this.newTextForm(null, Status.EMPTY, new Status(5, Strings.getString(202)));
        this.messageView = this.newTextForm(null, Status.EMPTY, Status.EMPTY);
        this.entriesView = this.newTextForm(null, DeviceInfo.cmdSelect, DeviceInfo.cmdOk);
        this.fieldsView = this.newTextForm(null, DeviceInfo.cmdSelect, DeviceInfo.cmdOk);
        (this.logView = this.newTextForm(null, DeviceInfo.cmdSelect, new Status(15, Strings.getString(209)))).setTitle(Strings.getString(292));
        if (!this.running) {
            return;
        }
        if (this.bootThread != null) {
            // Interrupts are ignored and the join repeats until the boot thread has ended.
            while (this.bootThread.isAlive()) {
                try {
                    this.bootThread.join();
                }
                catch (InterruptedException ex) {}
            }
        }
        this.bootThread = null;
        BigNumber.running = true;
        // A full store gives a notice, any other failure a dialog whose return target is exit
        // screen 523; in every case the progress indicator is stopped and the worker ends.
        try {
            this.loadApp();
        }
        catch (RecordStoreFullException ex4) {
            if (this.running) {
                this.showNotice(Strings.getString(70));
            }
            return;
        }
        catch (AppException ex2) {
            if (this.running) {
                this.showDialog(Strings.getString(10), Strings.getString(26) + ex2.formatMessage(), 523);
            }
            return;
        }
        catch (Exception ex3) {
            if (this.running) {
                this.showDialog(Strings.getString(10), Strings.getString(26) + new NetworkException("loadApplication", ex3).formatMessage(), 523);
            }
            return;
        }
        finally {
            this.releaseProgress();
        }
        if (!this.running) {
            return;
        }
        // Without defaults created the directory opens, and the entry it pushed is swapped for 270
        // so back leads to the main menu.
        if (JtermitSettings.defaultsCreated) {
            this.navigate(270);
            if (!JtermitSettings.isTimeZoneFound()) {
                this.showNotice(Strings.getString(173), 1046);
            }
        }
        else {
            this.navigateTo(262, 49);
            this.popNav();
            this.navStack.push(new Integer(270));
        }
        // The startup label is no longer needed; screen 1032 builds a new one if it is shown
        // again.
        this.startupLabel = null;
        this.runLoop();
    }
    
    private void releaseProgress() {
        if (this.progressView != null) {
            this.progressView.stopAnimation();
            this.progressView = null;
        }
    }
    
    /**
     * Loads strings, settings and codes, then either unlocks the stored key, decodes it, or runs
     * first-time setup, and finally creates the operation store that runLoop depends on.
     */
    private void loadApp() throws RecordStoreFullException {
        try {
            DeviceInfo.errorNames = new String[] { Strings.getString(186), Strings.getString(187), Strings.getString(188), Strings.getString(189), Strings.getString(184) };
            DeviceInfo.errorSuffix = Strings.getString(190);
            this.startupLabel.setText(Strings.getString(1));
            this.settings = JtermitSettings.getInstance();
            // Failure to load stored codes makes runLoop perform a key exchange once it is
            // offline-safe to do so.
            this.keyExchangeNeeded = !JtermitSettings.loadCodes();
            this.startupLabel.setText(Strings.getString(2));
            this.client = new NetworkClient(this.settings, this.context, JtermitSettings.appVersion);
            if (this.settings.isAutoConnect()) {
                if (this.settings.hasPassword()) {
                    this.clearResponse();
                    this.startupLabel.setText(Strings.getString(3));
                    this.navigate(1038);
                    // Unlock loop: each pass waits for the prompt to signal, then checks the
                    // entered value; a wrong or unreadable value shows a notice and waits again.
                    while (this.running) {
                        this.waitForResponse();
                        try {
                            final String value = ((NumberField)this.menuView.itemAt(0)).readValue(true);
                            if (!this.settings.unlockKey(value)) {
                                throw new ValidationException(Strings.getString(4));
                            }
                        }
                        catch (ValidationException ex) {
                            this.showNotice(ex.getMessage());
                            continue;
                        }
                        catch (Exception ex2) {
                            this.showNotice(Strings.getString(5) + ex2.toString());
                            continue;
                        }
                        finally {
                            // Clearing in finally makes the next wait block until a new submit,
                            // including after continue.
                            this.clearResponse();
                        }
                        break;
                    }
                    if (!this.running) {
                        return;
                    }
                    this.navigate(1032);
                }
                else {
                    this.settings.decodeKeyPair();
                }
            }
            else {
                this.settings.decodeKeyPair();
                this.runSetup();
            }
            if (!this.running) {
                return;
            }
            this.startupLabel.setText(Strings.getString(7));
            // The store is created last, so runLoop and every handler that reads store run only
            // after a successful load.
            this.store = new OperationStore(this, this.context, this.settings.retryCount, this.settings.maxConnections);
            this.startupLabel.setText(Strings.getString(8));
        }
        catch (RecordStoreFullException ex3) {
            throw ex3;
        }
        catch (Exception ex4) {
            // All other failures are wrapped with a fixed context tag for the error dialog in
            // run().
            throw new NetworkException("ru.drametra.handler.Config.new", ex4);
        }
    }
    
    /**
     * First-time setup: waits for the login form to be submitted, creates a key pair if none
     * exists, then repeats sending the key until settings report auto-connect, and finally asks
     * for an optional password.
     */
    private void runSetup() throws InterruptedException {
        this.clearResponse();
        this.navigateTo(1033, 1032);
        this.waitForResponse();
        if (!this.running) {
            return;
        }
        if (this.settings.getKeyPair() == null) {
            this.startupLabel.setText(Strings.getString(194));
            try {
                // Key generation can be interrupted, which ends setup without an error.
                this.settings.setKeyPair(RsaKeyPair.generate(512));
            }
            catch (InterruptedException ex) {
                return;
            }
            catch (Exception ex2) {
                throw new NetworkException("setPrivKey", ex2);
            }
        }
        this.startupLabel.setText(Strings.getString(195));
        // Each failed or unconfirmed attempt shows a dialog that returns to the login form and
        // then waits for the next submit; clearView setting auto-connect is what ends this loop.
        while (this.running) {
            try {
                this.navigate(1032);
                this.client.sendKey(this.settings.getKeyPair());
                connectedOk = true;
                if (this.settings.isAutoConnect()) {
                    break;
                }
                String s = this.context.getLast();
                if (s == null) {
                    s = Strings.getString(196);
                }
                this.showDialog(null, s, 1033);
            }
            catch (CryptoException ex3) {
                final String message = ex3.getMessage();
                String s2;
                if (message == null) {
                    s2 = Strings.getString(195);
                }
                else {
                    s2 = Strings.getString(195) + '\n' + message;
                }
                this.showDialog(null, s2, 1033);
            }
            catch (SecurityException ex4) {
                this.showText(Strings.getString(124));
            }
            catch (AppException ex5) {
                this.showText(ex5.formatMessage());
            }
            finally {
                this.clearResponse();
            }
            this.waitForResponse();
        }
        if (this.running) {
            this.runPasswordLoop();
        }
    }
    
    /**
     * Waits for the password prompt: an empty entry stores no password, a confirmed entry equal to
     * pendingName is stored, and a mismatch shows an error returning to 1026; a null read simply
     * waits again.
     */
    private void runPasswordLoop() {
        this.navigate(1026);
        boolean b = false;
        try {
            while (!b) {
                this.clearResponse();
                this.waitForResponse();
                final String value = ((NumberField)this.menuView.itemAt(0)).readValue(false);
                if (value != null) {
                    if ("".equals(value)) {
                        this.settings.setPassword(value);
                        b = true;
                    }
                    else if (value.equals(this.pendingName)) {
                        this.settings.setPassword(value);
                        b = true;
                    }
                    else {
                        this.showDialog(Strings.getString(4), Strings.getString(9), 1026);
                    }
                }
            }
        }
        catch (Exception ex) {
            this.showNotice(ex.toString());
        }
        finally {
            this.clearResponse();
        }
    }
    
    /**
     * Ignores categories of 5 or more; for the others the flag rises on counts 1, 5, 10 and so on,
     * while counts 2 to 4 stay silent.
     */
    public void countError(final int n) {
        if (n < 5) {
            final int count = ++this.errorCounts[n];
            if (count == 1 || count % 5 == 0) {
                this.errorFlags[n] = true;
            }
        }
    }
    
    /**
     * Reports only the first flagged category per call, in index order, clearing that flag.
     * Categories 0 to 3 include the count, e.g. flag 1 with count 5 gives name 1, "(", string 191,
     * "5", ")", ". " and the suffix; null means nothing to report.
     */
    private String collectMessages() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.errorFlags.length; ++i) {
            if (this.errorFlags[i]) {
                this.errorFlags[i] = false;
                sb.append(DeviceInfo.errorNames[i]);
                if (i < 4) {
                    sb.append('(').append(Strings.getString(191)).append(this.errorCounts[i]).append(')');
                }
                sb.append(". ").append(DeviceInfo.errorSuffix);
                break;
            }
        }
        final String string = sb.toString();
        return (string.length() > 0) ? string : null;
    }
    
    /**
     * Each pass sends all pending work while online, compacts the store, applies the idle lock or
     * error report, then sleeps until woken or the interval ends.
     */
    private void runLoop() {
        this.lastLoopTime = System.currentTimeMillis();
        while (this.running) {
            try {
                this.wakeUp = false;
                if (this.darkMode) {
                    // A client that is not connected and has had no response for 30 minutes is
                    // reconnected.
                    if (!connectedOk && System.currentTimeMillis() - this.client.getLastResponseTime() > 1800000L) {
                        this.client.reconnect();
                    }
                    if (this.keyExchangeNeeded && !connectedOk) {
                        try {
                            // The exchange runs behind the progress screen, which the finally
                            // leaves again even when the exchange throws.
                            this.navigate(527);
                            this.client.keyExchange();
                            if (!this.running) {
                                return;
                            }
                        }
                        finally {
                            if (this.currentScreen == 527) {
                                this.showNextScreen();
                            }
                        }
                    }
                    // Queued operations go out first, before any of the flagged requests.
                    this.refreshPending();
                    if (!this.running) {
                        return;
                    }
                    if (this.paymentPending) {
                        // Each flag is cleared before its call, so a failing request is dropped
                        // rather than retried on every pass.
                        this.paymentPending = false;
                        this.client.sendPayment(this.pendingOp);
                        if (!this.running) {
                            return;
                        }
                    }
                    if (this.updatesPending) {
                        this.updatesPending = false;
                        this.client.fetchUpdates();
                        if (!this.running) {
                            return;
                        }
                    }
                    if (this.logPending) {
                        this.logPending = false;
                        this.client.requestLog();
                        if (!this.running) {
                            return;
                        }
                    }
                    if (this.statusPending) {
                        this.statusPending = false;
                        this.client.fetchStatus();
                        if (!this.running) {
                            return;
                        }
                    }
                    if (this.pollPending) {
                        this.pollPending = false;
                        this.client.pollServer();
                        if (!this.running) {
                            return;
                        }
                    }
                    if (this.queryPending) {
                        this.queryPending = false;
                        this.client.sendQuery(this.fromDate, this.toDate, this.queryText, this.pickedRecord);
                        if (!this.running) {
                            return;
                        }
                    }
                    if (this.sincePending) {
                        this.sincePending = false;
                        this.client.sendSince(MessageCache.getInstance().getTime2());
                        if (!this.running) {
                            return;
                        }
                    }
                    if (this.hasPending) {
                        this.hasPending = false;
                        this.client.fetchPending();
                        if (!this.running) {
                            return;
                        }
                    }
                    if (this.rangePending) {
                        this.rangePending = false;
                        this.client.sendRange(this.rangeStart, this.fromDate, this.toDate);
                        if (!this.running) {
                            return;
                        }
                    }
                    // Once more than 5 minutes have passed since startTime, the log is requested
                    // on every pass until swapItems resets startTime.
                    if (System.currentTimeMillis() - JtermitSettings.startTime > 300000L) {
                        this.client.requestLog();
                    }
                }
                try {
                    // Compaction runs online and offline; failures are only logged.
                    this.store.compact(this.settings.maxConnections);
                }
                catch (Exception ex5) {
                    this.context.log(Strings.getString(31) + ex5.toString());
                }
                if (!this.running) {
                    return;
                }
                final long idleMillis = this.screen.idleMillis();
                // A set password and idle time beyond the poll-interval limit lock the terminal
                // with prompt 1039; otherwise, after 2 s idle, any error summary is shown.
                if (this.settings.hasPassword() && idleMillis > this.settings.pollInterval * '\uea60') {
                    this.navigate(1039);
                }
                else if (idleMillis > 2000L) {
                    final String collectMessages = this.collectMessages();
                    if (TextUtils.isNotEmpty(collectMessages)) {
                        this.showNotice(collectMessages);
                    }
                }
                try {
                    // sleep up to 30 s online (30 min offline) unless woken up
                    long n = 30000L;
                    if (!this.darkMode) {
                        n *= 60L;
                    }
                    // Waits in slices until the deadline or until wakeWorker sets wakeUp;
                    // remaining time is recomputed from the deadline after each slice.
                    final long n2 = System.currentTimeMillis() + n;
                    while (!this.wakeUp && n > 0L) {
                        synchronized (this.lock) {
                            this.lock.wait(1000L);
                        }
                        Thread.sleep(DeviceInfo.loopDelay);
                        n = n2 - System.currentTimeMillis();
                        // While online, each slice checks for pending server work and sends a
                        // batch requested by applyPendingSettings.
                        if (this.darkMode) {
                            this.client.pendingCheck();
                            if (this.batchPending) {
                                this.client.sendBatch();
                                if (!this.running) {
                                    return;
                                }
                                this.batchPending = false;
                            }
                        }
                    }
                }
                catch (InterruptedException ex3) {
                    // An interrupt stops the worker permanently.
                    this.running = false;
                    return;
                }
            }
            catch (OutOfMemoryError outOfMemoryError) {
                // Out of memory: the log text is dropped, memory collected and the dialog given a
                // back command before the notice; the loop then continues.
                this.logView.setText((String)null);
                GcHelper.gcAndWait();
                this.statusView.setRightAction(DeviceInfo.cmdBack);
                this.showNotice(Strings.getString(223));
            }
            catch (Throwable t) {
                // Any other failure shows a dialog returning to exit screen 523, and the loop
                // keeps running.
                this.showDialog(Strings.getString(10), Strings.getString(224), 523);
            }
            System.out.println("***************** offline worker ***********");
        }
    }
    
    /**
     * Resets settings, deletes subscriptions and clears the operation stores, ignoring failures of
     * each step, then destroys the application.
     */
    protected void shutdown() {
        try {
            this.settings.reset();
            this.settings.deleteSubs();
        }
        catch (Exception ex) {}
        try {
            OperationStore.clearStores();
        }
        catch (Exception ex2) {}
        JTermit.instance.destroyApp(true);
    }
    
    /**
     * Stops the canvas, the worker (waking it so it sees running false), the client connection and
     * the list scroll thread, then clears the singleton.
     */
    public void dispose() {
        this.screen.running = false;
        if (this.thread != null) {
            this.running = false;
            BigNumber.running = false;
            try {
                this.wakeWorker();
            }
            catch (Exception ex) {}
        }
        if (this.client != null) {
            try {
                this.client.close();
            }
            catch (Exception ex2) {}
        }
        if (NumberedList.scrollThread != null) {
            NumberedList.threadStarted = false;
            synchronized (NumberedList.lock) {
                NumberedList.lock.notifyAll();
            }
        }
        DeviceInfo.instance = null;
    }
    
    /**
     * Sets wakeUp under the lock so the idle loop ends its wait; it also releases any
     * waitForResponse caller, which then re-checks responded.
     */
    public void wakeWorker() {
        synchronized (this.lock) {
            this.wakeUp = true;
            this.lock.notifyAll();
        }
    }
    
    /**
     * Resets error category 3 and shows the entries; a null table is shown as an empty one.
     */
    public void showGroupE(final Hashtable hashtable) {
        this.errorCounts[3] = 0;
        this.showEntries((hashtable == null) ? new Hashtable() : hashtable);
    }
    
    /**
     * Builds one line per value pair: the record's name, or string 175 with the id when the
     * directory has no such record, next to the payload.
     */
    public void showGroupG(final Hashtable hashtable) {
        final String[] array = new String[hashtable.size()];
        final String[] array2 = new String[hashtable.size()];
        final Enumeration elements = hashtable.elements();
        int n = 0;
        while (elements.hasMoreElements()) {
            final ValuePair valuePair = (ValuePair)elements.nextElement();
            final Record byId = this.settings.directory.findById(valuePair.getId());
            String name;
            if (byId == null) {
                name = Strings.getString(175) + ' ' + valuePair.getId();
            }
            else {
                name = byId.getName();
            }
            array[n] = name;
            array2[n] = (String)valuePair.getPayload();
            ++n;
        }
        this.fieldsView.setLines(array, array2);
        if (this.currentScreen == 1048) {
            this.addNoticeCount(hashtable);
        }
    }
    
    /**
     * Writes seven lines per entry at indexes 7n to 7n+6 (written as 6n+n), so the second entry
     * fills 7 to 13.
     */
    public void showEntries(final Hashtable hashtable) {
        final String[] array = new String[7 * hashtable.size()];
        final String[] array2 = new String[7 * hashtable.size()];
        final Enumeration elements = hashtable.elements();
        int n = 0;
        while (elements.hasMoreElements()) {
            final LedgerEntry ledgerEntry = (LedgerEntry)elements.nextElement();
            array[6 * n + n + 0] = Strings.getString(176);
            array2[6 * n + n + 0] = ledgerEntry.getRef();
            array[6 * n + n + 1] = Strings.getString(175);
            array2[6 * n + n + 1] = ledgerEntry.getSubject();
            array[6 * n + n + 2] = Strings.getString(44);
            if (ledgerEntry.getDate() != null) {
                array2[6 * n + n + 2] = ledgerEntry.getDate().formatDate() + ' ' + ledgerEntry.getDate().formatTime();
            }
            else {
                array2[6 * n + n + 2] = "";
            }
            array[6 * n + n + 3] = Strings.getString(54);
            array2[6 * n + n + 3] = ledgerEntry.getStart().toString();
            array[6 * n + n + 4] = Strings.getString(55);
            array2[6 * n + n + 4] = ledgerEntry.getEnd().toString();
            array[6 * n + n + 5] = Strings.getString(177);
            // Status 0 to 3 map to strings 179 to 182; any other status shows string 183.
            int n2 = 183;
            final int status = ledgerEntry.getStatus();
            if (0 == status) {
                n2 = 179;
            }
            else if (1 == status) {
                n2 = 180;
            }
            else if (2 == status) {
                n2 = 181;
            }
            else if (3 == status) {
                n2 = 182;
            }
            array2[6 * n + n + 5] = Strings.getString(n2);
            array[6 * n + n + 6] = Strings.getString(178);
            array2[6 * n + n + 6] = Strings.getString(178);
            ++n;
        }
        this.entriesView.setLines(array, array2);
        if (this.currentScreen == 1031) {
            this.addNoticeCount(hashtable);
        }
    }
    
    /**
     * Updates the result line at the end of the current query form with the received count and the
     * open-results command 13.
     */
    private void addNoticeCount(final Hashtable hashtable) {
        final TextLabel textLabel = (TextLabel)this.menuView.itemAt(this.menuView.itemCount() - 1);
        textLabel.setText(Strings.getString(174) + ": " + hashtable.size());
        textLabel.setStyle(new Status(13, Strings.getString(207)));
        this.menuView.invalidate();
    }
    
    /**
     * Stores the table and applies it at once.
     */
    public void showGroupA(final Hashtable pendingRecords) {
        this.pendingRecords = pendingRecords;
        this.applyPendingSettings();
    }
    
    /**
     * Stored until the matching showGroupC table has also arrived; either may come first.
     */
    public void showGroupB(final Hashtable pendingKeys) {
        this.pendingKeys = pendingKeys;
        this.applyPendingMerge();
    }
    
    /**
     * Stored until the matching showGroupB table has also arrived.
     */
    public void showGroupC(final Hashtable pendingValues) {
        this.pendingValues = pendingValues;
        this.applyPendingMerge();
    }
    
    /**
     * Loads the directory behind the progress screen; on failure it opens the settings list and
     * counts a category 4 error. Either way any half-received merge tables are dropped and a batch
     * send is queued.
     */
    private void applyPendingSettings() {
        if (this.pendingRecords != null) {
            try {
                this.navigate(527);
                this.settings.directory.loadItems(this.pendingRecords);
                this.settings.saveDir();
            }
            catch (Exception ex) {
                this.navigate(261);
                this.context.log(Strings.getString(28) + ": " + ex.toString());
                this.countError(4);
            }
            this.pendingRecords = null;
            this.pendingKeys = null;
            this.pendingValues = null;
            this.batchPending = true;
            this.wakeWorker();
        }
    }
    
    /**
     * Runs only once both tables are present, merges them into the directory, saves it and opens
     * the directory in payment mode.
     */
    private void applyPendingMerge() {
        if (this.pendingKeys != null && this.pendingValues != null) {
            try {
                this.settings.directory.applyState(this.pendingKeys, this.pendingValues);
                this.settings.saveDir();
                this.navigateTo(262, 49);
            }
            catch (Exception ex) {
                this.navigate(261);
                this.context.log(Strings.getString(28) + ": " + ex.toString());
                this.countError(4);
            }
            this.pendingKeys = null;
            this.pendingValues = null;
        }
    }
    
    /**
     * Sets sincePending even when no messages are cached, so the worker asks for newer ones either
     * way.
     */
    private void showPayments(final Vector vector) {
        this.sincePending = true;
        if (vector == null) {
            this.refreshScreen();
            return;
        }
        final StringBuffer sb = new StringBuffer();
        final Enumeration elements = vector.elements();
        while (elements.hasMoreElements()) {
            final Message logMessage = (Message)elements.nextElement();
            // Messages whose user id equals the record id get heading 300, all others heading 301.
            if (logMessage.getUserId() == this.currentRecord.getId()) {
                sb.append(Strings.getString(300));
            }
            else {
                sb.append(Strings.getString(301));
            }
            sb.append('\n');
            sb.append(logMessage.getStartTime().formatDateTime());
            sb.append(':').append(' ');
            sb.append(logMessage.getBody());
            sb.append('\n');
        }
        this.showDialog(null, sb.toString(), this.screen.currentMenu.getMode());
    }
    
    /**
     * A positive count makes the worker fetch the pending items on its next pass.
     */
    public void setCount(final int n) {
        this.hasPending = (n > 0);
    }
    
    public void showTimed(final long n, final Hashtable hashtable) {
        MessageCache.getInstance().addMessages(hashtable, n);
    }
    
    /**
     * Resets the start time used by runLoop and fillFilter and, when an amount arrives, clears
     * error category 2 and refreshes the status screen if it is shown.
     */
    public void swapItems(final FixedDecimal amount, final FixedDecimal fee) {
        JtermitSettings.startTime = System.currentTimeMillis();
        this.amount = amount;
        this.fee = fee;
        if (this.amount != null) {
            this.errorCounts[2] = 0;
            this.lastUpdate = Timestamp.now();
            if (this.currentScreen == 519) {
                this.navigate(519);
            }
        }
        this.screen.refresh();
    }
    
    /** The idle lock is due: a password is set and no key for pollInterval minutes. */
    public boolean isExpired() {
        return this.settings != null && this.settings.hasPassword() && this.screen.idleMillis() > this.settings.pollInterval * 60000L;
    }
    
    public String getAmountText() {
        return (null != this.amount) ? this.amount.toString() : null;
    }
    
    /**
     * Sends queued operations only when the store holds any; failures are logged and counted in
     * category 0.
     */
    private void refreshPending() {
        try {
            if (this.store.getCount() == 0) {
                return;
            }
            this.client.sendPayments(this.store);
        }
        catch (Exception ex) {
            this.context.log(Strings.getString(27) + ex.toString());
            this.countError(0);
        }
    }
    
    /**
     * Event 4 also adds a copy of the operation to the store; kind 2 shows a notice naming the
     * record and first field. The state is then saved, error category 0 reset and the history list
     * refreshed if shown.
     */
    public void handleEvent(final ImageTable imageTable, final byte b) {
        try {
            if (b == 4) {
                this.copyAndAdd(imageTable);
            }
            else if (imageTable.getKind() == 2) {
                final Record byId = this.settings.directory.findById(imageTable.providerId);
                final String name = (byId == null) ? String.valueOf(imageTable.providerId) : byId.getName();
                this.showNotice(Strings.getString(175) + ' ' + name + '\n' + Strings.getString(176) + ' ' + imageTable.fieldValues[0] + '\n' + Strings.getString(21));
            }
            this.store.setOperationState(imageTable, b);
        }
        catch (NetworkException ex) {
            this.context.log(Strings.getString(27) + ex.getMessage());
        }
        catch (RecordStoreFullException ex2) {
            this.context.log(Strings.getString(27) + ex2.getMessage());
        }
        this.errorCounts[0] = 0;
        if (this.currentScreen == 264) {
            this.listView.reselect();
        }
    }
    
    /**
     * A reply for another operation than pendingOp only gives a notice; results 1 and 3 reopen the
     * summary and append every field whose name contains "disp" with the value from the reply and
     * its hint; any other result shows the error text.
     */
    public void handleTargetEvent(final ImageTable imageTable, final int n, final Hashtable hashtable) {
        try {
            if (this.pendingOp.getId() != imageTable.getId()) {
                this.showNotice(Strings.getString(296));
            }
            else if (n == 3 || n == 1) {
                this.navigate(513);
                if (this.currentScreen == 513) {
                    final WrappedTextView wrappedTextView = (WrappedTextView)this.screen.currentMenu;
                    wrappedTextView.wrapLines();
                    if (hashtable.size() > 0) {
                        final Record byId = this.settings.directory.findById(imageTable.providerId);
                        if (byId != null && byId.getSegments() != null) {
                            for (int i = 0; i < byId.getSegments().length; ++i) {
                                final ChoiceSet choiceSet = byId.getSegments()[i];
                                if (choiceSet.getItems() != null) {
                                    for (int j = 0; j < choiceSet.getItems().length; ++j) {
                                        final FormField formField = choiceSet.getItems()[j];
                                        if (TextUtils.isNotEmpty(formField.getName()) && formField.getName().indexOf("disp") != -1) {
                                            wrappedTextView.lines.addElement(formField.getTitle());
                                            wrappedTextView.labels.addElement(hashtable.get(formField.getName()));
                                            if (TextUtils.isNotEmpty(formField.getHint())) {
                                                wrappedTextView.lines.addElement(formField.getHint());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    wrappedTextView.wrapLines();
                }
            }
            else {
                this.showNotice(Strings.getString(297) + '\n' + Strings.getOverride(imageTable.errorCode));
            }
        }
        catch (Exception ex) {
            this.context.log(Strings.getString(298) + ex.toString());
            this.countError(4);
        }
    }
    
    /**
     * The copy is tied to the footer record and remembers the original provider id in syncId.
     */
    private void copyAndAdd(final ImageTable imageTable) throws RecordStoreFullException {
        final ImageTable imageTable2 = new ImageTable(this.settings.directory.footerItem, imageTable.fieldValues, imageTable.getFromAmount());
        imageTable2.syncId = imageTable.providerId;
        this.store.addOperation(imageTable2);
    }
    
    /**
     * Stored codes mean no key exchange is needed on later passes; save failures are logged and
     * counted.
     */
    public void showGroupH(final Hashtable table) {
        try {
            JtermitSettings.saveCodes(table);
            this.keyExchangeNeeded = false;
        }
        catch (Exception ex) {
            this.context.log(Strings.getString(240) + ex.toString());
            this.countError(4);
        }
    }
    
    /**
     * Drops a cached subscription list so screen 272 is rebuilt from the saved table.
     */
    public void showGroupF(final Hashtable table) {
        try {
            this.settings.saveSubs(table);
            if (this.listView != null && ((Widget)this.listView).focusIndex == 272) {
                this.listView = null;
            }
            this.navigate(272);
        }
        catch (Exception ex) {
            this.context.log(Strings.getString(278) + ex.toString());
            this.countError(4);
        }
    }
    
    public void showGroupI(final Hashtable table) {
        this.settings.directory.reorder(table);
        this.settings.saveDir();
    }
    
    /**
     * Sorts the entries with DescendingComparator and joins them with their time stamps,
     * separators and plain text; an open status dialog is closed afterwards.
     */
    public void showGroupD(final Hashtable table) {
        final RichText[] array = new RichText[table.size()];
        final Enumeration keys = table.keys();
        int n = 0;
        while (keys.hasMoreElements()) {
            final RichText richText = (RichText)table.get(keys.nextElement());
            array[n++] = richText;
        }
        StreamUtil.sort(array, array.length, new DescendingComparator(this));
        final StringBuffer sb = new StringBuffer(array.length * 500);
        for (int i = 0; i < array.length; ++i) {
            final RichText richText = array[i];
            sb.append(richText.getToken().formatDateTime()).append("  ").append(richText.getText());
            final String plainText = richText.getPlainText();
            if (TextUtils.isNotEmpty(plainText)) {
                sb.append("\n---------------\n");
                sb.append(plainText);
            }
            sb.append("\n\u00a0\n");
        }
        this.logView.setText(sb.toString());
        if (this.currentScreen == 522) {
            this.showNextScreen();
        }
    }
    
    /**
     * Marks setup as done, which ends the key-sending loop in runSetup.
     */
    public void clearView() {
        this.settings.setAutoConnect(true);
    }
    
    /**
     * Maps the command code to a message string (codes 0 to 3 and 5 have their own, others 184),
     * logs and shows it, and counts codes below 5 as errors.
     */
    public void showMessage(final String s, final int n) {
        final int commandCode = NetworkClient.commandCode(s);
        int n2 = 184;
        if (commandCode == 2) {
            n2 = 29;
            if (this.filterView != null) this.filterView.setText(Strings.getString(29));
            this.screen.refresh();
        }
        else if (commandCode == 3) {
            n2 = 30;
        }
        else if (commandCode == 1) {
            n2 = 28;
        }
        else if (commandCode == 0) {
            n2 = 32;
        }
        else if (commandCode == 5) {
            n2 = 196;
        }
        this.context.log(Strings.getString(n2) + ' ' + Strings.getOverride(n));
        if (commandCode < 5) {
            this.countError(commandCode);
        }
        this.showNotice(Strings.getString(n2) + ' ' + Strings.getOverride(n));
    }
    
    /**
     * Shows and logs the error text for code n; the error is counted only when auto-connect is
     * set.
     */
    public void setProgress(final int n) {
        final String errorText = Strings.getOverride(n);
        if (this.settings.isAutoConnect()) {
            this.countError(4);
        }
        final String s = Strings.getString(184) + ": " + errorText;
        this.context.log(s);
        this.showNotice(s);
    }
    
    /**
     * Logs without showing anything and counts the error under the command code.
     */
    public void showError(final String s, final int n) {
        final int commandCode = NetworkClient.commandCode(s);
        int n2 = 184;
        if (commandCode == 1) {
            n2 = 28;
        }
        this.context.log(Strings.getString(185) + ": " + Strings.getString(n2) + ": " + n);
        this.countError(commandCode);
    }
    
    // true between the last Sunday of March and the last Sunday of October
    public static boolean isDaylightSaving() {
        final Calendar instance = Calendar.getInstance();
        // Calendar fields 2, 11, 12 and 13 are MONTH, HOUR_OF_DAY, MINUTE and SECOND, so this is
        // March at 02:00:00 of the current year; milliseconds are not reset.
        instance.set(2, 2);
        instance.set(11, 2);
        instance.set(12, 0);
        instance.set(13, 0);
        // Sets DAY_OF_MONTH (field 5) from 31 down to 25 and stops at the first Sunday
        // (DAY_OF_WEEK, field 7, equals 1), which is the last Sunday of the month.
        for (int i = 31; i > 24; --i) {
            instance.set(5, i);
            if (1 == instance.get(7)) {
                break;
            }
        }
        final Calendar instance2 = Calendar.getInstance();
        // October (month 9) at 03:00:00, using the same last-Sunday search.
        instance2.set(2, 9);
        instance2.set(11, 3);
        instance2.set(12, 0);
        instance2.set(13, 0);
        for (int j = 31; j > 24; --j) {
            instance2.set(5, j);
            if (1 == instance2.get(7)) {
                break;
            }
        }
        final long time = Calendar.getInstance().getTime().getTime();
        // Both comparisons are strict, so the exact switch instants count as outside the period.
        return instance.getTime().getTime() < time && time < instance2.getTime().getTime();
    }
    
    /**
     * Adds one hour to the stored offset when the extended option is on and daylight saving
     * applies; for example "+3" becomes "+4" and "-1" becomes "+0". A value that does not parse is
     * returned as it stands after any leading plus has been dropped.
     */
    public static String getDialCode() {
        String string = JtermitSettings.timeZone.trim();
        if (JtermitSettings.extendedOption && isDaylightSaving() && null != string && string.length() > 0) {
            try {
                if ('+' == string.charAt(0)) {
                    string = string.substring(1);
                }
                int int1 = Integer.parseInt(string);
                ++int1;
                string = Integer.toString(int1);
                if (int1 >= 0) {
                    string = "+" + string;
                }
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return string;
    }
}
