package unnamed;

/**
 * Pair of a numeric id and some abstract object.
 * 
 */
public class ValuePair implements Identifiable {
    private long number;
    private Object payload;

    public long getId() {
        return number;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * This number is what getId returns for Identifiable.
     */
    public void setNumber(long number) {
        this.number = number;
    }
}
