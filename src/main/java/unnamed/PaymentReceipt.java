/*
 * Reads a payment receipt from a response, gathering every attribute of extras elements inside
 * payment into a table, and stores its fixed fields as a tagged record.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class PaymentReceipt implements Storable {
	public long id;
	public int result;
	public int status;
	public long uid;
	public long date;
	public final Hashtable extras = new Hashtable();
	
	public PaymentReceipt() {}
	
	public PaymentReceipt(ResponseNode response) {
		id = response.getLong("id");
		result = response.getInt("result");
		status = response.getInt("status");
		uid = response.getLong("uid");
		date = GmtClock.parseDateTime(response.getString("date"), "YYYY-MM-DDThh:mm:ssgggggX");
		// Walks child nodes until the payment element ends, copying each attribute name and value
		// of any extras element.
		while (response.hasNext("payment")) {
			if (response.isElement("extras")) {
				for (int i = 0; i < response.count; i++) {
					if (i >= response.count) {
						throw new IndexOutOfBoundsException();
					}
					// attribute names sit at the even positions of the array
					extras.put(response.attributes[i << 1], response.get(i));
				}
			}
		}
	}

	public final int write(DataOutputStream dos) throws IOException {
		if (dos != null) {
			dos.writeByte(0x2e);
			dos.writeLong(id);
			dos.writeLong(uid);
			dos.writeInt(result);
			dos.writeInt(status);
			dos.writeLong(date);
		}
		// 33 bytes: 1 tag byte, three longs (24) and two ints (8). extras are not written.
		return 33;
	}
}
