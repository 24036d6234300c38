/*
 * Holds one row of a payment history response; the getPayments parser fills each public field
 * directly.
 */
package unnamed;

public final class PaymentRecord {
    public String fromAmount,
            toAmount,
            toAccount,
            comment,
            txnDate;
    public int toProviderId,
            status;
    public String toProviderShortName;
    public long cancelUid;
}
