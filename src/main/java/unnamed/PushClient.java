/*
 * Keeps a signed HTTP POST open on its own thread and turns the brace-delimited messages streamed
 * back into StatusListener calls. The thread starts in the constructor and waits until signal sets
 * responseReady, then runs one request for each wake-up. When a stream ends, or a non-zero
 * acknowledgement aborts it, responseReady is set again and the loop reconnects at once. lock
 * guards the wait and notify between signal and run, and the connection fields are shared with
 * closeConnection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class PushClient implements Runnable {

    private String 				url;
    private byte[]				body;
    private HttpConnection 		httpConnection;
    private final Object 		lock		= new Object();
    private boolean 			running;
    private StatusListener 		listener;
    private Pacer 				signer;
    private String 				login;
    private InputStream 		responseStream;
    /**
     * Set by signal and by finished requests; run clears it before each request.
     */
    private boolean 			responseReady = false;

    public PushClient(String url, byte[] body, StatusListener listener, Pacer signer, String login) {
        this.url = url;
        this.body = body;
        this.listener = listener;
        running = true;
        this.signer = signer;
        this.login = login;
        new Thread(this).start();
    }

    public void signal()
    {
        try {
            // A short pause before waking the worker thread.
            Thread.sleep(100);
        } catch ( Exception e ) {
        }
        synchronized ( lock ) {
            responseReady = true;
            lock.notify();
        }
    }

    public void closeConnection()
    {
        try {
            responseStream.close();
        } catch ( Exception e ) {
        }
        responseStream = null;
        try {
            httpConnection.close();
        } catch ( Exception e ) {
        }
        httpConnection = null;
    }

    public void run()
    {
        while (running) {
            // A flag already set by a finished request skips the wait, so reconnection is
            // immediate.
            if ( !responseReady) {
                try {
                    synchronized ( lock ) {
                        while ( !responseReady ) {
                            lock.wait();
                        }
                    }
                } catch ( Exception e ) {
                }
            }
            // Cleared before the request, so a signal that arrives during it triggers one more
            // run.
            responseReady = false;
            sendRequest();
        }
    }

    private void sendRequest()
    {
        System.out.println("connect");
        {
            try {
                httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
                httpConnection.setRequestMethod(HttpConnection.POST);
                // Without a signer the request goes out unsigned. With one, the body is signed and
                // sent together with the login and the algorithm name MD5withRSA.
                if ( signer != null ) {
                    String sign = signer.sign(body);
                    httpConnection.setRequestProperty("X-Digital-Sign", sign);
                    httpConnection.setRequestProperty("X-Digital-Sign-Login", login);
                    httpConnection.setRequestProperty("X-Digital-Sign-Alg", "MD5withRSA");
                }
                OutputStream stream = ((OutputConnection) httpConnection).openOutputStream();
                System.out.println("checkpoint 1");
                stream.write(body);
                System.out.println("checkpoint 2");
                // Closing the output stream completes the body before the response is read.
                stream.close();
                System.out.println("checkpoint 3");
                responseStream = ((InputConnection)httpConnection).openInputStream();
                String msg;
                while ( running && (msg = readMessage(responseStream)) != null ) {
                    handleMessage(msg);
                }
                // Asks for the next connection right away. An exception skips this line, so after
                // a failure the loop waits for signal unless handleMessage already set the flag.
                responseReady = true;
            } catch ( Exception e ) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, including the RuntimeException thrown from handleMessage.
                closeConnection();
            }
        }
        System.out.println("disconnect");
    }

    private String readMessage(InputStream s) throws IOException
    {
        int b;
        StringBuffer sb = new StringBuffer(64);
        boolean beginMarkerReceived = false;
        // Bytes before the first '{' are dropped, and the message ends at the first '}', so nested
        // objects are cut short. A '}' that arrives before any '{' yields an empty message, and
        // null is returned only at the end of the stream.
        while ((b = s.read()) != -1) {
            if ( b == '{' ) {
                beginMarkerReceived = true;
            }
            if ( beginMarkerReceived ) {
                sb.append((char)b);
            }
            if ( b == '}' ) {
                return sb.toString();
            }
        }
        return null;
    }

    private void handleMessage(final String message)
    {
        System.out.println(message);
        // Each field is found by searching for name": and reading up to the next ',' or '}', so
        // values must be bare integers. {"type":1,"status":2,"result":0,"txn":77,"trm":4} gives
        // status 2, result 0, txn 77 and trm 4. Text that is not an integer makes parsing throw,
        // which ends this request.
        if ( message.indexOf("\"type\":1") > -1 ) {
            int startPos = message.indexOf("status\":") + 8;
            int endPos = message.indexOf(",", startPos);
            if ( endPos == -1 ) {
                endPos = message.indexOf("}", startPos);
            }
            final int status = Integer.parseInt(message.substring(startPos, endPos));
            startPos = message.indexOf("result\":") + 8;
            endPos = message.indexOf(",", startPos);
            if ( endPos == -1 ) {
                endPos = message.indexOf("}", startPos);
            }
            final int result = Integer.parseInt(message.substring(startPos, endPos));
            startPos = message.indexOf("txn\":") + 5;
            endPos = message.indexOf(",", startPos);
            if ( endPos == -1 ) {
                endPos = message.indexOf("}", startPos);
            }
            final long txnId = Long.parseLong(message.substring(startPos, endPos));

            startPos = message.indexOf("trm\":") + 5;
            endPos = message.indexOf(",", startPos);
            if ( endPos == -1 ) {
                endPos = message.indexOf("}", startPos);
            }
            final int trm = Integer.parseInt(message.substring(startPos, endPos));

            listener.onStatusUpdate(status, result, txnId, trm);
        } else
        if ( message.indexOf("\"type\":0") > -1 ) {
            int startPos = message.indexOf("result\":") + 8;
            int endPos = message.indexOf(",", startPos);
            if ( endPos == -1 ) {
                endPos = message.indexOf("}", startPos);
            }
            final int sequence = Integer.parseInt(message.substring(startPos, endPos));
            // Every acknowledgement is reported, including a non-zero one that is handled below.
            listener.onAck(sequence);
            if ( sequence != 0 ) {
                // non-zero result: drop the connection and abort this request
                responseReady = true;
                closeConnection();
                try {
                    // Waits five seconds after closing. The RuntimeException is caught in
                    // sendRequest, and the flag set above makes run reconnect right after that.
                    Thread.sleep(5000);
                } catch ( Exception e ) {
                }
                throw new RuntimeException();
            }
        }
    }
}
