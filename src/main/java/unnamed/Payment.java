/*
 * A payment with amounts, an account and extra parameters that moves through the Transaction
 * status codes and is sent as a request. setPending, confirm, finish and retry change status under
 * the object lock, and setStatus keeps RECEIPT_RECEIVED final. write and read2 handle the same
 * fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Payment 
extends Transaction {
	public int service;
	private int currency;
	public final long fromAmount;
	public final long toAmount;
	public final long commission;
	public String title;
	private String account;
	public long receiptId;
	private Hashtable extras;
	public int state;
	public boolean processing = false;
	
	public final boolean isCompleted() {
		return this.status == Transaction.RECEIPT_RECEIVED;
	}
	
	/**
	 * Marking pending is allowed only from CREATED or SENT_NO_RECEIPT and moves the status to
	 * SENT_NO_RECEIPT. Clearing it returns SENT_NO_RECEIPT to CREATED, leaves other states alone
	 * and returns true.
	 */
	public final synchronized boolean setPending(boolean pending) {
		if (pending &&
				this.status != Transaction.CREATED &&
				this.status != Transaction.SENT_NO_RECEIPT) {
			return false;
		}
		else if (pending && isCompleted()) {
			return false;
		}
		if (pending) {
			setStatus(Transaction.SENT_NO_RECEIPT);
		} else {
			if (this.status == Transaction.SENT_NO_RECEIPT) {
				setStatus(Transaction.CREATED);
			}
		}
		return true;
	}
	
	/**
	 * A payment that is already received counts as confirmed. Otherwise only CREATED or
	 * SENT_CONFIRMED may move to SENT_CONFIRMED.
	 */
	public final synchronized boolean confirm() {
		if (this.status == Transaction.RECEIPT_RECEIVED) {
			return true;
		}
		if (this.status != Transaction.CREATED &&
				this.status != Transaction.SENT_CONFIRMED) {
			return false;
		}
		setStatus(Transaction.SENT_CONFIRMED);
		return true;
	}
	
	public final synchronized void finish() {
		this.state = this.service;
		this.comment = new StringBuffer().append(VarStore.getStringValue("s1044")).append(state).toString();
		setStatus(Transaction.RECEIPT_RECEIVED);
	}
	
	/**
	 * Clearing pending first lets a SENT_NO_RECEIPT payment qualify. Then the old service is kept
	 * in state, the comment gets that number appended, service becomes 500 and the status becomes
	 * final.
	 */
	public final synchronized boolean retry() {
		setPending(false);
		if (this.status != Transaction.CREATED) {
			return false;
		}
		this.state = this.service;
		this.comment = new StringBuffer().append(VarStore.getStringValue("s1044")).append(this.state).toString();
		this.service = 500;
		setStatus(Transaction.RECEIPT_RECEIVED);
		return true;
	}
	
	public final int getAgentId() {
		return this.service;
	}
	
	public final RequestBuilder toXml() {
		RequestBuilder rs = new RequestBuilder("payment");
		RequestBuilder extras = rs.putLong("id", timestamp).put("comment", comment).open("extras");
		// Keys and elements of an unchanged Hashtable enumerate in matching order, which is what
		// pairs them here. extras must not be null.
		Enumeration keys = this.extras.keys();
		Enumeration values = this.extras.elements();
		while (keys.hasMoreElements()) {
			extras.put(keys.nextElement().toString(), values.nextElement().toString());
		}
		rs.open("from").putInt("currency", this.currency).put("amount", MoneyFormat.formatFixed(this.fromAmount));
		// The receipt date is the creation timestamp converted to local time.
		String timeStr = GmtClock.format(GmtClock.toLocal(this.timestamp, true), "Y-M-DTh:m:s");
		rs.open("to").putInt("currency", this.currency)
		.putInt("service", service).put("amount", MoneyFormat.formatFixed(toAmount))
		.put("account", this.account);
		rs.open("receipt").putLong("id", this.receiptId)
		.put("date", timeStr);
		return rs;
	}
	
	public final int write(DataOutputStream dos) throws IOException {
		int total = 0;
		if (dos != null) {
			dos.writeByte(0x30);
			dos.writeInt(service);
			dos.writeLong(fromAmount);
			dos.writeLong(commission);
			dos.writeInt(currency);
		}
		// The tag byte and the service int, two longs and the currency int. toAmount is not
		// stored; it is recomputed from amount and commission.
		total += 5 + 8*2 + 4;
		
		total += VarStore.writeValue(dos, comment);
		total += VarStore.writeValue(dos, title);
		total += VarStore.writeValue(dos, account);
		
		total += VarStore.writeValue(dos, extras);
		
		if (dos != null) {
			dos.writeInt(status);
			dos.writeLong(timestamp);
			dos.writeLong(receiptId);
			dos.writeInt(sequence);
			dos.writeInt(state);
		}
		total += 4 + 8 + 8 + 4 + 4;
		return total;
	}
	
	/**
	 * Constructor arguments are read in write order, starting after the 0x30 tag byte. A fresh
	 * Payment has status 0, so setStatus here applies the stored status.
	 */
	public static Transaction read2(DataInputStream din) throws IOException {
		Payment t = new Payment(din.readInt(),
				din.readLong(),
				din.readLong(),
				din.readInt(),
				(String)VarStore.readValue(din),
				(String)VarStore.readValue(din),
				(String)VarStore.readValue(din),
				(Hashtable)VarStore.readValue(din),
				true);
		t.setStatus(din.readInt());
		t.timestamp = din.readLong();
		t.receiptId = din.readLong();
		t.sequence = din.readInt();
		t.state = din.readInt();
		return t;
	}
	
	private static long lastCreated;
	
	/**
	 * The superclass constructor has already set timestamp. A new, non-stored payment created
	 * within 3000 ms of the last one throws; for example, last at 10000 and now 12000.
	 */
	public Payment(int agentId, long amount, long commission, int currency, String comment, String agentName, String account, Hashtable extras, boolean fromStorage) {
		if (!fromStorage) {
			if (timestamp < lastCreated + 3000) {
				throw new RuntimeException();
			}
			lastCreated = timestamp;
		}
		this.service = agentId;
		this.currency = currency;
		this.fromAmount = amount;
		this.comment = comment;
		this.title = agentName;
		this.account = account;
		this.extras = extras;
		this.commission = commission;
		
		if (!fromStorage) {
			// counter starts at -1, so the first new payment gets receipt id 0. Stored payments
			// take the current counter until read2 overwrites it.
			counter++;
		}
		this.receiptId = counter;
		
		// Example: amount 10000 with commission 150 gives toAmount 9850.
		this.toAmount = amount - commission;
		
		this.state = 0;
	}
}
