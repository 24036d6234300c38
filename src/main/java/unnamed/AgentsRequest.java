/*
 * Parses the "getAgents" response into one KeyedLabel per "row" element, keyed by agt_id and
 * labelled by agt_name, and passes the whole list to the handler's showGroupF.
 */
package unnamed;

/** Loads list of available agents. */
public class AgentsRequest extends TableParser {
    protected String getCollectionTag() {
        return "getAgents";
    }

    protected String getLocalizedKey() {
        return "getAgents";
    }

    protected String getItemTag() {
        return "row";
    }

    protected void processBody(ResponseHandler target, XmlReader xml) {
        target.showGroupF(parseRows(xml));
    }

    protected Identifiable parseRow(XmlReader xml) {
        KeyedLabel group = new KeyedLabel();
        // An agt_id that is not a decimal long makes parseLong throw NumberFormatException.
        long key = Long.parseLong(xml.getAttribute("agt_id"));
        group.setKey(key);
        group.setLabel(xml.getAttribute("agt_name"));
        return group;
    }
}
