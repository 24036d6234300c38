package unnamed;

/**
 * A request about one operation: addOfflinePayment, checkPaymentRequisites, transferFunds,
 * getPaymentStatus or cancelPayment. The answer element holds a payment element with the
 * payment's result (the operation's error code) and status (an operation status, as in
 * ImageTable), which goes to the handler. Requests about different operations share a batch; a
 * new one replaces only the queued request about the same operation.
 */
public abstract class OperationRequest extends TableParser {
    protected ImageTable operation;
    protected JtermitSettings settings;

    public OperationRequest(ImageTable operation, OperationStore store, JtermitSettings settings) {
        this.operation = operation;
        this.settings = settings;
    }

    protected boolean isComplete() {
        return false;
    }

    public long getTimeoutMillis() {
        return operation.getId();
    }

    /** Puts value right after name=" in the template's payment element. */
    protected static String putValue(String xml, String name, String value) {
        int pos = xml.indexOf(name + "=\"", xml.indexOf("payment"));
        return TextUtils.insert(xml, value, pos + name.length() + prefixLength);
    }

    /**
     * The template's payment element filled with the operation: id, service (provider id),
     * account (the first field), amount (paid), enroll (credited) and, in its extras element, the
     * fields that have names.
     */
    protected String getElementName() {
        String xml = getLocalizedName();
        xml = putValue(xml, "id", String.valueOf(operation.getId()));
        xml = putValue(xml, "service", String.valueOf(operation.providerId));
        String[] values = operation.getAccountValues();
        xml = putValue(xml, "account", values[0]);
        xml = putValue(xml, "amount", FixedDecimal.format(operation.getFromAmount()));
        xml = putValue(xml, "enroll", FixedDecimal.format(operation.getToAmount()));
        Record rec = settings.directory.findById(operation.providerId);
        FormField[] fields = rec == null ? null : rec.getSegments()[0].getItems();
        StringBuffer extras = new StringBuffer();
        for (int i = 0; fields != null && i < fields.length && i < values.length; i++) {
            if (TextUtils.isNotEmpty(fields[i].getName())) {
                extras.append(' ').append(fields[i].getName()).append("=\"").append(values[i]).append('"');
            }
        }
        return TextUtils.insert(xml, extras, xml.indexOf("<extras") + "<extras".length());
    }

    protected void processBody(ResponseHandler handler, XmlReader reader) {
        do {
            reader.advance();
        } while (!StatusHelper.isDone(reader, "payment"));
        short result = readResultCode(reader);
        if (result != 0) {
            operation.errorCode = result;
        }
        operation.attempts++;
        handler.handleEvent(operation, Byte.parseByte(reader.getAttribute("status")));
    }

    protected Identifiable parseRow(XmlReader reader) {
        return null;
    }
}
