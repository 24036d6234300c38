/*
 * A simple enroll or charge transaction with a status code and a creation timestamp, stored as a
 * tagged record and sent as a request; Payment extends it. setStatus stops changing the status
 * once RECEIPT_RECEIVED is reached.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Transaction 
implements Storable, Orderable {
	private int agentId;
    public String amountText;
	public int status;
	protected long timestamp;
	protected String comment;
	public int sequence;
	
	/**
	 * Shared by all instances. Payment increments it for each new payment and uses it as the
	 * receipt id.
	 */
	public static long counter = -1;
	
	public final synchronized void setStatus(int status) {
		if (this.status == RECEIPT_RECEIVED) {
			return;
		}
		this.status = status;
	}
	
	public synchronized boolean confirm() {
		return true;
	}
	
	public final long getTimestamp() {
		return this.timestamp;
	}
	
	public final long getDate() {
		return GmtClock.toLocal(this.timestamp, true);
	}
	
	public int getAgentId() {
		return agentId;
	}
	
	public final String getComment() {
		return this.comment;
	}
	
	protected Transaction() {
		this.timestamp = System.currentTimeMillis();
	}
	
	public Transaction(int agentId, String amount, String comment) {
		this();
		this.agentId = agentId;
		this.amountText = amount;
		this.comment = comment;
	}
	
	/**
	 * Orders ascending by timestamp; any non-Transaction argument gives Integer.MIN_VALUE.
	 */
	public final int compareTo(Orderable i) {
		if (i instanceof Transaction) {
			return timestamp < ((Transaction)i).timestamp ? -1 : (timestamp > ((Transaction)i).timestamp ? 1 : 0);
		}
		return Integer.MIN_VALUE;
	}
	
	public RequestBuilder toXml() {
		RequestBuilder rs = new RequestBuilder("payment");
		String tag = "enroll";
		String amount = amountText;
		// A leading minus selects charge and is removed, so "-150" is sent as a charge of 150.
		// amountText must be non-empty or charAt throws.
		if ('-' == amount.charAt(0)) {
			amount = amount.substring(1);
			tag = "charge";
		}
		rs.putLong("id", timestamp)
		.putInt("agent", agentId)
		.put(tag, MoneyFormat.formatFixed(MoneyFormat.parseDefault(amount)))
		.putLong("currency", 643).put("comment", comment);
		return rs;
	}
	
	public int write(DataOutputStream dos) throws IOException {
		int total = 0;
		if (dos != null) {
			dos.writeByte(0x32);
			dos.writeInt(agentId);
		}
		// The tag byte plus agentId make 5 bytes.
		total += 5;
		total += VarStore.writeValue(dos, amountText);
		total += VarStore.writeValue(dos, comment);
		
		if (dos != null) {
			dos.writeLong(timestamp);
			dos.writeInt(status);
			dos.writeInt(sequence);
		}
		total += 8 + 4 + 4;
		return total;
	}
	
	/**
	 * Reads after the 0x32 tag byte. The constructor sets timestamp to now, and the stored value
	 * then overwrites it. status is set directly rather than through setStatus.
	 */
	public static Transaction read(DataInputStream din) throws IOException {
		Transaction t = new Transaction(din.readInt(),
				(String)VarStore.readValue(din),
				(String)VarStore.readValue(din));
		t.timestamp = din.readLong();
		t.status = din.readInt();
		t.sequence = din.readInt();
		return t;
	}

	public static final int CREATED = 16;
	public static final int SENT_NO_RECEIPT = 24;
	public static final int SENT_CONFIRMED = 20;
	public static final int RECEIPT_RECEIVED = 66;
}
