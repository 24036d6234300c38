/*
 * Drives a payment terminal's screens. handleCommand takes numeric command codes and runs each one
 * against shared VarStore keys. It builds menu Vectors of FormItems, queues navigation scripts
 * through TaskQueue, and sends ServerRequests through the RequestSender session. loadSettings
 * (code 257) creates the connection, session and paymentStore that most other codes use, so it has
 * to run first. A payment goes from provider selection, which also loads the commission terms for
 * computeFee, through submitPayment's checks, and ends on either a confirmation page or
 * tryPayment. Message text is built by storing numbered parameters with setMessageParams and then
 * passing a template with $n$ placeholders to addMenuItem or showMessage.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import mob2.App;

public final class MainScreen extends VarStore {
	/**
	 * Code 272 replaces this with a new Connection2, so callers should read the field each time
	 * rather than keep a reference.
	 */
	public Connection2 connection;
	/**
	 * Set by the constructor, so it points at the most recently constructed screen.
	 */
	public static MainScreen instance;

	/**
	 * Holds the same Vector that is stored under "news". getOrCreateVector empties it when this
	 * field is initialised, and code 274 empties it again before it asks for news.
	 */
	public Vector newsList = getOrCreateVector("news");
	/**
	 * Rebuilt in loadSettings from the saved "!rsa" bytes, or created fresh by code 258. Null
	 * means no key exists yet, and then no RSA signer is attached to the connection.
	 */
	private Signer keyStore;
	public PaymentLog paymentStore;
	/**
	 * Recreated together with the connection by code 272. The old session is closed and shut down
	 * first.
	 */
	public RequestSender session;
	/**
	 * True when the '!'-prefixed version marker was missing at startup. Code 296 clears it once,
	 * and code 305 reads it to decide whether to send the user to password setup.
	 */
	private boolean needsSetup = false;
	/**
	 * When true, submitPayment skips the PaymentRequisites page and sends the payment straight
	 * away through tryPayment(true).
	 */
	public boolean forceCpr = false;
	/**
	 * Makes sendAuthRequest run at most once for each MainScreen instance.
	 */
	private boolean requestSent = false;


	/**
	 * Indexed by status & 3 in appendPayments, so its four entries cover every possible index from
	 * 0 to 3.
	 */
	private static final String[] statusLabels = {"$s179$", "$s180$", "$s181$", "$s182$"};
	/**
	 * Indexed by (status & 0x60) >> 5, which is always 0 to 3. For example, status 0x40 selects
	 * index 2.
	 */
	private static final String[] statusLabelsAlt = {"$s1021$", "$s180$", "$s181$", "$s179$"};
	/**
	 * Must hold PaymentRecord elements when code 292 passes it to appendPayments.
	 */
	public Vector dataRows;
	/**
	 * Row styles. addMenuItem alternates entries 0 and 1 by row parity. refreshDataList2 uses the
	 * parity plus (status & 3) << 1, which gives an index from 0 to 7, and entry 6 is the second
	 * style argument on most rows.
	 */
	public static Palette[] palette = new Palette[] {
		new Palette(16777215, 1),
		new Palette(15002865, 1),
		new Palette(13430476, 1),
		new Palette(14548957, 1),
		new Palette(15649996, 1),
		new Palette(16768477, 1),
		new Palette(6732782, 1),
		new Palette(12906239, 1)
	};
	/**
	 * Set in the list-building tail of handleCommand only for the "newPayment" action. addItemsFor
	 * reads it to decide whether to add the templates entry.
	 */
	private boolean useTemplates = true;
	/**
	 * Loaded lazily by normalizeText. A character found in the first string is replaced by the
	 * character at the same position in the second string.
	 */
	private static String[] providerNames = null;


	/**
	 * Set by showPaymentDetails. Code 302 reads its timestamp, so code 276 must have shown a
	 * Payment first.
	 */
	private Payment currentPayment;
	/**
	 * Both are reset and reloaded by selectProvider. computeFee returns 0 while cmsTerms is null,
	 * and it uses cmsRecord only when "s2006" is off.
	 */
	private PeriodLimit cmsTerms;
	private CommissionTable cmsRecord;

	/**
	 * Set by selectProvider. Codes 266, 269, 297, 298 and 303, and both payment paths, dereference
	 * it, so a provider must be selected before they run.
	 */
	public Provider currentProvider;
	public boolean mainMenuVisible = true;
	public boolean passwordChanged = false;
	private AuthSession currentAuth;
	/**
	 * Holds the String[] argument from codes 264 and 303. submitPayment treats a non-empty first
	 * element as the error flag it passes to Payment, and "noth" additionally skips the threshold
	 * checks.
	 */
	private String[] pendingArgs;
	/**
	 * Holds the name of the template opened for editing by code 267, so that code 266 can still
	 * find that template after the user renames it.
	 */
	private String lastMessage;
	/**
	 * True after code 265 (new template) and false after code 267 (edit). Code 266 reads it to
	 * choose between adding and updating.
	 */
	private boolean newTemplate = false;
	private Payment lastPayment;
	/**
	 * Set by code 270 when the report filter names a specific provider rather than all of them.
	 */
	public boolean hasProvider = false;

	/**
	 * The time of the last background refresh queued by checkTimer, used to throttle it to once
	 * per "s2042" minutes.
	 */
	private long lastRefreshTime = 0;
	/**
	 * Read and written only through isRunning and setRunning, which synchronise on runningLock, so
	 * the flag is seen consistently from the WaitTask thread started by code 296.
	 */
	private boolean runningFlag = false;
	private final Object runningLock = new Object();
	/**
	 * Equal to the length of the dot string in advanceTicker, so substring(0, tickCounter) never
	 * runs past its end.
	 */
	private final static int CYCLE_LENGTH = 23;
	private static int tickCounter = 0;

	/**
	 * Zeroes the counter and then advances it, so the first frame shows one dot.
	 */
	public static void resetTicker() {
		tickCounter = 0;
		advanceTicker();
	}

	/**
	 * The counter is incremented before the substring, so it shows 1 to 23 dots. On the call that
	 * reaches 23 the full string is stored in "gi" and the counter drops back to 0, so the next
	 * call shows one dot again.
	 */
	public static void advanceTicker() {
		String dots = ".......................".substring(0, ++tickCounter);
		VarStore.setObject("gi", dots);
		if (tickCounter >= CYCLE_LENGTH) {
			tickCounter = 0;
		}
		TaskQueue.dispatch("refresh");
	}


	static {
		// Runs after the palette initializer above it, because static initialisers execute in
		// textual order. addItemsFor later sets property 21 back to 0 on its filter item.
		for (int i = 0; i < palette.length; i++) {
			palette[i].setInt(21, 1);
		}
	}

	public MainScreen() {
		instance = this;
		// Registers this screen as the SyncTask logger, the object that receives reportError and
		// the other callbacks.
		SyncTask.logger = this;
	}

	/**
	 * The order of these steps matters. The signer must exist before the connection takes it, the
	 * connection must exist before the session wraps it, and the clock zone must be set before
	 * offsets are formatted. Everything runs inside one try, so an exception at any step leaves
	 * every later field, such as paymentStore, unset.
	 */
	private void loadSettings() {
		try {
			SyncTask.softwareVersion = new StringBuffer("TMT v").append(VarStore.getStringValue("version")).toString();

			// The marker key is '!' plus the version string. When it is missing, this is the first
			// launch of this version, and it is saved at once so later launches skip first-run
			// setup.
			if (VarStore.getStringValue('!' + SyncTask.softwareVersion) == null) {
				needsSetup = true;
				VarStore.setObject('!' + SyncTask.softwareVersion, "version");
				VarStore.save();
			}
			if (VarStore.getObject("!rsa") != null) {
				keyStore = new Signer(this, (byte[]) VarStore.getObject("!rsa"));
			}

			String hosts = VarStore.getStringValue("s2012");
			// Stores where a fixed host name occurs in the comma-separated host list, or -1 when
			// it does not occur.
			VarStore.setInt("drametra.ru", hosts.indexOf("drametra.ru"));
			// User settings use '*' keys with an "s" key as the default. The resolved value is
			// written back, so the choice persists even when it came from the default.
			VarStore.setBoolean("*useSocket", VarStore.getBooleanOr("*useSocket", VarStore.getBooleanOr("s2069")));
			connection = new Connection2(VarStore.splitTopLevel(hosts, ','), VarStore.getBooleanOr("s2062"), VarStore.getBooleanOr("*useSocket"));
			connection.signer = keyStore;
			// Traffic totals are saved in units of 1024 (code 272 shifts them right by 10) and
			// restored here by shifting left. A stored 3 becomes 3072. The non-persistent "netIN"
			// and "netOUT" counters restart at 0.
			connection.setTimes((VarStore.getLongVar("*netIN") << 10), (VarStore.getLongVar("*netOUT") << 10));
			VarStore.setLong("netIN", 0L);
			VarStore.setLong("netOUT", 0L);

			session = new RequestSender(connection);
			// "s2062" switches the whole client to MD5 signing with the stored password hash.
			// Otherwise MD5withRSA is used with the key loaded above.
			connection.setSigning(VarStore.getStringOr("!login", null), VarStore.getBooleanOr("s2062") ? "MD5" : "MD5withRSA", VarStore.getStringValue("!pwd"));
			session.start2();

			SyncTask.terminalId = Integer.parseInt(VarStore.getStringOr("!trm", "0"));
			VarStore.setBoolean("*socketonline", VarStore.getBooleanOr("*socketonline", true));
			VarStore.setBoolean("*socketholding", VarStore.getBooleanOr("*socketholding", true));

			// -1 is the "unset" sentinel, so a stored 0 is kept while a missing value becomes 3
			// days.
			if (VarStore.getIntOr("*datesInReport", -1) == -1) {
				VarStore.setInt("*datesInReport", 3);
			}

			RecentEntry.saveHistory();

			// The zone comes from the user's "*gmt" setting, then from the "s2024" default, then
			// from the fixed "+03:00".
			String gmt = VarStore.getStringValue("*gmt");
			if (gmt == null) {
				gmt = VarStore.getStringValue("s2024");
				if (gmt == null) {
					gmt = "+03:00";
				}
			}

			forceCpr = VarStore.getBooleanOr("*forceCPR", VarStore.getBooleanOr("s2074"));
			VarStore.setBoolean("*forceCPR", forceCpr);
			VarStore.setBoolean("*use_groups", VarStore.getBooleanOr("*use_groups", VarStore.getBooleanOr("s2077")));
			GmtClock.setZone(gmt, VarStore.getBooleanOr("*usedst", VarStore.getBooleanOr("s2072")));
			// Writes the normalised offset back, so "*gmt" always holds the form GmtClock
			// produces.
			VarStore.setObject("*gmt", GmtClock.formatOffset(false));
			SyncTask.timezoneOffset = GmtClock.formatOffset(true);

			paymentStore = PaymentLog.getInstance();
			// The history limit comes from "*paymentsInHistory", then from "s2033", then from 100.
			// It is written back, and the list-building tail of handleCommand compares
			// PaymentLog.size() against it.
			paymentStore.limit = VarStore.getIntOr("*paymentsInHistory", VarStore.getIntOr("s2033", 100));
			VarStore.setInt("*paymentsInHistory", paymentStore.limit);
			// Resumes the transaction counter from the last receipt id saved under "*lastrec" by
			// tryPayment and submitPayment.
			Transaction.counter = VarStore.getLongVar("*lastrec");

			// Min and Max thresholds.
			setDefault("*minsoftths", "0");
			setDefault("*maxsoftths", "0");
			// Empty or missing thresholds become "0". checkThreshold skips any threshold that
			// parses to 0.
			setDefault("*minhardths", "0");
			setDefault("*maxhardths", "0");

			Controller.instance.markInput();

		} catch (Exception e) {
		}
	}

	/**
	 * Replaces a null or empty value with the default. Otherwise it stores the existing value
	 * again unchanged.
	 */
	private static void setDefault(String key, String value) {
		String current;
		if ((current = VarStore.getStringOr(key, null)) == null
				|| current.length() == 0) {
			current = value;
		}

		VarStore.setObject(key, current);
	}

	/**
	 * Builds an XML "request" document and sends it once through a PushListener. The auth block
	 * appears only in MD5 mode, and the RSA signer is passed only outside MD5 mode. requestSent is
	 * set before anything else, so a failure later in the method still blocks any second attempt.
	 */
	private void sendAuthRequest() {
		if (requestSent) {
			return;
		}

		requestSent = true;
		RequestBuilder req = new RequestBuilder("request");

		// The auth element carries login, sign and signAlg only when "s2062" selects MD5 signing.
		if (VarStore.getBooleanOr("s2062")) {
			req.child("auth")
				.put("login", VarStore.getStringOr("!login", null))
				.put("sign", VarStore.getStringValue("!pwd"))
				.put("signAlg", "MD5");
		}

		req.child("client")
			.put("terminal", VarStore.getStringOr("!trm", null))
			.put("software", SyncTask.softwareVersion);

		// The listener gets the "s2060" value, the request bytes with an XML declaration in front,
		// a callback bound to this screen, the signer or null, and the login.
		PushListener l = new PushListener(
			VarStore.getStringValue("s2060"),
			new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
			.append(req.toString())
			.toString().getBytes(),
			new PushCallback(this),
			VarStore.getBooleanOr("s2062") ? null : keyStore,
			VarStore.getStringOr("!login", null));

		// Pauses 100 ms before signal(). An interrupt only cuts the pause short.
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		l.signal();
	}

	/**
	 * Inserts the number at index 2 of "$s$", so 272 gives "$s272$", the placeholder form used
	 * throughout this class.
	 */
	public static String makeKey(int key) {
		return (new StringBuffer(10)).append("$s$").insert(2, key).toString();
	}

	/**
	 * Maps each character through the providerNames pair and then lowercases the result, so the
	 * filter in addItemsFor compares labels and typed text in one normalised form.
	 */
	private static String normalizeText(String stat, int unused) {
		if (providerNames == null) {
			providerNames = new String[]{VarStore.getStringValue("s1040"), VarStore.getStringValue("s1041")};
		}
		char[] chars = stat.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int found = 0;
			// indexOf finds the first occurrence only, so a character that appears twice in the
			// first string always maps through its first position. The second string needs a
			// character at every matched position.
			if ((found = providerNames[0].indexOf(chars[i])) >= 0) {
				chars[i] = providerNames[1].charAt(found);
			}
		}
		String s = new String(chars);
		return s.toLowerCase();
	}

	/**
	 * When nothing is stored, this returns a new Vector that is not saved anywhere. Changes to it
	 * persist only if the caller calls saveToRMS, as codes 266 and 287 do.
	 */
	public static Vector getVectorOrEmpty(String key) {
		Object ol;
		return (ol = VarStore.loadFromRMS(key)) == null ? new Vector() : (Vector) ol;
	}

	/**
	 * Rebuilds the list stored under key from the entries in index and then dispatches baseStr.
	 * When first is set and "s2030" is on, a filter input bound to "masktmp" comes first, and only
	 * entries whose normalised label starts with the normalised filter text are listed. For
	 * example, filter "ab" keeps "Abc" and drops "Xab".
	 */
	private void addItemsFor(Vector index, String stat, String key, String baseStr, boolean first) {
		Vector ui = getOrCreateVector(key);
		StringBuffer mask = new StringBuffer();
		if (first && VarStore.getBooleanOr("s2030")) {
			Palette item = new FormItem(null, 5, palette[0], palette[7], null, "masktmp", null);
			item.setValue(26, "");
			item.setValue(27, VarStore.getStringValue("s1039"));
			item.setValue(36, VarStore.getStringValue("s1038"));
			item.setInt(35, 6);
			item.setInt(21, 0);
			setMessageParams(new String[] {stat, key, baseStr});
			// The filter expression is built from parameters $0$ to $2$, which were set to stat,
			// key and baseStr just above.
			item.setValue(40, VarStore.expand("filter($0$,$1$,$2$)"));
			ui.addElement(item);
			// Reads the filter text typed so far. An empty value shows every entry.
			mask.append(VarStore.getStringOr("masktmp", ""));
			if (useTemplates && getVectorOrEmpty("*templates").size() > 0) {
				// Adds a templates entry keyed "-1", which code 263 recognises and answers by
				// opening the template list.
				addMenuItem(ui, makeKey(272), "-1", stat);
			}
		}

		String pattern = normalizeText(mask.toString(), 0);
		for (int i = 0; i < index.size(); ) {
			Item item = (Item) index.elementAt(i++);
			// Lists without first (template editing) show every entry. Otherwise an entry is shown
			// when the filter is empty or its label matches. An entry with a null label is hidden
			// by any non-empty filter and shown as "[key]" when listed.
			if (!first || pattern.length() == 0 || (item.getLabel() != null && normalizeText(item.getLabel(), 0).startsWith(pattern))) {
				addMenuItem(ui, item.getLabel() == null ? new StringBuffer("[").append(item.getKey()).append("]").toString() : item.getLabel(), item.getKey(), stat);
			}
		}

		mask.setLength(0);
		TaskQueue.dispatch(baseStr);
	}

	/**
	 * Providers are stored one per record under "pui" plus the id, so id 42 is read from "pui42".
	 */
	public static Provider getProvider(int key) {
		return (Provider) VarStore.loadFromRMS(new StringBuffer("pui").append(key).toString());
	}

	/**
	 * Clears the amount and account keys, loads the provider and its commission terms, and
	 * publishes its name. With skipNextPage the provider's next page is shown. Otherwise the
	 * "requisites" list is built from the account field for the template editor. It always returns
	 * true.
	 */
	private boolean selectProvider(int id, boolean skipNextPage) {
		clearKeys(new String[] {"summ", "summ_to", "account", "cview"});
		currentProvider = getProvider(id);
		cmsTerms = null;
		cmsRecord = null;
		Hashtable tbl = (Hashtable)VarStore.loadFromRMS("*cmss");
		if (tbl != null) {
			// Commission terms are keyed by provider id in "*cmss". The matching commission table
			// is keyed by the terms' maxCount in "*cmsr".
			cmsTerms = (PeriodLimit) tbl.get(new Integer(id));
			tbl.clear();
			if (cmsTerms != null) {
				tbl = (Hashtable)VarStore.loadFromRMS("*cmsr");
				cmsRecord = (CommissionTable)tbl.get(new Integer(cmsTerms.maxCount));
				tbl.clear();
			}
		}
		VarStore.setObject("provname", currentProvider.name);
		if (skipNextPage) {
			// The post-increment shows the page at the old index and leaves pageIndex one ahead.
			// showPage receives the new value.
			Page page = (Page) currentProvider.pages.elementAt(currentProvider.pageIndex++);
			// A provider with a single page that is not online skips showing the page and only
			// copies the current requisites into it.
			if (currentProvider.pages.size() == 1 && !page.useOnline) {
				page.copyLines(Provider.getRequisites());
			} else {
				page.showPage(currentProvider.pageIndex, null);
			}
			return true;
		}
		Vector params = getOrCreateVector("requisites");
		Control accountField = currentProvider.findAccountField();
		FormItem accountView = accountField.getView();
		// The template editor gets the account field's header as a plain row (skipped when empty),
		// followed by its input view.
		addItem(params, accountField.header);
		params.addElement(accountView);
		TaskQueue.dispatch("go(newTemplateParams)");
		return true;
	}

	/**
	 * Always empties the Vector, including one that already exists. Callers get a cleared shared
	 * list to refill, and anyone else holding that Vector sees it emptied.
	 */
	public static Vector getOrCreateVector(String key) {
		Vector v;
		if ((v = (Vector) VarStore.getObject(key)) == null) {
			VarStore.setObject(key, (v = new Vector()));
		}

		v.removeAllElements();
		return v;
	}

	/**
	 * Saves the encoded key under "!rsa" and sends the public key blob as request type 13. The
	 * first flag also dispatches the default action.
	 */
	public final void saveRsaKey(boolean first) {
		VarStore.setObject("!rsa", keyStore.getEncodedKey());

		if (first) {
			TaskQueue.dispatch(Action.DEFAULT);
		}
		sendCommand(ServerRequest.create((byte)13, keyStore.getPublicKeyBlob()), false);
	}

	/**
	 * The flag picks the direction. With false, the fee is computed from "summ" and "summ_to"
	 * becomes max(summ - fee, 0). With true, it is computed from "summ_to" with dst set, and
	 * "summ" becomes summ_to + fee. For example, summ 1000 with a fee of 20 gives summ_to 980 and
	 * cview 20. A missing input leaves the amount at 0, so the fee is 0.
	 */
	private void updateSummary(boolean provider) {
		long from = 0;
		long fee = 0;

		try {
			AmountEntryScreen tmp = ClientProtocol.getSuminput(!provider ? "summ" : "summ_to");
			from = tmp.amount.value;
		} catch (Exception e) {
		}

		fee = computeFee(from, provider);

		try {
			AmountEntryScreen tmp = ClientProtocol.getSuminput(provider ? "summ" : "summ_to");
			tmp.setValue(provider ? from + fee : Math.max(from - fee, 0L));
		} catch (Exception e) {
		}

		VarStore.setObject("cview", MoneyFormat.formatGrouped(fee));
	}

	/**
	 * Builds one entry per day that had payments, going back "*datesInReport" days from today.
	 * Each day adds together four statsFor selections, each returning {count, amount}. The final
	 * line uses parameters $9$ and $10$ left by the last day that had payments. Those equal the
	 * overall totals because later empty days add nothing. With no payments at all, the line shows
	 * the $s17$ key.
	 */
	private void refreshDataList() {
		int days = VarStore.getIntOr("*datesInReport", 3);
		long date = GmtClock.toLocal(GmtClock.currentTime(), true);
		Vector summary = getOrCreateVector("dataVector");
		long[] overall = new long[] {0, 0};

		for (int i = 0; i < days; i++) {
			long[] queued = paymentStore.statsFor(date, 16);
			long[] done = paymentStore.statsFor(date, 32);
			long[] historyOk = paymentStore.statsFor(date, 81);
			long[] historyFailed = paymentStore.statsFor(date, 98);
			long[] stats = new long[] {
				queued[0] + done[0] + historyOk[0] + historyFailed[0],
				queued[1] + done[1] + historyOk[1] + historyFailed[1]
			};

			overall[0] += stats[0];
			overall[1] += stats[1];

			if (stats[0] > 0) {
				setMessageParams(new Object[] {
					GmtClock.format(date, "D.M.Y"),
					String.valueOf(stats[0]),
					MoneyFormat.formatGrouped(stats[1]),
					String.valueOf(historyOk[0]),
					MoneyFormat.formatGrouped(historyOk[1]),
					String.valueOf(historyFailed[0]),
					MoneyFormat.formatGrouped(historyFailed[1]),
					String.valueOf(queued[0] + done[0]),
					MoneyFormat.formatGrouped(queued[1] + done[1]),
					String.valueOf(overall[0]),
					MoneyFormat.formatGrouped(overall[1])
				});
				addMenuItem(summary, "$s1013$ $0$\n$s152$ $1$ ($2$)\n$s153$ $3$ ($4$)\n$s154$ $5$ ($6$)\n$s1021$: $7$ ($8$)", null, null);
			}

			// Moves date back by the converted length of one day before the next iteration.
			date += GmtClock.toLocal(-86400000L, false);
		}

		addMenuItem(summary, summary.size() > 0 ? "$s1014$ $9$ ($10$)" : MainScreen.makeKey(17), null, null);
	}

	/**
	 * Looks up the transaction selected in "#cid". For a Payment it fills the parameters and "msg"
	 * and then picks a navigation target. setPending(true) runs on every call, and when it returns
	 * true the cancel page is shown. Otherwise status bit 2 chooses between cancelall and view.
	 * Other transactions get a plain message box.
	 */
	private void showPaymentDetails() {
		long transactionId = Long.parseLong(VarStore.getStringValue("#cid"));
		Transaction payment = paymentStore.find(transactionId);
		if (payment == null) {
			return;
		}

		if (payment instanceof Payment) {
			currentPayment = (Payment) payment;
			boolean archive = currentPayment.isCompleted();
			// A completed payment names its provider through state. An open one uses service.
			Provider provider = getProvider(currentPayment.isCompleted() ? currentPayment.state :currentPayment.service);
			setMessageParams(new String[] {
				provider.name,
				currentPayment.title,
				GmtClock.format(currentPayment.getDate(), "D.M.y h:m:s"),
				MoneyFormat.formatGrouped(currentPayment.fromAmount),
				MoneyFormat.formatGrouped(currentPayment.commission),
				MoneyFormat.formatGrouped(currentPayment.toAmount),
				archive ? MainScreen.makeKey(285) : statusLabelsAlt[(currentPayment.status & 0x60) >> 5],
				(currentPayment.service == 500) ? MainScreen.makeKey(1037) : resultText(currentPayment.sequence),
				prefixIfNotEmpty("\n$s1033$: ", currentPayment.getComment())
			});
			// "msg" is set directly rather than through showMessage, so the dispatch below can
			// open a payment page instead of the message box.
			VarStore.setObject("msg", "$s175$ $0$\n$s176$ $1$\n$s1013$ $2$\n$s152$ $3$\n"
				+ "$s1005$ $4$\n$s55$ $5$\n$s177$ $6$\n($7$)$8$");
			TaskQueue.dispatch((currentPayment.setPending(true) ? "go(paymentcancel)"
				: (currentPayment.status & 2)
				!= 2 ? "go(paymentcancelall)" : "go(paymentview)"));
			return;
		}

		setMessageParams(new String[] {
			String.valueOf(payment.getAgentId()),
			this.findLabel(getVectorOrEmpty("*subagents"), payment.getAgentId(), 100),
			GmtClock.format(payment.getDate(), "D.M.y h:m:s"),
			payment.amountText,
			statusLabelsAlt[(payment.status & 0x60) >> 5],
			resultText(payment.sequence),
			prefixIfNotEmpty("\n$s1033$: ", payment.getComment())
		});
		showMessage("$s260$: $0$\n$s1034$ $1$\n$s1013$ $2$\n$s261$: $3$\n$s177$ $4$\n($5$)$6$");
	}

	/**
	 * cid is read once from "#cid" for the cases that act on the selected row. Every case returns,
	 * except 262 and 282, which break out to the list-building tail after the switch.
	 */
	public final void handleCommand(int code, Object param) {
		String cid = VarStore.getStringValue("#cid");

		switch (code) {
			case 256:
				return;

			case 257:
				loadSettings();
				return;

			case 258:
				// Login. The entered password is hashed to MD5 hex, and the session's stored
				// credentials are cleared when the login or the hash differs from the
				// connection's. MD5 mode saves the hash and requests type 18. RSA mode creates a
				// key when none exists, otherwise it re-sends the existing public key.
				try {
					SyncTask.terminalId = Integer.parseInt(VarStore.getStringOr( "!trm", "0"));
					String selected = VarStore.getString("!login");
					String pass = Md5.md5Hex(VarStore.getString("pwd"));
					if (!(pass.equals(connection.signature) && selected.equals(connection.signLogin))) {
						session.clearCredentials();
					}

					connection.setSigning(selected, "MD5", pass);
					if (VarStore.getBooleanOr("s2062")) {
						VarStore.setString("!pwd", pass);
						passwordChanged = true;
						sendCommand(new ServerRequest((byte) 18), false);
						return;
					}
					if (keyStore == null) {
						// The generation page is queued before the Signer is built, and the new
						// signer is attached to the connection before the method returns.
						TaskQueue.runTasks("go(generation)");
						keyStore = new Signer(this, null);
						connection.signer = keyStore;
						return;
					}
					saveRsaKey(false);
					return;
				} catch (Exception e) {
					showMessage(new StringBuffer("Error: ").append(e.getMessage()).toString());
					return;
				}

			case 259:
				// Wipes every '*' setting and '!' credential, the payment log and all record
				// stores, and then destroys the application.
				VarStore.tableFor("*").clear();
				VarStore.tableFor("!").clear();
				PaymentLog.reset();
				VarStore.clearRecordStores();
				App.instance.destroyApp(true);
				return;

			case 260:
				// Balance request. It does nothing while offline. The first time, it seeds the
				// balance keys with blanks and the $s87$ text. A non-null param also shows the
				// splash page.
				if (!VarStore.getBooleanOr("*socketonline")) {
					return;
				}
				if (VarStore.getStringValue("*bal") == null) {
					VarStore.setString("*bal", "");
					VarStore.setString("*odf", "");
					VarStore.setString("balover", "");
					VarStore.setString("*blt", MainScreen.makeKey(87));
				}
				mainMenuVisible = param != null;
				if (mainMenuVisible) {
					TaskQueue.dispatch("force(go(splash))");
				}
				session.enqueue(new ServerRequest((byte) 18));
				return;

			case 261:
				setRunning(false);
				VarStore.setBoolean("*mustWork", false);
				sendCommand(new ServerRequest((byte) 6), false);
				return;

			case 262:
				break;

			case 263: {
				VarStore.setString("comment", null);
				// -1 is the templates entry added by addItemsFor and opens the template list. Any
				// other value is a provider id.
				int id = Integer.parseInt(cid);
				if (id == -1) {
					addItemsFor(getVectorOrEmpty("*templates"), "payAtTemplate", "patv", "go(payAtTemplate)", false);
					return;
				}
				selectProvider(id, true);
				checkTimer(id);
				return;
			}

			case 264:
				pendingArgs = (String[]) param;
				submitPayment((String[]) param);
				return;

			case 265:
				VarStore.setString("templatename", null);
				newTemplate = true;
				lastMessage = null;
				selectProvider(Integer.parseInt(cid), false);
				return;

			case 266: {
				String selected = VarStore.getString("templatename");
				String account = VarStore.getString("account");

				// The account must pass the field's own validation before a template is stored.
				Control accountField = currentProvider.findAccountField();
				if (!accountField.validate(account)) {
					showMessage(makeKey(1019));
					return;
				}

				long parsed = MoneyFormat.parseDefault(VarStore.getStringOr("summ", null));
				Vector templates = getVectorOrEmpty("*templates");
				if (newTemplate) {
					// A new template is rejected when its name is already in use.
					if (findByName(templates, selected) != null) {
						showMessage(makeKey(1020));
						return;
					}
					templates.addElement(new InputField(currentProvider.id, selected, account, parsed));
					VarStore.saveToRMS("*templates", templates);
					return;
				}
				// An edited template is found by its name from before editing (lastMessage), so a
				// rename updates the same entry.
				InputField t = (InputField) findByName(templates, lastMessage != null ? lastMessage : selected);
				t.name = selected;
				t.label = account;
				t.updatedAt = parsed;

				VarStore.saveToRMS("*templates", templates);
				return;
			}

			case 267:
				try {
					InputField t = (InputField) findByName(getVectorOrEmpty("*templates"), cid);
					if (t != null) {
						newTemplate = false;
						lastMessage = t.name;
						selectProvider(t.type, false);
						VarStore.setString("templatename", t.name);
						VarStore.setString("account", t.label);
						VarStore.setString("summ", MoneyFormat.formatGrouped(t.updatedAt));
					}
					return;
				} catch (Exception e) {
					return;
				}

			case 268:
				TaskQueue.dispatch(
					"force(put(selectProvName, $#text$);put(selectProvID, $#cid$);b;refresh)");
				return;

			case 269:
				// Starts a payment from a template. The account is applied to the field's view,
				// and the fee is split off the stored amount. For example, 1000 with a fee of 20
				// gives summ_to 980 and cview 1000 - 980 = 20.
				try {
					InputField t = (InputField)findByName(getVectorOrEmpty("*templates"), cid);
					if (t != null) {
						selectProvider(t.type, true);
						Control accountField = currentProvider.findAccountField();
						TimeEntryScreen accountView = (TimeEntryScreen) accountField.getView();
						accountView.applyText(t.label);
						VarStore.setString("summ", MoneyFormat.formatGrouped(t.updatedAt));
						long netAmount = t.updatedAt - computeFee(t.updatedAt, false);
						VarStore.setObject("cview", MoneyFormat.formatGrouped(t.updatedAt - netAmount));
						TaskQueue.dispatch(("put(summ_to, "
							+ MoneyFormat.formatGrouped(netAmount) + ");"));
					}
					return;
				} catch (Exception e) {
					return;
				}

			case 270: {
				String begin = VarStore.getStringOr("data_begin", "");
				String end = VarStore.getStringOr("data_end", "");

				// Both dates must be 10 characters long, the Y-M-D form that code 277 writes. A
				// provider id of "0" means all providers and is sent as "".
				if (begin.length() == 10 && end.length() == 10) {
					String prov = VarStore.getStringOr("selectProvID", "");
					if ("0".equals(prov)) {
						prov = "";
					}

					String account = VarStore.getStringOr("account", "");
					hasProvider = prov.length() > 0;

					Hashtable fieldList = new Hashtable(8);
					fieldList.put("df", begin);
					fieldList.put("dt", end);
					fieldList.put("pr", prov);
					fieldList.put("ac", account);
					sendCommand(ServerRequest.create((byte)17, fieldList, true), true);
					return;
				}
				showMessage(makeKey(1010));
				return;
			}

			case 271:
				session.closeConnection();
				return;

			case 272: {
				// Applies changed settings. The traffic totals are read from the old connection
				// and saved in units of 1024 before it is replaced. Then a new connection and
				// session are built from the current settings, and the clock and history limit are
				// re-applied.
				String selected = VarStore.getStringValue("s2012");
				VarStore.setInt("drametra.ru", selected.indexOf("drametra.ru"));

				VarStore.setLong("*netIN", connection.getStartTime() >> 10);
				VarStore.setLong("*netOUT", connection.getEndTime() >> 10);
				VarStore.setLong("netIN", connection.getEngineStart() >> 10);
				VarStore.setLong("netOUT", connection.getEngineEnd() >> 10);

				session.closeConnection();
				session.shutdown();

				connection = new Connection2(VarStore.splitTopLevel(selected, ','), VarStore.getBooleanOr("s2062"), VarStore.getBooleanOr("*useSocket"));
				connection.signer = keyStore;
				connection.setSigning(VarStore.getString("!login"), VarStore.getBooleanOr("s2062") ? "MD5" : "MD5withRSA", VarStore.getStringValue("!pwd"));
				connection.setTimes((VarStore.getLongVar("*netIN") << 10), (VarStore.getLongVar("*netOUT") << 10));

				session = new RequestSender(connection);
				session.start2();
				connection.setEnabled(VarStore.getBooleanOr("*socketholding"));
				BalanceBar.setColorIndex(VarStore.getBooleanOr("*socketonline") ? 0 : 3);
				forceCpr = VarStore.getBooleanOr("*forceCPR");

				boolean usedst = VarStore.getBooleanOr("*usedst", VarStore.getBooleanOr("s2072"));
				GmtClock.setZone(VarStore.getStringValue("*gmt"), usedst);
				VarStore.setString("*gmt", GmtClock.formatOffset(false));
				SyncTask.timezoneOffset = GmtClock.formatOffset(true);

				paymentStore.limit = VarStore.getIntOr("*paymentsInHistory", paymentStore.limit);
				VarStore.setInt("*paymentsInHistory", paymentStore.limit);
				return;
			}

			case 273:
				TaskQueue.dispatch("force(go(splash))");
				new UpdateChecker(this, VarStore.getStringValue("s2015"));
				return;

			case 274:
				newsList.removeAllElements();
				sendCommand(ServerRequest.create((byte)11, VarStore.getObject("lastnew")), false);
				return;

			case 275:
				sendCommand(ServerRequest.create((byte)12, new String[] {
					VarStore.getString("pr_report_number"),
					VarStore.getStringValue("data_begin"),
					VarStore.getStringValue("data_end"),
					null
				}), true);
				return;

			case 276:
				showPaymentDetails();
				return;

			case 277: {
				// this is responsible for setting date intervals
				long today = GmtClock.toLocal(GmtClock.currentTime(), true);
				VarStore.setString("data_begin", GmtClock.format(today, "Y-M-D"));
				VarStore.setString("data_end", GmtClock.format(today + 86400000L, "Y-M-D"));
				return;
			}

			case 278:
				refreshDataList();
				return;

			case 279:
				refreshDataList2();
				TaskQueue.dispatch("refresh");
				return;

			case 280:
				Startup.checkSystemResources();
				return;

			case 281: {
				Vector entries = RecentEntry.history;
				Vector ui = new Vector();
				for (int i = 0; i < entries.size(); i++) {
					RecentEntry u = (RecentEntry) entries.elementAt(i);
					setMessageParams(new String[] {GmtClock.format(u.lastUsed, "h:m:s"), u.name, String.valueOf(u.useCount)});
					addPlainItem(ui, "$0$ $1$ ($s191$ $2$)");
				}

				VarStore.setObject("dataVector", ui);
				return;
			}

			case 282:
				((Object[]) param)[2] = "refresh";
				break;

			case 283:
				if (keyStore != null) {
					Signer.clearState();
				}
				session.shutdown();
				return;

			case 284: {
				String[] tokens = (String[]) param;

				// Exactly three tokens are needed to build the ItemListForm. Any other count is
				// ignored.
				if (tokens.length != 3) {
					return;
				}
				PageManager.pushPage(new ItemListForm(tokens[0], tokens[1], tokens[2]));
				return;
			}

			case 285: {
				Page2 currentPage = PageManager.getCurrentPage();
				if (currentPage instanceof ItemListForm) {
					((ItemListForm)currentPage).updateFocus();
				}
				return;
			}

			case 286:
				sendCommand(new ServerRequest((byte) 1), false);
				return;

			case 287: {
				String selected = VarStore.getString("templatename");
				Vector templates;
				// Deletes the template named in "templatename" and saves the list only when a
				// match is found.
				InputField t = (InputField)findByName(templates = getVectorOrEmpty("*templates"), selected);
				if (t != null) {
					templates.removeElement(t);
					VarStore.saveToRMS("*templates", templates);
				}
				return;
			}

			case 288:
				// A non-null param computes "summ" from "summ_to". Null goes the other way.
				updateSummary(param != null);
				return;

			case 290:
				buildSubagentList();
				return;

			case 291:
				// Records a subagent transaction from the "sub_" keys and wakes the session so it
				// is sent.
				paymentStore.add(new Transaction(
					Integer.parseInt(VarStore.getStringValue("sub_id")),
					VarStore.getStringValue("sub_sum"),
					VarStore.getStringValue("sub_com")));
				session.wakeUp();
				return;

			case 292:
				appendPayments(dataRows, Integer.parseInt(cid), false);
				return;

			case 293:
				findPayment(cid).retry();
				return;

			case 294:
				findPayment(cid).setPending(false);
				return;

			case 295:
				clearKeys((String[]) param);
				return;

			case 296:
				// Runs once after a version's first launch. It clears the thresholds, turns off
				// "*mustWork", and starts a WaitTask thread unless one is already marked running.
				if (!needsSetup) {
					return;
				}
				needsSetup = false;
				TaskQueue.dispatch("clearthresholds");
				VarStore.setBoolean("*mustWork", false);
				if (!isRunning()) {
					new Thread(new WaitTask(this)).start();
				}
				return;

			case 297:
				// An online page triggers a probe payment with the fixed amount. Otherwise the
				// provider moves on to its next page.
				if (currentProvider.currentPage().useOnline) {
					tryPayment(false);
					return;
				}
				currentProvider.fillNext(null);
				return;

			case 298:
				currentProvider.back();
				return;

			case 299:
				VarStore.setString("*currlang", ((String[])param)[0]);
				new Startup().loadCurrentLang();
				TaskQueue.dispatch("put(#iright,$s409$);q; go(mainmenu)");
				return;

			case 300:
				sendCommand(ServerRequest.create((byte)14, new Long(VarStore.getLongVar("*lastmsgid")), false), false);
				return;

			case 301:
				session.enqueue(ServerRequest.create((byte)9, paymentStore.getDone(true), false));
				return;

			case 302:
				sendCommand(ServerRequest.create((byte)19, new Long(currentPayment.getTimestamp()), true), false);
				return;

			case 303: {
				String accountText = VarStore.getStringValue("account").trim();
				// If a payment to the same provider and account is already in the log, the
				// arguments are kept and a confirmation page is shown first. Code 264 later
				// submits them.
				if (paymentStore.exists(currentProvider.id, accountText)) {
					pendingArgs = (String[]) param;
					TaskQueue.dispatch("go(checkpayment)");
					return;
				}
				submitPayment((String[])param);
				return;
			}

			case 304: {
				String[] args = (String[])param;

				if (args == null || args.length == 0 || args[0] == null
					|| args[0].length() == 0) {
					showMessage("$s4$");
					return;
				}

				VarStore.setString("*apppwd", args[0]);
				TaskQueue.dispatch("q; go(mainmenu)");
				return;
			}

			case 305: {
				String[] args;
				// With "s2075" on, an argument equal to the app password enters as the main user.
				// A numeric argument selects an AuthSession by pin. Anything else shows $s4$. With
				// no argument, the user goes to the check-password or set-password page.
				if (VarStore.getBooleanOr("s2075")) {
					if ((args = (String[]) param) != null
						&& args.length != 0) {
						if (args[0] != null
							&& args[0].length() != 0) {
							if (args[0].equals(VarStore.getStringValue("*apppwd"))) {
								TaskQueue.dispatch("q; go(mainmenu)");
								return;
							}
							try {
								if (AuthSession
									.selectCurrent(Integer
									.parseInt(args[0]))) {
									VarStore.setString("mainuser", "false");
									VarStore.setString("mainuserison", "false");
									TaskQueue.dispatch("q; go(mainmenu)");
									return;
								}
							} catch (Exception e) {
								showMessage("$s4$");
							}
							showMessage("$s4$");
							return;
						}
						showMessage("$s4$");
						return;
					}
					String oap;
					if ((oap =
							VarStore.getStringValue("*apppwd")) != null
						&& oap.length() != 0) {
						TaskQueue.dispatch("go(checkPass.main)");
					} else {
						TaskQueue.dispatch("go(settings.password.main)");
					}
					return;
				}
				// In single-user mode, no argument leads to password entry when a password is set,
				// to password setup on a version's first launch, and otherwise straight to the
				// main menu.
				if ((args = (String[]) param) == null
					|| args.length == 0) {
					String oap;
					if ((oap =
							VarStore.getStringValue("*apppwd")) != null
						&& oap.length() != 0) {
						TaskQueue.dispatch("go(checkPass)");
					} else if (needsSetup) {
						TaskQueue.dispatch("q;go(mainmenu);go(settings.password)");
					} else {
						TaskQueue.dispatch("q;go(mainmenu)");
					}
					return;
				}

				if (args[0] == null
					|| args[0].length() == 0) {
					showMessage("$s4$");
					return;
				}
				if (args[0].equals(VarStore.getStringValue("*apppwd"))) {
					TaskQueue.dispatch("q; go(mainmenu)");
					return;
				}
				showMessage("$s4$");
				return;
			}

			case 306:
				buildAuthList();
				TaskQueue.dispatch("go(auths)");
				return;

			case 307: {
				if (param == null || ((String[]) param).length == 0) {
					return;
				}
				String pin = ((String[]) param)[0];
				if (pin != null && pin.length() > 0) {
					currentAuth = AuthSession
						.findById(Integer.parseInt(pin));
					if (currentAuth != null) {
						TaskQueue
							.dispatch(
							(new StringBuffer("put(apin, "))
							.append(pin)
							.append("); put(aname, ")
							.append(currentAuth.getUserName())
							.append("); go(editAuth)")
							.toString());
					}
				}
				return;
			}

			case 308:
				try {
					// A cid that cannot be parsed leaves the previous currentAuth, which is then
					// deleted. The list is saved and rebuilt in either case.
					currentAuth = AuthSession
						.findById(Integer.parseInt(cid));
				} catch (Exception e) {
				}
				if (currentAuth != null) {
					currentAuth.delete();
				}
				currentAuth = null;
				AuthSession.save();
				TaskQueue.dispatch("b");
				buildAuthList();
				TaskQueue.dispatch("refresh");
				return;

			case 309: {
				if (param != null && ((String[]) param).length != 0) {
					currentAuth = null;
				}
				String pin = VarStore.getStringValue("apin");
				String name = VarStore.getStringValue("aname");
				if (name != null && name.length() != 0 && pin != null && pin.length() != 0) {
					// A pin equal to the app password is refused.
					if (pin.equals(VarStore.getStringValue("*apppwd"))) {
						showMessage("$s1084$");
						return;
					}
					// The entry being edited is deleted first so its own name and pin do not count
					// as taken. If the new pair is still unavailable, the old entry is recreated.
					if (currentAuth != null) {
						currentAuth.delete();
					}
					if (!AuthSession.isAvailable(name, Integer.parseInt(pin))) {
						if (currentAuth != null) {
							AuthSession.create(currentAuth.getSessionId(), currentAuth.getUserName());
						}
						showMessage("$s1084$");
						return;
					}
					currentAuth = null;
					AuthSession.create(Integer.parseInt(pin), name);
					AuthSession.save();
					buildAuthList();
					TaskQueue.dispatch("b;refresh");
					return;
				}
				showMessage("$s1085$");
				return;
			}

			case 310: {
				String[] ptr = (String[]) param;
				// The group id comes from the first argument, then from cid. 0, including any
				// value that fails to parse, means nothing is selected.
				String value = ptr[0];
				int id = 0;
				try {
					id = Integer.parseInt(value);
				} catch (Exception e) {
				}
				if (id == 0) {
					try {
						id = Integer.parseInt(cid);
					} catch (Exception e) {
					}
				}
				if (id == 0) {
					return;
				}
				GroupMenu.getInstance().refreshForm(id);
				return;
			}

			case 311:
				GroupMenu.getInstance().reselectGroup();
				return;

			default:
				return;
		}

		// cases 262 and 282 build the provider or template list
		if (!VarStore.getBooleanOr("*mustWork")) {
			showMessage(makeKey(1011));
			return;
		}
		String action = ((String[]) param)[0];
		String listKey = ((String[]) param)[1];
		String command = ((String[]) param)[2];
		useTemplates = "newPayment".equals(action);
		if (useTemplates) {
			if (PaymentLog.size() >= paymentStore.limit) {
				showMessage(makeKey(1012));
				return;
			}
		}
		addItemsFor(getVectorOrEmpty("editTemplate".equals(action) ? "*templates" : "*uiprovs"), action, listKey, command, !"editTemplate".equals(action));
	}

	/**
	 * Each session becomes an entry keyed by its id with a selectAuth script, and a final add
	 * entry clears "apin" and "aname" before opening the add page.
	 */
	private static void buildAuthList() {
		AuthSession[] list = AuthSession.getAll();
		Vector selectList = getOrCreateVector("auths");

		if (list.length != 0) {
			for (int i = 0; i < list.length; i++) {
				addMenuItem(selectList, list[i].getUserName(), String
					.valueOf(list[i].getSessionId()),
					(new StringBuffer("selectAuth("))
					.append(String
						.valueOf(list[i].getSessionId()))
					.append(")").toString());
			}
		}
		addMenuItem(selectList, "$s1079$", "addauth",
			"put(apin, null); put(aname, null); go(addAuth)");
	}

	/**
	 * Empties a Vector, Hashtable or StringBuffer in place before unsetting its key, so other
	 * holders of the same object also see it emptied. The key's amount input is removed as well.
	 */
	private static void clearKeys(String[] keys) {
		for (int i = 0; i < keys.length; i++) {
			Object key;
			if ((key = VarStore.getObject(keys[i])) instanceof Vector) {
				((Vector)key).removeAllElements();
			} else if (key instanceof Hashtable) {
				((Hashtable)key).clear();
			} else if (key instanceof StringBuffer) {
				((StringBuffer)key).setLength(0);
			}
			VarStore.setObject(keys[i], null);
			ClientProtocol.removeSuminput(keys[i]);
		}
	}

	/**
	 * Sends a payment built from the current provider and account as request type 10. It does
	 * nothing while offline (showing a message) or when there is no account field. Without the
	 * flag the amount is powerOfTen() * 10, so a factor of 100 gives 1000. With the flag it is the
	 * entered "summ".
	 */
	private void tryPayment(boolean flag) {
		if (!VarStore.getBooleanOr("*socketonline")) {
			showMessage(makeKey(1009));
			return;
		}
		Control field = currentProvider.findAccountField();
		if (field == null) {
			return;
		}
		int service = currentProvider.id;
		String key = field.getText().trim();
		String value = field.strip ? field.getValue() : field
			.getText();

		AmountEntryScreen summ = ClientProtocol
			.getSuminput("summ");
		long fromAmount = MoneyFormat.powerOfTen() * 10;
		if (flag) {
			fromAmount = summ.amount.value;
		}

		long commission = computeFee(fromAmount, false);
		lastPayment = new Payment(service, fromAmount,
			commission, 643, "", key, value, currentProvider
			.collectParams(), true);

		// The receipt id is saved so loadSettings can resume Transaction.counter from it.
		VarStore.setLong("*lastrec", lastPayment.receiptId);
		sendCommand(ServerRequest.create((byte)10, lastPayment), false);
	}

	/**
	 * Validates and builds lastPayment from the entered data. Without the error flag, the payment
	 * is queued right after the min/max sum check. With it, soft and hard thresholds are checked
	 * unless the flag is "noth", and the user then sees the confirmation page, or the payment is
	 * sent at once when forceCpr is set.
	 */
	private void submitPayment(String[] parms) {
		if (parms != null) {
			pendingArgs = parms;
		}

		boolean validTime = true;
		Control field = currentProvider.findAccountField();
		if (field.getView() instanceof TimeEntryScreen) {
			TimeEntryScreen e = (TimeEntryScreen) field.view;
			for (int i = 0; i < e.entry.segments.size(); i++) {
				InputMask p = (InputMask) e.entry.segments.elementAt(i);
				boolean validSegment = true;
				// Segments in mode 0 are not checked. Mode 3 accepts any character. Every other
				// mode allows only digits and '-'.
				if (p.mode != 0) {
					loop: {
					for (int j = 0; j < p.buffer.length(); j++) {
					char c = p.buffer.charAt(j);
					if (p.mode != 3 && (c < '0' || c > '9')
						&& c != '-') {
						validSegment = false;
						break loop;
					}
					}
					}
				}
				if (!validSegment) {
					validTime = false;
					break;
				}
			}
		}

		if (!validTime) {
			showMessage(makeKey(1032));
			return;
		}

		String err = null;
		try {
			err = pendingArgs[0];
		} catch (Exception ignored) {
		}

		boolean error = (err != null && err.length() != 0);
		boolean forceCancel = (error ? "noth".equals(err) : false);

		AmountEntryScreen summ = ClientProtocol
			.getSuminput("summ");

		long fromAmount = summ.amount.value;
		Control accountField = currentProvider.findAccountField();
		String key = VarStore.getStringValue("account").trim();
		String value = VarStore.getStringValue("comment");

		// A user other than the main one has their name put in front of the comment, as "name:
		// comment", or just the name when there is no comment.
		if (!VarStore.getBooleanOr("mainuser")) {
			AuthSession u = AuthSession.getCurrent();
			value = (new StringBuffer()).append(u.getUserName()).append(
				(value == null || value.length() == 0) ? ""
				: (new StringBuffer(": "))
				.append(value).toString()).toString();
		}

		int providerId = currentProvider.id;
		long commission = computeFee(fromAmount, false);
		lastPayment = new Payment(providerId, fromAmount,
			commission, 643, value, key,
			accountField.strip ? accountField.getValue()
			: key,
			currentProvider.collectParams(), error);
		VarStore.setLong("*lastrec", lastPayment.receiptId);

		// Applies only when toAmount is positive. A provider limit of 0 disables that side of the
		// check.
		if (((currentProvider.minSum != 0 && lastPayment.toAmount
			- currentProvider.minSum < 0) || (currentProvider.maxSum != 0 && lastPayment.toAmount
			- currentProvider.maxSum > 0))
			&& lastPayment.toAmount > 0) {
			setMessageParams(new String[] {
				currentProvider.minSum == 0 ? "" : ((new StringBuffer("$s1016$ "))
					.append(MoneyFormat.formatGrouped(currentProvider.minSum))
					.append(" ").toString()),
				(currentProvider.maxSum == 0) ? "" : (new StringBuffer("$s1017$ "))
				.append(MoneyFormat.formatGrouped(currentProvider.maxSum))
				.toString()
			});
			showMessage("$s1015$ $0$$1$");
			return;
		}

		// Without the error flag, the payment goes straight into the log and the session is woken.
		// There is no confirmation page. "s2068" adds the one-time auth request, and "s2066" marks
		// it processing and shows the splash while online.
		if (!error) {
			if (VarStore.getBooleanOr("s2068")) {
				sendAuthRequest();
			}
			if (VarStore.getBooleanOr("s2066")) {
				if (VarStore.getBooleanOr("*socketonline")) {
					lastPayment.processing = true;
					TaskQueue.dispatch("force(go(splash))");
				} else {
					showMessage("$s1074$");
				}
			}
			paymentStore.add(lastPayment);
			session.wakeUp();
			return;
		}

		if (!forceCancel) {
			// The checks run in a fixed order: the "s2007" minimum, the "s2008" maximum, then the
			// hard minimum and maximum, each of which stops with a message. The soft limits put
			// their text in "thv" and open the alarm page instead.
			if (checkThreshold("s2007", false)) {
				showMessage((new StringBuffer("$s1042$ ($s2004$"))
					.append(MoneyFormat
					.formatGrouped(MoneyFormat
					.parseDefault(VarStore
					.getStringValue("s2007"))))
					.append("$s2005$)").toString());

				return;
			}
			if (checkThreshold("s2008", true)) {
				showMessage((new StringBuffer("$s1043$ ($s2004$"))
					.append(MoneyFormat
					.formatGrouped(MoneyFormat
					.parseDefault(VarStore
					.getStringValue("s2008"))))
					.append("$s2005$)").toString());

				return;
			}
			if (checkThreshold("*minhardths", false)) {
				showMessage((new StringBuffer("$s1022$ ($s2004$"))
					.append(MoneyFormat
					.formatGrouped(MoneyFormat
					.parseDefault(VarStore
					.getStringValue("*minhardths"))))
					.append("$s2005$)").toString());

				return;
			}
			if (checkThreshold("*maxhardths", true)) {
				showMessage((new StringBuffer("$s1023$ ($s2004$"))
					.append(MoneyFormat
					.formatGrouped(MoneyFormat
					.parseDefault(VarStore
					.getStringValue("*maxhardths"))))
					.append("$s2005$)").toString());

				return;
			}
			if (checkThreshold("*minsoftths", false)) {
				VarStore.setObject("thv",
					(new StringBuffer("$s1024$ ($s2004$"))
					.append(MoneyFormat
					.formatGrouped(MoneyFormat
					.parseDefault(VarStore
					.getStringValue("*minsoftths"))))
					.append("$s2005$)").toString());

				TaskQueue.dispatch("go(thresholdsAlarm)");

				return;
			}
			if (checkThreshold("*maxsoftths", true)) {
				VarStore.setObject("thv",
					(new StringBuffer("$s1025$ ($s2004$"))
					.append(MoneyFormat
					.formatGrouped(MoneyFormat
					.parseDefault(VarStore
					.getStringValue("*maxsoftths"))))
					.append("$s2005$)").toString());

				TaskQueue.dispatch("go(thresholdsAlarm)");

				return;
			}
		}

		setMessageParams(new String[] {
			MoneyFormat.formatGrouped(lastPayment.fromAmount),
			MoneyFormat.formatGrouped(lastPayment.commission),
			MoneyFormat.formatGrouped(lastPayment.toAmount)
		});
		// A non-positive net amount shows the $s234$ note and clears the pay action. Otherwise
		// "pr1" and "pr2" carry the pay button text and command.
		if (lastPayment.toAmount <= 0) {
			VarStore.setObject("pr0", "\n\n$s234$");
			VarStore.setObject("pr1", null);
			VarStore.setObject("pr2", null);
		} else {
			VarStore.setObject("pr0", null);
			VarStore.setObject("pr1", "$s1002$");
			VarStore.setObject("pr2", "paythis");
		}

		if (!forceCpr) {
			TaskQueue.dispatch("go(PaymentRequisites)");
			return;
		}
		tryPayment(true);
	}

	/**
	 * Returns null when the id belongs to a transaction that is not a Payment.
	 */
	private Payment findPayment(String cid) {
		long id = Long.parseLong(cid);
		Transaction tx = paymentStore.find(id);
		if (tx instanceof Payment) {
			return (Payment)tx;
		}
		return null;
	}

	/**
	 * Stores element i under the key String.valueOf(i), so templates read them as $0$, $1$ and so
	 * on. Every element must be a String. Keys above the array's length keep their earlier values.
	 */
	public static void setMessageParams(Object[] values) {
		for (int i = 0; i < values.length; i++) {
			VarStore.setObject(String.valueOf(i), (String) values[i]);
		}
	}

	/**
	 * Only the first three values are stored, under prefix0 to prefix2, so the array needs at
	 * least three.
	 */
	private static void setIndexedParams(String prefix, Object[] values) {
		for (int i = 0; i < 3; i++) {
			VarStore.setObject((new StringBuffer()).append(prefix).append(
				i).toString(), (String) values[i]);
		}
	}

	/**
	 * Lists every logged transaction. A Payment shows its provider label from "*uiprovs" (or
	 * "[code]"), cut to 8 characters, with title and amount. Other rows show the subagent label
	 * and amount text. The icon key is "i." plus the high status nibble plus 10, and the style
	 * adds (status & 3) << 1 to the row parity. For example, status 0x23 on row 4 gives icon
	 * "i.12" and palette[6].
	 */
	private void refreshDataList2() {
		Vector summary = getOrCreateVector("dataVector");
		Transaction[] dataRows = paymentStore.all();

		if (dataRows.length == 0) {
			addMenuItem(summary, MainScreen.makeKey(17), null, null);
			return;
		}

		Vector agents = getVectorOrEmpty("*subagents");
		Vector providers = getVectorOrEmpty("*uiprovs");
		for (int i = 0; i < dataRows.length; i++) {
			String serviceName;
			if (dataRows[i] instanceof Payment) {
				Payment p = (Payment) dataRows[i];
				int serviceCode = (p.isCompleted() ? p.state :p.service);
				Item pr = findByName(providers, String.valueOf(serviceCode));
				serviceName = pr == null ? null : pr.getLabel();
				serviceName = serviceName == null ? (new StringBuffer(
					"[")).append(serviceCode).append("]").toString()
					: serviceName;
				if (serviceName.length() >= 8) {
					serviceName = serviceName.substring(0, 8);
				}
				setIndexedParams("cs", new String[] {
					serviceName,
					(p.title),
					MoneyFormat.formatGrouped(p.fromAmount)
				});
			} else {
				// Looks like subagent payment.
				setIndexedParams(
					"cs",
					new String[] {
						findLabel(
							agents,
							dataRows[i].getAgentId(),
							8),
						dataRows[i].amountText,
						""
					});
			}
			String time = String.valueOf(dataRows[i].getTimestamp());
			int status = dataRows[i].status;
			summary.addElement(new FormItem(
				(Image) VarStore
					.getObject((new StringBuffer("i."))
					.append(((status & 0xf0)
					>> 4) + 10).toString()), 0,
				palette[(summary.size() & 1)+ ((status & 3) << 1)], palette[6], VarStore.expand("$cs0$ $cs1$ $cs2$"), time, "viewDetails"));
		}
	}

	/**
	 * Offline, nothing is queued, and a message appears only when the request has logErrors set.
	 * Online, showError chooses the cancelable splash variant.
	 */
	private void sendCommand(SyncTask command,
		boolean showError) {
		if (!VarStore.getBooleanOr("*socketonline")) {
			if (command.logErrors) {
				showMessage("$s1047$");
			}
			return;
		}

		TaskQueue.dispatch(
			(!showError ? "force(go(splash))" :
				"force(go(splash_canceled))")
		);

		session.enqueue(command);
	}

	/**
	 * "*subagents" is a flat list of pairs, with the name at even indexes and the id at odd ones.
	 * Four elements give two entries, each keyed by the id's text.
	 */
	public void buildSubagentList() {
		Vector agents = getVectorOrEmpty("*subagents");
		Vector index = new Vector(agents.size() >> 1);
		for (int i = 0; i < (agents.size() >> 1); i++) {
			addMenuItem(index, String.valueOf(agents.elementAt(i << 1)),
				agents.elementAt((i << 1) + 1).toString(),
				"put(sub_id, $#cid$);b");
		}
		VarStore.setObject("sub_ui", index);
	}

	public static void addItem(Vector c, String text) {
		if (text != null && text.length() != 0) {
			c.addElement(new FormItem(null, 0, palette[0], palette[6], text, null, null));
		}
	}

	public static void addPlainItem(Vector ui, String res) {
		addMenuItem(ui, res, null, null);
	}

	public static void addMenuItem(Vector ui, String res, String label, String action) {
		// The text is expanded when the item is created, so the $n$ parameters must be set before
		// this call. The style alternates between palette[0] and palette[1] by the current size.
		ui.addElement(new FormItem(null, 0, palette[ui.size() & 1], palette[6], VarStore.expand(res), label, action));
	}

	/**
	 * Unless "s2042" is 0, it queues a message fetch (type 14) and a quiet type 18 request when
	 * the interval has passed and the screen is online. An unset value is -1, so the elapsed time
	 * always passes the check. After that it shows and clears any stored messages for this
	 * provider.
	 */
	private void checkTimer(int type) {
		int mins;
		if ((mins = VarStore.getIntOr("s2042", -1)) != 0) {
			long lastId = VarStore.getLongVar("*lastmsgid");
			if (System.currentTimeMillis() - lastRefreshTime > mins
				* 60 * 1000 && VarStore.getBooleanOr("*socketonline")) {
				lastRefreshTime = System.currentTimeMillis();
				session.enqueue(ServerRequest
					.create(
						(byte) 14,
						new Long(
						lastId),
						false));

				mainMenuVisible = false;
				ServerRequest cmd = new ServerRequest(
					(byte) 18);

				cmd.logErrors = false;
				session.enqueue(cmd);
			}
		}
		Vector messages = InboxMessage.fetchFor(type);
		if (messages.size() > 0) {
			StringBuffer buf = new StringBuffer(100);
			for (int i = 0; i < messages.size(); i++) {
				buf.append(messages.elementAt(i)).append('\n');
			}
			showMessage(buf.toString());
		}
		messages.removeAllElements();
	}

	/**
	 * Returns 0 for a zero amount, when there are no terms, or when "s2067" is off. With "s2006",
	 * the terms' durationMillis is the rate and ×10, +5, /10 rounds half up. With factor 100,
	 * amount 1000 and rate 250, dst gives (2500000/10000 + 5)/10 = 25, and the fee-included form
	 * gives (2500000/10250 + 5)/10 = 24.
	 */
	private long computeFee(long fromAmount, boolean dst) {
		if (fromAmount == 0) {
			return 0;
		}
		if (cmsTerms == null) {
			return 0;
		}
		if (!VarStore.getBooleanOr("s2067")) {
			return 0;
		}

		long commission = 0;
		int factor = MoneyFormat.powerOfTen();
		if (VarStore.getBooleanOr("s2006")) {
			if (dst) {
				commission = (10L * fromAmount * cmsTerms.durationMillis
					/ (factor * 100) + 5L) / 10L;
			} else {
				commission = (10L * fromAmount * cmsTerms.durationMillis
					/ (factor * 100 + cmsTerms.durationMillis) + 5L) / 10L;
			}
			return commission;
		}
		try {
			// Otherwise the commission table decides, given the time of day in milliseconds. If
			// cmsRecord is null or the call throws, the percentage formula with a fixed 10000 base
			// is used instead.
			commission = cmsRecord
				.computeCommission(fromAmount, dst,
				GmtClock.currentTime()
				% 86400000L);
		} catch (Exception e) {
			commission = (10L * (fromAmount * cmsTerms.durationMillis) / (10000L - (dst ? cmsTerms.durationMillis
				: 0L)) + 5L) / 10L;
		}

		return commission;
	}

	/**
	 * Any later call replaces "msg" before the box reads it.
	 */
	public static void showMessage(String message) {
		VarStore.setObject("msg", message);
		TaskQueue.dispatch("go(msgbox)");
	}

	/**
	 * Returns the text from "*resultcodes" for that code, or "$s1004$" followed by the number when
	 * the table or the entry is missing.
	 */
	public static String resultText(int key) {
		Hashtable table = (Hashtable)VarStore.loadFromRMS("*resultcodes");
		String out = null;

		if (table != null) {
			out = (String) table.get(new Integer(key));
		}
		if (out == null) {
			return (new StringBuffer("$s1004$")).append(" ").append(Integer.toString(key)).toString();
		}
		return out;
	}

	/**
	 * Walks "*subagents" pairs from the end, comparing each id element's hashCode, which for an
	 * Integer is its value. The matching name is cut to length characters. When nothing matches,
	 * the result is "[id]".
	 */
	private String findLabel(Vector list, int parsed, int length) {
		for (int i = list.size() - 1; i >= 0; i -= 2) {
			if (list.elementAt(i).hashCode() == parsed) {
				String label = list.elementAt(i - 1).toString();
				return label.length() < length ? label : 
					label.substring(0, length);
			}
		}
		return makeKey2(parsed);
	}

	/**
	 * Inserts the number between the brackets, so 42 gives "[42]".
	 */
	public static String makeKey2(int key) {
		return (new StringBuffer("[]")).insert(1, key).toString();
	}

	private static Item findByName(Vector v, String name) {
		for (int i = 0; i < v.size();) {
			Item item;
			if ((item = (Item) v.elementAt(i++)).getKey()
				.equals(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Marks the payment with id r.id complete when flag is set, then records the result. A status
	 * with bit 0 clear also archives the payment, passing whether the status was non-zero.
	 */
	public void applyPaymentOp(PaymentReceipt r, boolean flag) {
		Transaction payment = paymentStore.find(r.id);
		if (flag) {
			paymentStore.complete(payment, r.result);
		}
		paymentStore.setStatus(payment, r.result);
		if ((r.status & 1) != 1) {
			paymentStore.archiveDone(payment, r.status != 0);
		}
	}

	/**
	 * A stored value of 0 disables the threshold. b selects an upper limit (amount above it
	 * fails), otherwise it is a lower limit (amount below it fails).
	 */
	private boolean checkThreshold(String idx, boolean b) {
		long l;
		return (l = MoneyFormat.parseDefault(VarStore.getStringOr(idx, null))) != 0
			&& ((b && lastPayment.fromAmount > l) || (!b && lastPayment.fromAmount < l));
	}

	/**
	 * Resolves the text in this order: the "s3" key with the code zero-padded to three digits (7
	 * gives "s3007"), the result code table, and fixed keys for 150–153 and 202. Codes below -2
	 * map to "s" + (1022 - code), so -5 gives "s1027". Fixed overrides for -1, 1056–1058 follow,
	 * then errorText, then "". The chosen text is also recorded in the recent history.
	 */
	public final void reportError(int errorCode, String errorText) {
		StringBuffer errorCodeBuffer = new StringBuffer().append(errorCode);
		Hashtable t = (Hashtable)VarStore.loadFromRMS("*resultcodes");
		while(errorCodeBuffer.length() < 3) {
			errorCodeBuffer = new StringBuffer("0").append(errorCodeBuffer);
		}

		String s = errorCodeBuffer.toString();
		if ((s = VarStore.getStringValue(new StringBuffer("s3").append(s).toString())) == null
				&& t != null) {
			s = (String) t.get(new Integer(errorCode));
		}
		if (s == null) {
			if (errorCode == 150) {
				s = (VarStore.getStringValue("s1059"));
			} else if (errorCode == 202) {
				s = VarStore.getStringValue("s1060");
			} else if (errorCode == 153) {
				s = VarStore.getStringValue("s1061");
			} else if (errorCode == 152) {
				s = VarStore.getStringValue("s1062");
			} else if (errorCode == 151) {
				s = VarStore.getStringValue("s1063");
			}
		}

		if (s == null && errorCode < -2) {
			s = VarStore.getStringValue((new StringBuffer("s")).append(1022 - errorCode).toString());
		}

		if (errorCode == -1) {
			s = VarStore.getStringValue("s1055");
		}
		if (errorCode == 1056 || errorCode == 1057) {
			s = VarStore.getStringValue("s1056");
		}
		if (errorCode == 1057) {
			s = new StringBuffer().append(s).append(VarStore.getStringValue("s1057")).toString();
		}
		if (errorCode == 1058) {
			s = (VarStore.getStringValue("s1058"));
		}

		if (s == null) {
			s = errorText;
		}
		if (s == null) {
			s = "";
		}

		TaskQueue.dispatch(Action.DEFAULT);
		setMessageParams(new String[] {String.valueOf(errorCode), s});
		showMessage("$s1004$ #$0$: $1$");
		RecentEntry.recordUse(s);
	}

	/**
	 * Lists the server's payment records for one provider, or for all when providerId is 0. The
	 * account is formatted with the provider's mask, falling back to the raw text on any
	 * exception. The header shows the shown count against the total, so 3 of 10 gives "(3/10)".
	 */
	public void appendPayments(Vector payments, int providerId, boolean asOne) {
		Vector pay = getOrCreateVector("payments");
		Vector agents = getVectorOrEmpty("*subagents");

		for (int i = 0; i < payments.size(); i++) {
			PaymentRecord p = (PaymentRecord) payments.elementAt(i);
			if (!(p.toProviderId == providerId || providerId == 0)) {
				continue;
			}

			String service;
			Provider provider = getProvider(p.toProviderId);
			try {
				service = new TextEditor(provider.findAccountField().mask, ' ', p.toAccount).getFullText();
			} catch (Exception e) {
				service = p.toAccount;
			}

			// Provider 7 rows show the subagent label for the numeric account instead of the
			// account.
			if (p.toProviderId == 7) { // Subagent payment.
				service = findLabel(agents, Integer.parseInt(service), 8);
			}

			setMessageParams(new String[] {p.toProviderShortName,
										   service,
										   p.txnDate,
										   MoneyFormat.formatGrouped(MoneyFormat.parseDefault(p.fromAmount)),
										   MoneyFormat.formatGrouped(MoneyFormat.parseDefault(p.toAmount)),
										   statusLabels[p.status & 3],
										   prefixIfNotEmpty("\n$s1033$: ", p.comment),
										   (p.cancelUid != -1L ? ((new StringBuffer("\n$s1066$ ")).append(p.cancelUid).toString())
										   : "")});
			addMenuItem(pay, "$s175$ $0$\n$s176$ $1$\n$s44$ $2$\n$s54$ $3$\n$s55$ $4$\n$s177$ $5$ $6$ $7$", null, null);
		}

		if (asOne) {
			TaskQueue.dispatch(Action.DEFAULT);
		}
		setMessageParams(new String[] {String.valueOf(pay.size()), String.valueOf(payments.size())});
		TaskQueue
			.dispatch(
			"put(prHead, $s109$ ($0$/$1$));go(paymentsResult)");
	}

	private static String prefixIfNotEmpty(String value1, String value2) {
		if (value2 == null || value2.length() == 0) {
			return "";
		}
		return value1.concat(value2);
	}

	/**
	 * The order follows the Hashtable's enumeration, which is not guaranteed to be any particular
	 * order. Every value must be a KeyedItem.
	 */
	public static KeyedItem[] toArray(Hashtable table) {
		Enumeration elements = table.elements();
		KeyedItem[] items = new KeyedItem[table.size()];
		int i = 0;
		while (elements.hasMoreElements()) {
			items[i++] = (KeyedItem) elements.nextElement();
		}
		return items;
	}

	/**
	 * The list is always rebuilt, but the screen refreshes at once only while the current form is
	 * "statusReport".
	 */
	public void reloadAndRefresh() {
		refreshDataList2();
		if ("statusReport".equals(VarStore.getStringValue("#fid"))) {
			TaskQueue.runTasks("refresh");
		}
	}

	/**
	 * Result 0 stores the "s2014" value and asks the user to confirm the update. Result 1 shows
	 * $s309$, and every other value shows $s310$.
	 */
	public final void onUpdateResult(int result) {
		Controller.instance.markInput();
		TaskQueue.dispatch(Action.DEFAULT);
		Controller.instance.markInput();
		if(result == 0) {
			VarStore.setObject("updatewap", VarStore.getStringValue("s2014"));
			TaskQueue.dispatch("go(updateAppConfirm)");
			Controller.instance.markInput();
		} else {
			showMessage(result == 1 ? MainScreen.makeKey(309) : MainScreen.makeKey(310));
			Controller.instance.markInput();
		}
	}

	private boolean isRunning() {
		synchronized (runningLock) {
			return runningFlag;
		}
	}

	private void setRunning(boolean value) {
		synchronized (runningLock) {
			runningFlag = value;
		}
	}

	/**
	 * Static bridges that let code holding a MainScreen reach its payment log, refresh and running
	 * flag.
	 */
	public static PaymentLog getPaymentStore(MainScreen screen) {
		return screen.paymentStore;
	}

	public static void refreshHandler(MainScreen screen) {
		screen.reloadAndRefresh();
	}

	static void setRunningFlag(MainScreen screen, boolean value) {
		screen.setRunning(value);
	}

	static boolean isRunningStatic(MainScreen screen) {
		return screen.isRunning();
	}
}
