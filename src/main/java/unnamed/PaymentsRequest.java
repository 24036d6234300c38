/*
 * Builds a paged payment-history query and turns each returned row into a LedgerEntry. The constructor
 * fixes the filter values, and getElementName fills them into the request text produced by the
 * base class. parseRow maps each row's attributes, while the base class gathers rows across pages
 * and calls processItems once all of them have arrived.
 */
package unnamed;

public class PaymentsRequest extends PagedRequest {
    private String terminal;
    private Timestamp dateFrom;
    private Timestamp dateTo;
    private String accountNumber;
    private Record provider;

    public PaymentsRequest(String terminal, Timestamp dateFrom, Timestamp dateTo, String accountNumber, Record provider) {
        // Asks for rows 1 to 100; the base class may lower the upper bound to the count the server
        // reports.
        super(1, 100);
        this.terminal = terminal;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.accountNumber = accountNumber;
        this.provider = provider;
    }

    protected int getPageSize() {
        return 10;
    }

    protected void processItems(ResponseHandler rh) {
        rh.showGroupE(items);
    }

    protected Identifiable parseRow(XmlReader reader) {
        LedgerEntry result = new LedgerEntry();
        result.setId(Long.parseLong(reader.getAttribute("id")));
        String d = reader.getAttribute("date");
        if (d != null && d.length() > 0) {
            result.setDate(Timestamp.parsePattern(d, "YYYY-MM-DDThh:mm:ss"));
        }
        result.setToAccount(reader.getAttribute("to-account"));
        try {
            // A missing or non-numeric value leaves the field at 0 instead of failing the row; the
            // same holds for status below.
            result.setFromPrvId(Integer.parseInt(reader.getAttribute("from-prv-id")));
        } catch (NumberFormatException n) {

        }
        try {
            result.setStatus(Integer.parseInt(reader.getAttribute("status")));
        } catch (NumberFormatException n) {

        }
        result.setToPrvShortName(reader.getAttribute("to-prv-short-name"));
        result.setFromAmount(FixedDecimal.parse(reader.getAttribute("from-amount"), 2));
        result.setToAmount(FixedDecimal.parse(reader.getAttribute("to-amount"), 2));
        return result;
    }

    protected String getElementName() {
        String request = super.getElementName();
        String openingTerminal = "<" + "terminal" + '>';
        String openingDateFrom = "<" + "date-from" + '>';
        String openingDateTo = "<" + "date-to" + '>';
        // Each value goes right after its opening tag, so the base text must already contain empty
        // terminal, date-from and date-to elements.
        request = TextUtils.insert(request, terminal, request.indexOf(openingTerminal) + openingTerminal.length());
        request = TextUtils.insert(request, dateFrom.formatPattern("YYYY-MM-DDThh:mm:ss"), request.indexOf(openingDateFrom) + openingDateFrom.length());
        request = TextUtils.insert(request, dateTo.formatPattern("YYYY-MM-DDThh:mm:ss"), request.indexOf(openingDateTo) + openingDateTo.length());
        if (TextUtils.isNotEmpty(accountNumber)) {
            final String end = "</" + "date-to" + '>';
            // Inserted right after the closing date-to tag; because the provider element is
            // inserted at the same spot afterwards, it ends up before this one.
            request = TextUtils.insert(request, "<account-number>" + accountNumber + "</" + "account-number" + '>', request.indexOf(end) + end.length());
        }
        if (provider != null) {
            final String end = "</" + "date-to" + '>';
            request = TextUtils.insert(request, "<provider>" + provider.getId() + "</" + "provider" + '>', request.indexOf(end) + end.length());
        }
        return request;
    }

    public String getCollectionTag() {
        return "getPayments";
    }

    protected String getLocalizedKey() {
        return "getPayments";
    }
}
