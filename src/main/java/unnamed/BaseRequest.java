/*
 * Drives one XML request and reply exchange with the server and leaves the reply's content to a
 * subclass. send builds the body through buildRequest and appendParams, posts it through the
 * transport, buffers and parses the reply, calls processResponse for each item and calls
 * storeResult once when the exchange ends without failure. A subclass supplies section and method
 * names and may turn on paged asynchronous fetching by returning a positive page step; the send
 * loop then repeats with a 10-second pause until the last page or a failure. The static stopped
 * flag is shared by every request, so stopAll ends whichever loop is running.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class BaseRequest {
    /**
     * When false, failures are not passed to logger, but resultCode, subResultCode and failed are
     * still set.
     */
    public boolean logErrors = true;
    /**
     * Sent as the terminal attribute of the client element in every request.
     */
    public static int terminalId = 0;
    /**
     * Shared by all instances: send clears it when it starts, and stopAll sets it to end the loop
     * after the current attempt. A set flag also discards a reply that arrives afterwards.
     */
    private static boolean stopped = false;
    private boolean started = false;
    /**
     * Result attribute of the response element, where 0 means success; RequestQueue.retry reads it
     * after process returns.
     */
    public int resultCode;
    /**
     * Result attribute of the method element, read only when resultCode is 0.
     */
    public int subResultCode;
    /**
     * Copied from transport.isSucceeded after each attempt, including attempts that throw.
     */
    public boolean usedOnline = false;
    private int pending = 0;
    /**
     * Set by a server error, a paging status above 3 or a parse exception; a set flag keeps
     * storeResult from running.
     */
    protected boolean failed = false;
    /**
     * Query id the server returns for asynchronous paging. While it is 0, the request carries
     * appendExtraParams instead of a page range.
     */
    public int quid = 0;
    /**
     * 1-based index of the first item on the next page; parse advances it by the page step.
     */
    protected int currentPage = 1;
    /**
     * count attribute from the paging header; together with getPageLimit it sets where paging
     * ends.
     */
    private int totalCount = 0;
    /**
     * Used for every error report and by subclasses to deliver results, so it has to be assigned
     * before a request runs with logErrors on.
     */
    public static PaymentController logger = null;
    /**
     * Only its first 8 characters are sent, so it needs at least 8 characters.
     */
    public static String appVersion = "TMT v0.0";
    public static String serialNumber = null;
    /**
     * Appended after GMT in the timezone attribute; an empty value sends plain GMT.
     */
    public static String timezoneOffset = "";

    protected abstract String getSection();

    protected abstract String getMethodName();

    protected abstract void processResponse(XmlParser parser);

    public boolean isPayment() {
        return false;
    }

    public long getPaymentId() {
        return 0;
    }

    static void stopAll() {
        stopped = true;
    }

    /**
     * Reads the whole reply into memory, closes the network stream, and logs the size and text. It
     * then returns an in-memory copy, so parsing no longer depends on the connection. Any failure
     * returns null.
     */
    private InputStream readResponse(InputStream input) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                int b;
                while ((b = input.read()) != -1) {
                    buffer.write(b);
                }
            } finally {
                input.close();
            }
            byte[] data = buffer.toByteArray();
            System.out.println(new StringBuffer().append("rcvd: ").append(data.length).toString());
            System.out.println(new StringBuffer().append(DateTimeUtil.formatDateTime(DateTimeUtil.now())).append(": ").append(new String(data)).toString());
            return new ByteArrayInputStream(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Swaps one specific character for another and then encodes the text as UTF-8. An encoding
     * failure gives an empty body.
     */
    private byte[] encode(String text) {
        try {
            return text.replace('\u0418', '\u0438').getBytes("utf-8");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Each attempt rebuilds the body, so the request carries any change to currentPage and quid.
     * The call ends on a null body, a set stopped flag, a finished parse or any Exception. A parse
     * that asks for another round falls through to the pause. The useCompression argument is what
     * buildRequest uses to decide on the serial attribute.
     */
    public void send(NetworkRequest transport, XmlNode authNode, boolean useCompression, boolean httpRequest) {
        usedOnline = false;
        stopped = false;
        while (!stopped) {
            InputStream stream = null;
            try {
                failed = false;
                try {
                    String body = buildRequest(authNode, useCompression);
                    if (body == null) {
                        return;
                    }
                    PaymentController.resetProgressDots();
                    stream = transport.request(encode(body), true, httpRequest);
                    usedOnline = transport.isSucceeded();
                    stream = readResponse(stream);
                    PaymentController.tickProgressDots();
                    XmlParser parser = new XmlParser(new InputStreamReader(stream, "UTF-8"));
                    PaymentController.tickProgressDots();
                    // A stop requested while the reply was in transit drops the reply without
                    // parsing it.
                    if (stopped) {
                        return;
                    }
                    // true means the exchange is over, whether it completed or failed with the
                    // error already reported. false means poll again or fetch the next page.
                    if (parse(parser)) {
                        if (!failed) {
                            storeResult();
                        }
                        return;
                    }
                } catch (Exception e) {
                    usedOnline = transport.isSucceeded();
                    failed = true;
                    // The exception message is shown as the result code when it parses as an
                    // integer; for example, a message of 12 reports 12. Any other message reports
                    // -1.
                    int code = -1;
                    try {
                        code = Integer.parseInt(e.getMessage());
                    } catch (Exception e1) {
                    }
                    if (logErrors) {
                        logger.showResultCode(code, e.toString());
                    }
                    return;
                }
            } catch (Throwable t) {
                // any other failure falls through to the pause and a new attempt
            } finally {
                // Closes whichever stream is current. The empty catch swallows a null stream or a
                // close error.
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
            try {
                // Fixed 10-second pause between polling rounds, and before a new attempt after a
                // Throwable that is not an Exception.
                Thread.sleep(10000L);
            } catch (Exception e) {
            }
            PaymentController.tickProgressDots();
        }
    }

    protected abstract void storeResult();

    /**
     * Returns true when the exchange is over and false when send should request again. Example
     * with step 50, limit 100 and count 80: from page 1, 1+50-1=50 is below min(80,100)=80, so
     * currentPage becomes 51 and false is returned. On the next round 51+49=99 reaches 80, so true
     * is returned. Any Throwable marks the request failed and ends it.
     */
    private boolean parse(XmlParser parser) {
        try {
            if (checkHeader(parser) != 0) {
                return true;
            }
            if (!checkPaging(parser)) {
                return false;
            }
            // checkPaging returns true with failed set when the status is above 3.
            if (failed) {
                return true;
            }
            // processResponse runs once for each element that nextTag yields under the method
            // name.
            while (parser.nextTag(getMethodName())) {
                PaymentController.tickProgressDots();
                processResponse(parser);
            }
            if (getPageStep() <= 0 || currentPage + getPageStep() - 1 >= Math.min(totalCount, getPageLimit())) {
                return true;
            }
            currentPage = currentPage + getPageStep();
            return false;
        } catch (Throwable e) {
            failed = true;
            if (logErrors) {
                logger.showResultCode(-1, e.toString());
            }
            return true;
        }
    }

    /**
     * Walks the response, section and method elements in that order and stops at the first nonzero
     * result. On a nonzero result it reports the code, sets failed and returns -1; it returns 0
     * when both results are 0.
     */
    private int checkHeader(XmlParser parser) {
        parser.expectTag("response");
        resultCode = parser.getIntAttribute("result");
        if (resultCode != 0) {
            if (logErrors) {
                logger.showResultCode(resultCode, "response result");
            }
            failed = true;
            return -1;
        }
        parser.expectTag(getSection());
        parser.expectTag(getMethodName());
        subResultCode = parser.getIntAttribute("result");
        if (subResultCode != 0) {
            if (logErrors) {
                logger.showResultCode(subResultCode, new StringBuffer().append(getMethodName()).append(" result").toString());
            }
            failed = true;
            return -1;
        }
        return 0;
    }

    /**
     * 0 turns paging off. A positive value is the number of items per page and also switches the
     * request to async mode.
     */
    protected int getPageStep() {
        return 0;
    }

    /**
     * Highest item index to fetch when paging.
     */
    protected int getPageLimit() {
        return 0;
    }

    /**
     * When paging, reads quid, status and count from the method element. A status above 3 is
     * reported as its negative and ends the exchange as failed. Status 3 lets the items be read,
     * and 0 to 2 returns false so send polls again. Without paging it returns true.
     */
    protected boolean checkPaging(XmlParser parser) {
        if (getPageStep() > 0) {
            quid = parser.getIntAttribute("quid");
            int status = parser.getIntAttribute("status");
            totalCount = parser.getIntAttribute("count");
            if (status > 3) {
                if (logErrors) {
                    logger.showResultCode(-status, null);
                }
                failed = true;
                return true;
            }
            return status > 2;
        }
        return true;
    }

    /**
     * Once a quid is known, asks for items from currentPage to currentPage+step-1, capped at the
     * page limit; for example, page 51 with step 50 asks for 51 to 100. Before that, the subclass
     * adds its own filters. A false return stops buildRequest from producing a body.
     */
    protected boolean appendParams(XmlNode xml) {
        if (getPageStep() > 0) {
            xml.putAttribute("mode", "async");
            if (quid != 0) {
                int endPos = currentPage + getPageStep() - 1;
                if (endPos > getPageLimit()) {
                    endPos = getPageLimit();
                }
                xml.putNumberAttribute("start", currentPage).putNumberAttribute("end", endPos).putNumberAttribute("quid", quid);
            } else {
                appendExtraParams(xml);
            }
        }
        return true;
    }

    /**
     * Hook for filters on the first asynchronous request; empty by default.
     */
    protected void appendExtraParams(XmlNode x1) {
    }

    /**
     * Builds the client element with terminal, the first 8 characters of appVersion, the GMT
     * offset and an optional serial. It then adds the optional auth element and the section/method
     * pair filled by appendParams, and prefixes the XML declaration. Returns null when
     * appendParams declines.
     */
    private String buildRequest(XmlNode authNode, boolean includeSerial) {
        XmlNode root = new XmlNode("request");
        XmlNode client = root.createChild("client").putAttribute("terminal", String.valueOf(terminalId)).putAttribute("software", appVersion.substring(0, 8)).putAttribute("timezone", new StringBuffer().append("GMT").append(timezoneOffset).toString());
        if (includeSerial) {
            client.putAttribute("serial", serialNumber);
        }
        if (authNode != null) {
            root.addChild(authNode);
        }
        if (appendParams(root.createChild(getSection()).createChild(getMethodName()))) {
            return new StringBuffer().append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(root.toString()).toString();
        }
        return null;
    }
}
