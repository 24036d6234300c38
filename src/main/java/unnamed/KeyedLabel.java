package unnamed;

/**
 * Contains a label which is assigned to unique key.
 */
public class KeyedLabel implements Identifiable {
    private long key;
    private String label;

    /**
     * The key is 0 until setKey is called, and getId returns it as the label's unique key.
     */
    public long getId() {
        return key;
    }
    public void setKey(long key) {
        this.key = key;
    }
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    
}
