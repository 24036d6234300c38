/*
 * Fills the terminal into the localized getMessages template, collects one Message per row through
 * parseRows, and passes the table to handler.showTimed together with its largest key.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * getMessages: each row (msg-id, msg-created, msg-lifetime in seconds, and a text element with
 * prv-id and the message) becomes a Message; the handler gets them with the highest id.
 */
public class GetMessagesRequest extends TableParser {
    private String terminal;

    public GetMessagesRequest(String terminal) {
        this.terminal = terminal;
    }

    protected String getElementName() {
        String xml = getLocalizedName();
        String start = "<terminal>";
        return TextUtils.insert(xml, terminal, xml.indexOf(start) + start.length());
    }

    protected void processBody(ResponseHandler handler, XmlReader reader) {
        Hashtable messages = parseRows(reader);
        // Starting at 0 means an answer with no rows reports 0; each key is cast to Long.
        long lastId = 0;
        for (Enumeration e = messages.keys(); e.hasMoreElements();) {
            lastId = Math.max(lastId, ((Long) e.nextElement()).longValue());
        }
        handler.showTimed(lastId, messages);
    }

    protected Identifiable parseRow(XmlReader reader) {
        Message msg = new Message();
        msg.id = Long.parseLong(reader.getAttribute("msg-id"));
        msg.startTime = Timestamp.parsePattern(reader.getAttribute("msg-created"), "YYYY-MM-DDThh:mm:ss");
        // msg-lifetime must be an integer or parseInt throws.
        msg.lifetime = Integer.parseInt(reader.getAttribute("msg-lifetime"));
        // Only a text element sets userId and body: first its prv-id attribute, then, after one
        // advance, its content. Without a text element, userId stays 0, which Message treats as
        // every provider, and body stays null.
        while (StatusHelper.needsRetry(reader, getItemTag())) {
            if (StatusHelper.isDone(reader, "text")) {
                msg.userId = Long.parseLong(reader.getAttribute("prv-id"));
                reader.advance();
                msg.body = reader.getText();
            }
        }
        return msg;
    }

    protected String getCollectionTag() {
        return "getMessages";
    }

    protected String getLocalizedKey() {
        return "getMessages";
    }
}
