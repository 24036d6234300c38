/*
 * Builds one form control from a parsed response node, supplies its on-screen view, reads back
 * what the user entered, and stores it as a tagged record. parse filters controls by type and by
 * disp_type flags. getView lazily creates the view that getText, getValue and validate then read.
 * write and read use the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Control
implements Storable, Orderable {
	public static final int TYPE_TEXT_INPUT = "text_input".hashCode();
	public static final int TYPE_DISP_INPUT = "disp_input".hashCode();
	public static final int TYPE_DISP_BUTTON= "disp_button".hashCode();
	
	private static int HASH_EXTRA = "extra".hashCode();
	private static int HASH_RECEIPT = "receipt".hashCode();
	private static int HASH_FIXEDSUM = "fixedsum".hashCode();
	private static int HASH_PRIVATE = "private".hashCode();

	/**
	 * Returns null unless the node is a control element of one of the three known types. It also
	 * returns null when the flags mark the control private or receipt-only.
	 */
	public static Control parse(ResponseNode in) {
		if (in.isElement("control")) {
			int type = in.getString("type").hashCode();
			if (type == TYPE_TEXT_INPUT ||
				type == TYPE_DISP_INPUT ||
				type == TYPE_DISP_BUTTON) {
				Control control = new Control();
				control.type = type;
				control.orderId = in.getInt("orderId");
				control.header = in.getString("header");
				control.mask = in.getString("mask");
				control.name = in.getString("name");
				control.footer = in.getString("footer");
				control.strip = "true".equals(in.getString("strip"));
				control.errMess = in.getString("errMess");
				
				String t = in.getString("disp_type");
				if (t == null) {
					t = "";
				}
				// Each comma-separated designator sets one bit: extra 0x01, receipt 0x02, fixedsum
				// 0x04, private 0x08. Unknown designators set none.
				String[] tTypes = VarStore.splitTopLevel(t, ',');
				for (int i = 0; i < tTypes.length; i++) {
					if (tTypes[i].hashCode() == HASH_EXTRA) {
						control.flags |= 0x01;
					} else if (tTypes[i].hashCode() == HASH_RECEIPT) {
						control.flags |= 0x02;
					} else if (tTypes[i].hashCode() == HASH_FIXEDSUM) {
						control.flags |= 0x04;
					} else if (tTypes[i].hashCode() == HASH_PRIVATE) {
						control.flags |= 0x08;
					} else {
						// unknown designator
					}
				}
				if (type == TYPE_DISP_INPUT ||
						type == TYPE_DISP_BUTTON) {
					control.dispName = in.getString("disp_name");
				}
				// Example: disp_type "receipt" gives flags exactly 0x02 and is dropped, while
				// "receipt,extra" gives 0x03 and is kept.
				return (((control.flags & 0x08) == 0x08) || (control.flags == 0x02)) ? null : control;
			}
		}
		return null;
	}
	
	public byte flags = 0;
	public boolean strip;
	private boolean sensitive;
	public int type;
	public String mask;
	String dispName;
	public String header;
	public String footer;
	private String errMess;
	public String name;
	private int orderId;
	public FormItem view;
	
	private Control() {
	}
	
	/**
	 * Display types read slot 8 of the view, and text input reads the variable stored under name.
	 * Any exception yields an empty string.
	 */
	public final String getText() {
		try {
			if (type == TYPE_DISP_BUTTON || type == TYPE_DISP_INPUT) {
				return getView().getString(8).trim();
			} else {
				return VarStore.getStringValue(name).trim();
			}
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * Calls getView first so the view exists. Only a TimeEntryScreen view checks the value; any
	 * other view accepts it.
	 */
	public final boolean validate(String value) {
		if (getView() instanceof TimeEntryScreen) {
			TimeEntryScreen to = (TimeEntryScreen)view;
			return to.entry.feedInput(value, false);
		}
		return true;
	}
	
	/**
	 * Creates the view once and reuses it. For text input the keyboard setting is recomputed on
	 * every call from Provider.current, so a current provider must exist before this runs.
	 */
	public final FormItem getView() {
		if (type == TYPE_TEXT_INPUT) {
			if (view == null) {
				view = new TimeEntryScreen(MainScreen.palette[0], MainScreen.palette[7], name, header, "", mask, 0);
			}
			boolean useNumberKeyboard = (type == TYPE_TEXT_INPUT) && 
				(Provider.current.hasRanges) &&
				(name.equals("account"));
			view.setInt(21, useNumberKeyboard ? 3 : 0);
		} else {
			if (view == null) {
				view = new FormItem(null, 0,
						MainScreen.palette[0], MainScreen.palette[6], "", dispName,
						type == TYPE_DISP_BUTTON ? "cmdNext" : null);
			}
		} 
		return view;
	}
	
	public final String getValue() {
		if (this.view instanceof TimeEntryScreen) {
			TimeEntryScreen to = (TimeEntryScreen)view;
			return to.entry.getEditableText();
		}
		return "";
	}

	/**
	 * Subtracts this orderId from the other's. The argument must be a Control or the cast throws.
	 */
	public final int compareTo(Orderable i) {
		return ((Control)i).orderId - orderId;
	}

	/**
	 * orderId and view are not stored, so a Control rebuilt by read has orderId 0.
	 */
	public final int write(DataOutputStream dos) throws IOException {
		int total = 0;
		if (dos != null) {
			dos.writeByte(0x35);
			dos.writeInt(type);
			dos.writeByte(flags);
			dos.writeBoolean(strip);
			dos.writeBoolean(sensitive);
		}
		total += 4 + 1 + 1 + 1 + 1;
		total += VarStore.writeValue(dos, mask);
		total += VarStore.writeValue(dos, dispName);
		total += VarStore.writeValue(dos, header);
		total += VarStore.writeValue(dos, footer);
		total += VarStore.writeValue(dos, errMess);
		total += VarStore.writeValue(dos, name);
		return total;
	}
	
	/**
	 * Reads the fields in write order, starting after the 0x35 tag byte, which the caller must
	 * already have consumed.
	 */
	public static Control read(DataInputStream din) throws IOException {
		Control c = new Control();
		c.type = din.readInt();
		c.flags = din.readByte();
		c.strip = din.readBoolean();
		c.sensitive = din.readBoolean();
		c.mask = (String)VarStore.readValue(din);
		c.dispName = (String)VarStore.readValue(din);
		c.header = (String)VarStore.readValue(din);
		c.footer = (String)VarStore.readValue(din);
		c.errMess = (String)VarStore.readValue(din);
		c.name = (String)VarStore.readValue(din);
		return c;
	}
}
