/*
 * Describes one input control of a request form, built from a "control" XML element or read back
 * from a stream. Text inputs keep their value under their name through ScriptUtils and get a
 * MultiTapEditor view. Display inputs and buttons keep their value in a Component view labelled
 * with dispName. getView creates the view lazily, and getValue, setValue, isVisible and isAllowed
 * all go through it, while collectInto copies selected values into an outgoing table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class InputControl implements Writable, Orderable {
	private int orderId;

	public int kindHash;
	/**
	 * Bit set parsed from disp_type: 0x01 extra, 0x02 receipt, 0x04 fixedsum, 0x08 private.
	 */
	public byte dispFlags = 0;
	private boolean strip;
	private boolean flag;

	public String header, footer, name, mask;
	private String errorMessage, dispName;
	
	private Component view;
	
	public static final int textInputHash = ("text_input").hashCode();
	public static final int dispInputHash = ("disp_input").hashCode();
	public static final int dispButtonHash = ("disp_button").hashCode();
	
	public static final int extraHash = ("extra").hashCode();
	public static final int receiptHash = ("receipt").hashCode();
	public static final int fixedSumHash = ("fixedsum").hashCode();
	public static final int privateHash = ("private").hashCode();
	
	public static InputControl fromRequest(XmlParser parser) {
		if ( parser.atElement("control") ) {
			String kind = parser.getAttribute("type");
			
			int kindHash = kind.hashCode();
			
			// Other control types yield null, as does a parser that is not at a "control" element.
			if ( kindHash == textInputHash || kindHash == dispInputHash || kindHash == dispButtonHash ) {
				InputControl res = new InputControl();
				
				res.kindHash = kindHash;
				
				res.orderId = parser.getIntAttribute("orderId");
				
				res.header = parser.getAttribute("header");
				res.mask = parser.getAttribute("mask");
				res.name = parser.getAttribute("name");
				res.footer = parser.getAttribute("footer");
				res.strip = "true".equals(parser.getAttribute("strip"));
				
				res.errorMessage = parser.getAttribute("errMess");
				
				kind = parser.getAttribute("disp_type");
				
				// A missing disp_type is treated as an empty flag list.
				kind = kind == null ? "" : kind;
				
				String[] flags = ScriptUtils.splitTopLevel(kind, ',');
				
				if ( flags != null ) {
					for (int i = 0; i < flags.length; i++ ) {
						if ( flags[i].hashCode() == extraHash ) {
							res.dispFlags = (byte) (res.dispFlags | 0x01);
						} else if ( flags[i].hashCode() == receiptHash ) {
							res.dispFlags = (byte) (res.dispFlags | 0x02);
						} else if ( flags[i].hashCode() == fixedSumHash ) {
							res.dispFlags = (byte) (res.dispFlags | 0x04);
						} else if ( flags[i].hashCode() == privateHash ) {
							res.dispFlags = (byte) (res.dispFlags | 0x08);
						}
					}
				}
				
				if ( kindHash == dispInputHash || kindHash == dispButtonHash ) {
					res.dispName = parser.getAttribute("disp_name");
				}
				
				// Private controls are dropped, as are controls whose only flag is receipt:
				// "receipt" gives 0x02 and null, while "receipt,extra" gives 0x03 and the control
				// is kept.
				if ( (res.dispFlags & 0x08) == 0x08 || res.dispFlags == 0x02 ) {
					return null;
				}
				
				return res;
			}
		}
		
		return null;
	}
	
	private InputControl() {}

	public String getLabel() {
		if ( kindHash == dispInputHash || kindHash == dispButtonHash ) {
			return dispName;
		}
		
		return name;
	}

	public String getValue() {
		try {
			// Any NullPointerException, such as from a value that is not set, yields an empty
			// string instead.
			if ( kindHash == dispButtonHash || kindHash == dispInputHash ) {
				return getView().getStringProperty(8).trim();
			}
			
			return ScriptUtils.getStringOrNull(name).trim();
		} catch (NullPointerException e) {
			return "";
		}
	}
	
	public void setValue(Object v) {
		if ( kindHash == dispButtonHash || kindHash == dispInputHash ) {
			getView().setProperty(8, v);
		} else {
			ScriptUtils.setRaw(name, v);
		}
	}
	
	public boolean isVisible() {
		// Calling getView first makes sure the view field exists before the cast; views that are
		// not editors count as visible, and an editor counts as visible only when hasEntries
		// returns true.
		return !(getView() instanceof MultiTapEditor) || ((MultiTapEditor)view).hasEntries();
	}
	
	public boolean isAllowed(String suggestion) {
		return !(getView() instanceof MultiTapEditor) || ((MultiTapEditor)view).getInput().accepts(suggestion);
	}
	
	public Component getView() {
		if ( kindHash == textInputHash ) {
			// The text view is built once, but property 21 is set again on every call: to 3 only
			// while Provider is ready and the control is named account, otherwise to 0.
			if ( view == null ) {
				view = new MultiTapEditor(PaymentController.colors[0], PaymentController.colors[7], name, header, "", mask, 0);
			}
			
			view.setIntProperty(21, Provider.isInstanceReady() && name.equals("account") ? 3 : 0);
		} else if ( view == null ){
			// Buttons get the "cmdNext" command; display inputs get none.
			view = new Component(null, 0, PaymentController.colors[0], PaymentController.colors[6], "", dispName, kindHash == dispButtonHash ? "cmdNext" : null);
		}

		return view;
	}
	
	public boolean isStripped() {
		return strip;
	}

	public String getText() {
		if ( view instanceof MultiTapEditor ) {
			return ((MultiTapEditor)view).getInput().getText();
		}
		
		return "";
	}
	
	public void collectInto(Hashtable out) {
		// The seven-character "_extra_" prefix is cut off, so "_extra_city" is stored under
		// "city". Display controls are collected only when the extra flag is set.
		if ( kindHash == textInputHash && name.startsWith("_extra_") ) {
			out.put(name.substring(7), getValue());
		} else if ( (kindHash == dispInputHash || kindHash == dispButtonHash) && (dispFlags & 0x01) == 0x01 ) {
			out.put(dispName, getValue());
		}
	}
	
	public int compareTo(Orderable other) {
		// Returns the other control's orderId minus this one's, the reverse of ascending order.
		return ((InputControl)other).orderId - orderId;
	}
	
	public int writeTo(DataOutputStream dos) throws IOException {
		// The 8 fixed bytes are the tag, the int kindHash, the flag byte and two booleans. orderId
		// is not written, so a control read back has orderId 0.
		int res = 8;
		
		if ( null != dos ) {
			dos.writeByte('5');
			dos.writeInt(kindHash);
			dos.writeByte(dispFlags);
			dos.writeBoolean(strip);
			dos.writeBoolean(flag);
		}
		
		res += ScriptUtils.writeValue(dos, mask);
		res += ScriptUtils.writeValue(dos, dispName);
		res += ScriptUtils.writeValue(dos, header);
		res += ScriptUtils.writeValue(dos, footer);
		res += ScriptUtils.writeValue(dos, errorMessage);
		res += ScriptUtils.writeValue(dos, name);
		
		return res;
	}
	
	public static InputControl readFrom(DataInputStream dis) throws IOException {
		// Reads the fields that follow the tag byte, in the order writeTo writes them.
		InputControl res = new InputControl();
		
		res.kindHash = dis.readInt();
		res.dispFlags = dis.readByte();
		res.strip = dis.readBoolean();
		res.flag = dis.readBoolean();
		
		res.mask = (String)ScriptUtils.readValue(dis);
		res.dispName = (String)ScriptUtils.readValue(dis);
		res.header = (String)ScriptUtils.readValue(dis);
		res.footer = (String)ScriptUtils.readValue(dis);
		res.errorMessage = (String)ScriptUtils.readValue(dis);
		res.name = (String)ScriptUtils.readValue(dis);
		
		return res;
	}
}
