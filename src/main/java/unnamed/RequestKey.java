/*
 * A key identified by an integer id; it also carries a label and a use count that starts at 1.
 */
package unnamed;

class RequestKey {

    public boolean equals(Object obj)
    {
        // Equality and hash use only id, so keys that share an id but differ in label or count
        // match each other in hash tables.
        return obj instanceof RequestKey && ((RequestKey) obj).id == id;
    }

    public int hashCode()
    {
        return id;
    }

    public RequestKey(int id, String label)
    {
        this.id = id;
        this.useCount = 1;
        this.label = label;
    }

    static int getAndIncrementUseCount(RequestKey x){
        // Returns the count from before the increment: a new key returns 1 and then holds 2.
        return x.useCount++;
    }

    static String getLabel(RequestKey x){
        return x.label;
    }

    static int getUseCount(RequestKey x){
        return x.useCount;
    }

    static int getId(RequestKey x){
        return x.id;
    }
    private int useCount;
    private int id;
    private String label;
}
