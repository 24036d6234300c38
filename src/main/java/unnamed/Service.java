/*
 * Service entry listed under its id as key and its name as label, ordered by name in reverse of
 * natural order and stored behind a '4' tag byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Extending ScriptUtils lets writeValue and readValue be called without qualification.
 */
public class Service extends ScriptUtils implements ListEntry, Writable, Orderable {
	public int id;
	public int kind;
	public String name;
	
	public int compareTo(Orderable other) {
		if ( other instanceof Service ) {
			return ((Service)other).name.compareTo(name);
		}
		
		return Integer.MIN_VALUE;
	}
	
	public String getKey() {
		return String.valueOf(id);
	}

	public String getLabel() {
		return name;
	}
	
	public int getKind() {
		return kind;
	}
	
	public Service(int Id, int Kind, String n) {
		id = Id;
		name = n;
		kind = Kind;
	}
	
	public int writeTo(DataOutputStream dos) throws IOException {
		// The nine fixed bytes are the tag and the ints id and kind; the name adds its own size.
		int res = 9;
		
		if ( null != dos ) {
			dos.writeByte('4');
			dos.writeInt(id);
			dos.writeInt(kind);
		}
		
		res += writeValue(dos, name);
		
		return res;
	}
	
	public static Service readFrom(DataInputStream dis) throws IOException {
		// Arguments are evaluated left to right, so id, kind and name are read in writeTo's order.
		return new Service(dis.readInt(), dis.readInt(),(String) readValue(dis));
	}
}
