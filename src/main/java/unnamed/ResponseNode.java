package unnamed;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Pull reader over a server response. It stands on one parser event at a time; tagName, count and
 * attributes describe the last start tag passed (attributes holds name, value pairs). Read and
 * format errors are thrown as RuntimeException.
 */
public class ResponseNode {
	public String tagName;
	public int count;
	public String[] attributes = new String[0];
	private final KXmlParser parser = new KXmlParser();

	public ResponseNode(InputStream in, String encoding) {
		try {
			parser.setInput(in, encoding);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	private int read() {
		try {
			int type = parser.next();
			tagName = parser.getName();
			if (type == XmlPullParser.START_TAG) {
				count = parser.getAttributeCount();
				attributes = new String[count << 1];
				for (int i = 0; i < count; i++) {
					attributes[i << 1] = parser.getAttributeName(i);
					attributes[(i << 1) + 1] = parser.getAttributeValue(i);
				}
			}
			return type;
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Moves on to the next start tag named tag; throws if the document ends first.
	 */
	public void enter(String tag) {
		for (int type = read(); type != XmlPullParser.START_TAG || !tag.equals(tagName); type = read())
			if (type == XmlPullParser.END_DOCUMENT)
				throw new RuntimeException(tag);
	}

	/**
	 * Moves on to the next start tag inside the element tag. Returns false at the end tag of that
	 * element, or at the end of the document.
	 */
	public boolean advanceTo(String tag) {
		int type;
		try {
			type = parser.getEventType();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		while (type != XmlPullParser.END_DOCUMENT) {
			type = read();
			if (type == XmlPullParser.START_TAG)
				return true;
			if (type == XmlPullParser.END_TAG && tag.equals(tagName))
				return false;
		}
		return false;
	}

	public boolean hasNext(String tag) {
		return advanceTo(tag);
	}

	public boolean isElement(String tag) {
		return tag.equals(tagName);
	}

	public boolean hasChild(String tag) {
		return isElement(tag);
	}

	/**
	 * Checks that the reader stands on a start tag named tag.
	 */
	public void enterTag(String tag) {
		try {
			parser.require(XmlPullParser.START_TAG, null, tag);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Skips the current element with everything inside it, up to its end tag.
	 */
	public void skip() {
		try {
			parser.skipSubTree();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Reads the text of the current element and moves to its end tag.
	 */
	public String getText() {
		try {
			return parser.nextText();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Value of the i-th attribute of the current start tag.
	 */
	public String get(int i) {
		return attributes[(i << 1) + 1];
	}

	/**
	 * Attribute of the current start tag, or null when it has none of that name.
	 */
	public String getString(String name) {
		for (int i = 0; i < count; i++)
			if (name.equals(attributes[i << 1]))
				return get(i);
		return null;
	}

	/**
	 * Attribute as a number; 0 when it is absent.
	 */
	public int getInt(String name) {
		String value = getString(name);
		return null == value ? 0 : Integer.parseInt(value);
	}

	public int readInt(String name) {
		return getInt(name);
	}

	public long getLong(String name) {
		String value = getString(name);
		return null == value ? 0 : Long.parseLong(value);
	}
}
