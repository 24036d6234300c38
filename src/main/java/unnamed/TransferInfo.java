/*
 * Plain holder for one getPayments row built by TypedRequest; for provider id 7, toAccount holds
 * an agent id.
 */
package unnamed;

public class TransferInfo {
    public long id;
    public String fromAmount;
    public String toAmount;
    public String toAccount;
    public String comment;
    public String txnDate;
    public String errorCode;
    public int toProviderId;
    public int status;
    public String toProviderName;
    public long cancelUid;
}
