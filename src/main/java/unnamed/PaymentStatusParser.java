package unnamed;

public class PaymentStatusParser extends ServerRequest {

    public PaymentStatusParser(SortItem item, OperationStore store) {
        super(item, store, null);
    }

    protected String extractPaymentStatus() {
        String response = getResponseText();
        int pos = response.indexOf("payment");
        pos = response.indexOf("id", pos);
        pos += "id".length();
        return TextUtils.insert(response, MidletController.display, TableParser.prefixLength + pos);
    }

    protected String lookupKey() {
        return "getPaymentStatus";
    }

    protected String fallbackLookupKey() {
        return "getPaymentStatus";
    }
}
