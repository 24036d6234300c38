/*
 * Payment operation stamped with its creation time, which serves both as its request id and as its
 * sort key. Its status can change until it reaches the final value 66. toRequest turns it into an
 * enroll or charge payment element, and writeTo and readFrom store it behind a '2' tag byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Operation implements Writable, Orderable {
	private String description;
	
	protected String comment;

	public int agent;
	private int status;
	public int flags;

	protected long created;
	
	public static long counter = -1;
	
	public synchronized void setStatus(int s) {
		// status 66 is final and is never changed again
		if ( status == 66 ) {
			return;
		}
		
		status = s;
	}
	
	public int getStatus() {
		return status;
	}
	
	public synchronized boolean canCancel() {
		return true;
	}
	
	public long getCreated() {
		return created;
	}
	
	public long getCreatedDay() {
		return DateTimeUtil.applyZone(created, true);
	}

	public int getAgent() {
		return agent;
	}
	
	public String getComment() {
		return comment;
	}
	
	public String getDescription() {
		return description;
	}
	
	protected Operation() {
		created = System.currentTimeMillis();
	}
	
	public Operation(int aid, String desc, String cmt) {
		this();
		agent = aid;
		description = desc;
		comment = cmt;
	}
	
	public int compareTo(Orderable other) {
		if ( other instanceof Operation ) {
			// Taking the sign of the long difference avoids the overflow that casting it to int
			// could cause, and yields -1, 0 or 1 according to which operation was created first.
			long diff = created - ((Operation)other).created;
			
			return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
		}
		
		return Integer.MIN_VALUE;
	}
	
	/**
	 * A leading '-' selects "charge" and is left out of the amount sent; the stored description
	 * is not changed. An empty description throws StringIndexOutOfBoundsException.
	 */
	public XmlNode toRequest() {
		String command = "enroll";
		String amount = description;
		
		if ( '-' == description.charAt(0) ) {
			amount = description.substring(1);
			
			command = "charge";
		}
		
		XmlNode root = new XmlNode("payment");
		
		root
			.putNumberAttribute("id", created)
			.putNumberAttribute("agent", agent)
			.putAttribute(command, FixedPoint.formatFixed(FixedPoint.parseFixedDefault(amount)))
			.putNumberAttribute("currency", 643L)
			.putAttribute("comment", comment);
		
		return root;
	}
	
	public int writeTo(DataOutputStream dos) throws IOException {
		// The 21 fixed bytes are the tag, the int agent, the long created and the int status and
		// flags; the two strings add their own sizes.
		int res = 21;
		
		if ( null != dos ) {
			dos.writeByte('2');
			dos.writeInt(agent);
		}
		
		res += ScriptUtils.writeValue(dos, description);
		res += ScriptUtils.writeValue(dos, comment);
		
		if ( null != dos ) {
			dos.writeLong(created);
			dos.writeInt(status);
			dos.writeInt(flags);
		}
		
		return res;
	}
	
	public static Operation readFrom(DataInputStream dis) throws IOException {
		// Java evaluates arguments left to right, so agent, description and comment are read in
		// writeTo's order. The current time set by the constructor is then overwritten by the
		// stored created value.
		Operation res = new Operation(dis.readInt(), (String)ScriptUtils.readValue(dis), (String)ScriptUtils.readValue(dis));
		
		res.created = dis.readLong();
		res.status = dis.readInt();
		res.flags = dis.readInt();
		
		return res;
	}
}
