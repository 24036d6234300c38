/*
 * Performs POST requests, signed when signing is on, across a rotating list of hosts, either
 * inline or on a WaitableThread bounded by a 30-second wait. request prepares the headers and
 * body, then calls run directly or through the thread. run connects, sends and keeps the response;
 * on failure it moves to the next host, so a retry goes elsewhere. Byte counts survive host
 * switches and can be offset by base totals. Failures are thrown as undeclared exceptions with the
 * messages "1058" or "1056" and set BalanceBar's color index.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class NetworkRequest implements Runnable {

    private NetworkConnection 	connection;
    private boolean 			skipSigning;
    private String[]			hosts;
    private int 				hostIndex;
    private Hashtable 			headers = new Hashtable();
    private long 				receivedBase;
    private long 				sentBase;
    public Pacer 				signer;
    public String 				lastSignature;
    public String 				login;
    private boolean 			succeeded;
    private WaitableThread 		timeoutThread;
    private byte[] 				requestBody;
    private InputStream 		response = null;
    private boolean 			socketEnabled;
    private boolean 			useSocket;
    private SocketConnection 	socket;
    private static final int 	REQUEST_TIMEOUT_MS = 30*1000;

    public NetworkRequest(String[] hosts, boolean skipSigning, boolean useSocket)
    {
        this.hosts = hosts;
        hostIndex = 0;
        // The first host is used until a failed run calls advanceHost.
        connection = new NetworkConnection(hosts[hostIndex], useSocket);
        this.useSocket = useSocket;
        this.skipSigning = skipSigning;
    }

    private void advanceHost()
    {
        // Wraps to 0 after the last host, so with three hosts the index goes 0, 1, 2, 0. With a
        // single host the same connection is kept.
        if ( hostIndex == hosts.length - 1 ) {
            hostIndex = 0;
        } else {
            hostIndex += 1;
        }
        // with more than one host the next request goes to the new one; the byte counts carry over
        if ( hosts.length > 1 ) {
            NetworkConnection next = new NetworkConnection(hosts[hostIndex], useSocket);
            next.bytesSent = connection.bytesSent;
            next.bytesReceived = connection.bytesReceived;
            connection = next;
        }
    }

    private void putHeader(String key, String value)
    {
        if ( key == null || value == null ) return;

        headers.put(key, value);
    }

    public void setCredentials(String login, String alg, String sign)
    {
        this.login = login;
        lastSignature = sign;
        // With skipSigning the credentials are still stored, but no signature headers are sent.
        if ( !skipSigning ) {
            putHeader("X-Digital-Sign-Login", login);
            putHeader("X-Digital-Sign-Alg", alg);
            putHeader("X-Digital-Sign", sign);
        }
    }

    private void updateSignHeader()
    {
        try {
            // Only MD5withRSA gets a fresh signature over the current body. Any other algorithm,
            // or a signing failure, reuses the signature passed to setCredentials.
            if ( "MD5withRSA".equals(headers.get("X-Digital-Sign-Alg")) ) {
                putHeader("X-Digital-Sign", signer.sign(requestBody));
            } else {
                putHeader("X-Digital-Sign", lastSignature);
            }
        } catch (Exception e) {
            putHeader("X-Digital-Sign", lastSignature);
        }
    }

    public boolean isSucceeded()
    {
        return succeeded;
    }

    public void cancel()
    {
        if ( timeoutThread != null ) {
            // Wakes the waiting caller early. startWithTimeout then reports no timeout, so request
            // throws "1056" unless run has already produced a response.
            timeoutThread.wakeUp();
        }
    }

    public void setBaseCounts(long totalReceived, long totalSent) {
        this.receivedBase = totalReceived;
        this.sentBase = totalSent;
    }

    public long getTotalReceived() {
        // The base total plus what the current connection has counted.
        return receivedBase + connection.getBytesReceived();
    }

    public long getTotalSent() {
        return sentBase + connection.getBytesSent();
    }

    public long getReceivedBytes() {
        return connection.getBytesReceived();
    }

    public long getSentBytes() {
        return connection.getBytesSent();
    }

    public InputStream request(byte[] body, boolean gzip, boolean runOnWaitable)
    {
        // Releases any caller still waiting on the previous request's thread.
        if ( timeoutThread != null ) {
            timeoutThread.wakeUp();
            timeoutThread = null;
        }
        if ( gzip ) {
            putHeader("Accept-Encoding", "gzip");
        } else {
            // Removing the header when gzip is off keeps an earlier request's setting out of this
            // one.
            headers.remove("Accept-Encoding");
        }

        this.requestBody = body;
        if ( !skipSigning ) {
            updateSignHeader();
        }
        boolean timedout = false;
        this.succeeded = false;
        // On a waitable thread the caller waits at most REQUEST_TIMEOUT_MS. After a timeout this
        // method throws while run may keep going in the background.
        if ( runOnWaitable ) {
            timeoutThread = new WaitableThread(this);
            timedout = timeoutThread.startWithTimeout(REQUEST_TIMEOUT_MS);
            timeoutThread = null;
        } else {
            run();
        }
        if ( timedout ) {
            BalanceBar.setColorIndex(2);
            // sneakyThrow never returns; the throw keyword is there only to satisfy the compiler's
            // flow analysis.
            throw sneakyThrow(new Exception("1058"));
        }
        if ( response == null ) {
            BalanceBar.setColorIndex(2);
            throw sneakyThrow(new Exception("1056"));
        }
        BalanceBar.setColorIndex(0);
        if ( gzip ) {
            // The response is wrapped only after a successful exchange.
            response = new DeflateInputStream(response);
            System.out.println("compressed");
        }
        return response;
    }

    public void run()
    {
        // Cleared first so that a failed run leaves null for request to detect.
        response = null;
        ensureSocket();
        try {
            if ( connection.connect() == 0 ) {
                if (connection.send(headers, requestBody) == 0) {
                    response = connection.getResponseStream();
                    succeeded = true;
                    return;
                }
            }
        } catch ( Exception e ) {
            BalanceBar.setColorIndex(2);
            response = null;
        }
        // Reached on any failure, so the next attempt goes to the next host.
        advanceHost();
    }

    public void setSocketEnabled( boolean socketsSupported )
    {
        this.socketEnabled = socketsSupported;
    }

    private void ensureSocket()
    {
        try {
            if ( !socketEnabled )
                throw new Exception();

            try {
                // Probes the socket; a null or closed socket throws here, which opens a new socket
                // to the current host.
                socket.getLocalAddress();
            } catch (Exception e2) {
                final String host = hosts[hostIndex].substring(
                        0, hosts[hostIndex].indexOf('/') );
                final SocketConnection newConn = (SocketConnection) Connector.open(
                        "socket://" + host, Connector.READ_WRITE, true );
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception e3) {}
                socket = newConn;
            }
        } catch (Exception e) {
            // When sockets are disabled or opening one fails, any existing socket is closed and
            // dropped.
            try {
                socket.close();
            } catch ( Exception e2 ) {
            }
            socket = null;
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At a call site with no throws clause, T is inferred as RuntimeException, so the
        // unchecked cast lets the original exception pass through unchanged.
        throw (T) thrown;
    }
}
