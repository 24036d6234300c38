/*
 * Stores a sparse set of numbered slots for each element of a tree parsed from resource files, and
 * keeps static tables that map attribute names to slot numbers and value names to integers.
 * setAttribute turns textual attribute values into Integers, Longs, Booleans or strings and stores
 * them through setValue, which puts each value at the next free position of the values array
 * recorded in slotIndex. create parses and caches one tree per file name, registers the children
 * of its styles element as styles keyed by id, and then searches the tree with findChild.
 * getElement and resolve look registered styles up by id, falling back to defaultPalette.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Element stored as attribute slot -- value pairs. Used for parse results and style table entries.
 * Slots are kept sparse to minimize memory usage.
 */
public class Palette extends VarStore {
	/**
	 * Maps a slot number to a position in values; entry 0 is not a slot but the count of used
	 * positions, and -1 marks an unset slot. Positions are held in bytes, so they must stay within
	 * 0..127.
	 */
	protected byte[] slotIndex;
	/**
	 * Holds the stored values in the order their slots were first set; it grows by about half when
	 * full and may carry unused tail entries until compact trims it.
	 */
	protected Object[] values;

	/**
	 * Maps attribute names to slot numbers; setAttribute consults it and drops names not in it.
	 * Several names share a slot, such as frame and style on 17, so within one element they
	 * overwrite each other.
	 */
	static Hashtable attributeIds;
	/**
	 * Maps value names such as colors, font settings, alignments and text field constraints to the
	 * integers that setAttribute stores in place of the name.
	 */
	public static Hashtable namedValues;
	/**
	 * Table that register writes into; the static initializer points it first at attributeIds and
	 * then at namedValues.
	 */
	protected static Hashtable commandTable;

	/**
	 * Fixed slots for the tag name, the text content and the Vector of child elements.
	 */
	public final static int FIELD_TAG = 1;
	public final static int FIELD_CONTENT = 3;
	public final static int FIELD_CHILD = 5;

	// cache of boxed Integers for 0..127
	public static Integer[] intCache = new Integer[128];

	/**
	 * File used by create when no name is given; each successful load replaces it with the loaded
	 * file's name.
	 */
	public static String defaultName = "main.xml";
	/**
	 * Fallback style returned by getElement and resolve, with background 0 and foreground 1.
	 */
	public final static Palette defaultPalette = new Palette(0, 1);

	/**
	 * Styles keyed by their id string, filled by registerElement and read by resolve.
	 */
	private  static Hashtable elementsById = new Hashtable(8);

	public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, 0);
	public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);

	public Palette() {
	} // empty constructor

	/**
	* Create a new Palette with specified slot count.
	*/
	public Palette(final int encoded) {
		allocate(encoded);
	}

	/**
	 * Slot 0 starts at 0 as the used-position count and every other slot starts unset; at least
	 * one entry is kept so the count exists. The values array starts with room for three values.
	 */
	private void allocate(int encoded) {
		if (encoded < 1)
			encoded = 1;
		slotIndex = new byte[encoded];
		for (int i = encoded - 1; i >= 1; --i)
			slotIndex[i] = -1;
		values = new Object[3];
	}

	/**
	 * Make a copy of an existing element.
	 */
	public Palette(final Palette proto){
		copyFrom(proto);
	}

	/**
	 * Copy index and value tables.
	 */
	public void copyFrom(Palette proto){
		this.slotIndex = (byte[]) resizeArray(proto.slotIndex, 0);
		this.values = (Object[]) resizeArray(proto.values, 0);
	}

	public String getTagName() {
		return getString(FIELD_TAG);
	}

	public void setContent(String content) {
		setValue(FIELD_CONTENT, content);
	}

	public String getContent() {
		return getString(FIELD_CONTENT);
	}

	/**
	 * The children Vector is created lazily in FIELD_CHILD on the first child, so childless
	 * elements use no slot for it.
	 */
	public void addChild(Palette element) {
		Vector children = getChildren();
		if (null == children) {
			children = new Vector(3);
			setValue(FIELD_CHILD, children);
		}
		children.addElement(element);
	}

	public Vector getChildren() {
		return (Vector) getValue(FIELD_CHILD);
	}

	/**
	 * Shrinks storage to what is in use; a later setValue on a new slot grows the arrays again.
	 */
	public void compact(){
		Vector arr = getChildren(); // trim sub-arrays
		if (null != arr) {
			arr.trimToSize();
			setValue(FIELD_CHILD, arr);
		}
		// slotIndex[0] is the number of used positions, so the negative size change drops exactly
		// the unused tail; e.g. 4 used of 6 gives a change of -2.
		if (slotIndex[0] < values.length) { // trim value array
			values = (Object[]) resizeArray(values, (slotIndex[0] - values.length));
		}
		// Scans back to the highest set slot, stopping at 1 so the count in entry 0 is kept.
		// Example: 32 entries with slot 7 highest set gives last 7 and a change of 7 - 32 + 1 =
		// -24, leaving 8 entries.
		int last = slotIndex.length - 1;  // trim index array
		while (last >= 1 && -1 == slotIndex[last])
			--last;
		if (last != slotIndex.length - 1)
			slotIndex = (byte[]) resizeArray(slotIndex, last - slotIndex.length + 1);
	}

	/**
	 * Adds a name to whichever table commandTable currently points at; a repeated name prints a
	 * warning and the new value replaces the old one.
	 */
	protected static void register(final String name, final int numericValue) {
		if (null != commandTable.get(name)) {
			System.out.println("*** second time initialization:");
			System.out.println(name);
		}
		commandTable.put(name, boxInt(numericValue));
	}

	protected static void putCommand(final String name, final int code) {
		register(name, code);
	}

	static {
		// Order matters: attribute names are registered while commandTable is attributeIds, then
		// commandTable is switched so the remaining calls fill namedValues. A name like left thus
		// appears in both tables with unrelated values.
		attributeIds = new Hashtable(101);
		commandTable = attributeIds;

		register("id", 4);
		register("v", FIELD_TAG + 1);
		register("bg", FIELD_TAG + 5);
		register("bg2", FIELD_TAG + 7);
		register("tri_bg", FIELD_TAG + 5);
		register("tri_fg", FIELD_TAG + 6);
		register("fbg", FIELD_TAG + 8);
		register("fbg2", FIELD_TAG + 9);
		register("fg", FIELD_TAG + 6);
		register("fgtip", FIELD_TAG + 26);
		register("ffg", FIELD_TAG + 11);

		register("fr1", FIELD_TAG + 12);
		register("fr2", FIELD_TAG + 13);
		register("fr3", FIELD_TAG + 14);
		register("fr4", FIELD_TAG + 15);
		register("frame", 17);
		register("fface", 18);
		register("fsize", 19);
		register("fstyle", 20);

		register("margin", 21);
		register("margin-left", 22);
		register("margin-right", 23);
		register("margin-top", 24);
		register("margin-bottom", 25);
		register("value", 26);
		register("w", FIELD_TAG + 8);
		register("h", FIELD_TAG + 9);

		register("style", 17);
		register("style2", 18);
		register("header", 45);
		register("soft", 46);
		register("text", FIELD_TAG + 7);
		register("align", 42);
		register("valign", 43);
		register("oneline", 41);
		register("lines", FIELD_TAG + 12);

		register("action", FIELD_TAG + 10);
		register("a", FIELD_TAG + 10);		
		register("icon", FIELD_TAG + 11);
		register("cond", FIELD_TAG + 14);
		register("layout", FIELD_TAG + 15);

		register("icon2", FIELD_TAG + 25);
		register("content", FIELD_TAG + 23);
		register("capt", FIELD_TAG + 26);
		register("check", FIELD_TAG + 27);
		register("checktext", FIELD_TAG + 28);
		register("psw", FIELD_TAG + 30);
		register("left", FIELD_TAG + 31);
		register("leftcom", FIELD_TAG + 32);
		register("center", FIELD_TAG + 37);
		register("centercom", FIELD_TAG + 38);
		register("right", FIELD_TAG + 35);
		register("rightcom", FIELD_TAG + 36);


		register("onstart", 19);
		register("onexit", FIELD_TAG + 22);
		register("constr", 21);

		register("list", FIELD_TAG + 29);
		register("checklist", 44);

		register("altkey", 19);
		register("tip", FIELD_TAG + 33);
		register("sz", FIELD_TAG + 34);

		register("onchange", 40);
		register("onupdate", 47);

		namedValues = new Hashtable(71);
		commandTable = namedValues;

		// values related to colors:
		register("aqua", 0x00ffff);
		register("grey", 0x808080);
		register("navy", 0x000080);
		register("silver", 0xC0C0C0);
		register("black", 0);
		register("green", 0x008000);
		register("olive", 0x808000);
		register("teal", 0x008080);
		register("blue", 0x0000ff);
		register("lime", 0x00ff00);
		register("purple", 0x800080);
		register("white", 0xffffff);
		register("fuchsia", 0xff00ff);
		register("maroon", 0x800000);
		register("red", 0xff0000);
		register("yellow", 0xffff00);

		// values for textMode:
		register("plain", 0);
		register("bold", Font.STYLE_BOLD);
		register("italic", Font.STYLE_ITALIC);
		register("underlined", Font.STYLE_UNDERLINED);
		register("small", Font.SIZE_SMALL);
		register("medium", Font.SIZE_MEDIUM);
		register("large", Font.SIZE_LARGE);
		register("system", Font.FACE_SYSTEM);
		register("monospace", Font.FACE_MONOSPACE);
		register("proportional", Font.FACE_PROPORTIONAL);

		register("left", Graphics.LEFT);
		register("hcenter", Graphics.HCENTER);
		register("vcenter", Graphics.VCENTER);
		register("right", Graphics.RIGHT);
		register("top", Graphics.TOP);
		register("bottom", Graphics.BOTTOM);

		register("any", TextField.ANY);
		register("decimal", TextField.DECIMAL);
		register("email", TextField.EMAILADDR);
		register("numeric", TextField.NUMERIC);
		register("url", TextField.URL);
		register("phone", TextField.PHONENUMBER);

		register("picleft", 1);
		register("picup", 16);
		register("def", 0);

		register("xlayout", 1);
		register("compact", 2);
		register("grid", 3);
	}

	/**
	 * Build an element with the given tag name from an attribute map.
	 */
	public static Palette createFromMap(String tagName, Hashtable map) {
		// Starts with 32 slot entries, which covers ids up to 31 before slotIndex has to grow.
		Palette result = new Palette(32);
		result.setValue(FIELD_TAG, tagName);
		final Enumeration keys = map.keys();
		final Enumeration values = map.elements();
		while (keys.hasMoreElements()) {
			result.setAttribute(keys.nextElement(), values.nextElement());
		}
		return result;
	}

	/**
	 * Converts one named attribute and stores it in the slot found in attributeIds; unknown names
	 * are printed and dropped.
	 */
	public void setAttribute(Object attName, Object attValue) {
		final Object index = attributeIds.get(attName);
		if (null != index) {
			int attributeId = ((Integer) index).intValue();
			// Non-string values are stored unchanged.
			if (false == attValue instanceof String) {
				setValue(attributeId, attValue);
			} else {
				final String attrStr = (String) attValue;
  			    if ("w".equals(attName) || "h".equals(attName)) {
			        int len;
				    // A trailing % scales by the screen size: "50%" for w with a screen width of
				    // 240 gives 50 * 240 / 100 = 120. An empty string throws
				    // StringIndexOutOfBoundsException here, from charAt(-1).
				    boolean percent = (attrStr.charAt(attrStr.length() - 1) == '%');
			 		if (percent){
					    String sValue = attrStr.substring(0, attrStr.length() - 1);
					    len = (VarStore.parseInt(sValue) * ("w".equals(attName) ? Page2.screenWidth : Page2.screenHeight)) / 100;
				    } else {
					    len = VarStore.parseInt(attrStr);
				    }
				    // Writes to slots 9 and 10, the same ids registered for w and h.
				    setValue(("w".equals(attName) ? FIELD_TAG + 8 : FIELD_TAG + 9), new Integer(len));
			    } else {
					// Tests run in order: a named constant wins, then an integer literal, then
					// true or false, else the text is kept as is; e.g. "red" becomes 0xff0000 and
					// "12" becomes Integer 12. Lookup uses the exact string, so case must match.
					final Integer val = (Integer) Palette.namedValues.get(attValue);
					if (null != val) { // a named constant
						setInt(attributeId, val.intValue());
					} else if (VarStore.isIntegerLiteral(attrStr)) {
						long sVal = VarStore.parseLong(attrStr);
						// Literals outside int range are stored as a Long, which getInt then reads
						// as -1.
						if (VarStore.fitsInt(sVal)) {
	                    	setInt(attributeId, (int) sVal);
						} else { // values beyond int range are kept as Long
							setLong(attributeId, sVal);
						}
					} else if ("true".equals(attValue) || "false".equals(attValue)) { // a boolean value
						setBoolean(attributeId, "true".equals(attValue));
					} else {
						setValue(attributeId, attValue);
					}
				}
			}
		} else {
			System.out.println("Unknown attribute:");
			System.out.println(attName);
		}
	}

	/**
	 * Goes through boxInt so values 0..127 reuse cached Integer objects.
	 */
	public void setInt(final int index, final int value) {
		setValue(index, boxInt(value));
	}

	public void setLong(final int index, final long value) {
		setValue(index, new Long(value));
	}

	public void setBoolean(final int index, final boolean value) {
		setValue(index, value ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Growing slotIndex when index is past its end, an unset slot gets the next free position from
	 * the count in slotIndex[0]. Writing null to an unset slot does nothing; writing null to a set
	 * slot keeps its position and holds null.
	 */
	public void setValue(final int index, final Object value) {
		if (null != value || null != getValue(index)) {
			if (index >= slotIndex.length) {
				final int oldSize = slotIndex.length;
				// Grows slotIndex to index + 1 entries and marks the new ones unset; e.g. length 5
				// and index 7 gives a change of 3.
				slotIndex = (byte[]) resizeArray(slotIndex, index - oldSize + 1);
				for (int i = oldSize; i < slotIndex.length; ++i)
					slotIndex[i] = -1;
			}

			if (-1 == slotIndex[index]) {
				if (slotIndex[0] == values.length) {
					// Growth is half the length, at least one: 3 becomes 4, then 6, then 9.
					values = (Object[]) resizeArray(values, values.length < 2 ? 1 : (values.length >> 1)); // +50%
				}
				// Takes the next free position and advances the count, so positions follow the
				// order in which slots were first set.
				slotIndex[index] = slotIndex[0]++;
			}

			values[slotIndex[index]] = value;
		}
	}

	/**
	 * Because -1 is the not-found marker, a stored -1 also returns defaultValue.
	 */
	public int getInt(final int index, final int defaultValue) {
		final int atomResult = getInt(index);
		return -1 == atomResult ? defaultValue : atomResult;
	}

	/**
	 * Returns -1 for unset slots and for values that are neither Integer nor String. Non-numeric
	 * strings are resolved through VarStore.
	 */
	public int getInt(final int index) {
		final Object storedValue = getValue(index);
		if (storedValue instanceof Integer)
			return ((Integer) storedValue).intValue();
		else if (storedValue instanceof String) {
			String strValue = (String) storedValue; 
			if (VarStore.isIntegerLiteral(strValue)) return VarStore.parseInt(strValue);
			return VarStore.getIntOr(VarStore.expand(strValue), -1);
		}
		return -1;
	}

	public String getString(final int index, final String defaultValue) {
		final String atomResult = getString(index);
		return null != atomResult ? atomResult : defaultValue;
	}

	/**
	 * Any stored object is converted with toString, so Integer 12 gives "12" and a Boolean gives
	 * "true" or "false".
	 */
	public String getString(final int index) {
		final Object storedString = getValue(index);
		return null != storedString ? storedString.toString() : null;
	}

	/**
	 * True only for Boolean.TRUE; setAttribute turns the text "true" into that, but a String
	 * stored directly through setValue does not count.
	 */
	public boolean isSet(final int valueIndex) {
		return Boolean.TRUE.equals(getValue(valueIndex));
	}

	public Object getValueOrDefault(final int index, final Object defaultValue) {
		final Object atomResult = getValue(index);
		return null != atomResult ? atomResult : defaultValue;
	}

	public Object getObject(final int i) {
		return getValue(i);
	}

	/**
	 * Get the value stored in a slot, or null if the slot is out of range or unset.
	 */
	public Object getValue(final int i) {
		if (i >= 0 && i < slotIndex.length) {
			byte index = slotIndex[i];
			if (index >= 0 && index < values.length)
				return values[index];
		}

		return null;
	}

	/**
	 * Returns an element from the tree parsed from fileName, parsing the tree on the first request
	 * and caching it under the file name through VarStore.getObject and VarStore.setObject. Read
	 * failures print the file name and return null. The final search does not detach, so repeated
	 * calls can return the same element.
	 */
	public static Palette create(String fileName, String elementId, final int attributeSlot, String attributeValue){
		if (null == fileName)
			fileName = defaultName;
		Palette result = (Palette) VarStore.getObject(fileName);
		if (null == result) {
			try {
				DataInputStream dis = (DataInputStream) VarStore.getAs(fileName, 'd');
				ResourceParser p = new ResourceParser();
				// Parses into a fresh root with two slot entries.
				result = p.parse(dis, new Palette(2));
				// Detaching removes the styles element from its parent, so its children are
				// registered once and later searches of the cached tree cannot return it.
				prepareStyles(result.findChild("styles", 0, null, true));

				// resource name list is read once, from main.xml
				if ("main.xml".equals(fileName) && null == VarStore.resourceFiles) {
					VarStore.resourceFiles = VarStore.splitTopLevel(result.findChild("files", 0, null, true).getContent(), ',');
				}

				// Only reached after a successful parse, so a file that fails to load does not
				// become the default.
				defaultName = fileName;
				VarStore.setObject(fileName, result);
			} catch (IOException e) {
				System.out.println("iDat.getElement: ");
				System.out.println(fileName);
				e.printStackTrace();

				return null;
			}
		}
		return result.findChild(elementId, attributeSlot, attributeValue, false);
	}

	/**
	 * Searches this element and its descendants for one with the given tag and, when
	 * attributeValue is non-null, that value in attributeSlot. A null elementId or attributeValue
	 * matches anything, so both null returns this element. Attribute values are lowercased on both
	 * sides; tag names compare exactly.
	 */
	public Palette findChild(String elementId, final int attributeSlot, String attributeValue, final boolean detach) {
		if (null != attributeValue) attributeValue = attributeValue.toLowerCase();
		return findChildIn(this, elementId, attributeSlot, attributeValue, detach);
	}

	private Palette findChildIn(Palette parent, String elementId, final int attributeSlot, String attributeValue, final boolean detach) {
		String existingId = parent.getString(attributeSlot);
		if (null != existingId) existingId = existingId.toLowerCase();
		// The parent is tested before its children, so the root itself can match and is then never
		// detached.
		if ((null == elementId || elementId.equals(parent.getTagName())) && (null == attributeValue || attributeValue.equals(existingId)))
		{
			return parent;
		} else {
			final Vector children = parent.getChildren();
			if (null != children)
				for (int idx = children.size() - 1; 0 <= idx; --idx) {
					final Palette result = findChildIn((Palette) children.elementAt(idx), elementId, attributeSlot, attributeValue, detach);
					if (null != result) {
						// Only the parent that directly holds the match removes it; the identity
						// test fails at every level above.
						if (detach && result == children.elementAt(idx)) children.removeElementAt(idx);
						return result;
					}
				}
		}
		return null;
	}

	/**
	 * Holds background in slot 6 and foreground in slot 7; allocating five entries means the first
	 * setInt grows slotIndex to 7.
	 */
	public Palette(final int background, final int foreground) {
		allocate(FIELD_CONTENT + 2);

		setInt(6, background);
		setInt(7, foreground);
	}	

	/**
	 * Get a registered style element by id.
	 * @param name  - style id
	 * @return the registered element, or the default element if none is registered
	 */
	public static Palette getElement(String name) {
		return resolve(name, defaultPalette);
	}

	/**
	 * Returns defaultValue for a null id or an id with no registered element.
	 */
	public static Palette resolve(final String placeId, final Palette defaultValue) {
		if (placeId == null) return defaultValue;
		final Palette result = (Palette)elementsById.get(placeId);
		return null == result ? defaultValue : result;
	}

	/**
	 * Registers the children of the styles element last to first, so when two styles share an id
	 * the earlier one in the document is put last and wins. The styles element must have children,
	 * since getChildren returns null otherwise.
	 */
	private static void prepareStyles(final Palette styleList){
		if (null != styleList) {
			final Vector pl = styleList.getChildren();
			for (int e = pl.size() - 1; e >= 0;)
				registerElement((Palette) pl.elementAt(e--));
		}
	}

	/**
	 * Stores a style under its id from slot 4; a later registration with the same id replaces the
	 * earlier one. A missing id gives a null key, which Hashtable.put rejects with
	 * NullPointerException.
	 */
	public static void registerElement(final Palette newElement) {
		// If any of face (18), size (19) or style (20) is set, slot 18 is replaced by the Font
		// built from them, with face defaulting to 64 and style and size to 0; font() reads it
		// from there.
		if (-1 != newElement.getInt(18) || -1 != newElement.getInt(20) || -1 != newElement.getInt(19))
			newElement.setValue(18, Font.getFont(newElement.getInt(18, 64), newElement.getInt(20, 0),
					newElement.getInt(19, 0)));			
		elementsById.put(newElement.getString(4), newElement);
	}

	/**
	 * Slot 18 must be empty or hold a Font, as registerElement leaves it; an unconverted Integer
	 * face there fails the cast.
	 */
	public Font font() {
		return (Font) getValueOrDefault(18, defaultFont);
	}

	public int lineHeight() {
		return font().getHeight();
	}

	/**
	 * Values 0..127 return one shared Integer per value, created on first use; any other value
	 * gets a new Integer on each call. Example: boxInt(5) twice returns the same object,
	 * boxInt(200) twice does not.
	 */
	public static Integer boxInt(final int rawValue) {
		if ((rawValue < 0) | (127 < rawValue)) return new Integer(rawValue);
		Integer result = intCache[rawValue];
		if (null == result) {
			result = new Integer(rawValue);
			intCache[rawValue] = result;
		}
		return result;
	}

	/**
	 * A missing tag, id or content appears as the text null.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(64);
		sb.append(getTagName()).append(' ').append(getString(4)).append(' ').append(getContent());
		return sb.toString();
	}
}
