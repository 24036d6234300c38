package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an XML text resource (UTF-8) into a tree of Palettes. Each element becomes a Palette with
 * its tag name in slot 1, each attribute in the slot its name maps to, its text in slot 3 and its
 * child elements in slot 5.
 */
public class ResourceParser {

	/**
	 * Fills root with the document element and returns it. Malformed XML is reported as an
	 * IOException.
	 */
	public Palette parse(DataInputStream in, Palette root) throws IOException {
		KXmlParser parser = new KXmlParser();
		try {
			parser.setInput(in, "UTF-8");
			parser.nextTag();
			fill(parser, root);
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
		return root;
	}

	// Starts on the element's start tag and returns on its end tag. Text that is only whitespace
	// between child elements is dropped; other text is kept trimmed.
	private static void fill(KXmlParser parser, Palette element) throws XmlPullParserException, IOException {
		element.setValue(Palette.FIELD_TAG, parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++)
			element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
		StringBuffer text = new StringBuffer();
		for (int type = parser.next(); type != XmlPullParser.END_TAG; type = parser.next()) {
			if (type == XmlPullParser.START_TAG) {
				Palette child = new Palette(2);
				fill(parser, child);
				element.addChild(child);
			} else if (type == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		String content = text.toString().trim();
		if (content.length() > 0)
			element.setContent(content);
		element.compact();
	}
}
