/*
 * Sends batches of table requests to the server and hands the replies back to the shared
 * RequestBatch. Each public command method wraps its request objects in a TableParser array for
 * execute, which queues them on the batch and runs processBatch. processBatch asks the batch for a
 * payload, posts it through request, inflates the reply when the batch's dirty flag is set, and
 * passes the bytes back to the batch. request talks either HTTP/1.1 over a raw socket with a
 * hand-built header block, or through HttpConnection once opening a socket URL has failed.
 * Separately, while JtermitSettings.holdConnect is set, a SocketConnection to the same host is
 * kept open between requests.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public class NetworkClient {
	/**
	 * Supplies the host, login, pointId and provider directory used to build requests.
	 */
	JtermitSettings settings;
	/**
	 * Receives log lines and the progress values that request sets at each phase.
	 */
	ParserContext errorHandler;

	private StreamConnection streamConnection;
	private SocketConnection socketConnection;
	/**
	 * Milliseconds of the last fully read response body or of the last successful held-socket
	 * open.
	 */
	private long lastResponseTime;

	/**
	 * Only writeBody adds to bytesSent; bytesReceived grows through readLine and readBody, so
	 * header bytes on the HttpConnection path are not counted.
	 */
	public long bytesSent;
	public long bytesReceived;
	
	/**
	 * Starts false; request sets it to true the first time opening a socket URL fails, and nothing
	 * in this class clears it, so later requests go straight to HttpConnection.
	 */
	private boolean useHttp;
	String clientId;
	
	/**
	 * A null clientId becomes "0"; the one RequestBatch made here is reused by every later
	 * command.
	 */
	public NetworkClient(JtermitSettings settings, ParserContext errorHandler, String clientId) {
		this.settings = settings;
		this.errorHandler = errorHandler;
		this.clientId = clientId == null ? "0" : clientId;
		requestBatch = new RequestBatch(this.settings);
		useHttp = false;
	}

	public void close() {
		StreamUtil.closeQuietly(streamConnection);
		StreamUtil.closeQuietly(socketConnection);
	}

	/**
	 * Matching is exact and case-sensitive; "addOfflinePayment" and "transferFunds" share code 0,
	 * and any other name, null included, gets 4.
	 */
	public static int commandCode(String commandId) {
		if ("getBalance".equals(commandId))
			return 2;
		if ("getPayments".equals(commandId))
			return 3;
		if ("getUIProviders".equals(commandId))
			return 1;
		if ("addOfflinePayment".equals(commandId) || "transferFunds".equals(commandId))
			return 0;
		if ("setPublicKey".equals(commandId))
			return 5;
		return 4;
	}

	public void sendKey(RsaKeyPair keyPair) {
		execute(new TableParser[] { new PublicKeyRequest(keyPair) }, 196, 5);
	}

	/**
	 * Walks the store through getOperationFromEnd with i from 0 to count - 1 and keeps only
	 * pending operations. Kind 0 becomes a TransferFundsRequest when its providerId equals the
	 * directory header item's id, otherwise a PaymentRequest; any other kind becomes a
	 * PaymentStatusParser. With nothing pending, an empty array still reaches execute, so the
	 * batch is still processed.
	 */
	public void sendPayments(OperationStore payments) {
		Vector paymentParsers = new Vector();
		for (int i = 0; i < payments.getCount(); i++) {
			ImageTable op = payments.getOperationFromEnd(i);
			if (op.isPending()) {
				if (op.getKind() == 0) {
					if (op.providerId == settings.directory.headerItem.getId()) {
						paymentParsers.addElement(new TransferFundsRequest(op, payments));
					} else {
						paymentParsers.addElement(new PaymentRequest(op, payments, settings));
					}
				} else {
					paymentParsers.addElement(new PaymentStatusParser(op, payments));
				}
			}
		}
		// execute takes a TableParser array, so the Vector is copied element by element.
		TableParser[] tableParsers = new TableParser[paymentParsers.size()];
		for (int j = 0; j < tableParsers.length; j++) {
			tableParsers[j] = (TableParser) paymentParsers.elementAt(j);
		}
		execute(tableParsers, 27, 0);
	}

	public void sendPayment(ImageTable payment) {
		execute(new TableParser[] { new CheckPaymentCommand(payment, settings) }, 298, 0);
	}

	public void keyExchange() {
		execute(new TableParser[]{new ResultCodesParser()}, 240, 4);
	}
	public void fetchStatus() {
		execute(new TableParser[]{new AgentsRequest()}, 278, 4);
	}

	public void pollServer() {
		execute(new TableParser[] { new NewsRequest(1, 10) }, 184, 4);
	}

	public void requestLog() {
		execute(new TableParser[]{new BalanceResponseParser()}, 29, 2);
	}

	public void fetchUpdates() {
		execute(new TableParser[]{new UiProvidersParser(1, 100)}, 28, 1);
	}

	/**
	 * All three parsers are queued before processBatch runs once, so they go out in the same
	 * exchange.
	 */
	public void sendBatch() {
        execute(new TableParser[]{new CommissionsRequest(1, Integer.MAX_VALUE),
        				new GetCommissionProfilesRequest(), new UIGroupsHandler()}, 28, 3);
	}
	public void sendQuery(Timestamp startDate, Timestamp endDate, String account, Record field) {
		execute(new TableParser[] { new PaymentsRequest(settings.pointId, startDate, endDate, account, field) }, 30, 3);
	}

	public void sendSince(long lastId) {
		execute(new TableParser[] { new CheckMessagesRequest(settings.pointId, lastId) }, 299, 4);
	}
	public void fetchPending() {
		execute(new TableParser[] { new GetMessagesRequest(settings.pointId) }, 299, 4);
	}

	public void sendRange(long skipped, Timestamp startDate, final Timestamp endDate) {
		execute(new TableParser[] { new StatisticsRequest(skipped, startDate, endDate) }, 290, 4);
	}
	
	/**
	 * Adds every request to the shared batch, then processes it with setFinished true. Any
	 * Exception is logged with the string for title as prefix and is not rethrown, so callers
	 * cannot see the failure.
	 */
	private void execute(TableParser[] requests, int title, int operationId) {
		boolean ok = false;
		try {
			for (int i = 0; i < requests.length; i++) {
				requestBatch.addRequest(requests[i]);
			}
			processBatch(requestBatch, true);
			ok = true;
		} catch (Exception e) {
			errorHandler.log(Strings.getString(title) + e.toString());
		} finally {
			// ok turns true only after processBatch returns, so an Error, which the catch does not
			// take, also counts operationId before it propagates.
			if (!ok)
				DeviceInfo.instance.countError(operationId);
		}
	}

	/**
	 * Used only on the HttpConnection path: GET when content is null, otherwise POST, plus the
	 * gzip request and the three signature headers only when sign is non-null.
	 */
	private void setHeaders(HttpConnection hc, byte[] content, String sign, boolean isMapDownloading) throws IOException {
		hc.setRequestMethod(content == null ? HttpConnection.GET : HttpConnection.POST);
		hc.setRequestProperty("Connection", "close");
		if (isMapDownloading)
			hc.setRequestProperty("Accept-encoding",  "gzip");
		
		if (sign != null) {
			hc.setRequestProperty("X-Digital-Sign", sign);
			hc.setRequestProperty("X-Digital-Sign-Alg", "MD5withRSA");
			hc.setRequestProperty("X-Digital-Sign-Login", settings.login);
		}
	}

	/**
	 * Builds the header block for the raw-socket path, for example "POST cmd HTTP/1.1\r\n" then
	 * Content-Length, signature headers, Host and optional Accept-encoding, each ending in CRLF.
	 */
	private byte[] buildRequest(String cmd, byte[] content, String sign, boolean isMapDownloading) {
		StringBuffer request = new StringBuffer();
		request.append(content == null ? HttpConnection.GET : HttpConnection.POST);
		request.append(' ').append(cmd);
		request.append(" HTTP/1.1");
		request.append("\r\n");
		
		if (content != null) 
			appendHeader(request, "Content-Length", content.length);
		
		if (sign != null) {
			appendHeader(request, "X-Digital-Sign", sign);
			appendHeader(request, "X-Digital-Sign-Alg", "MD5withRSA");
			appendHeader(request, "X-Digital-Sign-Login", settings.login);
		}
		
		String host = settings.getHost();
		// Drops any port, so a host setting of "srv:8080" yields "Host: srv".
		if (host.indexOf(':') > -1)
			host = host.substring(0, host.indexOf(':'));				
		appendHeader(request, "Host", host);
		if (isMapDownloading)
			appendHeader(request, "Accept-encoding",  "gzip");
		
		// The blank line ends the header block; request writes the body after these bytes.
		request.append("\r\n");
		
		return request.toString().getBytes();
	}

	private void appendHeader(StringBuffer request, String name, long value) {
		appendHeader(request, name, Long.toString(value));
	}

	/**
	 * A null value still writes the name and ": ", leaving an empty header value.
	 */
	private void appendHeader(StringBuffer request, String name, String value) {
		request.append(name);
		request.append(": ");
		if (value != null) 
			request.append(value);
		request.append("\r\n");
	}

	/**
	 * For "HTTP/1.1 200 OK" the spaces sit at 8 and 12, so substring(9, 12) gives 200. A line
	 * without text after the code, like "HTTP/1.1 200", has no second space and fails with (3), as
	 * does a double space.
	 */
	private int parseStatusCode(String statusLine) throws IOException {
		if (!statusLine.startsWith("HTTP/"))
			throw new IOException("Bad StatusLine (1)");
		int indexSP = statusLine.indexOf(' ');
		if (indexSP < 0)
			throw new IOException("Bad StatusLine (2)");
		int indexSP2 = statusLine.indexOf(' ', indexSP + 1);
		if (indexSP2 <= indexSP + 1)
			throw new IOException("Bad StatusLine (3)");
		try {
			return Integer.parseInt(statusLine.substring(indexSP + 1, indexSP2));
		} catch (NumberFormatException e) {
			throw new IOException("Bad StatusLine (4)");
		}
	}

	/**
	 * Walks header indexes from 0 until getHeaderFieldKey returns null; a repeated key keeps only
	 * its last value.
	 */
	private void readHeaders(HttpConnection hc, Hashtable headers) throws IOException {
		int i = 0;
		while (true) {
			String key = hc.getHeaderFieldKey(i);
			if (key == null) {
				break;
			}
			headers.put(key, hc.getHeaderField(i++));
		}
	}
	
	/**
	 * Reads lines up to the first empty one. Lines without a colon are skipped, and a non-numeric
	 * Content-Length is swallowed by the catch, leaving the result at -1 when no valid length was
	 * seen; request rejects that.
	 */
	private int readHeaderLines(InputStream in, Hashtable headers) throws IOException {
		int contentLength = -1;
		while (true) {
			String text = readLine(in);
			if (text.length() == 0)
				break;
			try {
				int endIndex = text.indexOf(':');
				if (endIndex == -1)
					continue;
				String key = text.substring(0, endIndex).trim();
				String value = text.substring(endIndex + 1).trim();
				headers.put(key, value);
				if (key.equalsIgnoreCase("Content-Length"))
					contentLength = Integer.parseInt(value);
			} catch (Exception e) {
				// malformed header lines are skipped
			}
		}
		return contentLength;
	}
	
	/**
	 * Reads one byte at a time and casts each to char, so bytes above 127 become Latin-1
	 * characters. A lone LF or a CRLF ends the line; CR followed by anything else throws. End of
	 * stream before a terminator throws EOFException with the byte count and text so far.
	 */
	private String readLine(InputStream in) throws IOException {
		int count = 0;
		StringBuffer answer = new StringBuffer();
		while (true) {
			int b = in.read();
			bytesReceived++;
			count++;
			if (b < 0)
				throw new EOFException("truncated HTTP-header at char " + count + " [" + answer +"] w/o close");
			if (b == '\r') {
				if (in.read() != '\n')
					throw new IOException("Invalid CRLF");
				else
					break;
			} else if (b == '\n') {
				break;
			} else {
				answer.append((char) b);
			}
		}
		return answer.toString();
	}

	/**
	 * Sends only when the batch reports a forced request.
	 */
	public void pendingCheck() {
		if (requestBatch.hasForcedRequest())
			reconnect();
	}

	/**
	 * Same as execute but with setFinished false; failures are logged and counted under fixed
	 * values instead of per-command ones.
	 */
	public void reconnect() {
		try {
			processBatch(requestBatch, false);
		} catch (Exception e) {
			errorHandler.log(Strings.getString(184) + e.toString());
			DeviceInfo.instance.countError(4);
		}
	}

	private RequestBatch requestBatch;

	/**
	 * prepare builds the payload; a null payload means nothing to send, so no connection is
	 * opened. The dirty flag both asks the server for gzip and decides whether the reply is
	 * inflated.
	 */
	void processBatch(RequestBatch requestBatch, boolean setFinished) throws InterruptedException {
		requestBatch.prepare(setFinished);
		if (requestBatch.getPayload() == null)
			return;
		byte[] zipped = request(requestBatch.getContentType(), requestBatch.getPayload(), requestBatch.getSignature(), requestBatch.dirty);
		System.out.print("gzip: " + zipped.length);
		byte[] unzipped = zipped;
		// If inflating throws, unzipped still refers to the raw reply, so those bytes go on to
		// processResponse unchanged.
		if (requestBatch.dirty) {
			try {
				ByteArrayInputStream in = new ByteArrayInputStream(zipped);
				DeflateInputStream gin = new DeflateInputStream(in);
				ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
				int b;
				do {
					b = gin.read();
					if (-1 != b) {
						out.write(b);
					}
				} while (-1 != b);
				unzipped = null;
				unzipped = out.toByteArray();
				System.out.println("  decrunched: " + unzipped.length);
				out.close();
				out = null;
				gin.close();
				gin = null;
				in = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The reply goes through a String and back with the platform default encoding before being
		// printed and handed to the batch.
		String xml = new String(unzipped);
		byte[] answer = xml.getBytes();
		System.out.println(xml);
		requestBatch.processResponse(DeviceInfo.instance, answer);
	}
	
	/**
	 * Returns the body of a 200 reply. stage records how far the exchange got. A SecurityException
	 * becomes ServerAccessException; any other Exception becomes InfoMessage when stage is below
	 * 20, meaning no status line was being read yet, or DetailedText otherwise. Since the method
	 * has no throws clause, these must be unchecked. The finally block closes both streams and the
	 * connection on every path.
	 */
	public byte[] request(String cmd, byte[] content, String sign, boolean isMapDownloading) {
		// Cleared so a failed open leaves no stale connection for the finally block to close.
		streamConnection = null;
		InputStream in = null;
		OutputStream out = null;
		errorHandler.setProgress(0xffffff);
		String addr = settings.getHost();
		// stage marks how far the exchange got, for the error report
		int stage = 0;
		String protocol = "";
		try {
			stage = 1;
			if (useHttp)
			    protocol = "http://" + addr + '/' + cmd;
			else
			    protocol = "socket://" + addr;
			
			stage = 2;
			openConnection();
			stage = 3;
			try {
				// In socket mode a failed open switches to HTTP for good and retries once with the
				// http URL; an error from that retry, or any error in HTTP mode, propagates.
				streamConnection = (StreamConnection) Connector.open(protocol, Connector.READ_WRITE, true);
			} catch(Exception e) {
				if (!useHttp) {
				    useHttp = true;
				    protocol = "http://" + addr + '/' + cmd;
					streamConnection = (StreamConnection) Connector.open(protocol, Connector.READ_WRITE, true);
				}
				else
					throw e;
				
			}
			stage = 4;
			errorHandler.setProgress(0xffff99);
			stage = 5;
			// HttpConnection takes headers through its API, while the socket path writes the
			// hand-built block first; both then write the body at stage 12.
			if (useHttp) {
				HttpConnection hc = (HttpConnection) streamConnection;
				stage = 10;
				setHeaders(hc, content, sign, isMapDownloading);
				stage = 11;
				out = hc.openOutputStream();
			} else {
				stage = 10;
				out = streamConnection.openOutputStream();
				stage = 11;
				writeBody(out, buildRequest(cmd, content, sign, isMapDownloading));
			}
			stage = 12;
			if (content != null)
				writeBody(out, content);
			stage = 13;
			out.flush();
			stage = 14;
			
			errorHandler.setProgress(0x9999ff);
			stage = 15;
			String statusLine = null;
			int responseCode;
			int contentLength;
			Hashtable headers = new Hashtable();
			if (useHttp) {
				HttpConnection hc = (HttpConnection) streamConnection;
				stage = 20;
				responseCode = hc.getResponseCode();
				statusLine = responseCode + " " + hc.getResponseMessage();
				stage = 21;
				// HttpConnection.getLength returns -1 when the length is unknown, which the check
				// below rejects.
				contentLength = (int) hc.getLength();
				readHeaders(hc, headers);
				in = streamConnection.openInputStream();
			} else {
				in = streamConnection.openInputStream();
				stage = 20;
				statusLine = readLine(in);
				responseCode = parseStatusCode(statusLine);
				stage = 21;
				contentLength = readHeaderLines(in, headers);
			}
			// Codes of 400 and up fail before the body is read; other non-200 codes are read and
			// thrown with the body text.
			if (responseCode >= 400) {
				throw new IOException("HTTP error: " + responseCode);
			}
			
			// Checked before the 200 test, so a reply without a positive length fails here
			// whatever its code.
			if (contentLength <= 0)
				throw new IOException("Bad length value: " + contentLength + ". Host: " + headers.get("Answer-host"));
			stage = 23;
			byte[] retval = readBody(in, contentLength);
			lastResponseTime = System.currentTimeMillis();
			
			stage = 30;
			if (responseCode != 200) {
				throw new IOException("Server error\n" + statusLine + '\n' + new String(retval));
			} else {
				errorHandler.setProgress(0x99ff99);
				settings.onConnectResult(true);
				// Turns debugEnabled on once per time connectedOk is set, then clears connectedOk.
				if (DeviceInfo.connectedOk) {
					DeviceInfo.debugEnabled = true;
					DeviceInfo.connectedOk = false;
				}
				return retval;
			}
		} catch (SecurityException e) {
			errorHandler.setProgress(0x999999);
			throw new ServerAccessException(' ' + Strings.getString(124) + "\nCan not access server" + '\n' + e.toString());
		} catch (Exception e) {
			errorHandler.setProgress(0xff9999);
			settings.onConnectResult(false);
			String err = "Stage " + stage + ", " + e.toString() + ", " + protocol + '.';
			if (stage < 20) {
				throw new InfoMessage(err);
			} else {
				throw new DetailedText(err);
			}
		} finally {
			StreamUtil.closeQuietly(out);
			StreamUtil.closeQuietly(in);
			StreamUtil.closeQuietly(streamConnection);
		}
	}

	
	/**
	 * Reads exactly contentLength bytes in chunks of at most 1024, looping over short reads; for
	 * 2500 it asks for 1024, 1024, then 452. End of stream earlier throws, and bytesReceived is
	 * increased only after a complete read.
	 */
	private byte[] readBody(InputStream in, int contentLength) throws IOException {
		int remaining = contentLength;
		byte[] buffer = new byte[Math.min(contentLength, 1024)];
		ByteArrayOutputStream body = new ByteArrayOutputStream(buffer.length);
		while (remaining > 0) {
			int len = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (len == -1)
				throw new IOException("truncated HTTP body");
			body.write(buffer, 0, len);
			remaining -= len;
		}
		byte[] result = body.toByteArray();
		bytesReceived += result.length;
		return result;
	}
	private void writeBody(OutputStream out, byte[] body) throws IOException {
		out.write(body);
		bytesSent += body.length;
	}

	/**
	 * With holdConnect, probes the held socket through getLocalAddress and closes it on
	 * IOException so it gets reopened; without holdConnect it makes sure none is held. A failed
	 * open leaves the field null without error.
	 */
	private void openConnection() {
		if (JtermitSettings.holdConnect) {
			if (socketConnection != null) {
				try {
					socketConnection.getLocalAddress();
				} catch (IOException e) {
					closeSocket();
				}
			}
			if (socketConnection == null) {
				openSocket();
			}
		} else {
			closeSocket();
		}
	}

	/**
	 * If the held socket still answers, a new one is opened before the old one is closed; if
	 * openSocket fails, the field ends null and the old socket is still closed. A failed probe
	 * changes nothing.
	 */
	public void fetchSocketAddress() {
		if (JtermitSettings.holdConnect && socketConnection != null) {
			try {
				socketConnection.getLocalAddress();
				SocketConnection old = socketConnection;
				openSocket();
				StreamUtil.closeQuietly(old);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Does nothing unless holdConnect is set; on any failure the field is left null.
	 */
	private void openSocket() {
		if (JtermitSettings.holdConnect) {
			String url = "socket://" + settings.getHost();
			try {
				socketConnection = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
				lastResponseTime = System.currentTimeMillis();
			} catch (Exception e) {
				socketConnection = null;
			}
		}
	}

	public void closeSocket() {
		StreamUtil.closeQuietly(socketConnection);
		socketConnection = null;
	}

	public long getLastResponseTime() {
		return lastResponseTime;
	}

}
