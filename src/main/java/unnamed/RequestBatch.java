package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * A batch of requests to the server, combined into one XML document, and the
 * parsing of the combined response.
 */
public class RequestBatch {
    /**
     * none
     */
    protected JtermitSettings config;
    /** Start of the XML document, built from current settings. */
    private static String header;
    /** Footer paired with {@link #header} to make a complete XML document. */
    private static String footer;
    /** Data to send as payload of HTTP request. */
    private byte[] payload;
    private Vector requests;
    private String signature;
    public boolean dirty;

    /**
     * Contsruct new instance.
     * 
     */
    public RequestBatch(JtermitSettings cfg) {
        config = cfg;
        requests = new Vector();
    }

    /**
     * Add specified sub-request into this batch.
     * 
     * @param sub
     *            The request to add
     */
    public void addRequest(TableParser sub) {
        // A complete request replaces any queued request with the same collection tag. An
        // incomplete one replaces any queued request with the same timeout, because && binds
        // tighter than ||. The new request always goes to the end.
        String t = sub.getCollectionTag();
        for (int i = 0; i < requests.size(); i++) {
            TableParser x = (TableParser) requests.elementAt(i);
            if (sub.isComplete() && t.equals(x.getCollectionTag())
                    || !sub.isComplete()
                    && sub.getTimeoutMillis() == x.getTimeoutMillis()) {
                requests.removeElementAt(i--);
            }
        }

        requests.addElement(sub);
    }

    /**
     * Check if this source is empty, i.e. it has no request inside that would
     * be executed on send.
     * 
     * @return
     */
    public boolean isEmpty() {
        return requests.size() == 0;
    }

    /**
     * True, if any of the requests are forced.
     * 
     * @return True if there is at least onr forced request in batch
     */
    public boolean hasForcedRequest() {
        for (int i = 0; i < requests.size(); i++) {
            TableParser x = (TableParser) requests.elementAt(i);
            if (x instanceof PagedRequest && ((PagedRequest) x).isForced()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Generate data to send over the connection. If 'force' is false and no
     * request is forced, the payload is cleared.
     * 
     * @param force
     * @throws InterruptedException
     */
    public void prepare(boolean force) throws InterruptedException {
        // Reset on every call, so it reflects only the batch prepared now.
        dirty = false;

        // Nothing to send. getPayload then returns null until the next prepare that builds a
        // payload.
        if (isEmpty() || !force && !hasForcedRequest()) {
            payload = null;
            return;
        }

        // Counted before the balance request is added below, so only the caller's requests decide
        // whether the batch is dirty.
        for (int i = requests.size() - 1; i >= 0; --i) {
            dirty |= ((TableParser) requests.elementAt(i)).isCacheable();
        }

        // Every built payload carries a balance request. It goes through addRequest, so the same
        // replacement rules apply to it.
        addRequest(new BalanceResponseParser());
        // The header carries current settings, so it is rebuilt on every send. It must exist
        // before buildPayload reads it.
        buildHeader();
        buildPayload(force);
    }

	/**
     * Creates start of XML document to send based on current settings.
     */
    private void buildHeader() {
        String template = config.isAutoConnect() ? Strings
                .getTemplate("globalRSAMD5Header", false) : Strings
                .getTemplate("globalMD5Header", false);
        String str = template;
		String expected = "timezone=\"";
		// Each value is inserted right after the opening quote of its attribute. The position is
		// searched again after every insert, because an insert shifts all the text that follows.
		int position = str.indexOf(expected);
        str = TextUtils.insert(str, Strings.getString(170)
                + DeviceInfo.getDialCode(), position + expected.length());
        expected = "serial=\"";
		position = str.indexOf(expected);
        str = TextUtils.insert(str, config.getDeviceId(), position
                + expected.length());
        expected = "software=\"";
		position = str.indexOf(expected);
		str = TextUtils.insert(str, "TMT v" + JtermitSettings.appVersion, position
                + expected.length());
		expected = "terminal=\"";
		position = str.indexOf(expected);
        str = TextUtils.insert(str, config.pointId, position + expected.length());
        // Credentials are filled in only for templates that contain a sign attribute.
        if ((position = str.indexOf("sign=\"")) != -1) {
            expected = "sign=\"";
            position = str.indexOf(expected);
			str = TextUtils.insert(str, config.password, position + expected.length());
			expected = "login=\"";
            position = str.indexOf(expected);
			str = TextUtils.insert(str, config.login, position + expected.length());
        }
        // header and footer are static, so all batches share the last built header. The footer is
        // loaded only once.
        header = str;
        if (footer == null) {
            footer = Strings.getTemplate("globalFooter", true);
        }
    }

    /**
     * Check the list of open requests and combine XML data into one document.
     * 
     * @throws InterruptedException
     */
    private void buildPayload(boolean force) throws InterruptedException {
        StringBuffer xml = new StringBuffer(header.length() * 4);
        xml.append(header);
        for (int i = 0; i < requests.size(); i++) {
            TableParser sub = (TableParser) requests.elementAt(i);
            // With force, every queued request is serialized. Otherwise only forced PagedRequests
            // are.
            if (force || sub instanceof PagedRequest
                    && ((PagedRequest) sub).isForced()) {
                xml.append(sub.getElementName());
            }
        }
        xml.append(footer);

        // Now, remove insignificant whitespace outside of tags
        String dataString = stripWhitespace(xml.toString().toCharArray());
        // The signature is computed over the same stripped string that is encoded below, so it
        // covers exactly the bytes sent.
        if (config.isAutoConnect()) {
            signature = PkcsSigner.signPayload(dataString, "UTF-8", config.getKeyPair());
         } else {
            signature = null;
        }
        payload = TextCodec.encode(dataString, "UTF-8");
    }

    /**
     * Process data received from the server, and feed it into all requests, as
     * necessary. Exceptions thrown by the requests are collected and rethrown
     * as one exception at the end.
     * 
     * @param target
     * @param data
     *            data returned by server
     */
    public void processResponse(ResponseHandler target, byte[] data) {
        AppException error = null;
        char[] value = TextCodec.decode(data, "UTF-8", 0, data.length);
        CharArrayReader stream = new CharArrayReader(value);
        try {
            XmlReader reader = new XmlReader(stream);
            do {
                // A non-zero result for the whole response drops every pending request and stops
                // parsing.
                if (StatusHelper.isDone(reader, "response")) {
                    int result = parseResult(target, reader);
                    if (result != 0) {
                        // remove all including this request
                        requests.removeAllElements();
                        break;
                    }
                } else {
                    for (int i = 0; i < requests.size(); i++) {
                        TableParser sub = (TableParser) requests.elementAt(i);
                        if (StatusHelper.isDone(reader, sub
                                .getCollectionTag())) {
                            try {
                                int result = sub.handleResult(target,
                                        reader);
                                // The body is executed only when the request's own result is 0.
                                // Collecting garbage first leaves heap for large tables.
                                if (result == 0) {
                                    GcHelper.gcAndWait();
                                    sub.execute(target, reader);
                                }
                            } catch (Exception e) {
                                // A failure is recorded and the request is marked finished, so the
                                // remaining elements are still fed to their requests.
                                String msg = e.toString();
                                if (error != null) {
                                    msg += "; " + error.getMessage();
                                }

                                error = new AppException(msg);
                                sub.onFinished(true);
                            }
                            if (sub.isReady()) {
                                // Step back so the element that shifts into slot i is not skipped.
                                requests.removeElementAt(i--);
                            }
                        }
                    }
                }
            } while (StatusHelper.needsRetry(reader, "response"));
        } finally {
            StreamUtil.closeQuietly(stream);
        }

        // Thrown only after the reader stream has been closed.
        if (error != null) {
            throw error;
        }
    }

    /**
     * @return data to send, or null if there is nothing to send
     */
    public byte[] getPayload() {
        return payload;
    }

    public String getContentType() {
        return JtermitSettings.getAppUrl();
    }

    /**
     * @return Digital signature for the payload without MD5, if auto-connect is
     *         used; null otherwise
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Extract and parse result code.
     * 
     * @throws IOException
     */
    private static int parseResult(ResponseHandler target, XmlReader xml) {
        try {
            // A missing or non-numeric result attribute becomes an IOException. It is rethrown
            // unchecked because this method declares none.
            String str = xml.getAttribute("result");
            int result;
            try {
                result = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                throw new IOException("Wrong result code: " + str);
            }
            // Only non-zero codes are reported to the handler as progress.
            if (result != 0) {
                target.setProgress(result);
            }

            return result;
        } catch (Throwable t) {
            throw RequestBatch.<RuntimeException>sneakyThrow(t);
        }
    }
    
    /**
     * Strip unsignificant characters from character array leaving
     * well-formatted XML document.
     * 
     * @param value
     * @return
     */
    private static String stripWhitespace(char[] value) {
        // Tag text, from '<' to the next '>', is copied verbatim, so spaces inside attribute
        // values survive. Outside tags, every character at or below a space is dropped, including
        // spaces within text. Example: '<a x="1 2">\n 5 6 </a>' becomes '<a x="1 2">56</a>'. A '<'
        // with no closing '>' is dropped, and the rest is scanned as text.
        StringBuffer rv = new StringBuffer(value.length);
        for (int i = 0; i < value.length; i++) {
            if ('<' == value[i]) {
				boolean found = false;
				for (int j = i + 1; j < value.length; j++) {
					if ('>' == value[j]) {
						found = true;
						rv.append(value, i, j - i + 1);
						i = j;
						break;
					}
				}

				if (found) {
					continue;
				}
            } else if (value[i] > ' ') {

                rv.append(value[i]);
            }
        }
        return rv.toString();
    }

    /**
     * Rethrows the given throwable, checked or not, without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable leaves unchanged, checked or not. The return
        // type only lets callers write 'throw'.
        throw (T) thrown;
    }
}
