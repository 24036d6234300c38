package unnamed;

public class NewsRequest extends BaseRequest {
    public NewsRequest(int firstItem, int lastItem) {
        super(firstItem, lastItem);
    }
    /**
     * Maps one news element onto a RichText. Long.parseLong throws NumberFormatException when
     * news_id is not a decimal long.
     */
    protected Identifiable parseResponse(XmlReader iReader) {
        RichText anons = new RichText();
        anons.setKey(Long.parseLong(iReader.getValue("news_id")));
        anons.setText(iReader.getValue("news_anons"));
        anons.setPlainText(iReader.getValue("news_text"));
        // The date must match this fixed pattern.
        anons.setToken(Timestamp.parsePattern(iReader.getValue("news_date"), "YYYY-MM-DDThh:mm:ss"));
        return anons;
    }
    protected String getCommandName() {
        return "getNews";
    }
    /**
     * At most 10 items per request.
     */
    protected int getMaxItems() {
        return 10;
    }
    protected void write(ResponseHandler iHandler) {
        iHandler.showGroupI(group);
    }
    protected String getServerCommand() {
        return "getNews";
    }

}
