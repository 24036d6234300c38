/*
 * Drives the terminal's screens. handleCommand maps numeric command ids from the script layer to
 * actions on script variables, the PaymentStore and a RequestQueue that wraps a NetworkRequest.
 * The on* and handle* callbacks turn server replies back into variables and posted script
 * commands. startSession (command 257) must run first, since it builds the connection, queue,
 * flags and store that most commands use. openTemplate loads currentProvider and the commission
 * data read by calcCommission, checkPayment and createPayment. Several reply handlers save their
 * data and enqueue the next request, forming a loading chain.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import mob2.App;

/**
 * Inherits the script-variable helpers, so expandVars is called unqualified. The constructor
 * publishes the object through the static instance field and BaseRequest.logger, so code that
 * reads either field sees the most recently constructed controller.
 */
public class PaymentController extends ScriptUtils {

    /**
     * Command 272 replaces this with a fresh instance and then sets its signer, credentials and
     * traffic base counts again. Code that kept the old reference still sees the old object.
     */
    public NetworkRequest serverConnection;

    /**
     * The shared vector stored under the script variable "news". getOrCreateVector empties it in
     * the constructor, command 274 empties it again, and vector reply 11 appends one row per news
     * item.
     */
    private Vector newsList;
    private PaymentStore paymentStore;
    /**
     * Signing key holder. startSession rebuilds it from the bytes saved under "!rsa", or command
     * 258 creates it fresh when none exists. It signs for serverConnection, and it signs the push
     * request unless slot 2062 is enabled. It stays null until one of those paths runs.
     */
    private Pacer keyHolder;
    private RequestQueue sessionManager;
    /**
     * Set in startSession, and true only on the first launch of a given app version. Command 296
     * consumes it once, and command 305 uses it to send the user to the password settings.
     */
    private boolean needsPasswordSetup = false;
    /**
     * When true, checkThresholdsAndSend creates the payment at once and onPaymentResult jumps to
     * the requisites screen. When false, the confirmation screen opens or the provider pages
     * advance.
     */
    private boolean forceCpr = false;
    /**
     * While true, later calls to sendPaymentRequest return without building another request.
     */
    private boolean requestInProgress = false;

    /**
     * Palette indexed by position. Entries 0 and 1 alternate row backgrounds by row parity, entry
     * 6 is the second colour of every list item, and entry 7 is used for the filter entry.
     * addIconItem adds (state & 3) << 1, so status bits 0-1 select the pair 0-1, 2-3, 4-5 or 6-7.
     */
    public static Component colors[] = new Component[]{
            new Component(16777215, 1),
            new Component(15002865, 1),
            new Component(13430476, 1),
            new Component(14548957, 1),
            new Component(15649996, 1),
            new Component(16768477, 1),
            new Component(6732782, 1),
            new Component(12906239, 1)
    };

    /**
     * Backed by the "*socketonline" setting. When it is disabled, sendCommandOrAlert,
     * createPayment and command 260 send nothing, and command 272 switches the image colour index
     * to 3.
     */
    public SlotSetting onlineFlag;
    /**
     * Backed by "*socketholding". Command 272 passes its state to
     * serverConnection.setSocketEnabled.
     */
    private SlotSetting holdingFlag;
    /**
     * Backed by "*useSocket", with slot 2069 as the default. Decides the transport mode that each
     * NetworkRequest is built with.
     */
    private SlotSetting useSocketFlag;
    /**
     * True when the provider list was built for "newPayment". In that case addPaymentItems adds
     * the template shortcut row and command 262 enforces the history limit.
     */
    private boolean newPaymentFlag = true;
    /**
     * Two strings that transliterate loads lazily. A character at index j of one maps to index j
     * of the other.
     */
    private static String[] langTables;
    /**
     * Set by openTemplate. Commands 266, 269, 297, 298 and 303 and the payment builders
     * dereference it, so a provider must have been opened before they run.
     */
    ProviderPlaceholder currentProvider;
    /**
     * Per-provider record from the "*cmss" table, reset to null on each openTemplate. Null makes
     * calcCommission return 0, and its tableId selects commissionTable from "*cmsr".
     */
    PeriodLimit periodLimit;
    CommissionTable commissionTable;
    boolean forceSmsFlag = false;
    private boolean showSplashFlag = true;
    private Payment currentPayment;
    /**
     * Set by command 258 when slot 2062 is enabled. The next updateBalances clears it, saves
     * variables and posts "onPublicKey" instead of showing the balance.
     */
    private boolean awaitingPublicKey = false;
    /**
     * Session being edited or deleted by commands 307 to 309. Null means command 309 adds a new
     * one.
     */
    private AuthSession currentAuth;
    /**
     * Arguments of the last check request. checkPayment falls back to them when called with null,
     * and command 303 stores them before showing the confirmation screen.
     */
    String[] checkpointArgs;
    /**
     * Original name of the template being edited, set by command 267. Command 266 uses it to find
     * the record even after the user renames it. It is null while creating.
     */
    private String pendingMessage;
    /**
     * Chooses, when command 266 saves, between adding a new template (set by command 265) and
     * overwriting an existing one (cleared by command 267).
     */
    private boolean creatingTemplate = false;
    /**
     * Time of the last message poll in showRecentMessages, compared against the slot 2042
     * interval.
     */
    private long lastWapTime = 0L;
    /**
     * Payment built by checkPayment or createPayment. checkThresholdsAndSend and exceedsThreshold
     * read its amounts.
     */
    private Payment currentTransfer;
    /**
     * Set by command 270 when a provider filter is given. showPaymentsReport then lists the
     * payments directly instead of grouping them by provider.
     */
    private boolean filterBySubagent = false;
    /**
     * Last grouped report, kept so command 292 can show the payments of one provider group.
     */
    private Vector selectedPayments;
    /**
     * Read and written only under updateLock, since command 296 may start a separate
     * ConnectionWatchdog thread.
     */
    private boolean updateFlag = false;
    private final Object updateLock = new Object();

    public static PaymentController instance;

    /**
     * Length of the dot string, which is the largest number of dots tickProgressDots shows before
     * wrapping.
     */
    private static final int dotsCycleLength = ".......................".length();
    private static int dotsCycleIndex = 0;

    /**
     * Resource placeholders chosen by two-bit status fields. progressDots is indexed by status & 3
     * in report rows and paymentStatusLabels by (status & 0x60) >> 5 in payment details, so both
     * indexes stay within 0..3.
     */
    private static final String[] progressDots = {"$s179$", "$s180$", "$s181$", "$s182$"};
    private static final String[] paymentStatusLabels = {"$s1021$", "$s180$", "$s181$", "$s179$"};

    static {
        // Sets property 21 to 1 on every palette entry once at class load. The filter item in
        // addPaymentItems sets it to 0 on its own component.
        for (int i = 0; i < colors.length; ) colors[i++].setInt(21, 1);

        // Left null so that transliterate loads both tables from the language strings on first
        // use.
        langTables = null;
    }

    /**
     * Starts the animation over: index 0 followed by one tick shows a single dot.
     */
    public static void resetProgressDots() {
        dotsCycleIndex = 0;
        tickProgressDots();
    }

    public static void tickProgressDots() {
        // The pre-increment makes the first tick after a reset show one dot. Once the whole string
        // is shown the index returns to 0, so the following tick starts again at one dot. Each
        // tick posts "refresh" to redraw.
        ScriptUtils.setString("gi", ".......................".substring(0, ++dotsCycleIndex));
        if (dotsCycleIndex >= dotsCycleLength) dotsCycleIndex = 0;
        EventQueue.post((Object) "refresh");
    }

    /**
     * Fetches the news vector before publishing itself through instance and BaseRequest.logger.
     */
    public PaymentController() {
        this.newsList = getOrCreateVector("news");
        instance = this;
        BaseRequest.logger = this;
    }

    /**
     * Initialises what the other commands rely on, in dependency order: version marker, stored
     * key, connection and queue, flags, time zone and payment store. Any exception is printed and
     * skips the remaining steps, so the later fields stay unset.
     */
    public void startSession() {
        try {
            BaseRequest.appVersion = "TMT v" + ScriptUtils.getStringOrNull("version");

            // first launch of this app version
            if (ScriptUtils.getStringOrNull("!" + BaseRequest.appVersion) == null) {
                // The marker key is "!" followed by the version string, so each new version string
                // triggers the password setup once. saveVars persists the marker immediately.
                this.needsPasswordSetup = true;
                ScriptUtils.setString("!" + BaseRequest.appVersion, "version");
                ScriptUtils.saveVars();
            }

            // restore RSA key from local storage
            if (ScriptUtils.getRaw("!rsa") != null) {
                this.keyHolder = new Pacer(this, (byte[]) ScriptUtils.getRaw("!rsa"));
            }

            // Stores where a fixed host name occurs inside the configured server list, under a
            // variable named after that host, or -1 when it is absent. Command 272 repeats this
            // after settings change.
            String server = ScriptUtils.getStringOrNull("s2012");
            int i = server.indexOf("drametra.ru");
            ScriptUtils.setInt("drametra.ru", i);

            this.useSocketFlag = new SlotSetting("*useSocket", SlotSetting.isSlotEnabled(2069));
            // The server list is split on top-level commas into addresses. Slot 2062 and the
            // socket flag select the connection mode.
            this.serverConnection = new NetworkRequest(ScriptUtils.splitTopLevel(server, ','),
                    SlotSetting.isSlotEnabled(2062), this.useSocketFlag.isEnabled());
            this.serverConnection.signer = this.keyHolder;
            // Persisted totals are kept in kilobytes, so they are shifted back to bytes: a stored
            // 5 becomes 5120. The per-session counters start at zero.
            this.serverConnection.setBaseCounts(ScriptUtils.getLong("*netIN") << 10, ScriptUtils.getLong("*netOUT") << 10);
            ScriptUtils.setLong("netIN", 0L);
            ScriptUtils.setLong("netOUT", 0L);
            this.sessionManager = new RequestQueue(this, this.serverConnection);
            // Slot 2062 selects plain MD5 with the stored hash. Otherwise requests are signed with
            // MD5withRSA through keyHolder, which was assigned as signer just above.
            this.serverConnection.setCredentials(ScriptUtils.getString("!login"),
                    SlotSetting.isSlotEnabled(2062)? "MD5": "MD5withRSA", ScriptUtils.getStringOrNull("!pwd"));
            this.sessionManager.start2();
            // Defaults to terminal 0 when "!trm" is unset. A non-numeric value throws and ends
            // startSession through the catch below.
            BaseRequest.terminalId = Integer.parseInt(ScriptUtils.getStringOr("!trm", "0"));
            // Both socket flags default to enabled when no stored value exists.
            this.onlineFlag = new SlotSetting("*socketonline", true);
            this.holdingFlag = new SlotSetting("*socketholding", true);

            // -1 marks an unset value, and the report then covers 3 days.
            if (ScriptUtils.getIntOr("*datesInReport", -1) == -1) {
                ScriptUtils.setInt("*datesInReport", 3);
            }

            RecentList.saveEntries();

            // time zone numeric representation; by default set to UTC+3h
            String gmt = ScriptUtils.getStringOrNull("*gmt");
            // Fallback chain: the user's "*gmt" setting, then the configured s2024, then +03:00.
            if (gmt == null) {
                gmt = ScriptUtils.getStringOrNull("s2024");
                if (gmt == null) {
                    gmt = "+03:00";
                }
            }

            // A stored "*forceCPR" wins over the configured s2074 default, and writing it back
            // makes the choice persistent. "*use_groups" follows the same pattern with s2077.
            this.forceCpr = ScriptUtils.getBooleanOr("*forceCPR", ScriptUtils.getBoolean("s2074"));
            ScriptUtils.setBoolean("*forceCPR", this.forceCpr);
            ScriptUtils.setBoolean("*use_groups", ScriptUtils.getBooleanOr("*use_groups", ScriptUtils.getBoolean("s2077")));

            // The zone string is applied, then written back in the form returned by
            // formatZoneOffset(false). Requests carry the form produced with true.
            DateTimeUtil.setZone(gmt, ScriptUtils.getBooleanOr("*usedst", ScriptUtils.getBoolean("s2072")));
            ScriptUtils.setString("*gmt", DateTimeUtil.formatZoneOffset(false));
            BaseRequest.timezoneOffset = DateTimeUtil.formatZoneOffset(true);

            this.paymentStore = PaymentStore.getInstance();
            // History limit: the stored setting first, else slot 2033, else 100. It is written
            // back so command 272 starts from it.
            this.paymentStore.maxItems = ScriptUtils.getIntOr("*paymentsInHistory", SlotSetting.getSlotValue(2033, 100));
            ScriptUtils.setInt("*paymentsInHistory", this.paymentStore.maxItems);
            // Restoring the counter from "*lastrec" lets new receipt ids continue after the last
            // one issued.
            Operation.counter = ScriptUtils.getLong("*lastrec");
            // Thresholds default to "0", which exceedsThreshold treats as no limit.
            setDefaultSetting("*minsoftths", "0");
            setDefaultSetting("*maxsoftths", "0");
            setDefaultSetting("*minhardths", "0");
            setDefaultSetting("*maxhardths", "0");

            NoOpHelper.noOp();
            MainCanvas.instance.getContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the setting even when it is unchanged. A null or empty value becomes the default.
     */
    private void setDefaultSetting(String s, String sDefault) {
        String sParam = ScriptUtils.getString(s);
        if (sParam == null || sParam.length() == 0) sParam = sDefault;
        ScriptUtils.setString(s, sParam);
    }

    /**
     * Builds an XML request with a client element holding terminal id and software version. Only
     * when slot 2062 is enabled does it also get an auth element carrying the stored MD5 hash. The
     * request goes to a PushClient addressed by s2060. Without slot 2062 keyHolder is passed as
     * signer instead, and replies go to a StatusPushListener holding this controller.
     */
    private void sendPaymentRequest() {
        if (this.requestInProgress) return;
        this.requestInProgress = true;

        XmlNode request = new XmlNode("request");
        if (SlotSetting.isSlotEnabled(2062)) {
            request.createChild("auth")
              .putAttribute("login", ScriptUtils.getString("!login"))
              .putAttribute("sign", ScriptUtils.getStringOrNull("!pwd"))
              .putAttribute("signAlg", "MD5");
        }
        request.createChild("client")
          .putAttribute("terminal", ScriptUtils.getString("!trm"))
          .putAttribute("software", BaseRequest.appVersion);

        PushClient client = new PushClient(
                ScriptUtils.getStringOrNull("s2060"),
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>".concat(request.toString()).getBytes(),
                new StatusPushListener(this),
                SlotSetting.isSlotEnabled(2062)? null: this.keyHolder,
                ScriptUtils.getString("!login"));

        client.signal();
    }

    /**
     * Makes a string-resource placeholder by inserting the number between "$s" and "$": 1018 gives
     * "$s1018$", which the script layer later expands.
     */
    private String buildDotsPadding(int fill) {
        return new StringBuffer(10).append("$s$").insert(2, fill).toString();
    }

    /**
     * Replaces each character found in table string `table` with the character at the same index
     * in the other table string. Table 0 then lower-cases and table 1 upper-cases, while any other
     * table number returns the input unchanged. addPaymentItems applies table 0 to both the filter
     * and each label, so the prefix comparison ignores case.
     */
    public String transliterate(String s, int table) {
        if (null == langTables) {
            langTables = new String[]{ScriptUtils.getStringOrNull("s1040"), ScriptUtils.getStringOrNull("s1041")};
        }

        if (table < 0 || table > 1) return s;

        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int j = langTables[table].indexOf(chars[i]);
            if (j > -1) chars[i] = langTables[1 - table].charAt(j);
        }
        s = new String(chars);
        if (table == 0) return s.toLowerCase();
        else return s.toUpperCase();
    }

    /**
     * Loads a persisted vector record. A missing record yields a new empty vector, which is not
     * stored until a caller passes it to saveRecord.
     */
    private Vector getVectorSetting(String paramName) {
        Object o = ScriptUtils.loadRecord(paramName);
        if (o == null) o = new Vector();

        return (Vector) o;
    }

    /**
     * Fills the shared vector under `position` with one row per MenuOption, keyed by the option
     * key with `key` as its next position, and finally posts `handler`. With addFilter and slot
     * 2030 enabled, the first row is an editable "masktmp" field whose action re-runs this list
     * through filter(...). The current "masktmp" text then becomes a prefix filter.
     */
    private void addPaymentItems(Vector rawTransfers, String key, String position, String handler, boolean addFilter) {
        Vector items = getOrCreateVector(position);
        StringBuffer filterString = new StringBuffer();

        if (addFilter && SlotSetting.isSlotEnabled(2030)) {

            Component c = new ListItem(null, 5, colors[0], colors[7], null, "masktmp", null);
            c.setValue(26, (Object) "");
            c.setValue(27, (Object) ScriptUtils.getStringOrNull("s1039"));
            c.setValue(36, (Object) ScriptUtils.getStringOrNull("s1038"));
            c.setInt(35, 6);
            c.setInt(21, 0);

            // The action string is expanded right away, so $0$..$2$ must be the three indexed
            // fields set here: key, position and handler.
            setIndexedFields(new String[]{key, position, handler});
            c.setValue(40, (Object) expandVars("filter($0$,$1$,$2$)"));
            items.addElement(c);
            filterString.append(ScriptUtils.getStringOr("masktmp", ""));

            // Key "-1" marks the template shortcut, and command 263 answers it by listing the
            // saved templates.
            if (this.newPaymentFlag && getVectorSetting("*templates").size() > 0) {
                addDataItem(items, buildDotsPadding(272), "-1", key);
            }
        }

        // The typed text goes through the same transliteration and lower-casing as each label
        // below, so differences in case do not block a match.
        filterString = new StringBuffer(transliterate(filterString.toString(), 0));
        for (int i = 0; i < rawTransfers.size(); ) {
            MenuOption _transfer = (MenuOption) rawTransfers.elementAt(i++);

            // Without a filter every option is listed, and a missing label is shown as the
            // bracketed key, e.g. "[42]". With a non-empty filter, options without a label become
            // "" and therefore never match.
            if (!addFilter || filterString.length() == 0) {
                addDataItem(items, (_transfer.getLabel() == null)?
                                "[" + _transfer.getKey() + "]": _transfer.getLabel(),
                        _transfer.getKey(), key);
            } else {
                String _tmpTemplateName = transliterate(_transfer.getLabel() == null ? "" : _transfer.getLabel(), 0);
                if (_tmpTemplateName.startsWith(filterString.toString())) {
                    addDataItem(items, _transfer.getLabel(), _transfer.getKey(), key);
                }
            }
        }
        filterString.setLength(0);
        EventQueue.post((Object) handler);
    }

    /**
     * Provider records are stored as "pui" followed by the code, e.g. code 42 reads record
     * "pui42".
     */
    private ProviderPlaceholder getProviderByCode(int codeValue) {
        return (ProviderPlaceholder) ScriptUtils.loadRecord("pui" + codeValue);
    }

    /**
     * Prepares a provider for input. It clears the amount and account variables together with
     * their forms, loads the provider and its commission data, and publishes the name as
     * "provname". With editAmounts only a readiness check runs, showing a message if not ready.
     * Otherwise the "requisites" list gets the account header and editor, and the template
     * parameter screen opens. It returns true in both branches.
     */
    private boolean openTemplate(int codeValue, boolean editAmounts) {
        clearSettings(new String[]{"summ", "summ_to", "account"});
        currentProvider = getProviderByCode(codeValue);
        this.periodLimit = null;
        this.commissionTable = null;
        // Commission data has two levels: "*cmss" maps the provider code to a PeriodLimit, and its
        // tableId keys "*cmsr" to a CommissionTable. A provider missing from "*cmss" leaves both
        // null, which makes the commission zero.
        Hashtable summ = (Hashtable) ScriptUtils.loadRecord("*cmss");
        if (summ != null) {
            this.periodLimit = (PeriodLimit) summ.get(new Integer(codeValue));
            summ.clear();

            if (null != this.periodLimit) {
                Hashtable summ_to = (Hashtable) ScriptUtils.loadRecord("*cmsr");
                this.commissionTable = (CommissionTable) summ_to.get(new Integer(this.periodLimit.tableId));
                summ_to.clear();
            }
        }

        ScriptUtils.setString("provname", currentProvider.name);

        if (editAmounts) {
            if (!currentProvider.isInstanceReady()) showMessage(buildDotsPadding(1018));
            return true;
        }

        Vector controls = getOrCreateVector("requisites");
        InputControl control = currentProvider.findAccountControl();
        ListItem cComp = control.getView();

        addMenuItem(controls, control.header);
        controls.addElement(cComp);

        EventQueue.post((Object) "go(newTemplateParams)");

        return true;
    }


    /**
     * Screens and callers share the instance stored under key, so it is reused rather than
     * replaced. It is emptied on every call, so a caller always starts from an empty list.
     */
    public static Vector getOrCreateVector(String key) {
        Vector items = (Vector) ScriptUtils.getRaw(key);
        if (items == null) {
            items = new Vector();
            ScriptUtils.setRaw(key, items);
        }
        items.removeAllElements();

        return items;
    }

    /**
     * Saves the public key under "!rsa" so the next startSession can rebuild keyHolder, and
     * optionally posts the default command. It then sends request 13 with the key's signature
     * through sendCommandOrAlert, so nothing goes out while offline.
     */
    public void savePublicKeyAndSend(boolean doExit) {
        ScriptUtils.setRaw("!rsa", this.keyHolder.getPublicKey());
        if (doExit) {
            EventQueue.post(ScriptCommand.defaultCommand);
        }

        sendCommandOrAlert(TypedRequest.create((byte) 13, this.keyHolder.getSignature()), false);
    }

    /**
     * Keeps the two amount fields in step. With forwardTransfer it reads "summ_to" and writes
     * summ_to plus commission into "summ". Without it, it reads "summ" and writes summ minus
     * commission, floored at 0, into "summ_to": summ 1000 with a commission of 50 gives 950. A
     * missing form leaves the input at 0 or skips the write, and the commission text goes to
     * "cview".
     */
    private void applySummaryTransfer(boolean forwardTransfer) {
        long incomeAmount = 0;
        try {
            incomeAmount = RequestHandler.findSumInputForm(!forwardTransfer ? "summ" : "summ_to").getAmount();
        } catch (Exception wapProblem) {
        }

        long computedCommission = calcCommission(incomeAmount, forwardTransfer);

        try {
            AmountEditor outputField = RequestHandler.findSumInputForm(forwardTransfer ? "summ" : "summ_to");
            outputField.setAmount(
                    forwardTransfer ? incomeAmount + computedCommission : Math.max(incomeAmount - computedCommission, 0L)
            );
        } catch (Exception knowWap) {
        }
        ScriptUtils.setRaw("cview", FixedPoint.formatWithSeparators(computedCommission));
    }

    /**
     * Builds the per-day report, walking back from today over "*datesInReport" days. For each day
     * it adds the counts and sums of four sumByDay status groups and adds a row only when that day
     * had payments. A running total is kept, and the final row shows it, or shows an empty-report
     * placeholder when no day had payments.
     */
    private void refreshDataVector() {
        int daysInReport = ScriptUtils.getIntOr("*datesInReport", 3);
        long dataPointer = DateTimeUtil.now();
        Vector datedSummaries = getOrCreateVector("dataVector");
        // Index 0 holds the count and index 1 the amount, matching the pairs sumByDay returns.
        long[] totalResults = new long[]{0, 0};

        for (int day = 0; day < daysInReport; day++) {
            long[] todaySummary = paymentStore.sumByDay(dataPointer, 16);
            long[] todayFroze = paymentStore.sumByDay(dataPointer, 32);
            long[] todaySuccess = paymentStore.sumByDay(dataPointer, 81);
            long[] todayProblems = paymentStore.sumByDay(dataPointer, 98);
            long[] summary = new long[]{
                    todaySummary[0] + todayFroze[0] + todaySuccess[0] + todayProblems[0],
                    todaySummary[1] + todayFroze[1] + todaySuccess[1] + todayProblems[1]
            };
            totalResults[0] += summary[0];
            totalResults[1] += summary[1];

            if (summary[0] > 0) {
                setIndexedFields(new Object[]{
                        DateTimeUtil.formatDate(dataPointer, "D.M.Y"),
                        String.valueOf(summary[0]), FixedPoint.formatWithSeparators(summary[1]),
                        String.valueOf(todaySuccess[0]), FixedPoint.formatWithSeparators(todaySuccess[1]),
                        String.valueOf(todayProblems[0]), FixedPoint.formatWithSeparators(todayProblems[1]),
                        String.valueOf(todaySummary[0] + todayFroze[0]), FixedPoint.formatWithSeparators(todaySummary[1] + todayFroze[1]),
                        String.valueOf(totalResults[0]), FixedPoint.formatWithSeparators(totalResults[1])
                });
                addDataRow(datedSummaries, "$s1013$ $0$\n" +
                        "$s152$ $1$ ($2$)\n" +
                        "$s153$ $3$ ($4$)\n" +
                        "$s154$ $5$ ($6$)\n" +
                        "$s1021$: $7$ ($8$)");

            }

            // Moves the pointer one day back through applyZone before the next iteration.
            dataPointer = dataPointer + DateTimeUtil.applyZone(-86400000L, false);
        }
        // The total row reuses fields 9 and 10 as set for the last day that had payments. Later
        // days add nothing, so those fields already hold the full total: days with 2, 0 and 1
        // payments give two day rows and a total of 3.
        addDataRow(datedSummaries, datedSummaries.size() > 0?
                "$s1014$ $9$ ($10$)":
                buildDotsPadding(17));
    }

    /**
     * Shows the history record whose numeric id is in "#cid". A Payment fills the payment template
     * and opens one of three screens. Any other Operation is shown in a message box as a subagent
     * operation, and an unknown id returns silently.
     */
    private void showPaymentDetails() {
        long targetId = Long.parseLong(ScriptUtils.getStringOrNull("#cid"));

        Operation targetPayment = paymentStore.findItem(targetId);
        if (targetPayment == null) return;

        String transferDetailsFormat = "$s175$ $0$\n$s176$ $1$\n$s1013$ $2$\n$s152$ $3$\n$s1005$ $4$\n$s55$ $5$\n$s177$ $6$\n($7$)$8$";
        if (targetPayment instanceof Payment) {
            this.currentPayment = (Payment) targetPayment;
            boolean isPaymentFinished = this.currentPayment.isFinalized();
            // A finalized payment is looked up by its status code, any other by its agent.
            ProviderPlaceholder targetProvider = getProviderByCode(this.currentPayment.isFinalized()?
                    this.currentPayment.getStatusCode(): this.currentPayment.getAgent());

            // Fills $0$..$8$ of the template above. The status label uses bits 5 and 6, so status
            // 0x40 gives index 2. Agent 500 gets a fixed placeholder instead of the result-code
            // text.
            setIndexedFields(new String[]{
                    targetProvider.name, this.currentPayment.getAccount(),
                    DateTimeUtil.formatDate(this.currentPayment.getCreatedDay(), "D.M.y h:m:s"),
                    FixedPoint.formatWithSeparators(this.currentPayment.amount),
                    FixedPoint.formatWithSeparators(this.currentPayment.commission),
                    FixedPoint.formatWithSeparators(this.currentPayment.target),
                    isPaymentFinished ? buildDotsPadding(285) :
                            paymentStatusLabels[(this.currentPayment.getStatus() & 0x60) >> 5],
                    (this.currentPayment.getAgent() == 500) ?
                            buildDotsPadding(1037) :
                            resultCodeText(this.currentPayment.flags),
                    prefixIfNotEmpty("\n$s1033$: ", this.currentPayment.getComment())
            });
            ScriptUtils.setString("msg", transferDetailsFormat);

            // The result of setCancelled(true) selects the cancel screen. Otherwise a clear bit 1
            // in the status offers cancelling all, and a set bit opens the plain view.
            if (this.currentPayment.setCancelled(true)) EventQueue.post((Object) "go(paymentcancel)");
            else if ((this.currentPayment.getStatus() & 2) != 2)
                EventQueue.post((Object) "go(paymentcancelall)");
            else
                EventQueue.post((Object) "go(paymentview)");
        } else {
            // Subagent names are cut to 100 characters here, against 8 in the list views.
            setIndexedFields(new String[]{String.valueOf(targetPayment.getAgent()),
                    findSubagentName(getVectorSetting("*subagents"), targetPayment.getAgent(), 100),
                    DateTimeUtil.formatDate(targetPayment.getCreatedDay(), "D.M.y h:m:s"),
                    targetPayment.getDescription(),
                    paymentStatusLabels[(targetPayment.getStatus() & 0x60) >> 5],
                    resultCodeText(targetPayment.flags),
                    prefixIfNotEmpty("\n$s1033$: ", targetPayment.getComment())
            });
            showMessage("$s260$: $0$\n" +
                    "$s1034$ $1$\n" +
                    "$s1013$ $2$\n" +
                    "$s261$: $3$\n" +
                    "$s177$ $4$\n" +
                    "($5$)$6$");
        }
    }

    /**
     * Dispatches a command from the script layer. "#cid" holds the key of the selected list item
     * and is read once as targetId. hint carries command-specific data, usually a String array.
     * Branches that return instead of break behave the same, because nothing follows the switch.
     */
    public void handleCommand(int id, Object hint) {
        String targetId = ScriptUtils.getStringOrNull("#cid");
        switch (id) {
            case 256:
                try {
                    String source = "this is long string for test GZIP code, it's readable string for check after unzip";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 257:
                startSession();
                break;

            case 258:
                // Login: the entered "pwd" is hashed with MD5 and compared with the connection's
                // current hash and login. If either differs, the queue's auth state is cleared
                // before the new credentials are set.
                BaseRequest.terminalId = Integer.parseInt(ScriptUtils.getStringOr("!trm", "0"));

                String defaultLogin = ScriptUtils.getString("!login");
                String unavailableHash = ScriptUtils.getString("pwd");
                unavailableHash = BasicHash.md5Hex(unavailableHash);
                if (!unavailableHash.equals(this.serverConnection.lastSignature) ||
                        !defaultLogin.equals(this.serverConnection.login)) {
                    sessionManager.clearAuth();
                }
                this.serverConnection.setCredentials(defaultLogin,
                        "MD5", unavailableHash);

                // With slot 2062 the hash itself is the stored credential, and a balance request
                // (18) tests it. Because awaitingPublicKey is set, updateBalances finishes the
                // login.
                if (SlotSetting.isSlotEnabled(2062)) {
                    ScriptUtils.setString("!pwd", unavailableHash);
                    this.awaitingPublicKey = true;
                    sendCommandOrAlert(new TypedRequest((byte) 18), false);
                    return;
                }

                // first start or app data reset
                if (this.keyHolder == null) {
                    // Without a stored key, the generation screen opens and a new Pacer starts
                    // from null. Otherwise the stored public key is sent again.
                    EventQueue.post("go(generation)");
                    this.keyHolder = new Pacer(this, null);
                    this.serverConnection.signer = this.keyHolder;
                } else {
                    savePublicKeyAndSend(false);
                }
                break;

            case 259:
                // Factory reset: clears the persistent "*" and "!" tables, the payment store and
                // all record stores, then closes the application.
                ScriptUtils.selectTable("*").clear();
                ScriptUtils.selectTable("!").clear();
                PaymentStore.clearStore();
                ScriptUtils.deleteAllRecords();

                App app = App.instance;
                app.destroyApp(true);
                break;

            case 260:
                // Balance refresh, only when online. The first time, "*bal" and "*odf" get empty
                // values and "*blt" a placeholder, so the balance screen has something to show.
                if (!this.onlineFlag.isEnabled()) {
                    return;
                }
                if (ScriptUtils.getStringOrNull("*bal") == null) {
                    ScriptUtils.setString("*bal", "");
                    ScriptUtils.setString("*odf", "");
                    ScriptUtils.setString("*blt", buildDotsPadding(87));
                }
                // A non-null hint asks for the splash screen, and updateBalances shows the result
                // box only when this flag is true.
                this.showSplashFlag = (hint != null);
                if (this.showSplashFlag) EventQueue.post((Object) "force(go(splash))");
                this.sessionManager.enqueue(new TypedRequest((byte) 18));
                break;

            case 261:
                // Clears the update flag and "*mustWork" before requesting the provider list (6).
                // Vector reply 6 saves the list and enqueues request 7.
                setUpdateRunning(false);
                ScriptUtils.setBoolean("*mustWork", false);
                sendCommandOrAlert(new TypedRequest((byte) 6), false);
                break;

            // Same as 262 but forces the handler to "refresh", so hint must be an array of at
            // least three elements.
            case 282:
                ((Object[]) hint)[2] = "refresh";
                // fall through
            case 262:
                // "*mustWork" is set by hashtable reply 3, so lists stay closed until the
                // commission limits have loaded.
                if (!ScriptUtils.getBoolean("*mustWork")) {
                    showMessage(buildDotsPadding(1011));
                    break;
                }

                // hint holds the list type, the target variable and the handler script, in that
                // order.
                String[] splitArgs = (String[]) hint;
                String transferType = splitArgs[0];
                String recipientField = splitArgs[1];
                String handlerCode = splitArgs[2];
                this.newPaymentFlag = "newPayment".equals(transferType);

                // A new payment is refused while active payments reach the history limit, e.g. 100
                // of 100.
                if (this.newPaymentFlag && this.paymentStore.getActiveCount() >= this.paymentStore.maxItems) {
                    showMessage(buildDotsPadding(1012));
                    break;
                }

                // Template editing lists the saved templates without a filter; every other type
                // lists providers with the optional filter.
                addPaymentItems(getVectorSetting(
                        "editTemplate".equals(transferType) ?
                                "*templates" : "*uiprovs"),
                        transferType, recipientField, handlerCode, !"editTemplate".equals(transferType)
                );
                break;

            case 263:
                // Clears any earlier comment so it is not attached to the next payment.
                ScriptUtils.setString("comment", null);
                int providerCode = Integer.parseInt(targetId);
                // -1 is the template shortcut row added by addPaymentItems.
                if (providerCode == -1) {
                    addPaymentItems(getVectorSetting("*templates"), "payAtTemplate", "patv", "go(payAtTemplate)", false);
                } else {
                    // Opens the provider in amount mode, then polls for messages and shows those
                    // stored for it.
                    openTemplate(providerCode, true);
                    showRecentMessages(providerCode);
                }
                break;

            case 264:
                this.checkpointArgs = (String[]) hint;
                checkPayment((String[]) hint);
                break;

            case 265:
                // Create mode: there is no original name, and the template name is cleared before
                // the editor opens.
                this.creatingTemplate = true;
                this.pendingMessage = null;
                ScriptUtils.setString("templatename", null);
                openTemplate(Integer.parseInt(targetId), false);
                break;

            case 266:
                String watchName = ScriptUtils.getString("templatename");
                String contact = ScriptUtils.getString("account");
                // Rejects an account that the provider's account control does not allow.
                if (!currentProvider.findAccountControl().isAllowed(contact)) {
                    showMessage(buildDotsPadding(1019));
                    return;
                }

                long watchSumm = FixedPoint.parseFixedDefault(ScriptUtils.getStringOr("summ", null));
                Vector savedItems = getVectorSetting("*templates");
                // Creating rejects a name that is already a template key. Editing looks up the
                // original name from pendingMessage, so a rename overwrites the same record. The
                // amount is kept in the template's timestamp field, and in both cases the whole
                // vector is saved back.
                if (this.creatingTemplate) {
                    if (findUiProvider(savedItems, watchName) != null) {
                        showMessage(buildDotsPadding(1020));
                    } else {
                        savedItems.addElement(new Contact(currentProvider.id, watchName, contact, watchSumm));
                        ScriptUtils.saveRecord("*templates", savedItems);
                    }
                } else {
                    Contact current = (Contact) findUiProvider(savedItems, (this.pendingMessage != null)? this.pendingMessage: watchName);
                    current.name = watchName;
                    current.value = contact;
                    current.timestamp = watchSumm;

                    ScriptUtils.saveRecord("*templates", savedItems);
                }
                break;

            case 267:
                try {
                    // Loads the template keyed by targetId into the editor variables. Any
                    // exception is ignored and leaves the editor as it was.
                    Contact transfer = (Contact) findUiProvider(getVectorSetting("*templates"), targetId);
                    if (transfer != null) {
                        this.creatingTemplate = false;
                        this.pendingMessage = transfer.name;
                        openTemplate(transfer.type, false);

                        ScriptUtils.setString("templatename", transfer.name);
                        ScriptUtils.setString("account", transfer.value);
                        ScriptUtils.setString("summ", FixedPoint.formatWithSeparators(transfer.timestamp));
                    }
                } catch (Exception bad) {
                }
                break;

            case 268:
                // Stores the chosen provider's text and id for the report filter, then goes back
                // and redraws.
                EventQueue.post((Object) "force(put(selectProvName, $#text$);put(selectProvID, $#cid$);b;refresh)");
                break;

            case 269:
                try {
                    // Pays by template. The provider opens in amount mode first, because
                    // calcCommission below depends on the periodLimit that openTemplate loads. The
                    // saved account is written into the account editor, and "summ_to" is posted as
                    // amount minus commission: 1000 with a commission of 30 gives 970.
                    Contact transfer_2 = (Contact) findUiProvider(getVectorSetting("*templates"), targetId);
                    if (transfer_2 != null) {
                        openTemplate(transfer_2.type, true);
                        ((MultiTapEditor) currentProvider.findAccountControl().getView()).saveText(transfer_2.value);
                        ScriptUtils.setString("summ", FixedPoint.formatWithSeparators(transfer_2.timestamp));

                        long calculated = transfer_2.timestamp - calcCommission(transfer_2.timestamp, false);
                        EventQueue.post((Object) ("put(summ_to, " +
                                FixedPoint.formatWithSeparators(calculated) +
                                ");"));
                    }
                } catch (Exception aux) {
                    aux.printStackTrace();
                }
                break;

            case 270:
                // Both dates must be exactly 10 characters long; anything else shows a message and
                // sends nothing.
                String pr_date_from = ScriptUtils.getStringOr("data_begin", "");
                String pr_date_till = ScriptUtils.getStringOr("data_end", "");
                if (pr_date_from.length() != 10 || pr_date_till.length() != 10) {
                    showMessage(buildDotsPadding(1010));
                    return;
                }

                String filterByProvider = ScriptUtils.getStringOr("selectProvID", "");
                // Provider "0" means no filter. A non-empty provider filter makes the reply list
                // payments directly.
                if ("0".equals(filterByProvider)) filterByProvider = "";
                String filterByAccount = ScriptUtils.getStringOr("account", "");
                this.filterBySubagent = filterByProvider.length() > 0;
                Hashtable filters = new Hashtable(8);
                filters.put("df", pr_date_from);
                filters.put("dt", pr_date_till);
                filters.put("pr", filterByProvider);
                filters.put("ac", filterByAccount);

                // Sends request 17 with the filters; true selects the cancellable splash screen.
                sendCommandOrAlert(TypedRequest.create((byte) 17, filters, true), true);
                break;

            case 271:
                this.sessionManager.stop();
                break;

            case 272:
                // Applies changed settings. The host position is recomputed, then traffic counters
                // are saved in kilobytes: totals under "*netIN"/"*netOUT" and the session's under
                // "netIN"/"netOUT". The shift truncates, so 3500 bytes are saved as 3 and restored
                // as 3072.
                String server = ScriptUtils.getStringOrNull("s2012");
                int i = server.indexOf("drametra.ru");
                ScriptUtils.setInt("drametra.ru", i);

                ScriptUtils.setLong("*netIN", this.serverConnection.getTotalReceived() >> 10);
                ScriptUtils.setLong("*netOUT", this.serverConnection.getTotalSent() >> 10);
                ScriptUtils.setLong("netIN", this.serverConnection.getReceivedBytes() >> 10);
                ScriptUtils.setLong("netOUT", this.serverConnection.getSentBytes() >> 10);
                // Builds a new connection from the current server list and mode, and gives it the
                // same key, credentials and base counts as startSession does.
                this.serverConnection = new NetworkRequest(ScriptUtils.splitTopLevel(
                        server, ','), SlotSetting.isSlotEnabled(2062), this.useSocketFlag.isEnabled());
                this.serverConnection.signer = this.keyHolder;
                this.serverConnection.setCredentials(ScriptUtils.getString("!login"),
                                SlotSetting.isSlotEnabled(2062)? "MD5": "MD5withRSA",
                                ScriptUtils.getStringOrNull("!pwd"));
                this.serverConnection.setBaseCounts(
                        ScriptUtils.getLong("*netIN") << 10,
                        ScriptUtils.getLong("*netOUT") << 10
                );
                // The old queue is stopped and reset before the replacement, bound to the new
                // connection, starts.
                this.sessionManager.stop();
                this.sessionManager.reset();
                this.sessionManager = new RequestQueue(this, this.serverConnection);
                this.sessionManager.start2();
                // Socket holding and the online indicator follow the current flags: colour index 0
                // when online, 3 when offline.
                this.serverConnection.setSocketEnabled(this.holdingFlag.isEnabled());
                ImageCache.setColorIndex(this.onlineFlag.isEnabled()? 0: 3);

                // Unlike startSession, the stored "*forceCPR" is read directly and the zone comes
                // only from "*gmt".
                this.forceCpr = ScriptUtils.getBoolean("*forceCPR");
                boolean usedst = ScriptUtils.getBooleanOr("*usedst", ScriptUtils.getBoolean("s2072"));
                DateTimeUtil.setZone(ScriptUtils.getStringOrNull("*gmt"), usedst);
                ScriptUtils.setString("*gmt", DateTimeUtil.formatZoneOffset(false));
                BaseRequest.timezoneOffset = DateTimeUtil.formatZoneOffset(true);

                // The current limit is the fallback, so an unset setting keeps it.
                this.paymentStore.maxItems = ScriptUtils.getIntOr("*paymentsInHistory", this.paymentStore.maxItems);
                ScriptUtils.setInt("*paymentsInHistory", this.paymentStore.maxItems);
                break;

            case 273:
                // Shows the splash screen while a VersionChecker queries s2015; its result arrives
                // in onUpdateCheck.
                EventQueue.post((Object) "force(go(splash))");
                new VersionChecker(this, ScriptUtils.getStringOrNull("s2015"));
                break;

            case 274:
                // Empties the news list and requests news with the stored "lastnew". Vector reply
                // 11 then raises "lastnew" to the highest item id seen.
                this.newsList.removeAllElements();
                sendCommandOrAlert(TypedRequest.create((byte) 11,
                        ScriptUtils.getRaw("lastnew")), false);
                break;

            case 275:
                // Report by number: the number, start and end dates, and a null fourth element.
                // true selects the cancellable splash.
                sendCommandOrAlert(TypedRequest.create((byte) 12,
                        new String[]{
                                ScriptUtils.getString("pr_report_number"),
                                ScriptUtils.getStringOrNull("data_begin"),
                                ScriptUtils.getStringOrNull("data_end"),
                                null
                        }), true);
                break;

            case 276:
                showPaymentDetails();
                break;

            case 277:
                // Default report range runs from now to the same moment a day later, both
                // formatted Y-M-D.
                ScriptUtils.setString("data_begin", DateTimeUtil.formatDate(DateTimeUtil.now(), "Y-M-D"));
                ScriptUtils.setString("data_end", DateTimeUtil.formatDate(DateTimeUtil.now() + 86400000L, "Y-M-D"));
                break;

            case 278:
                refreshDataVector();
                break;

            case 279:
                refreshSubagentList();
                EventQueue.post((Object) "refresh");
                break;

            case 280:
                AppStarter.checkMemory();
                break;

            case 281:
                // Lists the recent-entry statistics (time, key, use count) in a new vector that
                // replaces "dataVector". getOrCreateVector, by contrast, reuses the stored one.
                Vector mruList = RecentList.entries;
                Vector statusDataVector = new Vector();
                for (int ix = 0; ix < mruList.size(); ix++) {
                    RecentList elem = (RecentList) mruList.elementAt(ix);
                    setIndexedFields(new String[]{
                            DateTimeUtil.formatDate(elem.lastUsed, "h:m:s"),
                            elem.key,
                            String.valueOf(elem.useCount)
                    });
                    addDataRow(statusDataVector, "$0$ $1$ ($s191$ $2$)");
                }
                ScriptUtils.setRaw("dataVector", statusDataVector);
                break;

            case 283:
                // Stops key generation if a key holder exists, then resets the queue.
                if (null != this.keyHolder) this.keyHolder.stop();
                this.sessionManager.reset();
                break;

            case 284:
                String[] pArgs = (String[]) hint;
                // Expects exactly three strings; any other hint is ignored.
                if (pArgs.length != 3) return;
                ScreenStack.pushScreen(new ReorderableListScreen(pArgs[0], pArgs[1], pArgs[2]));
                break;

            case 285:
                // Only a ReorderableListScreen on top of the stack is updated.
                FormScreen screen = ScreenStack.getCurrentScreen();
                if (screen instanceof ReorderableListScreen) {
                    ((ReorderableListScreen) screen).updateCursor();
                }
                break;

            case 286:
                sendCommandOrAlert(new TypedRequest((byte) 1), false);
                break;

            case 287:
                // Deletes the template whose key equals "templatename" and saves the list. An
                // unknown name changes nothing.
                String contactName = ScriptUtils.getString("templatename");
                Vector transfers = getVectorSetting("*templates");
                Contact victim = (Contact) findUiProvider(transfers, contactName);
                if (victim != null) {
                    transfers.removeElement(victim);
                    ScriptUtils.saveRecord("*templates", transfers);
                }
                break;

            case 288:
                // A non-null hint selects the forward direction in applySummaryTransfer.
                applySummaryTransfer(hint != null);
                break;

            case 290:
                loadSubagents();
                break;

            case 291:
                // Adds a subagent operation built from "sub_id", "sub_sum" and "sub_com", then
                // wakes the queue so it can be sent.
                paymentStore.addItem(new Operation(
                        Integer.parseInt(ScriptUtils.getStringOrNull("sub_id")),
                        ScriptUtils.getStringOrNull("sub_sum"),
                        ScriptUtils.getStringOrNull("sub_com")));
                this.sessionManager.wake();
                break;

            case 292:
                // Shows only the report rows of the provider group picked by targetId.
                showPaymentsResult(this.selectedPayments, Integer.parseInt(targetId), false);
                break;

            case 293:
                // Command 293 marks the selected payment ready, and 294 calls setCancelled(false)
                // on it. Both expect targetId to name a Payment.
                Payment confirmed = findPayment(targetId);
                confirmed.markReady();
                break;

            case 294:
                Payment certainlyDiscarded = findPayment(targetId);
                certainlyDiscarded.setCancelled(false);
                break;

            case 295:
                clearSettings((String[]) hint);
                break;

            case 296:
                // Runs once after the first launch of a version. It posts "clearthresholds",
                // blocks work until the limits reload, and starts a ConnectionWatchdog thread
                // unless the update flag is set.
                if (!this.needsPasswordSetup) return;
                this.needsPasswordSetup = false;

                EventQueue.post((Object) "clearthresholds");
                ScriptUtils.setBoolean("*mustWork", false);
                if (!isUpdateRunning()) (new Thread(new ConnectionWatchdog(this))).start();
                break;

            case 297:
                // Pages through the provider's input pages. On the last page it creates the
                // payment with the fixed amount used by createPayment(false).
                if (this.currentProvider.currentPage().isLast) {
                    createPayment(false);
                } else {
                    this.currentProvider.advance((Hashtable) null);
                }
                break;

            case 298:
                this.currentProvider.goBack();
                break;

            case 299:
                String[] lg = (String[]) hint;
                // Stores the chosen language, reloads its strings and posts the script that opens
                // the main menu.
                ScriptUtils.setString("*currlang", lg[0]);
                (new AppStarter()).loadCurrentLanguage();

                EventQueue.post((Object) "q; go(mainmenu)");
                break;

            case 300:
                // Asks for messages newer than "*lastmsgid", which onLastMsgId advances.
                sendCommandOrAlert(TypedRequest.create((byte) 14,
                        new Long(ScriptUtils.getLong("*lastmsgid")), false), false);
                break;

            case 301:
                // Sends the items from listItems(true) for a status sync. The handler for
                // hashtable event 9 applies receipts without touching totals.
                this.sessionManager.enqueue(TypedRequest.create((byte) 9,
                        this.paymentStore.listItems(true), false));
                break;

            case 302:
                // Request 19 for the payment last shown by showPaymentDetails, identified by its
                // creation time.
                sendCommandOrAlert(TypedRequest.create((byte) 19,
                        new Long(this.currentPayment.getCreated()), true), false);
                break;

            case 303:
                // Duplicate check. When the store already holds a payment for this provider and
                // account, the arguments are kept and the confirmation screen opens; otherwise the
                // check starts at once.
                String tunel = ScriptUtils.getStringOrNull("account").trim();
                if (this.paymentStore.hasItem(currentProvider.id, tunel)) {
                    this.checkpointArgs = (String[]) hint;
                    EventQueue.post((Object) "go(checkpayment)");
                } else {
                    checkPayment((String[]) hint);
                }
                break;

            case 304:
                String[] args2 = (String[]) hint;
                // Sets the application password. A missing or empty value shows a message and
                // keeps the old one.
                if (args2 == null || args2.length == 0 ||
                        args2[0] == null || args2[0].length() == 0) {
                    showMessage("$s4$");
                    break;
                }

                ScriptUtils.setString("*apppwd", args2[0]);
                EventQueue.post((Object) "q; go(mainmenu)");
                break;

            case 305:
                // Unlock with sessions, enabled by s2075. With no arguments it opens the password
                // prompt if a password exists, else the password setup. The application password
                // opens the main menu; otherwise the input is tried as a numeric session id, and a
                // match marks the user as not the main user.
                if (ScriptUtils.getBoolean("s2075")) {
                    String[] args = (String[]) hint;
                    if (args == null || args.length == 0) {
                        String pwd = ScriptUtils.getStringOrNull("*apppwd");
                        if (pwd != null && pwd.length() != 0) {
                            EventQueue.post((Object) "go(checkPass.main)");
                        } else {
                            EventQueue.post((Object) "go(settings.password.main)");
                        }
                        break;
                    }

                    if (args[0] == null || args[0].length() == 0) {
                        showMessage("$s4$");
                        break;
                    }

                    if (args[0].equals(ScriptUtils.getStringOrNull("*apppwd"))) {
                        EventQueue.post((Object) "q; go(mainmenu)");
                        break;
                    }

                    try {
                        if (AuthSession.selectCurrent(Integer.parseInt(args[0]))) {
                            ScriptUtils.setString("mainuser", "false");
                            ScriptUtils.setString("mainuserison", "false");
                            EventQueue.post((Object) "q; go(mainmenu)");
                            break;
                        }
                    } catch (Exception e) {
                        showMessage("$s4$");
                    }
                    showMessage("$s4$");
                    break;
                }

                // Unlock without sessions. With no arguments it opens the prompt, or on the first
                // launch of a version the main menu followed by password setup. Only the
                // application password unlocks.
                String[] args = (String[]) hint;
                if (args == null || args.length == 0) {
                    String pwd = ScriptUtils.getStringOrNull("*apppwd");
                    if (pwd != null && pwd.length() != 0) {
                        EventQueue.post((Object) "go(checkPass)");
                    } else if (this.needsPasswordSetup) {
                        EventQueue.post((Object) "q;go(mainmenu);go(settings.password)");
                    } else {
                        EventQueue.post((Object) "q;go(mainmenu)");
                    }

                    break;
                }

                if (args[0] == null || args[0].length() == 0) {
                    showMessage("$s4$");
                    break;
                }

                if (args[0].equals(ScriptUtils.getStringOrNull("*apppwd"))) {
                    EventQueue.post((Object) "q; go(mainmenu)");
                    break;
                }
                showMessage("$s4$");
                break;

            case 306:
                // Rebuilds the session list before opening it.
                refreshAuths();
                EventQueue.post((Object) "go(auths)");
                break;

            case 307:
                // Edits the session whose id is hint[0]. Its id and name go into "apin" and
                // "aname" before the editor opens, and an unknown id does nothing.
                if (hint == null || ((String[]) hint).length == 0) {
                    break;
                }
                String authIndexText = ((String[]) hint)[0];
                if (authIndexText != null && authIndexText.length() > 0) {
                    currentAuth = AuthSession.findById(
                            Integer.parseInt(authIndexText)
                    );
                    if (currentAuth != null) {
                        EventQueue.post((Object) ("put(apin, " + authIndexText +
                                "); put(aname, " + currentAuth.getUserName() +
                                "); go(editAuth)"));
                    }
                }
                break;

            case 308:
                try {
                    // Deletes the session selected by targetId, saves the list, goes back and
                    // rebuilds it.
                    currentAuth = AuthSession.findById(Integer.parseInt(targetId));
                } catch (Exception e) {
                }
                if (this.currentAuth != null) {
                    this.currentAuth.delete();
                }

                this.currentAuth = null;
                AuthSession.save();
                EventQueue.post((Object) "b");
                refreshAuths();
                EventQueue.post((Object) "refresh");

                break;

            case 309:
                // Saves the session editor. A non-empty hint means add, so no existing session is
                // replaced.
                if (hint != null && ((String[]) hint).length != 0) {
                    this.currentAuth = null;
                }
                String password_field = ScriptUtils.getStringOrNull("apin");
                String username_field = ScriptUtils.getStringOrNull("aname");
                // Both the name and the PIN are required.
                if (username_field == null || username_field.length() == 0 ||
                        password_field == null || password_field.length() == 0) {
                    showMessage("$s1085$");
                    break;
                }

                // A session PIN equal to the application password is refused.
                if (!password_field.equals(ScriptUtils.getStringOrNull("*apppwd"))) {
                    // When editing, the old entry is removed first so its own name and PIN do not
                    // count as taken. If the new pair is unavailable, the old entry is recreated
                    // from the values still held in currentAuth.
                    if (this.currentAuth != null) {
                        currentAuth.delete();
                    }

                    if (!AuthSession.isAvailable(username_field, Integer.parseInt(password_field))) {
                        if (this.currentAuth != null)
                            AuthSession.create(
                                    currentAuth.getSessionId(),
                                    currentAuth.getUserName());
                        showMessage("$s1084$");
                        break;
                    }

                    currentAuth = null;
                    AuthSession.create(
                            Integer.parseInt(password_field),
                            username_field);
                    AuthSession.save();
                    refreshAuths();
                    EventQueue.post((Object) "b;refresh");
                } else {
                    showMessage("$s1084$");
                }
                break;

            case 310:
                // The group id comes from hint[0], else from targetId. If neither parses to a
                // non-zero number, nothing opens.
                String localIdText = ((String[]) hint)[0];
                int localId = 0;
                try {
                    localId = Integer.parseInt(localIdText);
                } catch (Exception e) {
                }
                if (localId == 0) try {
                    localId = Integer.parseInt(targetId);
                } catch (Exception e) {
                }
                if (localId == 0) {
                    break;
                }
                GroupMenu.getInstance().showGroup(localId);
                break;

            case 311:
                GroupMenu.getInstance().refreshSelection();
                break;

            default:
                break;
        }
    }

    /**
     * Adds one row per session, keyed by its id text with a "selectAuth(id)" action. A final row
     * clears "apin" and "aname" and opens the add screen.
     */
    private void refreshAuths() {
        AuthSession[] authSessions = AuthSession.getAll();
        Vector resultVector = getOrCreateVector("auths");

        if (authSessions.length != 0) {
            for (int i = 0; i < authSessions.length; i++) {
                addDataItem(
                        resultVector,
                        authSessions[i].getUserName(),
                        authSessions[i].getSessionIdText(),
                        "selectAuth(" + authSessions[i].getSessionIdText() + ")");
            }
        }

        addDataItem(resultVector, "$s1079$", "addauth",
                "put(apin, null); put(aname, null); go(addAuth)");
    }

    /**
     * Containers are emptied in place before the variable is dropped, so screens still holding the
     * same Vector, Hashtable or StringBuffer see it empty. The matching amount form is removed as
     * well.
     */
    private void clearSettings(String[] names) {
        for (int i = 0; i < names.length; i++) {
            Object o = ScriptUtils.getRaw(names[i]);
            if (o instanceof Vector) {
                ((Vector) o).removeAllElements();
            } else if (o instanceof Hashtable) {
                ((Hashtable) o).clear();
            } else if (o instanceof StringBuffer) {
                StringBuffer sb = (StringBuffer) o;
                sb.setLength(0);
            }
            ScriptUtils.setRaw(names[i], null);
            RequestHandler.removeSumInputForm(names[i]);
        }
    }

    /**
     * Builds a payment and sends it as request 10 while online; offline it only shows a message.
     * Without inputFlag the amount is the fixed 10 × scaleFactor(); with it the "summ" form is
     * read. The stripped account value is used as id when the control asks for it. It returns
     * silently when the provider has no account control.
     */
    private void createPayment(boolean inputFlag) {
        if (this.onlineFlag.isEnabled()) {
            InputControl ac = currentProvider.findAccountControl();
            if (ac == null) return;

            int agentId = currentProvider.id;
            String siteCode = ac.getText();
            siteCode = siteCode.trim();
            String accountUid = ac.isStripped()? ac.getValue(): ac.getText();

            AmountEditor control_summ = RequestHandler.findSumInputForm("summ");
            long amount = FixedPoint.scaleFactor() * 10;
            if (inputFlag) amount = control_summ.getAmount();
            this.currentTransfer = new Payment(agentId, amount, calcCommission(amount, false), 643, "",
                    siteCode, accountUid, currentProvider.collectParams(), true);

            // Persists the new receipt id so that startSession restores Operation.counter past it.
            ScriptUtils.setLong("*lastrec", this.currentTransfer.receiptId);
            sendCommandOrAlert(TypedRequest.create((byte) 10, this.currentTransfer), false);
        } else {
            showMessage(buildDotsPadding(1009));
        }
    }

    /**
     * Validates the form state and builds currentTransfer from it. A non-empty first argument
     * marks a forward transfer, which goes through the threshold checks; "noth" as that argument
     * skips the notices. Other transfers are stored and the queue woken, with an optional push
     * request (slot 2068) and delivery confirmation (slot 2066).
     */
    private void checkPayment(String[] sums) {
        if (null != sums) this.checkpointArgs = sums;
        if (!currentProvider.findAccountControl().isVisible()) {
            showMessage(buildDotsPadding(1032));
            return;
        }

        String fixedTarget = null;
        try {
            // A null or empty argument array throws here and leaves fixedTarget null, which means
            // a normal transfer.
            fixedTarget = this.checkpointArgs[0];
        } catch (Exception oob) {
            // no arguments given
        }

        boolean forwardTransfer = fixedTarget != null && fixedTarget.length() != 0;
        int sumsIndex = forwardTransfer && "noth".equals(fixedTarget) ? 1 : 0;
        long origin_summ = RequestHandler.findSumInputForm("summ").getAmount();
        InputControl ac = currentProvider.findAccountControl();
        String accountCode = ScriptUtils.getStringOrNull("account").trim();
        String bundled_ID = ac.isStripped()? ac.getValue(): accountCode;
        String check_comment = ScriptUtils.getStringOrNull("comment");

        // For a non-main user the comment becomes the session's user name followed by ": " and the
        // comment, or just the name when there is no comment.
        if (!ScriptUtils.getBoolean("mainuser")) {
            check_comment = AuthSession.getCurrent().getUserName() +
                    (check_comment != null && check_comment.length() != 0?
                             ": " + check_comment:
                             "");
        }

        this.currentTransfer = new Payment(
                currentProvider.id, origin_summ,
                calcCommission(origin_summ, false),
                643,
                check_comment,
                accountCode,
                bundled_ID,
                currentProvider.collectParams(),
                forwardTransfer);
        ScriptUtils.setLong("*lastrec", this.currentTransfer.receiptId);
        long calculated_sums_target = this.currentTransfer.getTarget();
        // Range check on the computed target, where a bound of 0 means unbounded; it is skipped
        // when the target is 0 or less. With minSum 100 and maxSum 0, a target of 50 fails and
        // only the minimum part of the message is filled.
        if (((calculated_sums_target - currentProvider.minSum < 0 && this.currentProvider.minSum != 0) ||
                (calculated_sums_target - currentProvider.maxSum > 0 && this.currentProvider.maxSum != 0)) &&
                calculated_sums_target > 0) {

            setIndexedFields(new String[]{
                    currentProvider.minSum == 0 ? "" : "$s1016$ " + FixedPoint.formatWithSeparators(currentProvider.minSum) + " ",
                    currentProvider.maxSum == 0 ? "" : "$s1017$ " + FixedPoint.formatWithSeparators(currentProvider.maxSum)
            });
            showMessage("$s1015$ $0$$1$");
        } else if (forwardTransfer) {
            // sumsIndex 0 means the threshold notices are shown.
            checkThresholdsAndSend(0 == sumsIndex);
        } else {
            if (SlotSetting.isSlotEnabled(2068)) {
                sendPaymentRequest();
            }
            if (SlotSetting.isSlotEnabled(2066)) {
                if (onlineFlag.isEnabled()) {
                    this.currentTransfer.setConfirmed(true);
                    EventQueue.post((Object) "force(go(splash))");
                } else {
                    showMessage("$s1074$");
                }
            }

            paymentStore.addItem(this.currentTransfer);
            this.sessionManager.wake();
        }
    }

    /**
     * Returns null when the id is unknown or belongs to a plain Operation. A non-numeric key
     * throws NumberFormatException.
     */
    private Payment findPayment(String paymentKey) {
        long paymentId = Long.parseLong(paymentKey);
        Operation param = paymentStore.findItem(paymentId);
        if (param instanceof Payment) return (Payment) param;

        return null;
    }

    /**
     * Publishes values as script variables "0", "1", ..., which templates read as $0$, $1$ when
     * expanded. Each element must be a String or null because of the cast.
     */
    private void setIndexedFields(Object[] args) {
        for (int i = 0; i < args.length; i++) {
            ScriptUtils.setString(String.valueOf(i), (String) args[i]);
        }
    }

    /**
     * Same with a prefix: "cs" gives "cs0", "cs1", "cs2".
     */
    private void setPrefixedFields(String prefix, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            ScriptUtils.setString(prefix + i, (String) args[i]);
        }
    }

    /**
     * Rebuilds the status list in "dataVector" from all stored operations in getAllSorted order.
     * Payments show provider label, account and amount; subagent operations show subagent name and
     * description. Each row is keyed by its creation time for the "viewDetails" action and takes
     * its icon and colours from its status.
     */
    private void refreshSubagentList() {
        Vector transfers = getOrCreateVector("dataVector");

        Operation[] payments = paymentStore.getAllSorted();
        if (payments.length == 0) {
            addDataRow(transfers, buildDotsPadding(17));
        } else {
            Vector subs = getVectorSetting("*subagents");
            Vector rawPayments = getVectorSetting("*uiprovs");
            for (int i = 0; i < payments.length; i++) {
                if (payments[i] instanceof Payment) {
                    Payment record = (Payment) payments[i];

                    String code = String.valueOf(
                            record.isFinalized()?
                                    record.getStatusCode():
                                    record.getAgent()
                    );
                    MenuOption currentProvider = findUiProvider(rawPayments, code);
                    String name = currentProvider == null ? null : currentProvider.getLabel();
                    if (name == null) name = "[" + code + "]";
                    // Labels are cut to 8 characters, so a 10-character label keeps its first 8.
                    if (name.length() >= 8) name = name.substring(0, 8);

                    setPrefixedFields("cs", new String[]{
                            name,
                            record.getAccount(),
                            FixedPoint.formatWithSeparators(
                                    record.getAmount()
                            )
                    });

                } else {
                    setPrefixedFields("cs", new String[]{
                            findSubagentName(subs, payments[i].getAgent(), 8),
                            payments[i].getDescription(),
                            ""
                    });
                }

                addIconItem(transfers, "$cs0$ $cs1$ $cs2$",
                        String.valueOf(payments[i].getCreated()), "viewDetails",
                        payments[i].getStatus());
            }
        }
    }

    /**
     * Offline, the request is dropped and a message is shown only when logErrors is set. Online,
     * the splash screen opens, the cancellable one when title is true, and the request is queued.
     */
    private void sendCommandOrAlert(BaseRequest command, boolean title) {
        if (!this.onlineFlag.isEnabled()) {
            if (command.logErrors) showMessage("$s1047$");
            return;
        }

        EventQueue.post((Object) ((title) ? "force(go(splash_canceled))" : "force(go(splash))"));
        this.sessionManager.enqueue(command);
    }

    /**
     * "*subagents" is a flat list of pairs: a name at an even index and its id at the next odd
     * index. An odd trailing element is ignored, so 5 elements give 2 rows. The result goes to
     * "sub_ui".
     */
    private void loadSubagents() {
        Vector data = getVectorSetting("*subagents");
        int idCount = data.size() >> 1;
        Vector result = new Vector(idCount);
        for (int i = 0; i < idCount; i++) {
            addDataItem(result, String.valueOf(data.elementAt(i << 1)),
                    (data.elementAt((i << 1) + 1)).toString(),
                    "put(sub_id, $#cid$);b");
        }
        ScriptUtils.setRaw("sub_ui", result);
    }

    /**
     * Header row; null or empty text adds nothing.
     */
    public static void addMenuItem(Vector target, String text) {
        if (text == null || text.length() == 0) return;
        target.addElement(new ListItem(null, 0, colors[0], colors[6], text, null, null));
    }

    private void addDataRow(Vector target, String text) {
        addDataItem(target, text, null, null);
    }

    /**
     * The text is expanded when the row is built, so indexed fields must be set before the call.
     * Rows alternate palette entries 0 and 1 by the vector's current size.
     */
    public static void addDataItem(Vector target, String text, String key, String nextPosition) {
        target.addElement(new ListItem(null, 0, colors[target.size() & 1], colors[6],
                expandVars(text), key, nextPosition));
    }

    /**
     * The icon variable is "i." plus bits 4-7 of the state plus 10, and the colour index adds the
     * two low status bits times 2. State 0x23 in an even row gives "i.12" and palette entry 6.
     */
    public static void addIconItem(Vector target, String text, String key, String nextPosition, int state) {
        target.addElement(new ListItem((Image) ScriptUtils.getRaw("i." + (((state & 0xf0) >> 4) + 10)),
                0, colors[(target.size() & 1) + ((state & 3) << 1)], colors[6],
                expandVars(text), key, nextPosition));
    }

    /**
     * Polls for messages and a silent balance at most once per slot 2042 minutes while online; 0
     * disables the poll. With the default -1 the limit is -60000 ms, which any non-negative
     * elapsed time exceeds, so each call polls. Stored messages for the provider are then shown in
     * one box, and the fetched vector is emptied.
     */
    private void showRecentMessages(int providerId) {
        int msgNotifyInterval = SlotSetting.getSlotValue(2042, -1);
        if (msgNotifyInterval != 0) {
            long last_ID = ScriptUtils.getLong("*lastmsgid");
            if ((System.currentTimeMillis() - this.lastWapTime > msgNotifyInterval * 60000) && onlineFlag.isEnabled()) {
                this.lastWapTime = System.currentTimeMillis();
                sessionManager.enqueue(TypedRequest.create((byte) 14, new Long(last_ID), false));
                // Keeps updateBalances from opening the balance box for this background request.
                this.showSplashFlag = false;
                BaseRequest balance = new TypedRequest((byte) 18);
                balance.logErrors = false;
                sessionManager.enqueue(balance);
            }
        }

        Vector msgs = InboxMessage.fetchFor(providerId);
        if (msgs.size() > 0) {
            StringBuffer display = new StringBuffer(100);
            for (int i = 0; i < msgs.size(); i++) display.append(msgs.elementAt(i)).append('\n');
            showMessage(display.toString());
        }
        msgs.removeAllElements();
    }

    /**
     * Calculates the commission for the given amount, or 0 when no commission applies.
     *
     * @param leadAmount the amount specified by the operator
     * @param isForward  whether the commission is added on top of the amount or taken out of it
     * @return the commission
     */
    private long calcCommission(long leadAmount, boolean isForward) {
        // Returns zero for a zero amount, a missing PeriodLimit or a disabled slot 2067.
        if (leadAmount == 0) return 0;
        if (null == this.periodLimit) return 0;
        if (!SlotSetting.isSlotEnabled(2067)) return 0;
        long commission;

        // With slot 2006 the commission is amount × durationMillis / scaledUnit, rounded half up
        // through the ×10 and +5. If scaleFactor() returned 100, an amount of 10000 with
        // durationMillis 150 gives 150 forward. Backward it gives 10000×10×150/10150 = 1477, then
        // (1477+5)/10 = 148.
        int scaledUnit = FixedPoint.scaleFactor() * 100;
        if (SlotSetting.isSlotEnabled(2006)) {
            if (isForward) {
                commission = (leadAmount * 10 * periodLimit.durationMillis / scaledUnit + 5) / 10;
            } else {
                commission = (leadAmount * 10 * periodLimit.durationMillis / (scaledUnit + periodLimit.durationMillis) + 5) / 10;
            }
        } else {
            try {
                // Otherwise the table computes the commission for the current time of day in
                // milliseconds. Any exception, for instance with no table loaded, falls back to
                // the same rate formula against 10000, dividing in the forward case by 10000 minus
                // durationMillis.
                commission = this.commissionTable.computeCommission(leadAmount, isForward,
                        DateTimeUtil.now() % 86400000L);
            } catch (Exception e) {
                commission = (10L * (leadAmount * periodLimit.durationMillis)
                        / (10000L - (isForward ? periodLimit.durationMillis : 0L)) + 5L) / 10L;
            }
        }

        return commission;
    }

    /**
     * Puts the text in "msg" and opens the message box.
     */
    public void showMessage(String text) {
        ScriptUtils.setString("msg", text);
        EventQueue.post((Object) "go(msgbox)");
    }

    /**
     * Looks the code up in the stored "*resultcodes" table. An unknown code gives the generic
     * prefix and the number, e.g. "$s1004$ 7".
     */
    private String resultCodeText(int resultCode) {
        Hashtable codes = (Hashtable) ScriptUtils.loadRecord("*resultcodes");
        String codeText = null;

        if (codes != null) {
            codeText = (String) codes.get(new Integer(resultCode));
        }
        if (codeText == null) {
            return "$s1004$ " + resultCode;
        }

        return codeText;
    }

    /**
     * Scans "*subagents" pairs from the end, comparing each id element's hashCode with subId; for
     * an Integer that is its value. A match returns the preceding name cut to maxLength, and no
     * match gives "[subId]".
     */
    private String findSubagentName(Vector subs, int subId, int maxLength) {
        for (int i = subs.size() - 1; i >= 0; i -= 2) {
            if (subs.elementAt(i).hashCode() == subId) {
                String temp = subs.elementAt(i - 1).toString();
                if (temp.length() < maxLength) return temp;
                return temp.substring(0, maxLength);
            }
        }

        return unknownSubagentName(subId);
    }

    private String unknownSubagentName(int subId) {
        // Inserting at index 1 of "[]" turns 57 into "[57]".
        return new StringBuffer("[]").insert(1, subId).toString();
    }

    /**
     * Returns the first option whose key equals the given key exactly, or null.
     */
    private MenuOption findUiProvider(Vector items, String key) {
        for (int i = 0; i < items.size(); ) {
            MenuOption option;
            if ((option = (MenuOption) items.elementAt(i++)).getKey().equals(key)) return option;
        }
        return null;
    }

    /**
     * Applies a status update that also counts towards totals, then refreshes the status list.
     */
    public void onPaymentUpdate(Receipt summary) {
        applyPaymentUpdate(summary, true);
        refreshStatus();
    }

    /**
     * complete runs only when addToTotalIncome is set, while setStatus runs in both cases. When
     * bit 0 of the receipt status is clear the item is restored, passing true for any non-zero
     * status.
     */
    private void applyPaymentUpdate(Receipt summary, boolean addToTotalIncome) {
        Operation transfer = paymentStore.findItem(summary.id);
        if (addToTotalIncome) paymentStore.complete(transfer, summary.result);
        paymentStore.setStatus(transfer, summary.result);
        if ((summary.status & 1) != 1) {
            paymentStore.restoreItem(transfer, summary.status != 0);
        }
    }

    /**
     * Stores balance minus overdraft in "*balover", both inputs with thousands grouping, and the
     * local time of the update. A login waiting on this reply finishes here instead of showing the
     * box. Otherwise the box appears only when showSplashFlag is set.
     */
    public void updateBalances(String balanceInfo, String overdraftInfo) {
        ScriptUtils.setString("*balover", FixedPoint.formatWithSeparators(
                FixedPoint.parseFixedDefault(balanceInfo) - (FixedPoint.parseFixedDefault(overdraftInfo))));
        ScriptUtils.setString("*bal", FixedPoint.groupThousands(balanceInfo));
        ScriptUtils.setString("*odf", FixedPoint.groupThousands(overdraftInfo));
        ScriptUtils.setString("*blt", DateTimeUtil.formatDateTime(DateTimeUtil.applyZone(DateTimeUtil.now(), true)));

        if (this.awaitingPublicKey) {
            this.awaitingPublicKey = false;
            ScriptUtils.saveVars();
            MainCanvas.instance.getContent();
            EventQueue.post((Object) "onPublicKey");
            return;
        }

        if (this.showSplashFlag) {
            ScriptUtils.setString("msg", "$s169$: $s2004$$*bal$$s2005$\n$s168$: $s2004$$*odf$$s2005$\n$s167$: $*blt$");
            EventQueue.post((Object) "b;go(msgbox)");
        }
    }

    /**
     * Closes the splash screen. Bit 0 of the status marks success, which opens the requisites
     * screen when forceCpr is set or else advances the provider with the returned extras. Failure
     * shows a fixed message.
     */
    public void onPaymentResult(Receipt summary) {
        EventQueue.post("b");
        if ((summary.status & 1) == 1) {
            if (this.forceCpr) {
                EventQueue.post((Object) "go(PaymentRequisites)");
            } else {
                this.currentProvider.advance(summary.extras);
            }
        } else {
            showMessage(buildDotsPadding(297));
        }
    }

    /**
     * A zero threshold disables the check. lowerIsBetter makes it an upper bound, so threshold 500
     * with amount 600 returns true; otherwise it is a lower bound.
     */
    private boolean exceedsThreshold(String limitCode, boolean lowerIsBetter) {
        long threshold = FixedPoint.parseFixedDefault(ScriptUtils.getStringOr(limitCode, null));
        return threshold != 0 &&
                ((lowerIsBetter && currentTransfer.getAmount() > threshold) ||
                        (!lowerIsBetter && currentTransfer.getAmount() < threshold));
    }

    /**
     * Checks run in a fixed order: configured hard limits (s2007 minimum, s2008 maximum), then
     * user hard limits, then user soft limits. Only the first failure is reported. Hard failures
     * stop with a message, and soft ones put the text in "thv" and open the alarm screen. When all
     * pass, or showNotices is false, the amounts go to $0$..$2$ for the confirmation.
     */
    private void checkThresholdsAndSend(boolean showNotices) {
        if (showNotices) {
            if (exceedsThreshold("s2007", false)) {
                showMessage("$s1042$ ($s2004$" + FixedPoint.formatWithSeparators(
                        FixedPoint.parseFixedDefault(ScriptUtils.getStringOrNull("s2007"))) +
                        "$s2005$)");
                return;
            }

            if (exceedsThreshold("s2008", true)) {
                showMessage("$s1043$ ($s2004$" +
                        FixedPoint.formatWithSeparators(FixedPoint.parseFixedDefault(ScriptUtils.getStringOrNull("s2008"))) +
                        "$s2005$)");
                return;
            }
            if (exceedsThreshold("*minhardths", false)) {
                showMessage("$s1022$ ($s2004$" +
                        FixedPoint.formatWithSeparators(
                                FixedPoint.parseFixedDefault(
                                        ScriptUtils.getStringOrNull("*minhardths"))) +
                        "$s2005$)");
                return;
            }
            if (exceedsThreshold("*maxhardths", true)) {
                showMessage("$s1023$ ($s2004$" +
                        FixedPoint.formatWithSeparators(
                                FixedPoint.parseFixedDefault(
                                        ScriptUtils.getStringOrNull("*maxhardths"))) +
                        "$s2005$)");
                return;
            }
            if (exceedsThreshold("*minsoftths", false)) {
                ScriptUtils.setString("thv", "$s1024$ ($s2004$" +
                        FixedPoint.formatWithSeparators(
                                FixedPoint.parseFixedDefault(
                                        ScriptUtils.getStringOrNull("*minsoftths"))) +
                        "$s2005$)");
                EventQueue.post((Object) "go(thresholdsAlarm)");
                return;
            }
            if (exceedsThreshold("*maxsoftths", true)) {
                ScriptUtils.setString("thv", "$s1025$ ($s2004$" +
                        FixedPoint.formatWithSeparators(
                                FixedPoint.parseFixedDefault(
                                        ScriptUtils.getStringOrNull("*maxsoftths"))) +
                        "$s2005$)");
                EventQueue.post((Object) "go(thresholdsAlarm)");
                return;
            }
        }

        setIndexedFields(new String[]{
                FixedPoint.formatWithSeparators(currentTransfer.amount),
                FixedPoint.formatWithSeparators(currentTransfer.commission),
                FixedPoint.formatWithSeparators(currentTransfer.target)
        });
        // A target of zero or less puts a notice in "pr0" and clears "pr1" and "pr2", which
        // otherwise hold a label and the "paythis" action.
        if (currentTransfer.target <= 0) {
            ScriptUtils.setRaw("pr0", "\n\n$s234$");
            ScriptUtils.setRaw("pr1", null);
            ScriptUtils.setRaw("pr2", null);
        } else {
            ScriptUtils.setRaw("pr0", null);
            ScriptUtils.setRaw("pr1", "$s1002$");
            ScriptUtils.setRaw("pr2", "paythis");
        }

        // forceCpr skips the confirmation screen and sends immediately with the entered amount.
        if (this.forceCpr) {
            createPayment(true);
        } else {
            EventQueue.post((Object) "go(PaymentRequisites)");
        }
    }

    /**
     * Finds the text for a server result code, most specific first. It tries a language string
     * "s3" plus the code padded to three digits (7 gives "s3007"), then the stored table, then
     * five fixed codes. Codes below -2 map to s(1022 - code), so -5 gives "s1027". Codes -1, 1056,
     * 1057 and 1058 override all of these, and the server's own message and finally "" are the
     * fallbacks.
     */
    public void showResultError(int resultCode, String resultMessage) {
        Hashtable errorTable = (Hashtable) ScriptUtils.loadRecord("*resultcodes");
        String code = String.valueOf(resultCode);
        while (code.length() < 3) code = "0" + code;

        Object errorMessage = ScriptUtils.getStringOrNull("s3" + code);
        if (errorMessage == null && errorTable != null) {
            errorMessage = (String) errorTable.get(new Integer(resultCode));
        }
        if (errorMessage == null) {
            if (resultCode == 150) {
                errorMessage = ScriptUtils.getStringOrNull("s1059");
            } else if (resultCode == 202) {
                errorMessage = ScriptUtils.getStringOrNull("s1060");
            } else if (resultCode == 153) {
                errorMessage = ScriptUtils.getStringOrNull("s1061");
            } else if (resultCode == 152) {
                errorMessage = ScriptUtils.getStringOrNull("s1062");
            } else if (resultCode == 151) {
                errorMessage = ScriptUtils.getStringOrNull("s1063");
            }
        }
        if (null == errorMessage && resultCode < -2) {
            errorMessage = ScriptUtils.getStringOrNull("s" + (1022 - resultCode));
        }

        if (resultCode == -1) errorMessage = ScriptUtils.getStringOrNull("s1055");
        if (resultCode == 1056 || resultCode == 1057)
            errorMessage = ScriptUtils.getStringOrNull("s1056");
        if (resultCode == 1057) errorMessage = errorMessage + ScriptUtils.getStringOrNull("s1057");
        if (resultCode == 1058) errorMessage = ScriptUtils.getStringOrNull("s1058");
        if (null == errorMessage) errorMessage = resultMessage;
        if (null == errorMessage) errorMessage = "";

        EventQueue.post(ScriptCommand.defaultCommand);
        setIndexedFields(new String[]{String.valueOf(resultCode), (String) errorMessage});
        showMessage("$s1004$ #$0$: $1$");
        // The message text is also recorded in the recent list.
        RecentList.touchEntry((String) errorMessage);
    }

    /**
     * Stores the server's last ids and resumes the counter from localId so new receipts follow it,
     * then enqueues request 5.
     */
    public void onLastIds(long termId, long localId) {
        ScriptUtils.setLong("*lastid", termId);
        ScriptUtils.setLong("*lastrec", localId);
        Operation.counter = localId;
        this.sessionManager.enqueue(new TypedRequest((byte) 5));
    }

    /**
     * "*lastmsgid" only moves forward. When the splash is on screen it is closed and a message
     * shown.
     */
    public void onLastMsgId(long id) {
        if (id > ScriptUtils.getLong("*lastmsgid")) {
            ScriptUtils.setLong("*lastmsgid", id);
        }
        if ("splash".equals(
                ScriptUtils.getStringOrNull("#fid"))) {
            EventQueue.post(ScriptCommand.defaultCommand);
            showMessage("$s1064$");
        }
    }

    /**
     * New messages trigger request 15. With none, an open splash is closed with a message.
     */
    public void onSplashResult(int notUsedResultCode, int newMessagesCount) {
        if (newMessagesCount > 0) {
            this.sessionManager.enqueue(TypedRequest.create((byte) 15, null));
        } else if ("splash".equals(
                ScriptUtils.getStringOrNull("#fid"))) {
            EventQueue.post(ScriptCommand.defaultCommand);
            showMessage("$s1065$");
        }
    }

    /**
     * Lists report rows into "payments", keeping those of provider refillId, or all of them when
     * refillId is 0. Accounts are formatted through the provider's mask, falling back to the raw
     * account on any error. Provider 7 rows show the account as a subagent name. The header counts
     * shown rows against total rows, e.g. 3/10.
     */
    private void showPaymentsResult(Vector payments, int refillId, boolean isFinished) {
        Vector results = getOrCreateVector("payments");
        Vector allSubagents = getVectorSetting("*subagents");
        for (int i = 0; i < payments.size(); i++) {
            ReportRecord report = (ReportRecord) payments.elementAt(i);
            if (report.toProviderId != refillId && refillId != 0) continue;

            ProviderPlaceholder provider = getProviderByCode(report.toProviderId);
            String provName;
            try {
                MaskedInput mi = new MaskedInput(provider.getName(), ' ', report.toAccount);
                provName = mi.getDisplayText();
            } catch (Exception bad) {
                provName = report.toAccount;
            }

            if (report.toProviderId == 7) {
                provName = findSubagentName(allSubagents, Integer.parseInt(provName), 8);
            }

            setIndexedFields(new String[]{
                    report.toProviderName, provName, report.txnDate,
                    FixedPoint.formatWithSeparators(FixedPoint.parseFixedDefault(report.fromAmount)),
                    FixedPoint.formatWithSeparators(FixedPoint.parseFixedDefault(report.toAmount)),
                    progressDots[report.status & 3], prefixIfNotEmpty("\n$s1033$: ", report.comment),
                    report.extId != -1L ? "\n$s1066$ " + report.extId : ""
            });
            addDataRow(results, "$s175$ $0$\n$s176$ $1$\n$s44$ $2$\n$s54$ $3$\n$s55$ $4$\n$s177$ $5$ $6$ $7$");
        }
        if (isFinished) EventQueue.post(ScriptCommand.defaultCommand);
        setIndexedFields(new String[]{String.valueOf(results.size()), String.valueOf(payments.size())});
        EventQueue.post((Object) "put(prHead, $s109$ ($0$/$1$));go(paymentsResult)");
    }

    private String prefixIfNotEmpty(String prefix, String value) {
        if (value != null && value.length() != 0) return prefix.concat(value);
        return "";
    }

    /**
     * An empty report closes the splash and shows a message. A provider-filtered report lists
     * payments directly. Otherwise payments are grouped by provider id into one row per provider
     * with its count, so five payments for one provider give a single row ending "(5)". Selecting
     * a row runs viewPays, and selectedPayments keeps the report for it.
     */
    private void showPaymentsReport(Vector payments) {
        Vector dataVector = getOrCreateVector("dataVector");

        if (0 == payments.size()) {
            EventQueue.post(ScriptCommand.defaultCommand);
            showMessage(buildDotsPadding(229));
            return;
        }

        if (this.filterBySubagent) {
            showPaymentsResult(payments, 0, true);
        } else {
            this.selectedPayments = payments;

            Hashtable siteHsh = new Hashtable(payments.size());
            for (int i = 0; i < payments.size(); ++i) {
                Object key = new Integer(((ReportRecord) payments.elementAt(i)).toProviderId);

                Object value = siteHsh.get(key);
                if (value == null) {
                    siteHsh.put(key, new RequestKey(
                            ((Integer) key).intValue(),
                            ((ReportRecord) payments.elementAt(i)).toProviderName));
                } else {
                    RequestKey.getAndIncrementUseCount((RequestKey) value);
                }
            }
            RequestKey[] providers = findReportGroups(siteHsh);
            for (int i = 0; i < providers.length; ++i) {
                RequestKey current = providers[i];
                setIndexedFields(new String[]{
                        RequestKey.getLabel(current),
                        String.valueOf(RequestKey.getUseCount(current))
                });
                addDataItem(dataVector, "$0$ ($1$)", String.valueOf(
                        RequestKey.getId(current)), "viewPays");
            }

            EventQueue.post((Object) "b;force(put(rrHead, $s1003$));go(reportResult)");
        }
    }

    /**
     * Copies the hashtable's values into an array in enumeration order, which does not follow
     * insertion.
     */
    private RequestKey[] findReportGroups(Hashtable distinctSubs) {
        Enumeration values = distinctSubs.elements();
        RequestKey[] result = new RequestKey[distinctSubs.size()];
        for (int x = 0; values.hasMoreElements(); ) result[x++] = (RequestKey) values.nextElement();

        return result;
    }

    /**
     * Handles vector replies by action type: 1 subagents, 6 provider list, 11 news, 13 key
     * confirmation, 17 report, 20 groups. For any other type the data is emptied.
     */
    public void handleVectorEvent(byte actionType, Vector data) {
        switch (actionType) {
            case 1:
                EventQueue.post(ScriptCommand.defaultCommand);
                // Subagents are saved, turned into "sub_ui" rows, and the picker opens.
                ScriptUtils.saveRecord("*subagents", data);
                loadSubagents();
                EventQueue.post((Object) "go(selectAgent)");
                break;

            case 6:
                ScriptUtils.saveRecord("*uiprovs", data);
                ScriptUtils.saveVars();
                sessionManager.enqueue(new TypedRequest((byte) 7));
                break;

            case 11:
                for (int i = 0; i < data.size(); ++i) {
                    NewsItem item = (NewsItem) data.elementAt(i);
                    addDataRow(this.newsList, item.toString());
                    ScriptUtils.setLong("lastnew", Math.max(ScriptUtils.getLong("lastnew"), item.id));
                }
                EventQueue.post((Object) "b;refresh");
                break;

            case 13:
                // The key was accepted, so requests switch to MD5withRSA with the stored "!pwd".
                serverConnection.setCredentials(serverConnection.login, "MD5withRSA",
                        ScriptUtils.getStringOrNull("!pwd"));
                ScriptUtils.saveVars();
                MainCanvas.instance.getContent();
                EventQueue.post((Object) "onPublicKey");
                break;

            case 17:
                showPaymentsReport(data);
                break;

            case 20:
                // After the groups load, a silent balance request follows and the splash is
                // closed.
                GroupStore.getInstance().setGroups(data);

                BaseRequest command = new TypedRequest((byte) 18);
                command.logErrors = false;
                sessionManager.enqueue(command);
                EventQueue.post(ScriptCommand.defaultCommand);
                break;

            default:
                data.removeAllElements();
                break;
        }
    }

    /**
     * Confirms the saved item in the store and refreshes the status list.
     */
    public void onPaymentSaved(long id) {
        this.paymentStore.confirmItem(id);
        EventQueue.post((Object) "force(b; rs)");
        System.out.println("id: " + id);
        refreshStatus();
    }

    /**
     * Handles hashtable replies. Types 5, 4 and 3 save result codes, commission tables and limits
     * in turn, each enqueueing the next request (4, 3, then 20). Type 3 also allows work by
     * setting "*mustWork". Types 8 and 9 apply receipts, 12 lists totals per provider, and 18
     * updates balances.
     */
    public void handleHashtableEvent(byte actionType, Hashtable data) {
        Enumeration values = data.elements();
        switch (actionType) {
            case 3:
                Hashtable limits = data;
                ScriptUtils.saveRecord("*cmss", limits);
                limits.clear();

                ScriptUtils.setBoolean("*mustWork", true);
                this.showSplashFlag = false;

                sessionManager.enqueue(new TypedRequest((byte) 20));
                break;

            case 4:
                ScriptUtils.saveRecord("*cmsr", data);
                data.clear();
                sessionManager.enqueue(new TypedRequest((byte) 3));
                break;

            case 5:
                ScriptUtils.saveRecord("*resultcodes", data);
                data.clear();
                sessionManager.enqueue(new TypedRequest((byte) 4));
                break;

            case 8:
                // Only the first receipt is applied. A delivery screen follows when slot 2066 is
                // enabled and the payment was waiting for confirmation.
                if (values.hasMoreElements()) {
                    Receipt r = (Receipt) values.nextElement();
                    Operation p = paymentStore.findItem(r.id);
                    paymentStore.complete(p, r.result);
                    refreshStatus();

                    if (SlotSetting.isSlotEnabled(2066) && p instanceof Payment && ((Payment) p).isConfirmed()) {
                        ((Payment) p).setConfirmed(false);
                        EventQueue.post((Object) "b;go(submitDelivery)");
                    }
                }
                break;

            case 9:
                while (values.hasMoreElements()) {
                    // Passing false keeps sync updates out of the totals.
                    applyPaymentUpdate((Receipt) values.nextElement(), false);
                }
                refreshStatus();
                break;

            case 12:
                // Keys and values are enumerated side by side, and an unknown provider code shows
                // as "[code]".
                Enumeration subs = data.keys();
                Vector transfers = getOrCreateVector("dataVector");
                while (values.hasMoreElements()) {
                    int subCode = subs.nextElement().hashCode();
                    ProviderPlaceholder provider = getProviderByCode(subCode);
                    setIndexedFields(new String[]{
                            provider == null ? unknownSubagentName(subCode) : provider.name,
                            values.nextElement().toString()
                    });
                    addDataRow(transfers, "$0$: $1$");
                }
                EventQueue.post((Object) "b; force(put(rrHead, $s288$)); go(reportResult)");
                break;

            case 18:
                updateBalances(
                        (String) data.get("balance"),
                        (String) data.get("overdraft")
                );
                break;

            default:
                break;
        }
    }

    /**
     * Rebuilds the status list, and redraws only when the status report screen is open.
     */
    private void refreshStatus() {
        refreshSubagentList();
        if ("statusReport".equals(ScriptUtils.getStringOrNull("#fid"))) {
            EventQueue.post("refresh");
        }
    }

    /**
     * Result 0 means an update is available: the s2014 value goes to "updatewap" and the
     * confirmation opens. Result 1 and any other value show different messages.
     */
    public void onUpdateCheck(int result) {
        MainCanvas.instance.getContent();
        EventQueue.post(ScriptCommand.defaultCommand);
        MainCanvas.instance.getContent();
        if (result == 0) {
            ScriptUtils.setString("updatewap", ScriptUtils.getStringOrNull("s2014"));
            EventQueue.post((Object) "go(updateAppConfirm)");
            MainCanvas.instance.getContent();
        } else {
            showMessage(result == 1? buildDotsPadding(309): buildDotsPadding(310));
            MainCanvas.instance.getContent();
        }
    }

    /**
     * Reads the update flag under its lock so that threads see a consistent value.
     */
    private boolean isUpdateRunning() {
        synchronized (this.updateLock) {
            return this.updateFlag;
        }
    }

    private void setUpdateRunning(boolean set) {
        synchronized (this.updateLock) {
            this.updateFlag = set;
        }
    }

}
