/*
 * Reads a single balance response: it skips reader events to the balance element, moves to that
 * element's text and parses it with two decimals, repeats this for overdraft, then hands both
 * values to the handler.
 */
package unnamed;

public class BalanceResponseParser extends TableParser {

    public void processBody(ResponseHandler smth, XmlReader reader) {
        FixedDecimal balance;
        FixedDecimal overdraft;

        do {
            reader.advance();
        } while (!StatusHelper.isDone(reader, "balance"));
        // move on to the element's text (event type 4)
        do {
            reader.advance();
        } while (reader.getEventType() != 4);
        balance = FixedDecimal.parse(reader.getText(), 2);

        do {
            reader.advance();
        } while (!StatusHelper.isDone(reader, "overdraft"));
        do {
            reader.advance();
        } while (reader.getEventType() != 4);
        overdraft = FixedDecimal.parse(reader.getText(), 2);

        smth.swapItems(balance, overdraft);
    }

    protected String getLocalizedKey() {
        return "getBalance";
    }

    /**
     * Returns null because processBody reads the response whole rather than row by row.
     */
    protected Identifiable parseRow(XmlReader reader) {
        return null;
    }


    public String getCollectionTag() {
        return "getBalance";
    }
}
