/*
 * Static helpers for a script runtime: a variable store split into three Hashtables by key prefix,
 * helpers that evaluate conditions and expand variables in script text, a tagged binary format for
 * values, record-store persistence, and LCDUI drawing helpers. Variables are read and written
 * through getRaw and setRaw, which route each key through selectTable. loadVars must run before
 * keys starting with '*' or '!' are used, and saveVars writes those two tables back through
 * saveRecord. writeValue and readValue share one set of type tags and hand unknown types to
 * CommandRegistry. loadResource looks a name up as a variable, then a bundled file, then a record
 * store.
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

public class ScriptUtils {
	/**
	 * Shared Boolean instances: readValue and setBoolean return these rather than allocating a new
	 * Boolean each time.
	 */
	public static final Boolean trueValue = new Boolean(true);
	public static final Boolean falseValue = new Boolean(false);
	/**
	 * Names of bundled files; resourceKind and loadFileResource accept only names found here, plus
	 * "main.xml".
	 */
	protected static String[] resourceNames;
	protected static Hashtable persistentVars;
	protected static Hashtable secondaryVars;
	/**
	 * Holds every key that starts with neither '*' nor '!'; saveVars never writes it, so these
	 * values live only in memory.
	 */
	protected static Hashtable localVars = new Hashtable(63);

	/**
	 * Must run before any '*' or '!' key is read or written, because until then selectTable
	 * returns a null table for those keys. A missing or unreadable record makes loadRecord return
	 * null, and an empty table is created in its place.
	 */
	public static void loadVars() {
		persistentVars = (Hashtable)loadRecord("vars");
		secondaryVars = (Hashtable)loadRecord("vars2");
		if (null == persistentVars)
			persistentVars = new Hashtable(63);
		if (null == secondaryVars)
			secondaryVars = new Hashtable(21);
	}

	/**
	 * Scans from the end, so with duplicates the index of the last match is returned; a null array
	 * or a null element gives -1.
	 */
	public static int indexOf2(Object[] list, Object el) {
		if (null == list || null == el)
			return -1;
		for (int i = list.length - 1; i >= 0; i--)
			if (el.equals(list[i]))
				return i;
		return -1;
	}

	public static long evalLong(String s) {
		return FixedPoint.parseFixedDefault(s);
	}

	/**
	 * Returns only the sign of the difference between the two parsed values: 1, -1 or 0.
	 */
	public static int compareValues(String s1, String s2) {
		long l = evalLong(s1) - evalLong(s2);
		return l > 0 ? 1 : l < 0 ? -1 : 0;
	}

	// note: empty value, "null", and "false" on their own are falsey, other values are truthy.
	// "==" and "!=" compare as strings; ">=" compares numerically and is truthy if either side is "null".
	public static boolean evalCondition(String s) {
		// eq records whether "==" was the operator found, so the final string comparison can be
		// inverted for "!=".
		boolean eq = true;
		// The operators are tried in the order "==", "!=", ">=", and the first one that splits
		// wins, so "a==b>=c" compares "a" with "b>=c" as strings.
		String[] vals = splitOnce(s, "==");
		if (null == vals) {
			eq = false;
			vals = splitOnce(s, "!=");
			if (null == vals) {
				vals = splitOnce(s, ">=");
				// Example: for "5>=3", compareValues gives 1, which is not -1, so the result is
				// true; for "2>=3" it gives -1, so the result is false.
				if (null != vals) return "null".equals(vals[0]) || "null".equals(vals[1]) || -1 != compareValues(vals[0], vals[1]);
				// When no operator is found, the whole text is read as a single value.
				return !("null".equals(s) || "false".equals(s) || "".equals(s));
			}
		}
		return (vals[0].equals(vals[1]) == eq);
	}

	// note: splits at the first occurrence, separator excluded from results,
	// trimmed on each side; null unless the separator is found before the last two chars.
	public static String[] splitOnce(String val, String separator) {
		if (null != val && null != separator) {
			int i = val.indexOf(separator);
			// Example: splitOnce("a == b", "==") finds i=2 in a 6-char string; since 2 < 4 it
			// returns "a" and "b".
			if (-1 != i && i < val.length() -2) return new String[] { new String(val.substring(0, i).trim()), new String(val.substring(i + separator.length()).trim()) };
		}
		return null;
	}

	// note: separators inside parentheses do not split.
	// also note, does not return empty last item.
	public static String[] splitTopLevel(String a, char separator) {
		// Without the separator, the input comes back as a single item and is not trimmed, unlike
		// the items from the split path.
		if (-1 == a.indexOf(separator)) return new String[] { a };
		Vector v = new Vector(4);
		// Depth counter for parentheses: a separator splits the text only while this is zero.
		int parenthesis = 0;
		int i = 0;
		int j = 0;
		int l = a.length();
		while(i != l) {
			char c = a.charAt(i++);
			if ('(' == c) parenthesis++;
			else if (')' == c) parenthesis--;
			else if (separator == c) {
				if (0 == parenthesis) {
					// i already points past the separator, so i - 1 leaves it out. Empty items
					// between adjacent separators are kept as "". Example: "f(a,b),c" split on ','
					// gives "f(a,b)" and "c".
					v.addElement(new String(a.substring(j, i -1).trim()));
					j = i;
				}
			}
		}
		// Only the trailing piece is dropped when it is empty, so "a,b," yields two items.
		if (j < l) {
			String s = new String(a.substring(j).trim());
			if (false == "".equals(s)) v.addElement(s);
		}
		String[] b = new String[v.size()];
		v.copyInto(b);
		return b;
	}

	public static void expandAll(String[] a) {
		if (null != a) for (int i = a.length - 1; i >= 0; i--) a[i] = expandVars(a[i]);
	}

	/**
	 * Each pass replaces every unescaped $name$ with that variable's string, or with "" if it is
	 * unset. Passes repeat while the text still has a '$' and the last pass replaced something, so
	 * a value that itself holds $other$ is expanded as well. Example: with n set to 5, "x=$n$!"
	 * becomes "x=5!".
	 */
	public static String expandVars(String a) {
		int i = 0;
		// j starts at 1 only so the outer loop runs once. Each pass resets it to 0, and it stays 0
		// when nothing was replaced, which ends the loop.
		int j = 1;
		int k;
		StringBuffer sb = null;
		while (null != a && -1 != a.indexOf('$') && 0 != j) {
			j = 0;
			int from = 0;
			if (null == sb) sb = new StringBuffer(a.length());
			else sb.setLength(0);
			while(true) {
				k = a.indexOf('$', from);
				if (-1 == k) break;
				// could be escaped, skip if so.
				if (0 != k && '\\' == a.charAt(k - 1)) {
					from = k + 1;
					continue;
				}
				int i2 = a.indexOf('$', k +1);
				// An unpaired '$' ends the scan; it and the text after it are copied by the append
				// below.
				if (-1 == i2) break;
				String val = getStringOr(a.substring(k +1, i2), "");
				sb.append(a.substring(j, k)).append(val);
				// start again after the second $.
				j = i2 +1;
				from = j;
			}
			// append the rest after the last expanded variable.
			if (j < a.length()) sb.append(a.substring(j));
			a = sb.toString();
		}
		return a;
	}

	/**
	 * Serializes o into b through writeValue; an IOException is printed and swallowed, leaving b
	 * with whatever was written before the failure.
	 */
	public static void writeObject(ExposedByteStream b, Object o) {
		try {
			DataOutputStream out = new DataOutputStream(b);
			writeValue(out, o);
			out.close();
		} catch (IOException e) {
			System.out.println("Utils.obj2bytesStream");
			System.out.println(e.toString());
		}
	}

	/**
	 * Reverses writeObject by decoding one tagged value from the start of b; an IOException, such
	 * as the data ending early, gives null.
	 */
	public static Object readObject(byte[] b) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		try {
			Object obj = readValue(in);
			in.close();
			return obj;
		} catch (IOException e) {
			System.out.println("Core.bytes2obj");
			return null;
		}
	}

	public static int countChar(String s, char c) {
		int count = 0;
		if (null != s)
			for (int i = s.length() - 1; i >= 0; i--)
				if (s.charAt(i) == c) count++;
		return count;
	}

	// returns the serialized size; with a null stream only the size is computed.
	public static int writeValue(DataOutputStream out, Object o) throws IOException {
		if (null == o) {
			if (null != out) out.writeByte(0);
			return 1;
		}
		// 5 is the size of a tag byte plus a four-byte count, the header shared by Vector,
		// String[], Hashtable and Object[]; the sizes of the children are added to it.
		int len = 5;
		int i = 0;
		if (o instanceof String) {
			String s = (String)o;
			// The tag byte plus writeUTF's two-byte length prefix, then one byte per char in
			// 0x01-0x7f, three per char from 0x800, and two per char otherwise, including char 0.
			// Example: "aé" takes 3 + 1 + 2 = 6 bytes.
			len = 3;
			while (i < s.length()) {
				char c = s.charAt(i++);
				len += c >= 0x01 && c <= 0x7f ? 1 : c >= 0x800 ? 3 : 2;
			}
			if (null != out) {
				out.writeByte(5);
				out.writeUTF(s);
			}
		} else if (o instanceof Vector) {
			Vector v = (Vector)o;
			if (null != out) {
				out.writeByte(10);
				out.writeInt(v.size());
			}
			while (i < v.size()) len += writeValue(out, v.elementAt(i++));
		} else {
			if (o instanceof Long) {
				if (null != out) {
					out.writeByte(12);
					out.writeLong(((Long)o).longValue());
				}
				return 9;
			} else if (o instanceof MutableLong) {
				if (null != out) {
					out.writeByte(14);
					out.writeLong(((MutableLong)o).value);
				}
				return 9;
			} else if (o instanceof Integer) {
				if (null != out) {
					out.writeByte(8);
					out.writeInt(((Integer)o).intValue());
				}
				return 5;
			} else if (o instanceof Boolean) {
				if (null != out) {
					out.writeByte(9);
					out.writeBoolean(((Boolean)o).booleanValue());
				}
				return 2;
			} else if (o instanceof byte[]) {
				if (null != out) {
					out.writeByte(1);
					out.writeInt(((byte[])o).length);
					out.write(((byte[])o));
				}
				return 5 + ((byte[])o).length;
			} else if (o instanceof String[]) {
				String[] a = (String[])o;
				if (null != out) {
					out.writeByte(2);
					out.writeInt(a.length);
				}
				while (i < a.length) len += writeValue(out, a[i++]);
			} else if (o instanceof int[]) {
				int[] a = (int[])o;
				if (null != out) {
					out.writeByte(3);
					out.writeInt(a.length);
					while (i < a.length) out.writeInt(a[i++]);
				}
				return 5 + 4 * a.length;
			} else if (o instanceof boolean[]) {
				boolean[] a = (boolean[])o;
				if (null != out) {
					out.writeByte(4);
					out.writeInt(a.length);
					while (i < a.length) out.writeBoolean(a[i++]);
				}
				return 5 + a.length;
			} else if (o instanceof Hashtable) {
				Hashtable h = (Hashtable)o;
				if (null != out) {
					out.writeByte(7);
					out.writeInt(h.size());
				}
				Enumeration en = h.keys();
				Enumeration ee = h.elements();
				while (en.hasMoreElements()) len += writeValue(out, en.nextElement()) + writeValue(out, ee.nextElement());
			} else if (o instanceof Object[]) {
				Object[] a = (Object[])o;
				if (null != out) {
					out.writeByte(11);
					out.writeInt(a.length);
				}
				while (i < a.length) len += writeValue(out, a[i++]);
			} else return CommandRegistry.writeValue(o, out);
		}
		return len;
	}

	public static Object readValue(DataInputStream in) throws IOException {
		// Tags that are not listed below go to CommandRegistry.readValue.
		byte type = in.readByte();
		switch (type) {
			case 0: return null;
			case 5: return in.readUTF();
			case 8: return new Integer(in.readInt());
			case 9: return in.readBoolean() ? trueValue : falseValue;
			case 12: return new Long(in.readLong());
			case 14: return new MutableLong(in.readLong());
			case 1: {
				byte[] b = new byte[in.readInt()];
				in.read(b);
				return b;
			}
			case 11: {
				Object[] objects = new Object[in.readInt()];
				for (int i = 0; i < objects.length; i++) objects[i] = readValue(in);
				return objects;
			}
			case 10: {
				int count = in.readInt();
				Vector objects = new Vector(count);
				while (--count >= 0) objects.addElement(readValue(in));
				return objects;
			}
			case 2: {
				// Tag 2 builds a String[], so the result has the same array type that writeValue
				// saw; each element is a tagged String or null.
				Object[] array = new String[in.readInt()];
				for (int i = 0; i < array.length; i++) array[i] = readValue(in);
				return array;
			}
			case 3: {
				int[] array = new int[in.readInt()];
				for (int i = 0; i < array.length; i++) array[i] = in.readInt();
				return array;
			}
			case 4: {
				boolean[] array = new boolean[in.readInt()];
				for (int i=0; i < array.length; i++) array[i] = in.readBoolean();
				return array;
			}
			case 7: {
				int count = in.readInt();
				Hashtable hashtable = new Hashtable(count * 4 / 3 | 1); // sized so that filling it does not rehash
				while (--count >= 0) hashtable.put(readValue(in), readValue(in));
				return hashtable;
			}
		}
		return CommandRegistry.readValue(type, in);
	}

	/**
	 * Every element must be an Orderable, or copyInto fails. Afterwards v holds the same elements
	 * with the greatest first.
	 */
	public static void sortElements(Vector v) {
		Orderable[] vec = new Orderable[v.size()];
		v.copyInto(vec);
		ScriptUtils.quickSort(vec, 0, v.size() - 1);
		for (int i = v.size() - 1; i >= 0; i--) v.setElementAt(vec[i], i);
	}

	// quicksort; elements that compare greater come first.
	public static void quickSort(Orderable[] vec, int low0, int high0) {
		// Partitions around the first element; high starts one past the end so that the first
		// pre-decrement looks at high0. Example, comparing values numerically: [1,3,2] partitions
		// to [2,3,1] with the pivot at index 2, and the left part then sorts to [3,2].
		if (high0 <= low0) return;
		Orderable pivot = vec[low0];
		int low = low0;
		int high = high0 + 1;
		while (true) {
			// move the low bar up while items compare greater than the pivot
			while (++low < high0 && vec[low].compareTo(pivot) > 0);
			// move the top bar down while items compare less than the pivot
			while (--high > low0 && vec[high].compareTo(pivot) < 0);
			// if the bars crossed over, the pivot's place is found.
			if (high <= low) break;
			// swap the two out-of-place elements.
			Orderable swap = vec[low];
			vec[low] = vec[high];
			vec[high] = swap;
		}
		// put the pivot into its final place
		Orderable swap = vec[low0];
		vec[low0] = vec[high];
		vec[high] = swap;
		// and sort both halves
		quickSort(vec, low0, high -1);
		quickSort(vec, high +1, high0);
	}

	/**
	 * Draws copies of the image in a grid from (x, y), stepping by the image's size and clipped to
	 * the target rectangle; anchor 20 is TOP|LEFT. The caller's clip is saved first and restored
	 * afterwards, because setClip replaces it.
	 */
	public static void tileImage(Graphics g, Image image, int x, int y, int w, int h) {
		if (null == image) return;
		int mx = g.getClipX();
		int my = g.getClipY();
		int mw = g.getClipWidth();
		int mh = g.getClipHeight();
		int i = 0;
		g.setClip(x, y, w, h);
		for (i = y; i < y + h; i += image.getHeight()) for (int j = x; j < x + w; j += image.getWidth()) g.drawImage(image, j, i, 20);
		g.setClip(mx, my, mw, mh);
	}

	/**
	 * Draws a two-pixel bevel: style attribute 13 colors the outer top and left edges, 14 the
	 * outer bottom and right edges, 15 the inner top and left edges, and 16 the inner bottom and
	 * right edges.
	 */
	public static void drawBevel(Graphics g, AttributeElement style, int x, int y, int w, int h) {
		g.setColor(style.getIntOrDefault(13, 1));
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(style.getIntOrDefault(14, 1));
		g.drawLine(x + w, y, x + w, y + h);
		g.drawLine(x, y + h, x + w, y + h);
		g.setColor(style.getIntOrDefault(15, 1));
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		g.setColor(style.getIntOrDefault(16, 1));
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
	}

	/**
	 * Draws text cut to fit length pixels, with "..." marking the cut; width is used only to
	 * estimate the cut point. Anchor 36 is BOTTOM|LEFT. w is the space left for text after
	 * reserving the width of four dots.
	 */
	public static void drawEllipsized(Graphics g, String text, int width, int length, int x, int y) {
		Font f = g.getFont();
		int w = length - f.stringWidth("....");
		int i = 0;
		int j = 0;
		// The "#arabic" variable selects right-to-left cutting.
		if (getBoolean("#arabic")) {
			// right to left: keep the end of the text and put the dots in front.
			i = text.length() - 1;
			do {
				int cw = f.charWidth(text.charAt(i));
				if (cw + j > w) break;
				j += cw; 
			} while (--i >= 0);
			// first char to draw is the one after the first that does not fit.
			i++;
			// Shifts x by the unused width plus one dot, so the three dots and the kept tail end
			// at about the original x + length.
			x += w - f.substringWidth(text, i, text.length() - i) + f.charWidth('.');
			g.drawString("...", x, y, 36);
			x += f.stringWidth("...");
			g.drawSubstring(text, i, text.length() - i, x, y, 36);
		}
		else {
			// estimate the cut from the average char width, then correct it.
			i = w * text.length() / width;
			w -= f.substringWidth(text, 0, i);
			// If space is left over, chars are added until w is no longer positive and the last
			// one is dropped; if the text overflows, chars are removed until w is back at zero or
			// above.
			if (w > 0) {
				while (w > 0) w -= f.charWidth(text.charAt(i++));
				i--;
			} else if (w < 0) {
				while (w < 0) {
					i--;
					w += f.charWidth(text.charAt(i));
				}
			}
			g.drawSubstring(text, 0, i, x, y, 36);
			g.drawString("...", x + f.substringWidth(text, 0, i), y, 36);
		}
	}
	
	/**
	 * A background image takes precedence over the color, and a color of 0 draws nothing.
	 */
	public static void drawImageOrFill(Graphics g, Image bkg, int color, int x, int y, int width, int height) {
		if (null != bkg) tileImage(g, bkg, x, y, width, height);
		else if (0 != color) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}
	}
	
	/**
	 * Accepts an optional '-', then '#' or a leading "0x"/"0X", and a trailing 'h'/'H'; any of
	 * these allows hex digits. Example: "1Fh" and "-#ff" are numeric, while "-" and "12.5" are
	 * not.
	 */
	public static boolean isNumeric(String value) {
		if (null == value || 0 == value.length()) return false;
		int i = 0;
		int l = value.length();
		boolean hex = false;
		if ('-' == value.charAt(0)) i++;
		if (i < l && '#' == value.charAt(i)) {i++; hex = true;}
		if (value.startsWith("0x") || value.startsWith("0X")) {i += 2; hex = true;}
		if ('h' == value.charAt(l - 1) || 'H' == value.charAt(l - 1)) {l--; hex = true;}
		// Text made only of a prefix or suffix, such as "#" or "h", has no digits and is rejected.
		if (i >= l) return false;
		while(i < l) {
			char c = value.charAt(i++);
			if (!((c <= '9' && c >= '0') || (hex && ((c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))))) return false;
		}
		return true;
	}

	/**
	 * Values outside the int range, and text that cannot be parsed, give 0.
	 */
	public static int toInt(String s) {
		long l = parseNumber(s);
		if (fitsInt(l)) return (int)l;
		return 0;
	}

	public static boolean fitsInt(long l) {
		return l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE;
	}

	/**
	 * Strips a '#', "-#" or "0x" prefix and an 'h' suffix, each of which switches to radix 16.
	 * Example: "-#1A" becomes "-1A" in radix 16, giving -26. Text that cannot be parsed prints a
	 * stack trace and gives 0.
	 */
	public static long parseNumber(String value) {
		int radix = 10;
		long r = 0;
		if (null == value || value.length() <= 0) return 0;
		try {
			if (value.charAt(0) == '#') {
				value = value.substring(1);
				radix = 16;
			} else if (value.startsWith("-#")) {
				value = "-".concat(value.substring(2));
				radix = 16;
			} else if (value.startsWith("0x") || value.startsWith("0X")) {
				value = value.substring(2);
				radix = 16;
			}
			int i = value.length() - 1;
			if ('h' == value.charAt(i) || 'H' == value.charAt(i)) {
				value = value.substring(0, i);
				radix = 16;
			}
			r = Long.parseLong(value, radix);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	// copies the array into a new one of the same type with extraItems more slots (fewer if negative).
	public static Object resizeArray(Object a, int extraItems) {
		if (null == a) return null;
		Object r = null;
		int j = 0;
		if (a instanceof byte[]) r = new byte[j = ((byte[])a).length + extraItems];
		else if (a instanceof int[]) r = new int[j = ((int[])a).length + extraItems];
		else if (a instanceof boolean[]) r = new boolean[j = ((boolean[])a).length + extraItems];
		else {
			j = ((Object[])a).length + extraItems;
			if (a instanceof String[]) r = new String[j];
			else if (a instanceof Object[]) r = new Object[j];
		}
		// Copies the shorter of the two lengths: the old length when growing, the new length when
		// shrinking. Example: 5 items with +3 give 8 slots and copy 5; with -2 they give 3 slots
		// and copy 3.
		System.arraycopy(a, 0, r, 0, j - (extraItems > 0 ? extraItems : 0));
		return r;
	}
	
	/**
	 * The unprefixed table is not saved.
	 */
	public static void saveVars() {
		saveRecord("vars", persistentVars);
		saveRecord("vars2", secondaryVars);
	}

	public static String getString(String key) {return getStringOr(key, null);}

	public static String getStringOr(String key, String def) {
		Object value = getRaw(key);
		// Any stored type is turned into text with toString, so an Integer 5 gives "5".
		return null != value ? value.toString() : def;
	}

	public static String getStringOrNull(String key) {
		Object value = getRaw(key);
		return value instanceof String ? (String)value : null;
	}

	/**
	 * Removes the key whatever its type, but returns the value only if it was a String.
	 */
	public static String popString(String key) {
		Object value = getRaw(key);
		setRaw(key, null);
		return value instanceof String ? (String)value : null; 
	}

	public static long getLong(String key) {
		Object value = getRaw(key);
		// Both MutableLong and Long are accepted; a missing key or any other type gives -1, the
		// same as a stored -1.
		return value instanceof MutableLong ? ((MutableLong)value).value : value instanceof Long ? ((Long)value).longValue() : -1;
	}

	public static int getIntOr(String key, int def) {
		int v = getIntValue(key);
		// -1 serves as the missing marker, so a stored -1 also yields def: a key holding -1 with
		// def 7 returns 7.
		return -1 == v ? def : v;
	}

	public static int getIntValue(String key) {
		Object value = getRaw(key);
		if (value instanceof Integer) return ((Integer)value).intValue();
		// A non-numeric string gives -1, as a missing key does.
		if (value instanceof String) {
			try {
				return Integer.parseInt((String)value);
			} catch (NumberFormatException e) {}
		}
		return -1;
	}

	public static boolean getBoolean(String key) {
		Object value = getRaw(key);
		// A String counts as true only when it is exactly "true"; anything else, including a
		// missing key, is false.
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : value instanceof String ? "true".equals(value) : false;
	}

	public static boolean getBooleanOr(String key, boolean def) {
		Object value = getRaw(key);
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : value instanceof String ? "true".equals(value) : def;
	}

	public static Object getObjectOr(String key, Object def) {
		Object value = getRaw(key);
		return value == null ? def : value;
	}

	public static Object getRaw(String key) {
		// Null or empty keys are never stored, so they always read as null.
		if (null == key || 0 == key.length()) return null;
		Hashtable table = selectTable(key);
		Object obj = table.get(key);
		return obj;
	}

	public static void setValue(String key, String value) {
		// Converts script text to a typed value: "true"/"false" become a Boolean, numbers become
		// an Integer when they fit in an int and a MutableLong when they do not, "null" removes
		// the key, and anything else stays a String. Example: "#ff" is stored as Integer 255, and
		// "3000000000" as a MutableLong.
		if ("true".equals(value) || "false".equals(value)) setBoolean(key, "true".equals(value));
		else if (isNumeric(value)) {
			long l = parseNumber(value);
			if (fitsInt(l)) setInt(key, (int)l);
			else setLong(key, l);
		} else setRaw(key, "null".equals(value) ? null : value);
	}

	public static void setString(String key, String value) {setRaw(key,  value);}

	public static void setInt(String key, int value) {setRaw(key, AttributeElement.boxInt(value));}

	public static void setLong(String key, long value) {
		Object o = getRaw(key);
		// An existing MutableLong is updated in place, so anything holding that object sees the
		// new value; otherwise a new one replaces whatever was stored.
		if (o instanceof MutableLong) ((MutableLong)o).value = value;
		else setRaw(key, new MutableLong(value));
	}

	public static void setBoolean(String key, boolean value) {setRaw(key, value ? trueValue : falseValue);}

	public static void setRaw(String key, Object value) {
		if (null == key || 0 == key.length()) return;
		Hashtable table = selectTable(key);
		// Storing null removes the key, so a table never holds a null value.
		if (null != value) table.put(key,  value);
		else table.remove(key);
	}

	// '*' keys are saved to "vars", '!' keys to "vars2", all others are not saved.
	public static Hashtable selectTable(String key) {
		// The key must not be empty; getRaw and setRaw check this before calling.
		return (Hashtable)('*' == key.charAt(0) ? persistentVars : '!' == key.charAt(0) ? secondaryVars : localVars);
	}

	// 1: variable, 2: bundled file, 3: record store, 0: not found.
	public static int resourceKind(String name) {
		// The checks run in this order, so a variable shadows a bundled file of the same name, and
		// a file shadows a record store; "main.xml" always counts as bundled.
		if (null != getRaw(name)) return 1;
		else if (-1 != indexOf2(resourceNames, name) || "main.xml".equals(name)) return 2;
		else if (-1 != indexOf2(RecordStore.listRecordStores(), name)) return 3;
		return 0;
	}

	public static Object loadFileResource(String name, char kindChar) {
		try {
			// kindChar 'i' returns an Image, 'd' an open DataInputStream that the caller must
			// close, and anything else the whole file as bytes. Unknown names and any exception
			// give null.
			if (!"main.xml".equals(name) && -1 == indexOf2(resourceNames, name)) return null;
			// The leading '/' makes the resource path absolute, starting from the root of the
			// application's resources.
			String file = "/".concat(name);
			if ('i' == kindChar) return Image.createImage(file);
			InputStream is = null;
			DataInputStream dis = null;
			Object r = null;
			is = file.getClass().getResourceAsStream(file);
			dis = new DataInputStream(is);
			if ('d' == kindChar) return (DataInputStream)dis;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while (-1 != (n = dis.read(b))) bos.write(b, 0, n);
			dis.close();
			return (byte[])bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Object loadResource(String name, char kindChar) {
		if (null == name) return null;
		Object r = null;
		// Gets a raw value from the source that resourceKind picks, then converts byte data to the
		// kind asked for; values that are not byte[] are returned as they are.
		switch (resourceKind(name)) {
			case 0: return null;
			case 1:	r = getRaw(name);
					break;
			case 2:	r = loadFileResource(name, kindChar);
					break;
			case 3:	r = loadRecord(name);
					break;
		}
		if (r instanceof byte[]) {
			if ('d' == kindChar) return new DataInputStream(new ByteArrayInputStream((byte[])r));
			else if ('i' == kindChar) {
				byte[] b = (byte[])r;
				try {return Image.createImage(b, 0, b.length);}
				catch (Exception e) {
					System.out.println("Core.loadResource");
					e.printStackTrace();
					// An image that fails to decode falls back to the raw bytes, so a caller
					// asking for 'i' may receive a byte[].
					return r;
				}
			}
		}
		return r;
	}
	
	public static final Object loadRecord(String recordName) {
		try {
			// The store is opened without creating it, so a missing store throws an exception,
			// which is printed and gives null. Only record 1 is read, and the store is closed even
			// if getRecord fails.
			RecordStore addRecStore = RecordStore.openRecordStore(recordName, false);
			byte[] b;
			try {b = (addRecStore.getRecord(1));}
			finally {addRecStore.closeRecordStore();}
			return ScriptUtils.readObject(b);
		} catch (Exception e) {e.printStackTrace();}
		return null;
	}

	public static final void saveRecord(String recordName, Object obj) {
		try {
			// The first writeValue call runs with a null stream only to compute the size, so the
			// buffer is allocated at that size before the real write.
			ExposedByteStream b = new ExposedByteStream(writeValue((DataOutputStream)null, obj));
			ScriptUtils.writeObject(b, obj);
			RecordStore addRecStore;
			byte[] bytes = b.getBuffer();
			addRecStore = RecordStore.openRecordStore(recordName, true);
			try {
				// The value always lives in record 1: a new store has it added, and an existing
				// one has it replaced. Only b.size() bytes of the buffer are stored.
				if (0 == addRecStore.getNumRecords()) addRecStore.addRecord(bytes, 0, b.size());
				else addRecStore.setRecord(1, bytes, 0, b.size());
			} finally {addRecStore.closeRecordStore();}
		} catch (Exception e){e.printStackTrace();}
	}

	public static final void deleteAllRecords() {
		// Deletes every record store of the suite, including "vars" and "vars2", and ignores
		// failures; the in-memory tables keep their values and are written again by the next
		// saveVars.
		String[] a = RecordStore.listRecordStores();
		if (null != a) for (int i = a.length -1; i >= 0; --i) try {RecordStore.deleteRecordStore(a[i]);} catch (RecordStoreException e) {}
	}
}
