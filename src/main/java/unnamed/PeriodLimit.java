/*
 * An immutable limit of a minimum and a maximum count over a duration in milliseconds, stored with
 * a 0x2c tag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PeriodLimit
extends VarStore
implements Storable {
    public final int minCount;
    public final int maxCount;
    public final long durationMillis;
    
    public PeriodLimit(int minCount, int maxCount, long dur) {
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.durationMillis = dur;
    }
    
    public int write(DataOutputStream out) throws IOException {
        if (null != out) {
            out.writeByte(0x2c);
            out.writeInt(this.minCount);
            out.writeInt(this.maxCount);
            out.writeLong(this.durationMillis);
        }
        // The length is fixed: a 1-byte tag, two 4-byte ints and one 8-byte long make 17 bytes,
        // and the same value is returned when out is null.
        return 1 + 2*4 + 8;
    }
    
    /**
     * Expects the tag byte already consumed and reads the fields in the order write writes them.
     */
    public static PeriodLimit readValue(DataInputStream in) throws IOException {
        return new PeriodLimit(in.readInt(), in.readInt(), in.readLong());
    }
    
}
