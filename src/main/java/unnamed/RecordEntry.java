/*
 * Holds a named record with three long values and an optional string array. It is filled either
 * from an ImageTable or from the bytes that toBytes produces. The byte constructor and toBytes
 * share one layout: a UTF name, three longs, a byte-sized count, then that many UTF strings. As a
 * ThemeProvider it only supplies its name as a title, with no icon, labels or custom color.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class RecordEntry implements ThemeProvider {
    public String name;
    public long createdAt;
    public long modifiedAt;
    public long accessedAt;
    public String[] tags;
    /**
     * Set only by the byte constructor; an entry built from an ImageTable keeps 0.
     */
    public int id;
    
    public RecordEntry(String name, ImageTable source) {
        this.name = name;
        copyFrom(source);
    }

    public long getId() {
        return this.id;
    }
    
    /**
     * tags takes the very array from info, not a copy, so later changes to one are seen by the
     * other.
     */
    public void copyFrom(ImageTable info) {
        this.tags = info.fieldValues;
        this.createdAt = info.providerId;
        this.modifiedAt = info.getFromAmount();
        this.accessedAt = info.getToAmount();
    }
    
    /**
     * A count of 0 gives null tags; a negative count byte leads to a negative array size
     * exception.
     */
    public RecordEntry(int id, byte[] data) throws IOException {
        this.id = id;
        ByteArrayInputStream buf = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buf);
        this.name = in.readUTF();
        this.createdAt = in.readLong();
        this.modifiedAt = in.readLong();
        this.accessedAt = in.readLong();
        byte n = in.readByte();
        if (n == 0) {
            tags = null;
        } else {
            tags = new String[n];
            for (int i = 0; i < n; i++) {
                tags[i] = in.readUTF();
            }
        }
    }
    
    /**
     * Null and empty tags both write a count of 0, so an empty array reads back as null. writeByte
     * keeps only the low 8 bits, so counts above 127 read back negative.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeUTF(name);
        out.writeLong(createdAt);
        out.writeLong(modifiedAt);
        out.writeLong(accessedAt);
        if (tags == null) {
            out.writeByte(0);
        } else {
            out.writeByte(tags.length);
            for (int i = 0; i < tags.length; i++) {
                out.writeUTF(tags[i]);
            }
        }
        // Closing flushes the data stream before the buffer is copied out.
        out.close();
        return buf.toByteArray();
    }
    
    public String getTitle() {
        return name;
    }

    public int getColorIndex(boolean selected) {
         return 0;
    }

    public Image getIcon(boolean selected) {
        return null;
    }

    public String[] getLabels() {
        return null;
    }    

}
