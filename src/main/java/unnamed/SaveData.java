/*
 * Converts a Timestamp plus four level/time pairs to and from a byte array for storage. toBytes
 * and the byte[] constructor share one layout: the Timestamp first, then four interleaved (short,
 * long) pairs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Hold values of data persisted to Record Store.
 */
public class SaveData {

	public Timestamp state;
	public short[] levels;
	public long[] times;
	
	/**
	 * Recorded only; the decoding below uses the same layout for any version.
	 */
	transient int loadedVersion;
	
	public SaveData(Timestamp state) {
		this.state = state;
		this.levels = new short[4];
		this.times = new long[4];
	}

	public byte[] toBytes()
	throws IOException {

		ByteArrayOutputStream source = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(source);
		Timestamp.write(os, state);
		// Each pair takes 10 bytes, so 40 bytes follow the timestamp; both arrays need at least
		// four entries.
		for (int i=0; i<4; i++) {
			os.writeShort(levels[i]);
			os.writeLong(times[i]);
		}
		os.close();
		
		return source.toByteArray();
	}
	
	public SaveData(int loadedVersion, byte[] data)
	throws IOException {

		this.loadedVersion = loadedVersion;
		this.levels = new short[4];
		this.times = new long[4];
		
		ByteArrayInputStream source = new ByteArrayInputStream(data);
		DataInputStream is = new DataInputStream(source);
		try {
			this.state = Timestamp.read(is);
			for (int i=0; i<4; i++) {
				levels[i] = is.readShort();
				times[i] = is.readLong();
			}
		} finally {
			StreamUtil.closeQuietly(is);
		}
	}
}
