/*
 * Phone contact record, listed under its name as both key and label and ordered by name in reverse
 * of natural string order. writeTo stores it behind a '-' tag byte, and readFrom reads the fields
 * that follow that tag in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Contact implements ListEntry, Writable, Orderable {
	public String name;
	public String value;
	public int type;
	public long timestamp;
	
	private Contact() {}
	
	public Contact(int Type, String phoneName, String phoneNumber, long dbTimeStamp) {
		name = phoneName;
		value = phoneNumber;
		type = Type;
		timestamp = dbTimeStamp;
	}
	
	public int writeTo(DataOutputStream dos) throws IOException {
		// The fixed 13 bytes are the tag byte, the int type and the long timestamp; the two
		// strings add their own sizes, and a null stream only yields the total.
		int res = 13;
		
		if ( null != dos ) {
			dos.writeByte('-');
			
			dos.writeInt(type);
		}
		
		res += ScriptUtils.writeValue(dos, name);
		res += ScriptUtils.writeValue(dos, value);
		
		if ( null != dos ) {
			dos.writeLong(timestamp);
		}
		
		return res;
	}
	
	public static Contact readFrom(DataInputStream dis) throws IOException {
		Contact res = new Contact();
		
		res.type = dis.readInt();
		res.name = (String)ScriptUtils.readValue(dis);
		res.value = (String)ScriptUtils.readValue(dis);
		res.timestamp = dis.readLong();
		
		return res;
	}
	
	public String getKey() {
		return name;
	}
	
	public String getLabel() {
		return name;
	}
	
	public int compareTo(Orderable other) {
		if ( other instanceof Contact ) {
			return ((Contact)other).name.compareTo(name);
		}
		
		return Integer.MIN_VALUE;
	}
}
