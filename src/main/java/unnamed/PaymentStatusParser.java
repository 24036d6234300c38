/*
 * Builds a payment-status or cancel request for one operation: status 2 selects cancelPayment,
 * anything else getPaymentStatus. getElementName splices the operation id into the localized name
 * just after the first "id" that follows "payment", shifted by TableParser.prefixLength.
 */
package unnamed;

public class PaymentStatusParser extends OperationRequest {

    public PaymentStatusParser(ImageTable item, OperationStore store) {
        super(item, store, null);
    }

    protected String getElementName() {
        String response = getLocalizedName();
        int pos = response.indexOf("payment");
        pos = response.indexOf("id", pos);
        pos += "id".length();
        return TextUtils.insert(response, String.valueOf(operation.getId()), TableParser.prefixLength + pos);
    }

    protected String getCollectionTag() {
        return operation.status == 2 ? "cancelPayment" : "getPaymentStatus";
    }

    protected String getLocalizedKey() {
        return operation.status == 2 ? "cancelPayment" : "getPaymentStatus";
    }
}
