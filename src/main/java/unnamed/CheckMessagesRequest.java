/*
 * Fills the terminal and the last received id into the localized checkMessages template, then
 * passes the number in the answer's new-msg-count element to handler.setCount.
 */
package unnamed;

/** checkMessages: how many messages came after the last one received. */
public class CheckMessagesRequest extends TableParser {
    private String terminal;
    private long lastId;

    public CheckMessagesRequest(String terminal, long lastId) {
        this.terminal = terminal;
        this.lastId = lastId;
    }

    protected String getElementName() {
        String xml = getLocalizedName();
        String start = "<terminal>";
        // Each value goes right after its opening tag, so the template must hold both tags.
        xml = TextUtils.insert(xml, terminal, xml.indexOf(start) + start.length());
        start = "<last-msg-id>";
        return TextUtils.insert(xml, lastId, xml.indexOf(start) + start.length());
    }

    protected void processBody(ResponseHandler handler, XmlReader reader) {
        do {
            reader.advance();
        } while (!StatusHelper.isDone(reader, "new-msg-count"));
        // One advance past new-msg-count reaches its text; non-numeric text makes parseInt throw.
        reader.advance();
        handler.setCount(Integer.parseInt(reader.getText()));
    }

    protected Identifiable parseRow(XmlReader reader) {
        return null;
    }

    protected String getCollectionTag() {
        return "checkMessages";
    }

    protected String getLocalizedKey() {
        return "checkMessages";
    }
}
