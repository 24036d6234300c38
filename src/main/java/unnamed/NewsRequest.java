/*
 * Pages through news items ten at a time, turning each XML row into a RichText holding the id,
 * announcement, full text and parsed date, and hands the collected items to the handler's
 * showGroupD.
 */
package unnamed;

public class NewsRequest extends PagedRequest {
    public NewsRequest(int firstItem, int lastItem) {
        super(firstItem, lastItem);
    }
    protected Identifiable parseRow(XmlReader iReader) {
        RichText anons = new RichText();
        // A non-numeric news_id makes Long.parseLong throw NumberFormatException.
        anons.setKey(Long.parseLong(iReader.getValue("news_id")));
        anons.setText(iReader.getValue("news_anons"));
        anons.setPlainText(iReader.getValue("news_text"));
        anons.setToken(Timestamp.parsePattern(iReader.getValue("news_date"), "YYYY-MM-DDThh:mm:ss"));
        return anons;
    }
    protected String getCollectionTag() {
        return "getNews";
    }
    protected int getPageSize() {
        return 10;
    }
    protected void processItems(ResponseHandler iHandler) {
        iHandler.showGroupD(items);
    }
    protected String getLocalizedKey() {
        return "getNews";
    }

}
