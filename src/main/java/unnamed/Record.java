/*
 * Holds one record's fields, serializes them to and from a data stream, and computes a charge for
 * an amount. read and write share one field order: id, type byte, name, start, end, rate, schedule
 * id, level, segments, attributes. read takes a version that chooses how segments are decoded and
 * whether attributes follow. calculateCharge uses the schedule and rate fields: the first schedule
 * rule that matches the amount and the current minute of day sets the fee, otherwise the flat rate
 * applies. flagged is derived while segments are read and is not itself written to the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class Record implements Identifiable, ThemeProvider  {

	private long recordId;
	private String name;
	private String label;
	private String description;
	private String category;
	public char type;
	/**
	 * Null when the stream's segment count is zero; write emits a zero count for null.
	 */
	private ChoiceSet[] segments;
	private long startTime;
	private long endTime;
	/**
	 * Set during read to true when any segment in the version 4+ layout is enabled.
	 */
	private boolean flagged;
	private int rate;
	private int index;
	private short level;
	private Schedule schedule;
	/**
	 * Created lazily by putAttribute, so it stays null until the first attribute;
	 * getAttributeCount treats null as zero.
	 */
	private Hashtable attributes;
	
	/**
	 * Getter for start time
	 */
	public long getStartTimeMillis() {
		return getStartTime();
	}
	
	/**
	 * Getter for end time
	 */
	public long getEndTimeMillis() {
		return getEndTime();
	}
	
	/**
	 * Calculates the charge for the given amount.
	 */
	public long calculateCharge(long amount) {

		long result = -1;
		boolean ruleFound = false;
		// With no schedule or an empty one, control falls through to the flat-rate path below.
		if (schedule != null && schedule.getRuleCount() > 0) {
			
			// Current time as minute of day, e.g. 14:30 gives 14*60+30 = 870, compared against
			// each rule's time range.
			Timestamp now = Timestamp.now();
			// the current time, in minutes
			int currentTime = (now.hour * 60) +
				now.minute;

			// tries each rule...
			for (int i=0;i<schedule.getRuleCount();i++) {
				// Rules are tried in index order and the first match wins (break below); a maximum
				// of 0 on amount or time means no upper bound.
				ScheduleRule r = schedule.getRule(i);
				
				// if matching this rule...
				if (amount >= r.getMinDate() &&
					(r.getMaxDate() == 0 || amount <= r.getMaxDate()) &&
					currentTime >= r.getMinTime() &&
					(r.getMaxTime() == 0 || currentTime <= r.getMaxTime())) {

					// base charge
					long calc = r.getBaseCharge(); 
						// + computed charge
						calc += computeFee(amount, r.getRate());
					
					// Clamped to the rule's minimum charge first; a maximum charge of 0 means
					// uncapped.
					if (calc < r.getMinCharge()) {
						calc = r.getMinCharge();
					} else if (r.getMaxCharge() > 0 && calc > r.getMaxCharge()) {
						calc = r.getMaxCharge();
					}
					
					// Net of the charge, e.g. amount 5000 with calc 750 yields 4250.
					result = amount - calc;
					ruleFound = true;
					break;
				}
			}
		}
		
		// Flat-rate path using this record's own rate, taken when no rule matched.
		if (!ruleFound) {
			// compute without any rules
			result = amount - computeFee(amount, rate);
		}
		
		// avoids negative values
		if (result < 0) {
			// Reached when the charge exceeds the amount.
			throw new java.lang.ArithmeticException();
		}
		return result;
	}
	
	/**
	 * Compute a fee based on a rate/percentage.
	 */
 	private static long computeFee(long amount, int rate) {
		// In integer division amount*rate*10/10000 equals amount*rate/1000, e.g. amount 5000 and
		// rate 150 give 750 before RoundUtil.roundToTen.
		return RoundUtil.roundToTen(
				(amount * rate * 10) / 10000L);
	}

	// ThemeProvider
	public int getColorIndex(boolean emphasize){ return 0; }
	
	/**
	 * The title is the record name; color index, icon and labels are fixed at 0 and null.
	 */
	public String getTitle(){ return getName(); }
	public Image getIcon(boolean emphasize){ return null; }
	public String[] getLabels(){ return null; }

	/**
	 * Fields are read in the order write emits them; index stays 0, so the setEndTime cap tied to
	 * index 643 does not apply here.
	 */
	public static Record read(DataInputStream is, int version)
	throws IOException {
		
		Record result = new Record();
		
		result.recordId = is.readLong();
		result.type = (char)is.readByte();
		result.setName(is.readUTF());
		
		result.setStartTime(is.readLong());
		result.setEndTime(is.readLong());
		result.setRate(is.readInt());
		// Only the schedule id is in the stream, so this Schedule is given just that id.
		Schedule sch = new Schedule();
		(sch).setId(is
					.readLong());
		result.setSchedule(sch);
		result.setLevel(is.readShort());
		// The segment count is a signed byte, so counts that round-trip are 0 to 127; zero leaves
		// segments null.
		byte osLen = is.readByte();
		if (osLen == 0) {
			result.setSegments(null);
		} else {
			// Versions 3 and below store a flat list of FormField entries, wrapped here into a
			// single ChoiceSet; later versions store osLen whole ChoiceSets.
			if (version <= 3) {
				result.setSegments(new ChoiceSet[1]);
				ChoiceSet item = new ChoiceSet();
				result.getSegments()[0] = item;
				item.setItems(new FormField[osLen]);
				for (int i=0; i<osLen; i++) {
					FormField of = FormField.read(is);
					(item.getItems())[i] = of;
				}
			} else{
				result.setSegments(new ChoiceSet[osLen]);
				for (int i=0; i<osLen; i++) {
					ChoiceSet item = ChoiceSet.read(is);
					// Once any segment is enabled, flagged stays true for the remaining segments.
					result.setFlagged(
							result.isFlagged() || item.isEnabled());
					result
							.getSegments()[i] = item;
				}
			}
		}
		// Attributes are present only after version 2; older streams end after the segments.
		if (version > 2) {
			readAttributes(result, is);
		}
		return result;
	}
	
	private static void readAttributes(Record r, DataInputStream is)
	throws IOException {
		// The count is a signed byte, matching the single byte that write emits.
		int acount = is.readByte();
		
		for (int i=0; i<acount; i++) {
			r.putAttribute(is.readUTF(), is.readUTF());
		}
	}
	
	/**
	 * Always writes the newer layout, with segments as ChoiceSets and an attribute section even
	 * when empty. A null name becomes an empty string and a null schedule becomes id 0.
	 */
	public void write(DataOutputStream os) throws IOException {
		os.writeLong(
				getId());
		os.writeByte((byte)type);
		os.writeUTF(
				(name == null ? "" : name));
		os.writeLong(
				getStartTime());
		os.writeLong(
				getEndTime());
		os.writeInt(
				getRate());
		long schId = 0;
		if (schedule != null) {
			schId = schedule.getId();
		}
		os.writeLong(schId);
		os.writeShort(
				getLevel());
		// Null and zero-length segment arrays both write 0, which read turns back into null.
		if (getSegments() == null) {
			os.writeByte(0);
		} else {
			os.writeByte(
					getSegments().length);
			for (int i=0; i<getSegments().length; i++) {
				(getSegments()[i]).write(os);
			}
		}
		// Pairs follow in Hashtable enumeration order, which is unspecified; read simply reinserts
		// them.
		if (getAttributeCount() > 0) {
			Hashtable attrs = getAttributes();
			os.writeByte(attrs.size());
			
			Enumeration keys = attrs.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) attrs.get(key);
				os.writeUTF(key);
				os.writeUTF(value);
			}
		} else {
			os.writeByte(0);
		}
	}
	
	/**
	 * Gets the value of schedule.
	 * @return the schedule
	 */
	public Schedule getSchedule() {
		return schedule;
	}
	

	/**
	 * Sets the value of schedule.
	 * @param schedule the schedule to set
	 */
	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}
	
	public long getId() {
		return recordId;
	}

	public void setRecordId(long id) {
		this.recordId = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		// When index is 643 the end time is capped at 1499900 via Math.min, so setIndex must run
		// before setEndTime for the cap to apply.
		if (this.index == 643) {
			this.endTime = Math.min(1499900, endTime);
		} else {
			this.endTime = endTime;
		}
	}
	
	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public short getLevel() {
		return level;
	}

	public void setLevel(short level) {
		this.level = level;
	}

	public void putAttribute(String key, String value) {
		if (attributes == null) {
			attributes = new Hashtable();
		}
		attributes.put(key, value);
	}
	
	public int getAttributeCount() {
		int result = 0;
		if (attributes != null) {
			result = attributes.size();
		}
		return result;
	}
	
	public Hashtable getAttributes() {
		return attributes;
	}

	/**
	 * Gets the value of segments.
	 * @return the segments
	 */
	public ChoiceSet[] getSegments() {
		return segments;
	}

	/**
	 * Sets the value of segments.
	 * @param segments the segments to set
	 */
	public void setSegments(ChoiceSet[] segments) {
		this.segments = segments;
	}

	/**
	 * Gets the value of flagged.
	 * @return the flagged value
	 */
	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * Sets the value of flagged.
	 * @param formSetEnabled the value to set
	 */
	public void setFlagged(boolean formSetEnabled) {
		this.flagged = formSetEnabled;
	}



}
