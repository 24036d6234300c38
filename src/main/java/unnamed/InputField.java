/*
 * A named, typed field with a label and an update time, stored as a tagged record whose size write
 * returns.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class InputField
implements Item, Storable, Orderable {
	public int type;
	public String name;
	public String label;
	public long updatedAt;
	
	/**
	 * The size is 1 tag byte, 4 type bytes, both strings and 8 timestamp bytes.
	 */
	public final int write(DataOutputStream dos) throws IOException {
		int total = 0;
		if (dos != null) {
			dos.writeByte(0x2d);
			dos.writeInt(type);
		}
		total += 1 + 4;
		total += VarStore.writeValue(dos, name);
		total += VarStore.writeValue(dos, label);
		if (dos != null) {
			dos.writeLong(updatedAt);
		}
		total += 8;
		return total;
	}
	
	public InputField() {
	}
	
	public InputField(int desc, String name, String label, long updatedAt) {
		this.name = name;
		this.label = label;
		this.type = desc;
		this.updatedAt = updatedAt;
	}

	public final String getKey() {
		return name;
	}
	
	/**
	 * Returns name, the same value as getKey; label is only serialized.
	 */
	public final String getLabel() {
		return name;
	}
	
	/**
	 * Compares by name in reverse order; any non-InputField argument gives Integer.MIN_VALUE.
	 */
	public final int compareTo(Orderable i) {
		if (i instanceof InputField) {
			return ((InputField)i).name.compareTo(name);
		}
		return Integer.MIN_VALUE;
	}
}
