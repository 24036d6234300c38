/*
 * Holds one getPayments payment, filled through setters; several getters have other names than
 * their fields: getRef returns toAccount, getSubject toPrvShortName, getStart fromAmount and
 * getEnd toAmount.
 */
package unnamed;

/** One payment of the getPayments list. */
public class LedgerEntry implements Identifiable {
    private long id;
    /**
     * Object fields stay null until their setters run; no setter checks its argument.
     */
    private Timestamp date;
    private String toAccount;
    private int fromPrvId;
    /**
     * setStatus stores any int, so the 0..3 range is up to whoever fills the entry.
     */
    private int status;
    private String toPrvShortName;
    /**
     * The setters store the given FixedDecimal references as they are.
     */
    private FixedDecimal fromAmount;
    private FixedDecimal toAmount;

    /**
     * The payment id, read through Identifiable.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    /** The account paid to. */
    public String getRef() {
        return toAccount;
    }

    public void setToAccount(String toAccount) {
        this.toAccount = toAccount;
    }

    public void setFromPrvId(int fromPrvId) {
        this.fromPrvId = fromPrvId;
    }

    /** 0..3, shown as texts 179..182. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The provider's short name. */
    public String getSubject() {
        return toPrvShortName;
    }

    public void setToPrvShortName(String toPrvShortName) {
        this.toPrvShortName = toPrvShortName;
    }

    /** The amount paid. */
    public FixedDecimal getStart() {
        return fromAmount;
    }

    public void setFromAmount(FixedDecimal fromAmount) {
        this.fromAmount = fromAmount;
    }

    /** The amount credited. */
    public FixedDecimal getEnd() {
        return toAmount;
    }

    public void setToAmount(FixedDecimal toAmount) {
        this.toAmount = toAmount;
    }
}
