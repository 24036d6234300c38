package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A list request answered page by page. The request element asks for rows start..end
 * (mode="async", plus the quid the server gave the list); the answer element carries quid, status
 * (1 or 2: not ready yet, 3: ready, above 3: failed) and count. Rows gather in items until the
 * last page, then go to processItems. A request still waiting for its list or for a next page
 * is forced: the worker sends it again.
 */
public abstract class PagedRequest extends TableParser {
    private int start;
    private final int last;
    private String quid;
    private boolean forced;
    protected Hashtable items = new Hashtable();

    public PagedRequest(int first, int last) {
        start = first;
        this.last = last;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isReady() {
        return !forced;
    }

    protected String getElementName() {
        String xml = getLocalizedName();
        String tag = "<" + getCollectionTag();
        String paging = " mode=\"async\" start=\"" + start + "\" end=\""
                + Math.min(last, start + getPageSize() - 1) + '"'
                + (quid == null ? "" : " quid=\"" + quid + '"');
        return TextUtils.insert(xml, paging, xml.indexOf(tag) + tag.length());
    }

    protected void processBody(ResponseHandler handler, XmlReader reader) {
        quid = reader.getAttribute("quid");
        int status = Integer.parseInt(reader.getAttribute("status"));
        if (status > 3) {
            throw new AppException(getCollectionTag() + " status " + status);
        }
        forced = status < 3;
        if (forced) {
            return;
        }
        int count = Integer.parseInt(reader.getAttribute("count"));
        Hashtable rows = parseRows(reader);
        for (Enumeration e = rows.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            items.put(key, rows.get(key));
        }
        start += getPageSize();
        forced = start <= Math.min(count, last);
        if (!forced) {
            processItems(handler);
        }
    }

    /** Rows asked for in one request. */
    protected abstract int getPageSize();

    /** Hands all rows to the handler once the last page is in. */
    protected abstract void processItems(ResponseHandler handler);
}
