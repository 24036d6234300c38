/*
 * Turns each result-code row into a ValuePair holding a numeric err_id and its err_text, hands the
 * parsed rows to the handler's showGroupH, and marks the response as cacheable.
 */
package unnamed;

public class ResultCodesParser extends TableParser {
    public ResultCodesParser() {
    }

    protected void processBody(ResponseHandler handler, XmlReader reader) {
        handler.showGroupH(parseRows(reader));
    }

    protected String getCollectionTag() {
        return "getResultCodes";
    }

    protected String getLocalizedKey() {
        return "getResultCodes";
    }

    protected Identifiable parseRow(XmlReader reader) {
        ValuePair result = new ValuePair();
        // Long.parseLong throws NumberFormatException when err_id is missing or not numeric.
        result.setNumber(Long.parseLong(reader.getAttribute("err_id")));
        result.setPayload(reader.getAttribute("err_text"));
        
        return result;
    }

    public boolean isCacheable() {
        return true;
    }
}
