/*
 * Keeps a global variable store split across three hashtables, chosen by a key's first character.
 * The '*' and '!' tables are persisted to the record stores "vars" and "vars2" through a tagged
 * binary format that writeValue writes and readValue reads back. init must run before any '*' or
 * '!' key is read or written, because those tables stay null until then; save writes both tables
 * back. Around the store sit helpers that parse conditions and numeric literals, expand $name$
 * references, load bundled resources or record stores as bytes, streams or images, sort Orderable
 * vectors, and draw tiled images, borders and truncated text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class VarStore {

	/**
	 * Loaded from and saved to the "vars" record store, so its entries outlive the running
	 * application.
	 */
	private static Hashtable persistentVars;  // prefix *
	/**
	 * Loaded from and saved to the "vars2" record store by init and save.
	 */
	private static Hashtable sessionVars;     // prefix !
	/**
	 * Never written to a record store, so its entries last only while the class is loaded.
	 */
	private static Hashtable localVars;       // no prefix
	/**
	 * Names that kindOf and loadResource treat as bundled resources; when null, only "main.xml"
	 * counts, since indexOfObject returns -1 for a null array.
	 */
	protected static String[] resourceFiles;

	static {
		// Created eagerly so unprefixed keys work even before init, unlike the two persisted
		// tables.
		localVars = new Hashtable(63);
	}

	public static void init() {
		// loadFromRMS returns null for a missing or unreadable store, so the checks below fall
		// back to empty tables.
		persistentVars = (Hashtable) loadFromRMS("vars");
		sessionVars = (Hashtable) loadFromRMS("vars2");
		if (persistentVars == null)
			persistentVars = new Hashtable(63);
		if (sessionVars == null)
			sessionVars = new Hashtable(21);
	}

	/**
	 * Scans from the end, so with duplicates the last matching index wins; returns -1 when the
	 * array or o is null or nothing matches.
	 */
	public static int indexOfObject(Object[] array, Object o) {
		if (array != null && o != null)
			for (int i = array.length-1; i >= 0; --i)
				if (o.equals(array[i]))
					return i;
		return -1;
	}

	/**
	 * Tries "==" first, then "!=", then ">="; equality compares the trimmed sides as plain
	 * strings, so "a == a" is true but "1 == 01" is false.
	 */
	public static boolean evaluateCondition(String condition) {
		boolean equals = true;
		String[] split = splitOperator(condition, "==");
		if (split == null) {
			equals = false;
			split = splitOperator(condition, "!=");
			if (split == null) {
				split = splitOperator(condition, ">=");
				if (split != null) {
					// A literal "null" on either side makes ">=" true; otherwise both sides go
					// through MoneyFormat.parseDefault, e.g. "5 >= 7" gives a negative difference
					// and false.
					if ("null".equals(split[0]) || "null".equals(split[1]))
						return true;
					else if (MoneyFormat.parseDefault(split[0]) - MoneyFormat.parseDefault(split[1]) < 0)
						return false;
					else
						return true;
				}
				// With no operator the whole string is its own truth value: only "null", "false"
				// or empty is false, so "0" counts as true.
				if ("null".equals(condition) || "false".equals(condition) || "".equals(condition))
					return false;
				else
					return true;
			}
		}

		// equals is true for "==" and false for "!=", so comparing it with string equality handles
		// both operators in one test.
		if (split[0].equals(split[1]) == equals)
			return true;
		else
			return false;
	}

	/**
	 * Splits at the first occurrence, but only when it starts before the last two characters:
	 * "ab==c" gives ["ab","c"], while "a==" gives null because index 1 is not below length 3 minus
	 * 2.
	 */
	private static String[] splitOperator(String s, String operator) {
		if (s == null || operator == null)
			return null;
		int index = s.indexOf(operator);
		if (-1 != index && index < s.length() - 2)
			return new String[] { s.substring(0, index).trim(),
					s.substring(index + operator.length()).trim() };
		else
			return null;
	}

	/**
	 * Splits only at delimiters outside parentheses and trims each piece, e.g. "f(a,b), c" on ','
	 * gives ["f(a,b)","c"]; empty middle pieces stay ("a,,b" gives "a","","b"), an empty last
	 * piece is dropped, and input without the delimiter comes back untrimmed as one element.
	 */
	public static String[] splitTopLevel(String s, char delimiter) {
		if (-1 == s.indexOf(delimiter))
			return new String[] { s };
		int parenLevel	= 0,
				start		= 0,
				len			= s.length();
		char currChar;
		Vector result = new Vector(4);

		for (int i = 0; i != len;) {
			// i is advanced as the character is read, so i-1 below is the delimiter's own index
			// and start skips past it.
			currChar = s.charAt(i++);
			if ('(' == currChar) ++parenLevel;
			else if (')' == currChar) --parenLevel;
			else if (delimiter == currChar) {
				if (0 == parenLevel) {
					result.addElement(s.substring(start, i-1).trim());
					start = i;
				}
			}
		}
		if (start < len) {
			String trailer = s.substring(start).trim();
			if (!"".equals(trailer))
				result.addElement(trailer);
		}
		String[] resultArr = new String[result.size()];
		result.copyInto(resultArr);
		return resultArr;
	}

	/**
	 * Expands each element in place; a null array is ignored.
	 */
	public static void expandAll(String[] arr) {
		if (arr == null) return;
		for (int i = arr.length - 1; i >= 0; --i)
			arr[i] = expand(arr[i]);
	}

	// Replaces every $name$ with the value of variable name, repeating
	// until a pass makes no substitution.
	public static String expand(String str) {
		boolean done = false;
		StringBuffer sb = null;
		int skipTo = 0;

		while (str != null && -1 != str.indexOf('$') && !done) {
			done = true;
			// Each pass rebuilds str from scratch, copying text between references from skipTo
			// onward.
			skipTo = 0;
			if (sb == null)
				sb = new StringBuffer(str.length());
			else
				sb.setLength(0);
			int firstDollar, secondDollar, searchFrom = 0;
			while (true) {

				firstDollar = str.indexOf('$',searchFrom);
				if (-1 == firstDollar)
					break;
				// A backslash before '$' skips that sign; the backslash itself is copied
				// unchanged, because copying works from skipTo.
				if (firstDollar != 0 && '\\' == str.charAt(firstDollar - 1)) {
					searchFrom = firstDollar + 1;
					continue; // escaped dollar sign
				}

				secondDollar = str.indexOf('$',firstDollar+1);
				// A lone '$' with no partner ends the scan, and the rest of the string is copied
				// unchanged as trailer.
				if (-1 == secondDollar)
					break;

				String variableName = str.substring(firstDollar+1,secondDollar);
				// Unset variables expand to "", and values are expanded again on the next pass:
				// with a="$b$" and b="1", "$a$" becomes "$b$" and then "1".
				String value = getStringOr(variableName,"");
				sb.append(str.substring(skipTo,firstDollar)).append(value);
				done = false;
				skipTo = secondDollar+1;
				searchFrom = skipTo;
			}
			if (skipTo < str.length()) // copy trailer
				sb.append(str.substring(skipTo));
			str = sb.toString();
		}
		return str;
	}

	/**
	 * Any IOException from a truncated or malformed buffer yields null instead of propagating.
	 */
	private static Object deserialize(byte[] bytes) {
		DataInputStream dis =
			new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			Object result = readValue(dis);
			dis.close();
			return result;
		} catch(IOException e) {
			return null;
		}
	}

	/**
	 * Counts '\n' characters in str; a null string gives 0.
	 */
	public static int countLines(String str, char newline) {
		int lines = 0;
		if (str != null)
			for (int i = str.length() - 1; i >= 0; --i)
				if (str.charAt(i) == '\n')
					++lines;
		return lines;
	}

	// Serializes o to out, or only measures it when out is null.
	// Returns the number of bytes the serialized form takes.
	public static int writeValue(DataOutputStream out, Object o) throws IOException {
		if (o == null) {
			if (out != null) out.writeByte(0); // type, null
			return 1;
		} else {
			// 5 covers the one-byte type tag plus the four-byte count that the container types
			// write before their elements.
			int i = 0, size = 5;

			if (o instanceof String) {
				String val = (String)o;
				// Matches writeUTF: a two-byte length, then 1 byte for chars 1 to 0x7f, 3 from
				// 0x800, else 2, so "héllo" measures 3+1+2+1+1+1 = 9 with the tag.
				size = 3;
				while (i < val.length()) {
					char c2 = val.charAt(i++);
					size += (c2 > 0 && c2 <= 0x7f) ?
						1 : ((c2 >= 0x800) ? 3 : 2);
				}
				if (out != null) {
					out.writeByte(5); // type, String
					out.writeUTF(val);
				}
			} else if (o instanceof Vector) {
				Vector v = (Vector)o;
				if (out != null) {
					out.writeByte(10); // type, Vector
					out.writeInt(v.size());
				}
				// Each element is written recursively with its own tag, and its size is added to
				// the header size.
				while (i < v.size())
					size += writeValue(out, v.elementAt(i++));
			} else if (o instanceof Long) {
				if (out != null) {
					out.writeByte(12); // type, Long
					out.writeLong(((Long)o).longValue());
				}
				return 9;
			} else if (o instanceof Integer) {
				if (out != null) {
					out.writeByte(8); // type, Integer
					out.writeInt(((Integer)o).intValue());
				}
				return 5;
			} else if (o instanceof Boolean) {
				if (out != null) {
					out.writeByte(9); // type, Boolean
					out.writeBoolean(((Boolean)o).booleanValue());
				}
				return 2;
			} else if (o instanceof byte[]) {
				if (out != null) {
					out.writeByte(1); // type, byte[]
					out.writeInt(((byte[])o).length);
					out.write((byte[])o);
				}
				return 5 + ((byte[])o).length;
			} else if (o instanceof String[]) {
				String[] val = (String[])o;
				if (out != null) {
					out.writeByte(2); // type, String[]
					out.writeInt(val.length);
				}
				while (i < val.length)
					size += writeValue(out, val[i++]);
			} else if (o instanceof int[]) {
				int[] val = (int[])o;
				if (out != null) {
					out.writeByte(3); // type, int[]
					out.writeInt(val.length);
					while (i < val.length)
						out.writeInt(val[i++]);
				}
				return 5 + 4 * val.length;
			} else if (o instanceof boolean[]) {
				boolean[] val = (boolean[])o;
				if (out != null) {
					out.writeByte(4); // type, boolean[]
					out.writeInt(val.length);
					while (i < val.length)
						out.writeBoolean(val[i++]);
				}
				return 5 + val.length;
			} else if (o instanceof Hashtable) {
				Hashtable ht = (Hashtable)o;
				if (out != null) {
					out.writeByte(7); // type, Hashtable
					out.writeInt(ht.size());
				}
				// Each entry is written as key then value, the order in which readValue reads the
				// pairs back.
				Enumeration e = ht.keys(), f = ht.elements();
				while (e.hasMoreElements()) {
					size += writeValue(out, e.nextElement())
						+ writeValue(out, f.nextElement());
				}
			} else if (o instanceof Object[]) {
				Object[] val = (Object[])o;
				if (out != null) {
					out.writeByte(11); // type, Object[]
					out.writeInt(val.length);
				}
				while (i < val.length)
					size += writeValue(out, val[i++]);
			} else {
				// Other types are handed to BaseProtocol.writeObject, whose return value is taken
				// as the size.
				size = BaseProtocol.writeObject(o, out);
			}
			return size;
		}
	}

	public static Object readValue(DataInputStream in) throws IOException {
		// The first byte is the tag that writeValue wrote; tags not handled here go to
		// BaseProtocol.readObject.
		int type = in.readByte();
		switch (type) {
			case 0: return null; // null
			case 1: { // byte[]
				byte[] val = new byte[in.readInt()];
				in.read(val);
				return val;
			}
			case 2: { // String[]
				// Elements are read with full tags, the way writeValue writes each String through
				// writeValue.
				Object[] val = new String[in.readInt()];
				for (int i = 0; i < val.length; ++i)
					val[i] = readValue(in);
				return val;
			}
			case 3: { // int[]
				int[] val = new int[in.readInt()];
				for (int i = 0; i < val.length; ++i)
					val[i] = in.readInt();
				return val;
			}
			case 4: { // boolean[]
				boolean[] val = new boolean[in.readInt()];
				for (int i = 0; i < val.length; ++i)
					val[i] = in.readBoolean();
				return val;
			}
			case 5: return in.readUTF(); // String
			case 7: { // Hashtable
				int s = in.readInt();
				// The capacity is about four thirds of the entry count, forced odd: 6 entries
				// gives 24/3 = 8, or'd with 1 = 9.
				Hashtable ht = new Hashtable((s<<2)/3 | 1);
				while (--s >= 0)
					ht.put(readValue(in), readValue(in));
				return ht;
			}
			case 8: return new Integer(in.readInt());
			case 9: return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
			case 10: { // Vector
				int s = in.readInt();
				Vector result = new Vector(s);
				while (--s >= 0)
					result.addElement(readValue(in));
				return result;
			}
			case 11: { // Object[]
				Object[] val = new Object[in.readInt()];
				for (int i = 0; i < val.length; ++i)
					val[i] = readValue(in);
				return val;
			}
			case 12: return new Long(in.readLong());
			// Tag 14 is read as a Long like tag 12; writeValue itself emits only 12.
			case 14: return new Long(in.readLong());
			default: return BaseProtocol.readObject((byte)type, in);
		}
	}

	////////////////////
	// Sorting utilities
	////////////////////

	public static void sort(Vector v) {
		// copyInto needs every element to be an Orderable; the sorted array is then written back
		// into the same vector.
		Orderable[] arr = new Orderable[v.size()];
		v.copyInto(arr);
		// An empty vector passes hi0 = -1, so quickSort's loop never runs.
		quickSort(arr,0,v.size()-1);
		for (int i = v.size() - 1; i >= 0; --i)
			v.setElementAt(arr[i], i);
	}

	/**
	 * Partitions around a[lo0], moving elements with positive compareTo (those that sort before
	 * the pivot) to the left. It recurses on the left part and loops on the right part instead of
	 * recursing twice.
	 */
	public static void quickSort(Orderable[] a, int lo0, int hi0) {
		int lo, hi;
		Orderable pivot, tmp;

		while (hi0 > lo0) {
			pivot = a[lo0];
			lo = lo0;
			hi = hi0 + 1;
			while (true) {
				while (++(lo) < hi0 && a[lo].compareTo(pivot) > 0);
				while (--(hi) > lo0 && a[hi].compareTo(pivot) < 0);
				if (hi <= lo)
					break;
				tmp = a[lo];
				a[lo] = a[hi];
				a[hi] = tmp;
			}

			// Moves the pivot to hi, between the elements that sort before it and those after,
			// then sorts each side.
			tmp = a[lo0];
			a[lo0] = a[hi];
			a[hi] = tmp;

			quickSort(a, lo0, hi - 1);
			lo0 = hi + 1;
		}
	}

	public static void tileImage(Graphics g, Image image, int x, int y, int w, int h) {
		if (image == null) return;
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();

		// MIDP setClip replaces the clip instead of intersecting it, so tiles are cut at the
		// target rectangle and the caller's clip is restored afterwards.
		g.setClip(x, y, w, h);
		for (int itY = y; itY < y + h; itY += image.getHeight())
			for (int itX = x; itX < x + w; itX += image.getWidth())
				g.drawImage(image, itX, itY, Graphics.TOP|Graphics.LEFT);

		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Draws a two-pixel bevel in four palette colours; the outer right and bottom lines sit at x+w
	 * and y+h, so the border spans w+1 by h+1 pixels.
	 */
	public static void drawBorder(Graphics g, Palette pal, int x, int y,
			int w, int h) {
		g.setColor(pal.getInt(13,1)); // outer left + top
		g.drawLine(x, y, x+w-1, y);
		g.drawLine(x, y, x, y+h-1);

		g.setColor(pal.getInt(14,1)); // outer right + bottom
		g.drawLine(x+w, y, x+w, y+h);
		g.drawLine(x, y+h, x+w, y+h);

		g.setColor(pal.getInt(15,1)); // inner left + top
		g.drawLine(x+1, y+1, x+w-2, y+1);
		g.drawLine(x+1, y+1, x+1, y+h-2);

		g.setColor(pal.getInt(16,1)); // inner right + bottom
		g.drawLine(x+w-1, y+1, x+w-1, y+h-1);
		g.drawLine(x, y+h-1, x+w-1, y+h-1);
	}

	public static void drawTextEllipsis(Graphics g, String text,
			int textWidth, int width, int x, int y) {
		Font font = g.getFont();
		// Room is kept for four dots although three are drawn.
		int ellipsisWidth = font.stringWidth("....");
		int maxTextWidth = width - ellipsisWidth;
		int textEnd = 0;

		// The unprefixed key "#arabic" is read from the local table.
		if (getBoolean("#arabic")) {
			// keep the tail of the text that fits
			int subLen = 0, chWidth, i = text.length() - 1;
			// Sums character widths backwards from the end while they still fit, leaving i just
			// before the kept tail.
			while ((chWidth = font.charWidth(text.charAt(i))) + subLen
					<= maxTextWidth) {
				subLen += chWidth;
				if (--i < 0) break;
			}
			int start = i+1;
			int len = text.length() - start;

			// draw ellipsis first since this is right-to-left
			x = x + maxTextWidth - font.substringWidth(text, start, len)
					+ font.charWidth('.');
			g.drawString("...", x, y, Graphics.LEFT|Graphics.BOTTOM);
			g.drawSubstring(text, start, len, x+font.stringWidth("..."), y,
					Graphics.LEFT|Graphics.BOTTOM);
		} else {
			// First guess assumes evenly spread widths: maxTextWidth 60, 20 chars and textWidth
			// 120 give textEnd 10, which the loops below then correct.
			textEnd = maxTextWidth * text.length() / textWidth;
			int diffWidth = maxTextWidth - font.substringWidth(text, 0, textEnd);
			if (diffWidth > 0) {
				// we could have provided more text without truncation
				while (diffWidth > 0)
					diffWidth-= font.charWidth(text.charAt(textEnd++));
				--textEnd;
			} else if (diffWidth < 0) {
				// we've provided too much text
				while (diffWidth < 0) diffWidth += font.charWidth(text.charAt(--textEnd));
			}
			g.drawSubstring(text, 0, textEnd, x, y, Graphics.LEFT|Graphics.BOTTOM);
			g.drawString("...", x + font.substringWidth(text,0,textEnd), y, Graphics.LEFT|Graphics.BOTTOM);
		}
	}

	/**
	 * Accepts an optional '-', a '#', "0x" or "0X" prefix, and an 'h' or 'H' suffix; letters a to
	 * f count as digits only when one of those hex markers is present, so "1Fh" passes and "1F"
	 * fails.
	 */
	public static boolean isIntegerLiteral(String val) {
		if (val == null || 0 == val.length()) return false;

		int i = 0,
				len = val.length();
		boolean isHex = false;
		// optional minus sign
		if ('-' == val.charAt(0))
			i++;

		// Check hex prefix
		if (i < len && '#' == val.charAt(i)) {
			i++;
			isHex = true;
		}
		if (val.startsWith("0x") || val.startsWith("0X")) {
			i+=2;
			isHex = true;
		}

		// optional 'h' hex suffix
		if ('h' == val.charAt(len-1) || 'H' == val.charAt(len-1)) {
			isHex = true;
			--len;
		}

		// Rejects strings made only of markers, such as "-", "#", "h" or "0x".
		if (i >= len) {
			return false; // degenerate case, just had sign or hex qualifiers
		}

		char currChar;
		while (i < len) {
			currChar = val.charAt(i++);
			if ((currChar > '9' || currChar < '0') &&
				(!isHex || (currChar < 'A' || currChar > 'F')
					&& (currChar < 'a' || currChar > 'f')))
				return false;
		}

		return true;
	}

	/**
	 * Gives 0 both for text parseLong rejects and for values outside the int range.
	 */
	public static int parseInt(String val) {
		long longVal;
		if (fitsInt(longVal = parseLong(val)))
			return (int)longVal;
		else
			return 0;
	}

	public static boolean fitsInt(long val) {
		if (val > Integer.MAX_VALUE || val < Integer.MIN_VALUE)
			return false;
		return true;
	}

	/**
	 * Returns 0 for null, empty or unparseable input, since every exception is swallowed. The sign
	 * is stripped and put back after the hex markers, so "-#FF" is parsed as "-FF" in base 16,
	 * giving -255, and "10h" gives 16.
	 */
	public static long parseLong(String val) {
		int base = 10;
		long result = 0;
		if (val != null && val.length() > 0) {
			try {
				boolean negative = val.charAt(0) == '-';
				if (negative)
					val = val.substring(1);
				// support Hexadecimal
				if (val.charAt(0) == '#') {
					val = val.substring(1);
					base = 16;
				} else if (val.startsWith("0x") || val.startsWith("0X")) {
					val = val.substring(2);
					base = 16;
				}

				// check for trailing 'h'
				int len = val.length() - 1;
				if ('h' == val.charAt(len) || 'H' == val.charAt(len)) {
					val = val.substring(0,len);
					base = 16;
				}
				result = Long.parseLong(negative ? "-".concat(val) : val, base);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Returns a new array of the same primitive kind, or String[] or Object[], with length changed
	 * by inc. A positive inc keeps all old elements; a negative inc keeps the first newLen, e.g.
	 * int[3] with inc -1 gives int[2].
	 */
	public static Object resizeArray(Object arr, int inc) {
		if (arr == null) return null;
		Object newArr;

		int newLen;
		if (arr instanceof byte[]) {
			newArr = new byte[newLen = ((byte[])arr).length + inc];
		} else if (arr instanceof int[]) {
			newArr = new int[newLen = ((int[])arr).length + inc];
		} else if (arr instanceof boolean[]) {
			newArr = new boolean[newLen = ((boolean[])arr).length + inc];
		} else {
			newLen = ((Object[])arr).length + inc;
			if (arr instanceof String[]) {
				newArr = new String[newLen];
			} else {
				newArr = new Object[newLen];
			}
		}

		System.arraycopy(arr,0,newArr,0,newLen - (inc > 0 ? inc : 0));
		return newArr;
	}

	//////////////
	// Main stuff
	//////////////

	public static void save() {
		// Only the persisted tables are written; unprefixed variables are not saved.
		saveToRMS("vars", persistentVars);
		saveToRMS("vars2", sessionVars);
	}

	// String and Object accessors

	public static String getString(String var) {
		return getStringOr(var, null);
	}

	/**
	 * Uses toString, so non-String values are returned as text, e.g. an Integer 5 becomes "5".
	 */
	public static String getStringOr(String var, String defaultValue) {
		Object obj = getObject(var);
		return ((obj != null) ? obj.toString() : defaultValue);
	}

	/**
	 * Unlike getString, returns null for values that are not Strings.
	 */
	public static String getStringValue(String var) {
		Object obj;
		return (((obj = getObject(var)) instanceof String)
				? (String)obj
				: null);
	}

	/**
	 * Removes the variable whatever its type, but returns it only when it was a String.
	 */
	public static String pop(String var) {
		Object value = getObject(var);
		setObject(var, null);
		return ((value instanceof String) ? (String)value : null);
	}

	////////////////
	// getters/setters for primitive types
	////////////////

	public static long getLongVar(String var) {
		Object obj;
		// -1 marks a missing or non-Long value, so a stored -1 cannot be told apart from either.
		return ((obj = getObject(var)) instanceof Long)
			? ((Long)obj).longValue()
			: -1;
	}

	public static int getIntOr(String var, int defaultValue) {
		int val = getIntVar(var);
		// A stored value of -1 is treated as missing and also yields defaultValue.
		return ((-1 == val) ? defaultValue : val);
	}

	public static int getIntVar(String var) {
		Object obj;
		if ((obj = getObject(var)) instanceof Integer)
			return ((Integer)obj).intValue();
		// Strings are parsed as decimal; Long values and unparseable strings give -1.
		if (obj instanceof String) {
			try {
				return Integer.parseInt((String)obj);
			} catch (NumberFormatException e) {}
		}
		return -1;
	}

	public static boolean getBoolean(String var) {
		Object obj;
		// Only Boolean.TRUE or the exact string "true" gives true.
		return ((obj = getObject(var)) instanceof Boolean)
			? ((Boolean)obj).booleanValue()
			: ((obj instanceof String && "true".equals(obj))
				? true
				: false);
	}

	public static boolean getBooleanOr(String var) {
		return getBoolean(var);
	}

	public static boolean getBooleanOr(String var, boolean defaultValue) {
		Object obj;
		// defaultValue applies only when the value is neither a Boolean nor a String, so any other
		// string gives false.
		return ((obj = getObject(var)) instanceof Boolean)
			? ((Boolean)obj).booleanValue()
			: ((obj instanceof String)
				? "true".equals(obj)
				: defaultValue);
	}

	public static Object getOr(String var, Object defaultValue) {
		Object value;
		return ((null != (value = getObject(var))) ? value : defaultValue);
	}

	////////////////////////////////////
	// Methods for get/set type-neutral
	////////////////////////////////////

	public static Object getObject(String key) {
		// A null or empty key gives null; the prefix table for '*' or '!' is null until init has
		// run.
		if (key != null && 0 != key.length())
			return tableFor(key).get(key);
		return null;
	}

	////////////////////////////////////
	// setters for strings and primitive types
	////////////////////////////////////

	public static void setParsed(String key, String val) {
		// Picks a type from the text: "true" becomes a Boolean, "42" an Integer, "#FF" the Integer
		// 255, "3000000000" a Long, "null" removes the key, and anything else is stored as the
		// string.
		if ("true".equals(val) || "false".equals(val)) {
			setBoolean(key, "true".equals(val));
		} else if (isIntegerLiteral(val)) {
			long longVal;
			if (fitsInt(longVal = parseLong(val)))
				setInt(key, (int)longVal);
			else
				setLong(key, longVal);
		} else {
			setObject(key, "null".equals(val) ? null : val);
		}
	}

	public static void setString(String key, String val) {
		setObject(key, val);
	}

	public static void setInt(String key, int val) {
		setObject(key, Palette.boxInt(val));
	}

	public static void setLong(String key, long val) {
		setObject(key,new Long(val));
	}

	public static void setBoolean(String key, boolean val) {
		setObject(key,val ? Boolean.TRUE : Boolean.FALSE);
	}

	public static void setObject(String key, Object val) {
		if (key == null || 0 == key.length())
			return;
		Hashtable table = tableFor(key);
		// A null value removes the key, so the tables never hold nulls.
		if (val != null)
			table.put(key, val);
		else
			table.remove(key);
	}

	/**
	 * Needs a non-empty key, since charAt(0) is read unchecked; getObject and setObject check this
	 * before calling.
	 */
	public static Hashtable tableFor(String key) {
		if ('*' == key.charAt(0))
			return persistentVars;
		else if ('!' == key.charAt(0))
			return sessionVars;
		else
			return localVars;
	}

	/////////////////////////////
	// Methods for asset fetching
	/////////////////////////////

	public static int kindOf(String var) {
		if (null != getObject(var))
			return 1;
		if (-1 != indexOfObject(resourceFiles,var)
				|| "main.xml".equals(var))
			return 2;
		else if (-1 != indexOfObject(RecordStore.listRecordStores(), var))
			return 3;
		else
			return 0;
	}

	/**
	 * kind 'i' decodes an Image and 'd' returns an open DataInputStream for the caller to close;
	 * any other kind reads the whole resource into a byte array. Every failure yields null.
	 */
	private static Object loadResource(String var, char kind) {
		try {
			if ("main.xml".equals(var) || -1 != indexOfObject(resourceFiles,var)) {
				// The leading "/" makes getResourceAsStream resolve the name from the root rather
				// than from the class's package.
				var = "/".concat(var); // build absolute path
				if ('i' == kind) { // img
					return Image.createImage(var);
				} else {
					InputStream in = VarStore.class
						.getResourceAsStream(var);
					DataInputStream dis = new DataInputStream(in);
					if ('d' == kind) // DataInputStream
						return dis;
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] chunk = new byte[1024];
					int n;
					while ((n = dis.read(chunk)) != -1)
						buf.write(chunk, 0, n);
					dis.close();
					return buf.toByteArray();
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static Object getAs(String var, char kind) {
		if (var == null)
			return null;
		int varKind = kindOf(var);
		Object value = null;
		switch (varKind) {
			case 0: return null;
			case 1: value = getObject(var); break;
			case 2: value = loadResource(var,kind); break;
			case 3: value = loadFromRMS(var); break;
		}

		// Raw bytes are converted as kind asks, and images that fail to decode are returned as the
		// bytes themselves; values of any other type are returned as they are.
		if (value instanceof byte[]) {
			if ('d' == kind)
				return new DataInputStream(
					new ByteArrayInputStream((byte[])value));
			else if ('i' == kind) {
				byte[] bytes = (byte[])value;
				try {
					return Image.createImage(bytes,0,bytes.length);
				} catch (Exception e) {
					return value;
				}
			}
		}
		return value;
	}

	////////////////////////
	// RecordStore functions
	////////////////////////

	// One at a time: on the emulator a store's close also closes it for a thread still reading it,
	// and a failed read deletes the store.
	public static synchronized Object loadFromRMS(String name) {
		try {
			System.out.println("getObjectFromRMS named "+name);
			// Passing false means a missing store throws instead of being created, so it ends in
			// the catch below.
			RecordStore recordStore = RecordStore.openRecordStore(name,false);
			try {
				// The whole value is kept in record 1, the record saveToRMS writes.
				return deserialize(recordStore.getRecord(1));
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Throwable e) {
			try {
				// Any failure to delete is ignored, and null is still returned.
				RecordStore.deleteRecordStore(name);
			} catch (Exception ex) {}
			return null;
		}
	}

	public static synchronized void saveToRMS(String name, Object obj) {
		try {
			int size = 0;
			// First pass with a null stream only measures; sizes over 1000 get one extra byte
			// before the buffer is allocated.
			if ((size = writeValue(null, obj)) > 1000)
				++size;
			ExposedBuffer bufferStream = new ExposedBuffer(size);
			try {
				try {
					DataOutputStream out = new DataOutputStream(bufferStream);
					writeValue(out, obj);
					out.close();
				} catch (IOException e) {
					// A serialization failure returns before the record store is opened, so the
					// stored record is left untouched.
					return;
				}
				// This is the backing array, which can be longer than the data, so only
				// bufferStream.size() bytes are stored.
				byte[] vars = bufferStream.bufferContents();
				RecordStore recordStore =
					RecordStore.openRecordStore(name, true);
				try {
					// A freshly created store gets its first record added; otherwise record 1 is
					// overwritten. Any exception is swallowed, so a failed save fails silently.
					if (0 == recordStore.getNumRecords())
						recordStore.addRecord(vars, 0, bufferStream.size());
					else
						recordStore.setRecord(1, vars, 0, bufferStream.size());
				} finally {
					recordStore.closeRecordStore();
				}
			} finally {
				bufferStream.close();
			}
		} catch (Exception e) {}
	}

	/**
	 * Deletes every record store that listRecordStores returns, including "vars" and "vars2",
	 * without touching the in-memory tables; a store that cannot be deleted is skipped.
	 */
	public static void clearRecordStores() {
		String[] allStores = RecordStore.listRecordStores();
		if (allStores != null) {
			for (int i = allStores.length - 1; i >= 0; --i) {
				try {
					RecordStore.deleteRecordStore(allStores[i]);
				} catch (RecordStoreException e) {}
			}
		}
	}
}
