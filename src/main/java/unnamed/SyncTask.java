/*
 * Exchanges one XML request and reply with a server, retrying every ten seconds until the exchange
 * completes or a stop is requested. sendRequest builds the request from the static client
 * settings, the caller's subtree and the subclass's key name and value. processResponse checks two
 * result codes and passes each matching row to parseResponse. With a positive batch size the same
 * loop polls an asynchronous job and pages through its records, keeping the job id, start index
 * and record count in fields between rounds.
 */
package unnamed;

import java.io.InputStream;

public abstract class SyncTask {
	public int resultCode, secondaryResultCode;
	public boolean logErrors = true;
	public static int terminalId;
	/**
	 * Shared by every task: requestStop ends any running loop, and each sendRequest call clears it
	 * on entry.
	 */
	private static boolean stopped = false;
	protected boolean failed = false;
	private int requestId = 0, startIndex = 1, recordCount = 0;
	public static MainScreen logger = null;
	public static String softwareVersion = "TMT v0.0", serialNumber = null, timezoneOffset = "";

	protected abstract void parseResponse(ResponseNode response);

	protected abstract void onResponse();

	protected abstract String getKeyName();

	protected abstract String getKeyValue();

	static void requestStop() {
		stopped = true;
	}

	/**
	 * Lowers one Cyrillic capital before encoding; an encoding failure yields an empty body rather
	 * than an exception.
	 */
	private static byte[] encodeUtf8(String text) {
		try {
			return text.replace('И', 'и').getBytes("utf-8");
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public boolean isRetryable() {
		return false;
	}

	public long getTimeout() {
		return 0;
	}

	/**
	 * Returns after a completed reply or any exception; only a false result from processResponse
	 * leads to the sleep and another round.
	 */
	public final void sendRequest(Connection2 connection, RequestBuilder request, boolean includeSerial, boolean verify) {
		stopped = false;
		while (!stopped) {
			InputStream inputStream = null;
			try {
				failed = false;
				try {
					RequestBuilder requestXml = new RequestBuilder("request");
					// softwareVersion must be at least eight characters, or substring throws and
					// the catch below logs and returns.
					RequestBuilder client = requestXml.child("client").intAttribute("terminal", terminalId)
							.attribute("software", softwareVersion.substring(0, 8))
							.attribute("timezone", new StringBuffer("GMT").append(timezoneOffset).toString());
					if (includeSerial) {
						client.attribute("serial", serialNumber);
					}
					if (request != null) {
						requestXml.open(request);
					}
					// A subclass override returning false aborts before anything is sent; the base
					// version always returns true.
					if (!appendPagingParams(requestXml.child(getKeyName()).child(getKeyValue()))) {
						return;
					}
					String requestString = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
							.append(requestXml.toString()).toString();
					MainScreen.resetTicker();
					inputStream = connection.open(encodeUtf8(requestString), true, verify);
					MainScreen.advanceTicker();
					ResponseNode responseNode = new ResponseNode(inputStream, "UTF-8");
					MainScreen.advanceTicker();
					if (stopped) {
						try {
							inputStream.close();
						} catch (Exception e) {
						}
						return;
					}
					if (processResponse(responseNode)) {
						if (!failed) {
							onResponse();
						}
						try {
							inputStream.close();
						} catch (Exception e) {
						}
						return;
					}
				} catch (Throwable th) {
					failed = true;
					int code = -1;
					try {
						// A numeric exception message becomes the logged code, otherwise -1 is
						// reported.
						code = Integer.parseInt(th.getMessage());
					} catch (Exception e2) {
					}
					if (logErrors) {
						logger.reportError(code, th.toString());
					}
					try {
						inputStream.close();
					} catch (Exception e3) {
					}
					return;
				}
			} catch (Throwable th2) {
				// falls through to the retry below
			}
			// Reached when processResponse asks for another round, or when a Throwable escapes the
			// handler above.
			try {
				inputStream.close();
			} catch (Exception e4) {
			}
			try {
				Thread.sleep(10000);
			} catch (Exception interruptedException) {
			}
			MainScreen.advanceTicker();
		}
	}

	// returns false when the request has to be sent again
	private boolean processResponse(ResponseNode responseNode) {
		try {
			responseNode.enter("response");
			this.resultCode = responseNode.readInt("result");
			boolean resultOk = true;
			if (this.resultCode != 0) {
				if (logErrors) {
					logger.reportError(this.resultCode, "response result");
				}
				this.failed = true;
				resultOk = false;
			} else {
				responseNode.enter(getKeyName());
				responseNode.enter(getKeyValue());
				this.secondaryResultCode = responseNode.readInt("result");
				if (this.secondaryResultCode != 0) {
					if (logErrors) {
						logger.reportError(this.secondaryResultCode, new StringBuffer().append(getKeyValue()).append(" result").toString());
					}
					this.failed = true;
					resultOk = false;
				}
			}
			boolean proceed = true;
			// If processAsyncStatus marks the task failed, proceed stays true, so the loop ends
			// without calling onResponse.
			if (resultOk && (proceed = processAsyncStatus(responseNode)) && !this.failed) {
				// A row that fails to parse ends in the catch below, which marks the task failed.
				while (responseNode.advanceTo(getKeyValue())) {
					MainScreen.advanceTicker();
					parseResponse(responseNode);
				}
				// Example with batch 50, max 100 and count 120: start 1 checks 50 < 100 and moves
				// to 51, start 51 checks 99 < 100 and moves to 101, then 150 is not below 100 and
				// paging stops.
				if (getBatchSize() > 0 && this.startIndex + getBatchSize() - 1 < Math.min(this.recordCount, getMaxRecords())) {
					this.startIndex += getBatchSize();
					proceed = false;
				}
			}
			return proceed;
		} catch (Throwable th2) {
			this.failed = true;
			if (logErrors) {
				logger.reportError(-1, th2.toString());
			}
			return true;
		}
	}

	private boolean processAsyncStatus(ResponseNode responseNode) {
		boolean proceed = true;
		if (getBatchSize() > 0) {
			this.requestId = responseNode.readInt("quid");
			int status = responseNode.readInt("status");
			this.recordCount = responseNode.readInt("count");
			// Status 3 means ready; 0 to 2 returns false so the job is polled again after the
			// sleep, and above 3 is logged as a negative code.
			if (status > 3) {
				if (logErrors) {
					logger.reportError(-status, null);
				}
				this.failed = true;
			} else {
				proceed = status > 2;
			}
		}
		return proceed;
	}

	protected int getBatchSize() {
		return 0;
	}

	protected int getMaxRecords() {
		return 0;
	}

	protected void appendExtraParams(RequestBuilder requestBuilder) {
	}

	protected boolean appendPagingParams(RequestBuilder requestBuilder) {
		if (getBatchSize() > 0) {
			requestBuilder.attribute("mode", "async");
			// A zero job id means the first round, which sends the subclass's extra parameters;
			// later rounds send the page range, with end clamped to getMaxRecords, and the job id.
			if (this.requestId != 0) {
				int endIndex = (this.startIndex + getBatchSize()) - 1;
				if (endIndex > getMaxRecords()) {
					endIndex = getMaxRecords();
				}
				requestBuilder.intAttribute("start", this.startIndex).intAttribute("end", endIndex).intAttribute("quid", this.requestId);
			} else {
				appendExtraParams(requestBuilder);
			}
		}
		return true;
	}
}
