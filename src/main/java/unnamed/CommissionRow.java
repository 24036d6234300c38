package unnamed;

/** One getCommissions row: the commission profile and fixed fee of a provider. */
public class CommissionRow implements Identifiable {
    private long providerId;
    private int profileId;
    private int fee;

    /** The provider id. */
    public long getId() {
        return providerId;
    }

    public void setProviderId(long providerId) {
        this.providerId = providerId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    /** The id of the commission profile (Schedule). */
    public long getScheduleId() {
        return profileId;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }
}
