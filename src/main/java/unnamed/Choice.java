/*
 * Holds a numbered, labelled choice and stores it as a tagged record; passing a null stream to
 * write only measures the record without writing it.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class Choice
implements Item, Storable, Orderable {
	public int key;
	public String label;
	public int position;
	
	/**
	 * Returns the other label compared against this one, which reverses natural order; any
	 * non-Choice argument gives Integer.MIN_VALUE.
	 */
	public final int compareTo(Orderable i) {
		if (i instanceof Choice) {
			return ((Choice)i).label.compareTo(label);
		}
		return Integer.MIN_VALUE;
	}

	public final String getKey() {
		return String.valueOf(key);
	}
	
	public final String getLabel() {
		return label;
	}
	
	public Choice(int id, int position, String label) {
		this.key = id;
		this.label = label;
		this.position = position;
	}

	public final int write(DataOutputStream dos) throws IOException {
		int total = 0;
		if (dos != null) {
			dos.writeByte(0x34);
			dos.writeInt(key);
			dos.writeInt(position);
		}
		total += 1 + 4*2;
		total += VarStore.writeValue(dos, label);
		return total;
		
	}
}
