/*
 * A category record with an id, a display order, a parent id and a name, built from a response
 * node or read back from storage, and written with a 0x29 tag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Category
extends VarStore
implements Storable, Orderable {
    private int categoryId;
    private String name;
    private int orderId;
    private int parentId;
    
    /**
     * Reads past the tag byte: id, order, parent, then the name, the same order write uses.
     */
    public static Category readValue(DataInputStream in)
    throws IOException {
        return new Category(in.readInt(), in.readInt(),
                in.readInt(), (String)VarStore.readValue(in));
    }
    
    public int write(DataOutputStream out) throws IOException {
        if (out != null) {
            out.writeByte(0x29);
            out.writeInt(this.categoryId);
            out.writeInt(this.orderId);
            out.writeInt(this.parentId);
        }
        // When out is null nothing is written here, and the sum only measures the record: the tag,
        // three ints and the name's own size.
        return 1 + 3*4 + writeValue(out, this.name);
    }
    
    public int getCategoryId() {
        return categoryId;
    }
    
    public String getName() {
        return name;
    }
    
    public int getParentId() {
        return parentId;
    }
    
    public Category(ResponseNode info) {
        this.categoryId = info.getInt("id");
        this.name = info.getString("name");
        this.orderId = info.getInt("orderId");
        this.parentId = info.getInt("parentId");
    }
    
    public Category(int id, int order, int parent, String name) {
        this.categoryId = id;
        this.orderId = order;
        this.parentId = parent;
        this.name = name;
    }
    
    public String toString() {
        // Falls back to Object's text when the name is missing.
        return this.name!=null ? this.name : super.toString();
    }
    
    public int compareTo(Orderable obj) {
        if (!(obj instanceof Category)) {
            return 0;
        }
        
        Category pb = (Category)obj;
        // Returns the other order minus this one, so with this order 3 and other 5 the result is
        // 2; a non-Category compares as equal.
        return pb.orderId - this.orderId;
    }
    
}
