/*
 * Specialises OperationRequest only by its two string hooks, which both return addOfflinePayment;
 * everything else comes from the parent class.
 */
package unnamed;

/** addOfflinePayment: sends a new operation. */
public class PaymentRequest extends OperationRequest {

    public PaymentRequest(ImageTable operation, OperationStore store, JtermitSettings settings) {
        super(operation, store, settings);
    }

    protected String getCollectionTag() {
        return "addOfflinePayment";
    }

    /**
     * Returns the same text as getCollectionTag, so a change to one should be weighed against the
     * other.
     */
    protected String getLocalizedKey() {
        return "addOfflinePayment";
    }
}
