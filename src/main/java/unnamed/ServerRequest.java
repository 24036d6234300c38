/*
 * Handles every kind of server call in one class, with the byte type choosing how the request is
 * built, how each response row is read and what happens afterwards. A request is made with
 * create(), which sets the payload and whether send errors are reported. While the request is
 * built, appendPagingParams and appendExtraParams add type-specific elements, and getKeyName and
 * getKeyValue name the method. Rows are gathered into the shared params table or items list, and
 * onResponse consumes them and then clears them. Startup runs as a chain of follow-ups, each
 * queued when the one before completes: providers, last ids, result codes, commission profiles,
 * commissions, groups and then balance.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A request to the server. Each row of the response is passed to
 * {@link #parseResponse(ResponseNode)}, which collects values or builds objects
 * from it. {@link #onResponse()} then stores or shows what was collected and
 * queues follow-up requests.
 */
public final class ServerRequest extends SyncTask {
    /** Type of request, one of the TYPE_* constants. */
    private byte type = 0;

    /** Maximal number of rows in getUIProviders and getPayments responses. */
    private static int maxRows = 300;

    /** Request specific data. */
    private Object payload;

    /** Parsed values keyed by id or tag name. */
    private Hashtable params = new Hashtable();

    /** Parsed items in the order they were received. */
    private Vector items = new Vector();

    /**
     * Leaves payload null, so in the shown code this constructor is used only for types whose
     * building code never reads the payload, such as getLastIds, getResultCodes, getGroups and
     * getBalance; logErrors keeps the value set by the base class.
     */
    public ServerRequest(byte type) {
        this.type = type;
    }

    /**
     * Creates a request that reports its errors.
     *
     * @param type type see TYPE_xxxx constants
     * @param payload request specific data (see exact use)
     */
    public static ServerRequest create(byte type, Object payload) {
        // Passes logErrors as true, so a failure while sending makes RequestSender.sendPacket
        // report a packet error on the main screen.
        return create(type, payload, true);
    }

    /**
     * Creates a request to be queued with {@link RequestSender#enqueue(SyncTask)}.
     *
     * @param type type see TYPE_xxxx constants
     * @param payload request specific data (see exact use)
     * @param logErrors whether send errors are reported
     */
    public static ServerRequest create(byte type, Object payload, boolean logErrors) {
        ServerRequest request = new ServerRequest(type);
        // The payload's runtime type must match the request type, or the casts made while building
        // or parsing throw. Payment types expect a Payment or Transaction; cancel, news and
        // checkMessages expect a Long; statistics expects a four-element String[]; getPayments
        // expects a Hashtable; getPaymentStatus expects a Transaction[].
        request.payload = payload;
        request.logErrors = logErrors;
        return request;
    }

    /**
     * params is keyed, so a later row with the same key replaces the earlier one; items, by
     * contrast, keeps every row in the order it arrived.
     */
    private void putParam(Object key, Object value) {
        this.params.put(key, value);
    }

    private void addItem(Object item) {
        this.items.addElement(item);
    }

    /**
     * Only a node that has a child named by getItemTag() reaches the type switch. The
     * cancel-payment check below runs regardless of that test, because it looks for its own child.
     */
    protected final void parseResponse(final ResponseNode dom) {
        if (dom.hasChild(getItemTag())) {
            // The main screen held by SyncTask gives access to the session queue, the payment
            // store and the current provider that several cases below use.
            MainScreen ref = SyncTask.logger;
            switch (type) {
                case TYPE_GET_AGENTS:
                    // Each agent adds two elements in a row, name then id. Two agents therefore
                    // leave [name1, id1, name2, id2], and onResponse saves the list in that paired
                    // form.
                    addItem(dom.getString("agt_name"));
                    addItem(new Integer(dom.getInt("agt_id")));
                    break;
                case TYPE_GET_COMMISSIONS:
                    // The commission is keyed by provider id, with the fixed commission parsed
                    // with a scale argument of 2. A second row for the same provider replaces the
                    // first.
                    putParam(new Integer(dom.getInt("prv-id")), new PeriodLimit(
                            dom.getInt("prv-id"),
                            dom.getInt("profile-id"),
                            MoneyFormat.parseScaled(dom.getString("fix-com"), 2)));
                    break;
                case TYPE_GET_COMMISSION_PROFILES:
                    // Each profile table is keyed by the profile id read from its own node.
                    CommissionTable agt = new CommissionTable(dom);
                    putParam(new Integer(agt.getProfileId()), agt);
                    break;
                case TYPE_GET_RESULT_CODES:
                    System.out.println("onRow: rescode add " + dom.getInt("err_id"));
                    // Builds the result-code dictionary, mapping an error id to its text;
                    // onResponse saves it as a whole.
                    putParam(new Integer(dom.getInt("err_id")), dom.getString("err_text"));
                    break;
                case TYPE_GET_UI_PROVIDERS:
                    System.out.println("onRow: start parsing");
                    // The write call is made only to print a serialized size, and any exception
                    // from it is ignored. The full provider is saved in its own record named "pui"
                    // plus its id (id 42 gives "pui42"), while items keeps only a Choice with the
                    // id, group and name.
                    Provider p = Provider.parse(dom);
                    try {
                        System.out.println("onRow: parsed, puiex = " + p +
                        ", serialized size = " + p.write((DataOutputStream) null));
                    } catch (Exception e) {}
                    System.out.println("onRow: write to RMS");
                    VarStore.saveToRMS("pui" + p.id, p);
                    System.out.println("onRow: saved to RMS, create stub");
                    Choice c = new Choice(p.id, p.groupId, p.name);
                    addItem(c);
                    break;
                case TYPE_GET_LAST_IDS:
                     // Stores both last ids and sets Transaction.counter to the server's last
                     // receipt number. It then queues getResultCodes, which is the next step of
                     // the startup chain.
                     long lastid = dom.getLong("id");
                     long lastrec = dom.getLong("receipt-number");
                     VarStore.setLong("*lastid", lastid);
                     VarStore.setLong("*lastrec", lastrec);
                     Transaction.counter = lastrec;
                     ref.session.enqueue(new ServerRequest(TYPE_GET_RESULT_CODES));
                    break;
                case TYPE_ADD_OFFLINE_PAYMENT:
                case TYPE_GET_PAYMENT_STATUS:
                    // The receipt is keyed by payment id so that onResponse can take it out of
                    // params for either type.
                    PaymentReceipt receipt = new PaymentReceipt(dom);
                    putParam(new Long(receipt.id), receipt);
                    break;

                case TYPE_CHECK_PAYMENT_REQUISITES:

                    // The requisites check is handled as soon as the row arrives, not in
                    // onResponse. If bit 0 of status is set, the check passed: status 3 gives 3 &
                    // 1 = 1 and is accepted, while status 2 is not. A passed check either opens
                    // the requisites screen (forceCpr) or fills the next step of the current
                    // provider from the extras. Otherwise a message is shown, with the result text
                    // added when the result is positive.
                    PaymentReceipt paymentReceipt = new PaymentReceipt(dom);
                    TaskQueue.runTasks("b");
                    if ((paymentReceipt.status & 1) == 1) {
                        if (ref.forceCpr) {
                            TaskQueue.dispatch("go(PaymentRequisites)");
                        } else {
                            ref.currentProvider.fillNext(paymentReceipt.extras);
                        }
                    } else if (paymentReceipt.result > 0) {
                        MainScreen.showMessage(
                                MainScreen.makeKey(297) + ": \n\r" +
                                MainScreen.resultText(paymentReceipt.result));
                    } else MainScreen.showMessage(MainScreen.makeKey(297));
                break;

                case TYPE_GET_NEWS: {
                    addItem(new NewsItem(dom));
                    dom.skip();
                    break;
                }
                case TYPE_GET_STATISTICS: {
                    // The report id comes from the name field. The code then advances through
                    // further item-tag nodes until one has a cell child and stores that node's
                    // value under the report id, which keeps one value per report.
                    int reportId = dom.getInt("name");
                    while (dom.advanceTo(getItemTag())) {
                        if (dom.hasChild("cell")) {
                            putParam(new Integer(reportId), dom.getString("value"));
                            break;
                        }
                    }
                    break;
                }
                case TYPE_CHECK_MESSAGES:
                    // The message count is the node's text, and text that is not a number leaves
                    // it at 0. A positive count queues getMessages. Otherwise, if the form
                    // variable "#fid" equals "splash", the default action runs and a message is
                    // shown.
                    int mCount = 0;
                    try {
                        mCount = Integer.parseInt(dom.getText());
                    } catch (Exception e) {}
                    if (mCount > 0) ref.session.enqueue(ServerRequest.create(TYPE_GET_MESSAGES, null));
                    else if ("splash".equals(VarStore.getStringValue("#fid"))) {
                        TaskQueue.dispatch(Action.DEFAULT);
                        MainScreen.showMessage("$s1065$");
                    }
                    break;
                case TYPE_GET_MESSAGES:
                    InboxMessage mItem = new InboxMessage(dom);
                    // Keeps the highest message id seen in *lastmsgid. Ids arriving as 5 then 3
                    // leave 5 stored.
                    if (mItem.messageId > VarStore.getLongVar("*lastmsgid")) VarStore.setLong("*lastmsgid", mItem.messageId);
                    if ("splash".equals(VarStore.getStringValue("#fid"))) {
                        TaskQueue.dispatch(Action.DEFAULT);
                        MainScreen.showMessage("$s1064$");
                    }
                    break;
                case TYPE_TRANSFER_FUNDS:
                    // A transfer receipt is applied at once through applyPaymentOp with its flag
                    // set to true, and the screen is then reloaded.
                    PaymentReceipt transfer = new PaymentReceipt(dom);
                    ref.applyPaymentOp(transfer, true);
                    ref.reloadAndRefresh();
                    break;
                case TYPE_GET_PAYMENTS: {
                    PaymentRecord pr = new PaymentRecord();
                    pr.fromAmount = dom.getString("from-amount");
                    pr.toAmount = dom.getString("to-amount");
                    pr.toProviderId = dom.getInt("to-prv-id");
                    // For provider id 7 the account column is read from to-agt-id; every other
                    // provider uses to-account.
                    if (pr.toProviderId != 7) {
                        pr.toAccount = dom.getString("to-account");
                    } else {
                        pr.toAccount = dom.getString("to-agt-id");
                    }
                    dom.getLong("id");
                    pr.txnDate = dom.getString("txn-date");
                    dom.getString("error-code");
                    pr.status = dom.getInt("status");
                    pr.comment = dom.getString("comment");
                    pr.toProviderShortName = dom.getString("to-prv-short-name");
                    pr.cancelUid = dom.getLong("cancel-uid");
                    addItem(pr);
                    break;
                }
                case TYPE_GET_BALANCE: {
                    // The node text is stored under the item tag "balance". Overdraft and
                    // tree-balance values are stored under their own tag names, so onResponse can
                    // read all three keys back from params.
                    String istore = dom.getText();
                    putParam(getItemTag(), istore);
                    while (dom.advanceTo(getKeyValue())) {
                        if (dom.hasChild("overdraft")) {
                            putParam(dom.tagName, dom.getText());
                        }
                        if (dom.hasChild("tree-balance")) {
                            putParam(dom.tagName, dom.getText());
                        }
                    }
                    break;
                }
                case TYPE_GET_GROUPS:
                    addItem(new Category(dom));
                    break;
            }
        }

        // Cancellation is confirmed by a cancel-payment child. The payload is the payment id as a
        // Long. settle() marks that id in the local payment store, and the screen is then
        // reloaded.
        if (type == ServerRequest.TYPE_CANCEL_PAYMENT) {
            if (dom.hasChild("cancel-payment")) {
                MainScreen ref = SyncTask.logger;
                Long paymentId = (Long) payload;
                ref.paymentStore.settle(paymentId.longValue());
                TaskQueue.dispatch("force(b; rs)");
                System.out.println("id: " + paymentId);
                ref.reloadAndRefresh();
            }
        }
    }

    /**
     * Id of the payment this request refers to, or 0.
     */
    public final long getTimeout() {
        // Returns the payment id that RequestSender.enqueue compares. For payment types this is
        // the payment's timestamp, the same value sent as the payment id in status requests. Two
        // addOfflinePayment requests for the same payment return equal values, so the second one
        // is dropped; different payments are both queued.
        switch (type) {
            case TYPE_ADD_OFFLINE_PAYMENT:
            case TYPE_CHECK_PAYMENT_REQUISITES:
                Payment p = (Payment) payload;
                return p.getTimestamp();
            case ServerRequest.TYPE_CANCEL_PAYMENT:
                return ((Long) payload).longValue();
            default:
        }
        return 0;
    }

    /**
     * True for requests bound to a single payment; queued requests of these
     * types are told apart by {@link #getTimeout()}.
     */
    public final boolean isRetryable() {
        // For these three types a queued request with the same method is a duplicate only if
        // getTimeout() matches. A request of any other type is skipped whenever its method is
        // already in the queue.
        if (  type == TYPE_ADD_OFFLINE_PAYMENT
                ||  type == TYPE_CHECK_PAYMENT_REQUISITES
                ||  type == TYPE_CANCEL_PAYMENT) return true;
        return false;
    }

    /**
     * Only getPayments adds filters here. Its Hashtable payload supplies the date range under "df"
     * and "dt", and the terminal id is always sent. The provider ("pr") and account ("ac") filters
     * are added only when they are present and not empty.
     */
    protected final void appendExtraParams(RequestBuilder rb) {
        switch (type) {
            case TYPE_GET_PAYMENTS: {
                Hashtable ht = (Hashtable) this.payload;
                rb.add("date-from", ht.get("df"));
                rb.add("date-to", ht.get("dt"));
                rb.add("terminal", SyncTask.terminalId);
                String prv = (String) ht.get("pr");
                if (prv != null && prv.length() > 0) rb.add("provider", prv);
                String acc = (String) ht.get("ac");
                if (acc  != null && acc.length() > 0) rb.add("account-number", acc);
            }
        }
    }

    /**
     * The base parameters are appended first. This method returns false only for a status request
     * whose payment array is empty; every other path returns true.
     */
    protected final boolean appendPagingParams(RequestBuilder rb) {
        super.appendPagingParams(rb);

        switch (type) {
            case TYPE_ADD_OFFLINE_PAYMENT: {
                // The checksum element is added only when the integer variable tested here is
                // positive.
                if (VarStore.getIntVar("drametra.ru") > 0) {
                    Payment p = (Payment) payload;
                    // The hashed text joins the method prefix, the payment timestamp, the service,
                    // the grouped amount and the software version, in that order.
                    StringBuffer sb = new StringBuffer("providersaddOfflinePayment");
                    sb.append(p.getTimestamp()).append(p.service);
                    sb.append(MoneyFormat.formatGrouped(p.fromAmount)).append(SyncTask.softwareVersion);

                    // string hash: h = c + (h << 6) + (h << 16) - h, sent as 8 hex digits
                    int hash = 0; int len = sb.length();
                    for (int i = 0; i < len; i++) {
                        hash = sb.charAt(i) + (hash << 6) + (hash << 16) - hash;
                    }
                    sb.setLength(0);
                    // The hash is h * 65599 + c with int wraparound. For the text "ab" it is 97 *
                    // 65599 + 98 = 6363201, which is hex 611841 and is padded to "00611841". A
                    // negative hash already gives eight hex digits.
                    String s = (Integer.toHexString(hash));
                    sb.append(s);
                    while (sb.length() < 8) sb.insert(0, '0');

                    rb.open("karma").put("version", "1.0").put("value", sb.toString());
                }
            }
            // falls through: the payment itself is appended as for requisites check
            case TYPE_CHECK_PAYMENT_REQUISITES: {
                // For both payment types the transaction's own XML becomes the request body.
                Transaction t = (Transaction) payload;
                rb.open(t.toXml());
                break;
            }
            case TYPE_GET_PAYMENT_STATUS:
                // Adds one payment element per transaction, with its timestamp as the id.
                // RequestSender builds this request from the log's finished payments during its
                // idle polling.
                Transaction[] pa = (Transaction[]) payload;
                if (pa.length == 0) return false;
                for (int i = 0; i < pa.length; i++) {
                    rb.open("payment")
                    .putLong("id", pa[i].getTimestamp());
                }
                break;
            case TYPE_GET_NEWS:
                // A null payload asks for news from today's date in Y-M-D form; otherwise the Long
                // payload is sent as the id to start from.
                if (payload == null) rb.add("date-from", GmtClock.format(GmtClock.currentTime(), "Y-M-D"));
                else {
                    long lat = ((Long) payload).longValue();
                    rb.add("id-from", lat);
                }
                break;
            case TYPE_GET_STATISTICS:
                // The payload holds the report id, the start date and the end date. Any non-null
                // fourth element adds the sub-agents flag with value 1.
                String[] search = (String[]) payload;
                rb.add("report-id", search[0]);
                rb.add("date-from", search[1]);
                rb.add("date-to", search[2]);
                if (search[3] != null) rb.add("with-sub-agents", 1L);
                break;
            case TYPE_SET_PUBLIC_KEY:
                // Sends the payload as the public key, with store type 4.
                rb.add("store-type", 4L);
                rb.add("pubkey", payload);
                break;
            case TYPE_CHECK_MESSAGES:
                long lastMsg = ((Long) payload).longValue();
                rb.add("last-msg-id", lastMsg);
                break;
            case TYPE_TRANSFER_FUNDS:
                Transaction pp = (Transaction) payload;
                rb.open(pp.toXml());
                break;
            case TYPE_CANCEL_PAYMENT:
                // The cancelled payment is identified by the Long id in the payload, the same
                // value parseResponse later settles.
                Long id = (Long) payload;
                rb.open("payment").put("id", id);
                break;
        }
        return true;
    }

    /**
     * Stores or shows what {@link #parseResponse(ResponseNode)} collected and
     * queues follow-up requests.
     */
    protected final void onResponse() {
        // List types read items and keyed types read params. Each branch clears its collection
        // when it is done, so the object does not carry rows into a later response.
        MainScreen ref = SyncTask.logger;

        Enumeration e; Enumeration e1;
        Vector vector;
        Hashtable table;
        switch (type) {
            case TYPE_GET_AGENTS:
            case TYPE_GET_UI_PROVIDERS:
            case TYPE_GET_NEWS:
            case TYPE_GET_PAYMENTS:
            case TYPE_SET_PUBLIC_KEY:
            case TYPE_GET_GROUPS:
                vector = items;
                switch (type) {
                    case TYPE_GET_GROUPS:
                        // Stores the groups in the session and queues getBalance with error
                        // reporting off, which ends the startup chain.
                        Session.getInstance().setGroups(vector);
                        ServerRequest req = new ServerRequest(TYPE_GET_BALANCE);
                        req.logErrors = false;
                        ref.session.enqueue(req);
                        TaskQueue.dispatch(Action.DEFAULT);
                        break;
                    case TYPE_SET_PUBLIC_KEY:
                        // Once the server accepts the key, signing is switched to MD5withRSA with
                        // the stored password, then the variables are saved and onPublicKey is
                        // fired.
                        ref.connection.setSigning(ref.connection.signLogin, "MD5withRSA", VarStore.getStringValue("!pwd"));
                        VarStore.save();
                        Controller.instance.markInput();
                        TaskQueue.dispatch("onPublicKey");
                        break;

                    case TYPE_GET_AGENTS:
                        TaskQueue.dispatch(Action.DEFAULT);
                        // Saves the agent name/id pairs, rebuilds the sub-agent list and opens the
                        // agent selection screen.
                        VarStore.saveToRMS("*subagents", vector);
                        ref.buildSubagentList();
                        TaskQueue.dispatch("go(selectAgent)");
                        break;
                    case TYPE_GET_PAYMENTS:
                        Vector readable = MainScreen.getOrCreateVector("dataVector");
                        // An empty history only shows a message. When a provider is already
                        // chosen, the rows are appended to that list directly.
                        if (0 == vector.size()) {
                            TaskQueue.dispatch(Action.DEFAULT);
                            MainScreen.showMessage(MainScreen.makeKey(229));
                            break;
                        }
                        if (ref.hasProvider) ref.appendPayments(vector, 0, true);
                        else {
                            // dataRows keeps every row so the per-provider view can filter it
                            // later.
                            ref.dataRows = new Vector();
                            int l2 = vector.size();
                            for (int i = 0; i < l2; i++) {
                                ref.dataRows.addElement(vector.elementAt(i));
                            }
                            Hashtable hashTable = new Hashtable(vector.size());
                            // count payments per provider
                            for (int i = 0; i < vector.size(); i++) {
                                int id = ((PaymentRecord) vector.elementAt(i)).toProviderId;
                                Object n = hashTable.get(new Integer(id));
                                // The first row of a provider creates its entry with the short
                                // name, and each further row increments rec.state. Providers 5, 5,
                                // 9 give two entries: 5 incremented once and 9 never incremented.
                                if (n == null) hashTable.put(new Integer(id), new KeyedItem(id, ((PaymentRecord) vector.elementAt(i)).toProviderShortName));
                                else {
                                    KeyedItem rec = (KeyedItem) n;
                                    rec.state++;
                                }
                            }
                            KeyedItem[] recs = MainScreen.toArray(hashTable);
                            for (int i = 0; i < recs.length; i++) {
                                KeyedItem rec = recs[i];
                                String providerName =  rec.label;
                                MainScreen.setMessageParams(new String[] {providerName, String.valueOf(rec.state)});
                                int k = rec.key;
                                // Each menu line shows the provider name and count, and passes the
                                // provider id to viewPays.
                                MainScreen.addMenuItem(readable, "$0$ ($1$)", String.valueOf(k), "viewPays");
                            }
                            TaskQueue.dispatch("b;force(put(rrHead, $s1003$));go(reportResult)");
                        }
                        break;
                    case TYPE_GET_UI_PROVIDERS:
                        // The provider stubs are saved and getLastIds is queued next in the
                        // startup chain.
                        VarStore.saveToRMS("*uiprovs", vector);
                        VarStore.save();
                        ref.session.enqueue(new ServerRequest(ServerRequest.TYPE_GET_LAST_IDS));
                        break;
                    case TYPE_GET_NEWS:
                        for (int i = 0; i < vector.size(); i++) {
                            NewsItem item = (NewsItem) vector.elementAt(i);
                            MainScreen.addPlainItem(ref.newsList, item.toString());
                            // "lastnew" keeps the largest news id seen. Ids 12 then 9 leave 12.
                            VarStore.setLong("lastnew", Math.max(VarStore.getLongVar("lastnew"), item.id));
                        }
                        TaskQueue.dispatch("b;refresh");
                        break;
                    default:
                        vector.removeAllElements();
                        break;
                }
                vector.removeAllElements();
                break;

            case TYPE_ADD_OFFLINE_PAYMENT:
            case TYPE_GET_PAYMENT_STATUS:
                table = params;
                e = table.elements();
                switch (type) {
                 case TYPE_ADD_OFFLINE_PAYMENT:
                    if (e.hasMoreElements()) {
                        // Only the first receipt is used. The local transaction with that id is
                        // completed with the server's result code.
                        PaymentReceipt result = (PaymentReceipt) e.nextElement();
                        Transaction transaction = ref.paymentStore.find(result.id);
                        ref.paymentStore.complete(transaction, result.result);
                        ref.reloadAndRefresh();
                        if (VarStore.getBoolean("s2066")) {
                            if (transaction instanceof Payment) {
                                Payment p = (Payment) transaction;
                                // When option s2066 is on and the payment was marked processing,
                                // the flag is cleared here and the delivery screen opens.
                                // RequestSender turns off error reporting for such payments.
                                if (p.processing) {
                                    p.processing = false;
                                    TaskQueue.dispatch("b;go(submitDelivery)");
                                }
                            }
                        }
                    }
                    break;
                case TYPE_GET_PAYMENT_STATUS:
                    while (e.hasMoreElements()) {
                        // Every returned status is applied with the flag false, followed by a
                        // single reload.
                        PaymentReceipt result = (PaymentReceipt) e.nextElement();
                        ref.applyPaymentOp(result, false);
                    }
                    ref.reloadAndRefresh();
                    break;
                }
                params.clear();
                break;

            case ServerRequest.TYPE_GET_BALANCE:
                table = params;
                String balance = (String) table.get("balance");
                String overdraft  = (String) table.get("overdraft");
                String treeBalanceString  = (String) table.get("tree-balance");
                // The available amount is balance minus overdraft, so a balance of 1000 and an
                // overdraft of 200 give 800. Option s2078 replaces it with the tree balance.
                long amount = MoneyFormat.parseDefault(balance) - MoneyFormat.parseDefault(overdraft);
                long treeBalanceValue = MoneyFormat.parseDefault(treeBalanceString);
                boolean useTreeBalance = VarStore.getBooleanOr("s2078", false);
                if (useTreeBalance) amount = treeBalanceValue;
                VarStore.setString("*balover", MoneyFormat.formatGrouped(amount));
                VarStore.setString("*bal", MoneyFormat.groupThousands(balance));
                VarStore.setString("*odf", MoneyFormat.groupThousands(overdraft));
                VarStore.setString("*blt", GmtClock.formatDefault(GmtClock.toLocal(GmtClock.currentTime(), true)));
                // After a password change the balance response finishes that flow: the flag is
                // reset, the variables are saved and onPublicKey is fired. Otherwise the balance
                // box is shown only while the main menu is visible.
                if (ref.passwordChanged) {
                    ref.passwordChanged = false;
                    VarStore.save();
                    Controller.instance.markInput();
                    TaskQueue.dispatch("onPublicKey");
                } else {
                    if (ref.mainMenuVisible) {
                        VarStore.setString("msg", "$s169$: $s2004$$*bal$$s2005$\n$s168$: $s2004$$*odf$$s2005$\n$s166$: $s2004$$*balover$$s2005$\n$s167$: $*blt$");
                        TaskQueue.dispatch("b;go(msgbox)");
                    }

                }
                params.clear();
                break;
            case TYPE_GET_COMMISSIONS:
                // Saves the commissions, sets *mustWork, hides the main menu flag and queues
                // getGroups.
                VarStore.saveToRMS("*cmss", params);
                params.clear();
                VarStore.setBoolean("*mustWork", true);
                ref.mainMenuVisible = false;
                ref.session.enqueue(new ServerRequest(ServerRequest.TYPE_GET_GROUPS));
                break;
            case TYPE_GET_COMMISSION_PROFILES:
                // Saves the profiles and then queues getCommissions.
                VarStore.saveToRMS("*cmsr", params);
                params.clear();
                ref.session.enqueue(new ServerRequest(ServerRequest.TYPE_GET_COMMISSIONS));
                break;
            case TYPE_GET_STATISTICS: {
                table = params;
                e = table.keys();
                e1 = table.elements();
                Vector items = MainScreen.getOrCreateVector("dataVector");
                while (e1.hasMoreElements()) {
                    // The keys are Integer report ids, so hashCode() returns the id itself. An
                    // unknown provider falls back to makeKey2 of that id.
                    int providerId = e.nextElement().hashCode();
                    Provider provider = MainScreen.getProvider(providerId);
                    String providerName = provider == null
                            ? MainScreen.makeKey2(providerId)
                            : provider.name;
                    String value = e1.nextElement().toString();
                    MainScreen.setMessageParams(new String[] {providerName, value});
                    MainScreen.addPlainItem(items, "$0$: $1$");
                }
                TaskQueue.dispatch(("b; force(put(rrHead, $s288$))" +
                        "; go(reportResult)"));
                params.clear();
                break;
            }
            case TYPE_GET_RESULT_CODES: {
                    System.out.println("onSave rescodes");
                    // Saves the result-code dictionary and queues getCommissionProfiles, the next
                    // step of the startup chain.
                    VarStore.saveToRMS("*resultcodes", params);
                    params.clear();

                    ref.session.enqueue(new ServerRequest(ServerRequest.TYPE_GET_COMMISSION_PROFILES));
            }
            break;
        }
    }

    /**
     * Number of rows received per chunk for getUIProviders and getPayments,
     * 0 for other requests.
     */
    protected final int getBatchSize() {
        switch (type) {
            case TYPE_GET_UI_PROVIDERS:
            case TYPE_GET_PAYMENTS:
                // With maxRows at 300, the chunk size is 30 for providers and payment history.
                return maxRows / 10;
            default:
                return 0;
        }
    }

    /**
     * Maximum number of rows received for getUIProviders and getPayments,
     * 0 for other requests.
     */
    protected final int getMaxRecords() {
        switch (type) {
            case TYPE_GET_UI_PROVIDERS:
            case TYPE_GET_PAYMENTS:
                // Caps providers and payment history at maxRows, which is 300.
                return maxRows;
            default:
                return 0;
        }
    }

    /**
     * Request-specific tag naming.
     */
    private String getItemTag() {
        // Types that are not listed, such as news, payments, messages and cancel, use "row".
        // parseResponse handles only nodes that contain this tag.
        switch (type) {
            case TYPE_GET_COMMISSIONS:
                return "row";
            case TYPE_GET_COMMISSION_PROFILES:
                return "profile";
            case TYPE_GET_AGENTS:
                return "row";
            case TYPE_GET_STATISTICS:
                return "row";
            case TYPE_GET_LAST_IDS:
                return "last-payment";
            case TYPE_ADD_OFFLINE_PAYMENT:
            case TYPE_GET_PAYMENT_STATUS:
            case TYPE_CHECK_PAYMENT_REQUISITES:
            case TYPE_TRANSFER_FUNDS:
                return "payment";
            case TYPE_GET_UI_PROVIDERS:
                return "provider";
            case TYPE_GET_GROUPS:
                return "group";
            case TYPE_CHECK_MESSAGES:
                return "new-msg-count";
            case TYPE_GET_BALANCE:
                return KEY_BALANCE;
            default:
        }
        return "row";
    }

    /**
     * Request-specific results keying.
     */
    protected final String getKeyName() {
        // Gives the method group sent with the request; a type that is not listed returns null.
        switch (type) {
            case TYPE_SET_PUBLIC_KEY:
                return "persons";
            case TYPE_GET_COMMISSIONS:
            case TYPE_GET_COMMISSION_PROFILES:
                return "terminals";
            case TYPE_GET_AGENTS:
                return "agents";
            case TYPE_GET_UI_PROVIDERS:
            case TYPE_ADD_OFFLINE_PAYMENT:
            case TYPE_CHECK_PAYMENT_REQUISITES:
            case TYPE_GET_PAYMENT_STATUS:
            case TYPE_GET_GROUPS:
            case ServerRequest.TYPE_CANCEL_PAYMENT:
                return "providers";
            case TYPE_GET_STATISTICS:
            case TYPE_GET_PAYMENTS:
                return "reports";
            case TYPE_GET_NEWS:
            case TYPE_GET_RESULT_CODES:
                return "system";
            case TYPE_GET_LAST_IDS:
            case TYPE_CHECK_MESSAGES:
            case TYPE_GET_MESSAGES:
                return "terminals";
            case TYPE_GET_BALANCE:
            case TYPE_TRANSFER_FUNDS:
                return "agents";
            default:
                return null;
        }
    }

    /**
     * Request-specific results keying.
     */
    protected final String getKeyValue() {
        // Gives the method name. RequestSender.enqueue also compares this name to skip duplicate
        // queued requests.
        switch (type) {
            case TYPE_SET_PUBLIC_KEY:                               return "setPublicKey";
            case TYPE_GET_COMMISSIONS:                              return "getCommissions";
            case TYPE_GET_LAST_IDS:                                 return "getLastIds";
            case TYPE_GET_COMMISSION_PROFILES:                      return "getCommissionProfiles";
            case TYPE_GET_AGENTS:                                   return "getAgents";
            case TYPE_GET_UI_PROVIDERS:                             return "getUIProviders";
            case TYPE_ADD_OFFLINE_PAYMENT:                          return "addOfflinePayment";
            case TYPE_CHECK_PAYMENT_REQUISITES:                     return "checkPaymentRequisites";
            case TYPE_GET_PAYMENT_STATUS:                           return "getPaymentStatus";
            case TYPE_GET_NEWS:                                     return "getNews";
            case TYPE_GET_STATISTICS:                               return "getStatistics";
            case TYPE_GET_PAYMENTS:                                 return "getPayments";
            case TYPE_GET_RESULT_CODES:                             return "getResultCodes";
            case TYPE_CHECK_MESSAGES:                               return "checkMessages";
            case TYPE_GET_MESSAGES:                                 return "getMessages";
            case TYPE_TRANSFER_FUNDS:                               return "transferFunds";
            case TYPE_GET_BALANCE:                                  return "getBalance";
            case ServerRequest.TYPE_CANCEL_PAYMENT:                 return "cancelPayment";
            case TYPE_GET_GROUPS:                                   return "getGroups";
        }
        return null;
    }

    // Request types.

    /** Request for commissions. */
    public static final byte TYPE_GET_COMMISSIONS = 3;

    /** Request for commission profiles. */
    public static final byte TYPE_GET_COMMISSION_PROFILES = 4;

    /** Request for getting result code dictionary: result_code => text message */
    public static final byte TYPE_GET_RESULT_CODES = 5;

    public static final byte TYPE_GET_UI_PROVIDERS = 6;
    public static final byte TYPE_GET_LAST_IDS = 7;

    /**
     * These three codes cover the requests tied to one payment, whose payloads carry a Payment or
     * Transaction (or, for status, an array of them).
     */
    public static final byte TYPE_ADD_OFFLINE_PAYMENT = 8;
    public static final byte TYPE_GET_PAYMENT_STATUS = 9;
    public static final byte TYPE_CHECK_PAYMENT_REQUISITES = 10;

    public static final byte TYPE_GET_NEWS = 11;
    public static final byte TYPE_GET_STATISTICS = 12;
    public static final byte TYPE_SET_PUBLIC_KEY = 13;
    public static final byte TYPE_CHECK_MESSAGES = 14; // int
    public static final byte TYPE_GET_MESSAGES = 15;
    public static final byte TYPE_TRANSFER_FUNDS = 16;
    public static final byte TYPE_GET_PAYMENTS = 17;
    public static final byte TYPE_GET_BALANCE = 18;
    public static final byte TYPE_CANCEL_PAYMENT = 19; //Отмена платежа
    public static final byte TYPE_GET_GROUPS = 20;
    /**
     * Type codes are used as switch labels throughout this class, so each constant must stay
     * distinct.
     */
    public static final byte TYPE_GET_AGENTS = 1;


    /** Item tag of getBalance responses. */
    public static final String KEY_BALANCE = "balance";
}
