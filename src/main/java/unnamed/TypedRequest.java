/*
 * Implements many server calls in one class, switched on a numeric type code that selects section,
 * method name, item tag, request content, parsing and delivery. Callers pass type-specific input
 * through create, such as a Payment, an array of operations, a Long id, a Hashtable of filters or
 * a String array. Parsed items go into fields or params, and storeResult hands the one that
 * applies to the logger; other types report each item to the logger while it is parsed. Types 6
 * and 17 are paged through the base class.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class TypedRequest extends BaseRequest {
    private byte type = 0;
    /**
     * Shared by all instances: paged types ask for half of it per page and stop at the full value.
     */
    public static int pageSize = 100;
    /**
     * Type-specific input, cast to the class each type expects with no check.
     */
    private Object data;
    /**
     * Map results for types delivered through handleHashtableEvent.
     */
    private Hashtable params = new Hashtable();
    /**
     * List results for types delivered through handleVectorEvent.
     */
    private Vector fields = new Vector();

    public TypedRequest(byte requestType) {
        type = requestType;
    }

    /**
     * Creates a request with error logging on.
     */
    public static TypedRequest create(byte requestType, Object data) {
        return create(requestType, data, true);
    }

    public static TypedRequest create(byte requestType, Object data, boolean logErrors) {
        TypedRequest result = new TypedRequest(requestType);
        result.data = data;
        ((BaseRequest) result).logErrors = logErrors;
        return result;
    }

    private void putParam(Object key, Object value) {
        params.put(key, value);
    }

    private void addField(Object value) {
        fields.addElement(value);
    }

    /**
     * Only elements named by getItemTag are parsed. For type 19, a cancel-payment element passes
     * the Long id in data to onPaymentSaved.
     */
    protected void processResponse(XmlParser parser) {
        if (parser.isTag(getItemTag())) {
            parse(parser);
        }
        if (type == 19 && parser.isTag("cancel-payment")) {
            BaseRequest.logger.onPaymentSaved(((Long) data).longValue());
        }
    }

    /**
     * Lets RequestQueue.enqueue tell apart requests for different payments through the same
     * method. Types 8 and 10 use the payment's created value, and type 19 uses the id itself.
     */
    public long getPaymentId() {
        switch (type) {
            case 8:
            case 10:
                return ((Payment) data).getCreated();
            case 19:
                return ((Long) data);
        }
        return 0;
    }

    public boolean isPayment() {
        return type == 8 || type == 10 || type == 19;
    }

    /**
     * Runs only on the first request of a paged fetch, before a quid exists. For type 17, data is
     * a Hashtable with df and dt dates plus optional pr provider and ac account; an empty or
     * missing pr or ac is left out.
     */
    protected void appendExtraParams(XmlNode xml) {
        switch (type) {
            case 17:
                Hashtable params = (Hashtable) data;
                xml.addChildText("date-from", params.get("df"));
                xml.addChildText("date-to", params.get("dt"));
                xml.addChildNumber("terminal", BaseRequest.terminalId);
                String provider = (String) params.get("pr");
                if (provider != null && provider.length() > 0) {
                    xml.addChildText("provider", provider);
                }
                String account = (String) params.get("ac");
                if (account != null && account.length() > 0) {
                    xml.addChildText("account-number", account);
                }
                break;
        }
    }

    /**
     * Calls the base first so the async paging attributes are set before this type's own children
     * are added.
     */
    protected boolean appendParams(XmlNode xml) {
        super.appendParams(xml);
        switch (type) {
            case 8:
                // When the integer setting under that key is positive, a signature element is
                // added before the payment element.
                if (ScriptUtils.getIntValue("drametra.ru") > 0) {
                    Payment payment = (Payment) data;
                    // request signature: hash over method, payment fields and software version
                    StringBuffer signature = new StringBuffer("providersaddOfflinePayment").append(payment.getCreated()).append(payment.getAgent()).append(FixedPoint.formatWithSeparators(payment.getAmount())).append(BaseRequest.appVersion);
                    // Multiplies by 65599 (64 + 65536 - 1) and adds each character, wrapping on
                    // int overflow. The hex text is left-padded to 8 digits, so 0x1a becomes
                    // 0000001a; a negative hash already has 8 digits.
                    int hash = 0;
                    for (int i = 0; i < signature.length(); i++) {
                        hash = ((hash << 6) + (hash << 16) - hash) + signature.charAt(i);
                    }
                    signature.setLength(0);
                    signature.append(Integer.toHexString(hash));
                    while (signature.length() < 8) {
                        signature.insert(0, '0');
                    }
                    xml.createChild("karma").putAttribute("version", "1.0").putAttribute("value", signature.toString());
                }
            // Type 8 falls through to here, so types 8 and 10 both send the payment's own request
            // element.
            case 10:
                xml.addChild(((Operation) data).toRequest());
                break;
            case 9:
                Operation[] items = (Operation[]) data;
                // An empty array returns false, so no status request is built or sent.
                if (items.length == 0) {
                    return false;
                }
                for (int i = 0; i < items.length; i++) {
                    xml.createChild("payment").putNumberAttribute("id", items[i].getCreated());
                }
                break;
            case 11:
                // Without a start id, the request asks for news from today's date in Y-M-D form.
                if (data == null) {
                    xml.addChildText("date-from", DateTimeUtil.formatDate(DateTimeUtil.now(), "Y-M-D"));
                } else {
                    xml.addChildNumber("id-from", ((MutableLong) data).value);
                }
                break;
            case 12:
                // Needs at least four entries: report id, start date, end date, and a fourth that
                // only has to be non-null to add with-sub-agents.
                String[] statsParams = (String[]) (String[]) data;
                xml.addChildText("report-id", statsParams[0]);
                xml.addChildText("date-from", statsParams[1]);
                xml.addChildText("date-to", statsParams[2]);
                if (statsParams[3] != null) {
                    xml.addChildNumber("with-sub-agents", 1L);
                }
                break;
            case 13:
                xml.addChildNumber("store-type", 4L);
                xml.addChildText("pubkey", data);
                break;
            case 14:
                xml.addChildNumber("last-msg-id", ((Long) data).longValue());
                break;
            case 16:
                xml.addChild(((Operation) data).toRequest());
                break;
            case 19:
                xml.createChild("payment").putNumberAttribute("id", ((Long) data).longValue());
                break;
        }
        return true;
    }

    /**
     * Called for each item element. By type, it reads attributes into fields or params or passes
     * them to a logger callback; types 12 and 18 also read nested elements themselves.
     */
    protected void parse(XmlParser parser) {
        Receipt receipt;
        switch (type) {
            case 1:
                addField(parser.getAttribute("agt_name"));
                addField(new Integer(parser.getIntAttribute("agt_id")));
                break;
            case 3:
                // Keyed by provider id, holding provider, profile and a fixed commission parsed
                // with 2 decimals.
                putParam(new Integer(parser.getIntAttribute("prv-id")), new PeriodLimit(parser.getIntAttribute("prv-id"), parser.getIntAttribute("profile-id"), FixedPoint.parseFixed(parser.getAttribute("fix-com"), 2)));
                break;
            case 4:
                CommissionTable table = new CommissionTable(parser);
                putParam(new Integer(table.getProfileId()), table);
                break;
            case 5:
                putParam(new Integer(parser.getIntAttribute("err_id")), parser.getAttribute("err_text"));
                break;
            case 6:
                Provider provider = Provider.fromRequest(parser);
                // Saves the full provider under pui followed by its id, and lists only its id,
                // group and name.
                ScriptUtils.saveRecord(new StringBuffer().append("pui").append(provider.id).toString(), provider);
                addField(new Service(provider.id, provider.groupId, provider.name));
                break;
            case 7:
                BaseRequest.logger.onLastIds(parser.getLongAttribute("id"), parser.getLongAttribute("receipt-number"));
                break;
            case 8:
            case 9:
                receipt = new Receipt(parser);
                // Receipts are keyed by id as a Long, so a repeated id keeps the later receipt.
                putParam(new Long(receipt.id), receipt);
                break;
            case 10:
                BaseRequest.logger.onPaymentResult(new Receipt(parser));
                break;
            case 11:
                addField(new NewsItem(parser));
                parser.skipElement();
                break;
            case 12:
                // Stores the value of the first cell inside the row under the row's integer name,
                // then stops scanning that row.
                int key = parser.getIntAttribute("name");
                while (parser.nextTag(getItemTag())) {
                    if (parser.isTag("cell")) {
                        putParam(new Integer(key), parser.getAttribute("value"));
                        break;
                    }
                }
                break;
            case 14:
                int msgCount = 0;
                try {
                    // Text that is not numeric leaves the count at 0.
                    msgCount = Integer.parseInt(parser.getText());
                } catch (Exception e) {
                }
                BaseRequest.logger.onSplashResult(BaseRequest.terminalId, msgCount);
                break;
            case 15:
                BaseRequest.logger.onLastMsgId(new InboxMessage(parser).messageId);
                break;
            case 16:
                BaseRequest.logger.onPaymentUpdate(new Receipt(parser));
                break;
            case 17:
                TransferInfo info = new TransferInfo();
                info.fromAmount = parser.getAttribute("from-amount");
                info.toAmount = parser.getAttribute("to-amount");
                info.toProviderId = parser.getIntAttribute("to-prv-id");
                // For provider id 7 the destination is read from to-agt-id instead of to-account.
                if (info.toProviderId != 7) {
                    info.toAccount = parser.getAttribute("to-account");
                } else {
                    info.toAccount = parser.getAttribute("to-agt-id");
                }
                info.id = parser.getLongAttribute("id");
                info.txnDate = parser.getAttribute("txn-date");
                info.errorCode = parser.getAttribute("error-code");
                info.status = parser.getIntAttribute("status");
                info.comment = parser.getAttribute("comment");
                info.toProviderName = parser.getAttribute("to-prv-short-name");
                info.cancelUid = parser.getLongAttribute("cancel-uid");
                addField(info);
                break;
            case 18:
                // Stores the balance text under the key balance, then each overdraft child under
                // its tag name.
                putParam(getItemTag(), parser.getText());
                while (parser.nextTag(getMethodName())) {
                    if (parser.isTag("overdraft")) {
                        putParam(parser.getTagName(), parser.getText());
                    }
                }
                break;
            case 20:
                addField(new Category(parser));
                break;
        }
    }

    /**
     * Types in neither group (7, 10, 14, 15, 16, 19) deliver through the logger while parsing, so
     * nothing is stored here.
     */
    protected void storeResult() {
        switch (type) {
            case 1:
            case 6:
            case 11:
            case 13:
            case 17:
            case 20:
                BaseRequest.logger.handleVectorEvent(type, fields);
                return;
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 12:
            case 18:
                BaseRequest.logger.handleHashtableEvent(type, params);
                return;
            default:
                return;
        }
    }

    /**
     * Only types 6 and 17 are paged; with pageSize at 100 that gives 50 items per page.
     */
    protected int getPageStep() {
        switch (type) {
            case 6:
            case 17:
                return pageSize >> 1;
            default:
                return 0;
        }
    }

    protected int getPageLimit() {
        switch (type) {
            case 6:
            case 17:
                return pageSize;
            default:
                return 0;
        }
    }

    /**
     * Elements with this name under the method element are the items passed to parse; types not
     * listed use row.
     */
    protected String getItemTag() {
        switch (type) {
            case 4:
                return "profile";
            case 6:
                return "provider";
            case 7:
                return "last-payment";
            case 8:
            case 9:
            case 10:
            case 16:
                return "payment";
            case 14:
                return "new-msg-count";
            case 18:
                return "balance";
            case 20:
                return "group";
            default:
                return "row";
        }
    }

    /**
     * Name of the section element that wraps the method element in both request and reply.
     */
    protected String getSection() {
        switch (type) {
            case 1:
            case 16:
            case 18:
                return "agents";
            case 3:
            case 4:
            case 7:
            case 14:
            case 15:
                return "terminals";
            case 5:
            case 11:
                return "system";
            case 6:
            case 8:
            case 9:
            case 10:
            case 19:
            case 20:
                return "providers";
            case 12:
            case 17:
                return "reports";
            case 13:
                return "persons";
            default:
                return null;
        }
    }

    /**
     * Maps each type code to its server method name; a type not listed returns null.
     */
    protected String getMethodName() {
        switch (type) {
            case 1:
                return "getAgents";
            case 3:
                return "getCommissions";
            case 4:
                return "getCommissionProfiles";
            case 5:
                return "getResultCodes";
            case 6:
                return "getUIProviders";
            case 7:
                return "getLastIds";
            case 8:
                return "addOfflinePayment";
            case 9:
                return "getPaymentStatus";
            case 10:
                return "checkPaymentRequisites";
            case 11:
                return "getNews";
            case 12:
                return "getStatistics";
            case 13:
                return "setPublicKey";
            case 14:
                return "checkMessages";
            case 15:
                return "getMessages";
            case 16:
                return "transferFunds";
            case 17:
                return "getPayments";
            case 18:
                return "getBalance";
            case 19:
                return "cancelPayment";
            case 20:
                return "getGroups";

        }
        return null;
    }
}
