/*
 * Parses each provider element of a paged response into a Record. Its attributes fill the common
 * fields, then the loop walks child events until StatusHelper reports the provider is finished.
 * Each page becomes a ChoiceSet of text-input fields ordered by orderId, constParams become
 * name/value attributes, and the record is flagged if any page enables online use. Parsed items go
 * to the handler's showGroupA, 50 per page.
 */
package unnamed;

import java.util.Vector;

public class UiProvidersParser extends PagedRequest {
    public UiProvidersParser(int operatorId, int packId) {
        super(operatorId, packId);
    }

    protected void processItems(ResponseHandler handler) {
        handler.showGroupA(items);
    }

    protected Identifiable parseRow(XmlReader reader) {
        Record result = new Record();
        parseCommonFields(reader, result);
        Vector segments = new Vector();
        ChoiceSet segment = new ChoiceSet();
        Vector fields = new Vector();
        
        // Each pass examines the reader's current event; only start and end tags of page, control
        // and constParams matter.
        while (StatusHelper.needsRetry(reader, this.getItemTag())) {
            // 2: start tag
            if (reader.getEventType() == 2) {
                // A page start begins a fresh segment and field list. The segment is only stored
                // when the matching page end arrives.
                if ("page".equals(reader.getTagName())) {
                    segment = new ChoiceSet();
                    String sOnline = reader.getAttribute("useOnline");
                    // Trimmed and upper-cased, so " true " also enables the segment.
                    if (TextUtils.isNotEmpty(sOnline) && "TRUE".equals(sOnline.trim().toUpperCase())) {
                        segment.setEnabled(true);
                    }
                    fields = new Vector();
                } else if ("control".equals(reader.getTagName())) {
                    FormField field = parseControl(reader);
                    if (field != null) {
                        // The orderId stored through setMaxLength picks the position. With 2
                        // fields collected, orderId 0 inserts at the front, while orderId 5 is
                        // appended because it is not below the size.
                        if (field.getMaxLength() < fields.size()) {
                            fields.insertElementAt(field, field.getMaxLength());
                        } else {
                            fields.addElement(field);
                        }
                    }
                } else if ("constParams".equals(reader.getTagName())) {
                    parseConstParams(reader, result);
                }
            // 3: end tag
            } else if (reader.getEventType() == 3) {
                if ("page".equals(reader.getTagName())) {
                    FormField[] array = new FormField[fields.size()];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = (FormField) fields.elementAt(i);
                    }
                    segment.setItems(array);
                    segments.addElement(segment);
                    // OR-ed across pages, so a single enabled page keeps the record flagged.
                    result.setFlagged(result.isFlagged() || segment.isEnabled());
                }
            }
        }

        ChoiceSet[] sets = new ChoiceSet[segments.size()];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = (ChoiceSet) segments.elementAt(i);
        }
        result.setSegments(sets);
        return result;
    }

    /**
     * id must be numeric or parsing throws. minSum and maxSum are read with scale 2 only when
     * present, and contryId is parsed only when non-empty.
     */
    private static void parseCommonFields(XmlReader reader, Record result) {
        result.setRecordId(Long.parseLong(reader.getAttribute("id")));
        result.setLabel(reader.getAttribute("inn"));
        result.setCategory(reader.getAttribute("lName"));
        result.setName(reader.getAttribute("sName"));

        String minSum = reader.getAttribute("minSum");
        if (TextUtils.isNotEmpty(minSum)) {
            result.setStartTime(FixedDecimal.parseScaled(minSum, 2));
        }
        String maxSum = reader.getAttribute("maxSum");
        if (TextUtils.isNotEmpty(maxSum)) {
            result.setEndTime(FixedDecimal.parseScaled(maxSum, 2));
        }
        if (TextUtils.isNotEmpty(reader.getAttribute("contryId"))) {
            result.setIndex(Integer.parseInt(reader.getAttribute("contryId")));
        }
        result.setDescription(reader.getAttribute("supportPhone"));
    }

    /**
     * Every param element inside constParams adds its name and value as a record attribute.
     */
    private static void parseConstParams(XmlReader reader, Record result) {
        while (StatusHelper.needsRetry(reader, "constParams")) {
            if (StatusHelper.isDone(reader, "param")) {
                result.putAttribute(
                    reader.getAttribute("name"), 
                    reader.getAttribute("value"));
            }
        }
    }

    /**
     * Controls of any type other than text_input return null and are skipped by parseRow. strip
     * "true" sets required, any other non-empty value clears it, and an absent value leaves the
     * default.
     */
    private static FormField parseControl(XmlReader reader) {
        FormField field = null;
        if ("text_input".equals(reader.getAttribute("type"))) {
            field = new FormField();
            field.setTitle(reader.getAttribute("header"));
            field.setHint(reader.getAttribute("footer"));
            field.setPattern(reader.getAttribute("mask"));
            String orderId = reader.getAttribute("orderId");
            if (orderId != null && orderId.length() > 0) {
                field.setMaxLength(Integer.parseInt(orderId));
            }
            field.setName(reader.getAttribute("name"));
            String strip = reader.getAttribute("strip");
            if (strip != null && strip.length() > 0) {
                field.setRequired("true".equals(strip));
            }
        }
        return field;
    }
    
    protected String getLocalizedKey() {
        return "getUIProviders";
    }

    public String getCollectionTag() {
        return "getUIProviders";
    }
    
    public String getItemTag() {
        return "provider";
    }

    protected int getPageSize() {
        return 50;
    }
    
    public boolean isCacheable() {
        return true;
    }
}
