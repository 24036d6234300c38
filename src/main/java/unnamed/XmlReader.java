package unnamed;

import java.io.Reader;

import org.kxml2.io.KXmlParser;

/**
 * Pull reader over a server answer, built on kXML 2. Event codes: 1 end of document, 2 start tag,
 * 3 end tag, 4 text. A malformed document comes out as an unchecked AppException.
 */
public class XmlReader extends KXmlParser {
    private int eventType;

    public XmlReader(Reader in) {
        try {
            setInput(in);
        } catch (Exception e) {
            throw new AppException(e.toString());
        }
    }

    /** Moves to the next event. */
    public void advance() {
        try {
            eventType = next();
        } catch (Exception e) {
            throw new AppException(e.toString());
        }
    }

    public int getEventType() {
        return eventType;
    }

    public String getTagName() {
        return getName();
    }

    /** An attribute of the current start tag, or null. */
    public String getAttribute(String name) {
        return getAttributeValue(null, name);
    }

    public String getValue(String name) {
        return getAttribute(name);
    }
}
