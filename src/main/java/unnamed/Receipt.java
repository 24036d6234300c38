/*
 * Payment result parsed from a server "payment" element, with the attributes of any nested
 * "extras" elements collected into the extras table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class Receipt implements Writable {
	public long id;
	public long uid;
	public int result;
	public int status;
	public long date;
	
	public final Hashtable extras = new Hashtable();
	
	private Receipt() {}
	
	public Receipt(XmlParser parser) {
		id = parser.getLongAttribute("id");
		result = parser.getIntAttribute("result");
		status = parser.getIntAttribute("status");
		uid = parser.getLongAttribute("uid");
		date = DateTimeUtil.parseDate(parser.getAttribute("date"), "YYYY-MM-DDThh:mm:ssgggggX");
		
		int i;
		
		// Walks the children of the payment element. Each attribute of an "extras" element goes
		// into the table, and a repeated name overwrites the earlier value.
		while (parser.nextWithin("payment")) {
			if (parser.atElement("extras")) {
				for (i = 0; i < parser.getAttributeCount(); i++ ) {
					extras.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
			}
		}
	}
	
	public int writeTo(DataOutputStream dos) throws IOException {
		if ( null != dos ) {
			dos.writeByte('.');
			
			dos.writeLong(id);
			dos.writeLong(uid);
			dos.writeInt(result);
			dos.writeInt(status);
			dos.writeLong(date);
		}
		
		// The 33 bytes are the tag byte, three longs and two ints. extras is not written, so a
		// receipt read back has an empty table.
		return 33;
	}
	
	public static Receipt readFrom(DataInputStream dis) throws IOException {
		Receipt res = new Receipt();
		
		res.id = dis.readLong();
		res.uid = dis.readLong();
		res.result = dis.readInt();
		res.status = dis.readInt();
		res.date = dis.readLong();
		
		return res;
	}
}
