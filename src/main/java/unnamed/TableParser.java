/*
 * Base for parsers that read a response through an XmlReader. execute runs the subclass's
 * processBody and then throws any error stored while rows were parsed. parseRows loops while
 * StatusHelper.needsRetry returns true for the collection tag. It parses each element that
 * StatusHelper.isDone matches for the item tag and collects the parsed rows by id. handleResult
 * reads the numeric result value and reports a nonzero code to the view.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Parses items from xml row nodes.
 */
public abstract class TableParser {

    /**
     * Length of the two characters = and ", which is 2.
     */
    protected static final int prefixLength = "=\"".length();

    private int rowCount;

    /**
     * Holds the error from a failed row until throwPendingError, so the remaining rows still get
     * parsed. A later failure's message appends the earlier one.
     */
    private RuntimeException pendingError;

    short handleResult(ResponseHandler view, XmlReader xmlReader) {
        short code = readResultCode(xmlReader);
        if (code != 0) {
            // nonzero result codes are reported to the view
            view.showMessage(getCollectionTag(), code);
        }
        return code;
    }

    short readResultCode(XmlReader xmlReader) {
        try {
            String codeString = xmlReader.getValue("result");
            short code;
            try {
                // A value that does not parse as a short becomes an IOException. The outer catch
                // passes that exception, and any other throwable, on through rethrowUnchecked
                // without a throws clause.
                code = Short.parseShort(codeString);
            } catch (NumberFormatException e) {
                throw new IOException("Wrong result code: " + codeString);
            }
            return code;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    protected abstract void processBody(ResponseHandler view,
            XmlReader xmlReader);

    public void execute(ResponseHandler view, XmlReader xmlReader) {
        processBody(view, xmlReader);
        throwPendingError();
    }

    protected String getElementName() {
        return getLocalizedName();
    }

    protected String getLocalizedName() {
        return Strings.getTemplate(getLocalizedKey(), false);
    }

    protected abstract String getCollectionTag();

    protected abstract String getLocalizedKey();

    public boolean isReady() {
        return true;
    }

    protected void onFinished(boolean finished) {
        // do nothing by default
    }

    /**
     * Walks through rows and calls parseRow for each of them.
     * The result maps row ids to the parsed Identifiable elements.
     */
    protected Hashtable parseRows(XmlReader xmlReader) {
        Hashtable result = new Hashtable();
        while (StatusHelper.needsRetry(xmlReader, getCollectionTag())) {
            if (StatusHelper.isDone(xmlReader, getItemTag())) {
                // Counts every matched row, including rows that fail to parse, and is never reset.
                rowCount++;
                Identifiable row = null;
                try {
                    row = parseRow(xmlReader);
                } catch (Exception error) {
                    pendingError = new AppException(
                            "Wrong incoming packet structure: "
                                    + error
                                    + (pendingError == null ? "" : pendingError
                                            .getMessage()));
                }
                if (row != null) {
                    // Rows are keyed by their id boxed as a Long, so a later row with the same id
                    // replaces the earlier one.
                    result.put(new Long(row.getId()), row);
                }
            }
        }
        return result;
    }

    protected int getRowCount() {
        return rowCount;
    }

    protected abstract Identifiable parseRow(XmlReader reader);

    protected String getItemTag() {
        return "row";
    }

    /**
     * Whether parse operation can proceed.
     */
    protected boolean isComplete() {
        return true;
    }

    /**
     * Default is 0.
     */
    public long getTimeoutMillis() {
        return 0L;
    }

    public void throwPendingError() {
        if (pendingError != null) {
            throw pendingError;
        }
    }

    public boolean isCacheable() {
        return false;
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates as it is, checked or
        // not. The return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
