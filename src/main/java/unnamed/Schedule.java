/*
 * Holds an id and a list of ScheduleRule entries kept in ascending priority order, and writes or
 * reads them as the id, a count and then each rule.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Schedule implements Identifiable {
	private long id;
	private Vector entries = new Vector();
	
	public Schedule() {
		
	}
	
	public void setId(long n) {
		this.id = n;
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * Inserts before the first entry of higher priority, so rules with equal priority keep their
	 * insertion order; for example, priorities 1, 3, 3 plus a new 3 become 1, 3, 3, 3 with the new
	 * one last.
	 */
	public void addEntry(ScheduleRule s) {
		boolean added = false;
		for(int i=0; i < entries.size(); i++) {
			if (((ScheduleRule)entries.elementAt(i)).getPriority() > s.getPriority()) {
				entries.insertElementAt(s, i);
				added = true;
				break;
			}
		}
		if (!added) {
			entries.addElement(s);
		}
	}
	
	public ScheduleRule getRule(int n) {
		return (ScheduleRule)entries.elementAt(n);
	}
	
	public int getRuleCount() {
		return entries.size();
	}
	
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(id);
		if (entries == null) {
			out.writeInt(0);
		} else {
			out.writeInt(entries.size());
			for (int i=0; i < entries.size(); i++) {
				((ScheduleRule)entries.elementAt(i)).write(out);
			}
		}
	}
	
	public static Schedule read(DataInputStream input) throws IOException {
		Schedule sch = new Schedule();
		sch.setId(input.readLong());
		int count = input.readInt();
		for (int i=0; i < count; i++) {
			sch.addEntry(ScheduleRule.read(input));
		}
		return sch;
	}
}
