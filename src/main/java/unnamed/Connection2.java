/*
 * Sends one request to a server through a NetworkChannel and returns the response stream, either
 * on the caller's thread or on a worker thread with a 30-second limit. A caller normally sets
 * credentials with setSigning first and then calls open. open refreshes the headers, chooses a
 * signature and either calls run directly or starts a thread on this object and waits on its
 * monitor. run keeps or drops an optional raw socket, performs open, send and receive on the
 * channel, stores the stream and notifies waiters. Headers, body and result live in fields shared
 * by open and run, so each call overwrites the previous request's state.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 The class that covers a conversation with the server, sending requests
 and receiving responses.
*/
public final class Connection2
    implements Runnable
{

    /**
     * Cleared by open before each request and set by run only after the channel returned a
     * response stream.
     */
    public boolean responseReady;
    /**
     * Set by open before starting a worker thread and cleared by run when the request ends.
     */
    private boolean running;
    /**
     * Read by run on every request: false makes it close and drop the raw socket, true makes it
     * keep one open to the current host.
     */
    private boolean enabled;
    /**
     * Left null by run when the channel throws, which open reports as a failure; on success it
     * holds the stream returned by the channel.
     */
    private InputStream responseStream = null;
    /**
     * Base values added to the channel's byte counters by getStartTime and getEndTime; both stay 0
     * until setTimes is called.
     */
    private long startTime, timeOffset;

    // for request signing
    public Signer signer;
    /**
     * Fallback value for the X-Digital-Sign header, used when the algorithm is not MD5withRSA or
     * when signing the body fails.
     */
    public String signature;
    public String signLogin;
    /**
     * Fixed at construction; when true, no X-Digital-Sign headers are ever added by this class.
     */
    private boolean skipSigning;
    private byte[] requestBody;
    /**
     * Header map reused across requests: entries persist and are only replaced, because putHeader
     * never removes a key.
     */
    private Hashtable headers = new Hashtable();
    
    /**
     * Built from the current address; run builds the next host's channel after a failed request.
     */
    private NetworkChannel engine;
    /**
     * Handed to each channel that is built.
     */
    private boolean useSocket;
    private SocketConnection socket;
    /**
     * Each entry must contain a '/', because run keeps only the text before it as the socket host.
     */
    private String hosts[];
    /**
     * Index of the host for the channel and the raw socket; run advances it cyclically after each
     * failed request.
     */
    private int hostIndex;

    /**
     Creates a connection to the server.
     @param addr server addresses, tried in turn
     @param noSign whether requests are sent without signature headers
     @param onSocket passed on to the underlying network channel
    */
    public Connection2(String addr[], boolean noSign, boolean onSocket) {
        hosts = addr;
        // hosts[0] must exist; an empty array makes this line throw.
        engine = new NetworkChannel(hosts[0], onSocket);
        useSocket = onSocket;
        skipSigning = noSign;
    }

    
    private void putHeader(String name, String value) {
        // A null value leaves any earlier header of that name in place rather than clearing it.
        if (value == null) {
            return;
        }
        headers.put(name, value);
    }

    
    /**
     Sets credentials for digital signature.
     @param login login name
     @param method signature algorithm identifier
     @param sign cryptographic signature
    */
    public final void setSigning(String login, String method, String sign)
    {
        signLogin = login;
        signature = sign;
        // Login and signature fields are always stored, even when headers are skipped, so callers
        // can still read them.
        if (!skipSigning) {
            putHeader("X-Digital-Sign-Login", login);
            putHeader("X-Digital-Sign-Alg", method);
            putHeader("X-Digital-Sign", sign);
        }
    }

    
    /**
     Wakes up waiting threads. Used to unblock waiting code and make it
     reexamine its condition.
    */
    public final void wakeWaiters()
    {
        synchronized (this) {
            notifyAll();
        }
    }
    
    
    /**
     Sets the base values that are added to the channel's counters.
     @param start base value for {@link #getStartTime}
     @param end base value for {@link #getEndTime}
    */
    public final void setTimes(long start, long end)
    {
        // Only stores the bases; the channel counters keep running independently and are added at
        // read time.
        startTime = start;
        timeOffset = end;
    }
    
    
    /**
     Gets the start base value plus the channel's received counter.
     @return sum of both values
    */
    public final long getStartTime()
    {
        // Despite the name, the result is the start base plus bytes received so far, e.g. base
        // 1000 plus 250 received gives 1250.
        return startTime + engine.bytesReceived;
    }

    
    /**
     Gets the end base value plus the channel's written counter.
     @return sum of both values
    */
    public final long getEndTime()
    {
        return timeOffset + engine.bytesWritten;
    }
    
    
    /**
     Gets the channel's received counter.
     @return number of bytes
    */
    public final long getEngineStart()
    {
        return engine.bytesReceived;
    }
    
    
    /**
     Gets the channel's written counter.
     @return number of bytes
    */
    public final long getEngineEnd()
    {
        return engine.bytesWritten;
    }
    
    
    /**
     Sends a request to the server and returns the stream of its response.
     When asked to wait, the request runs on a separate thread and is given
     30 seconds to complete; otherwise it runs in the current thread.
     @param requestBody request data to send
     @param tls not used
     @param wait whether to run the request on a separate thread with a timeout
     @return input stream with the server response
    */
    public final InputStream open(byte requestBody[], boolean tls, boolean wait) 
    {
        try {
            // Wakes any thread still waiting on this monitor from an earlier call before a new
            // request starts.
            synchronized(this) {
                notifyAll();
            }
            // Set on every call because headers are kept in one shared table.
            putHeader("Accept-Encoding", "gzip");
            this.requestBody = requestBody;
            // With MD5withRSA the body is signed on each request; any other algorithm sends the
            // fixed signature from setSigning.
            if (!skipSigning) try {
                if ("MD5withRSA".equals(headers.get("X-Digital-Sign-Alg"))) {
                    putHeader("X-Digital-Sign", signer.sign(this.requestBody));
                } else {
                    putHeader("X-Digital-Sign", signature);
                }
            } catch (Exception e) {
                // Any exception from signing, including a missing signer, falls back to the fixed
                // signature.
                putHeader("X-Digital-Sign", signature);
            }
            boolean b = false;
            // Cleared before run starts so only this request's success can set it again.
            responseReady = false;
            responseStream = null;
            if (wait)
            {
                // Deadline in wall-clock time; waking early through notifyAll leaves the current
                // time before it.
                long t = System.currentTimeMillis() + 30000;
                synchronized(this)
                {   try {
                    running = true;
                    new Thread(this).start();
                    // The worker is started while this thread holds the monitor, so the worker's
                    // notifyAll cannot run until wait releases the lock.
                    wait(30000);
                    } catch(Exception exc) { }
                    // A worker still running at the deadline means the request timed out; waking
                    // earlier (a cancel) leaves it reported as no response.
                    b = running && System.currentTimeMillis() >= t;
                }
            }
            else run();
            // Both failure paths set status colour 2 and throw; success sets colour 0.
            if (b) {
            	BalanceBar.setColorIndex(2);
            	throw new Exception("1058");
            }
            // Reached when run finished without a stream, or when the waiter was woken before the
            // worker stored one.
            if (responseStream == null) {
            	BalanceBar.setColorIndex(2);
            	throw new Exception("1056");
            }
            BalanceBar.setColorIndex(0);
            return responseStream;
        } catch (Throwable t) {
            // sneakyThrow always throws, so this throw is never reached; it only lets the compiler
            // accept the method without a return.
            throw sneakyThrow(t);
        }
    }

    
    /**
     Performs the request prepared by {@link #open open}. On failure the
     next host of the list is used for the following request.
    */
    public final void run()
    {
        try
        {
            try
            {   // Keep a live socket to the current host, or drop it when disabled
                // The thrown exception jumps to the handler below, which closes and clears the
                // socket.
                if (!enabled) throw new Exception();
                try {
                    // Probes the existing socket; a null or closed socket throws, which triggers
                    // reopening to the current host.
                    socket.getLocalAddress();
                } catch (Exception e) {
                    // Keeps only the part before the first '/', e.g. "host:80/path" gives
                    // "host:80"; an entry without '/' throws and the socket is dropped.
                    String host = hosts[hostIndex].
                        substring(0, hosts[hostIndex].indexOf('/'));
                    // The new socket is opened before the old one is closed, so the field never
                    // points at a closed socket while a replacement exists.
                    SocketConnection nc = (SocketConnection)Connector.open
                        ("socket://" + host, Connector.READ_WRITE, true);
                    // Failure to close the previous socket is ignored; the new one replaces it
                    // either way.
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception closing_exc) {}
                    socket = nc;
                }
            }
            catch (Exception exc)
            {
               	// Also runs when socket is already null; the resulting exception is ignored.
               	try { socket.close(); } catch (Exception closing_exc) {}
               	socket = null;
            }
            try {
                // A return value of 0 from open and from send is treated as success; any other
                // value falls through to host rotation.
                if (0 == engine.open()) {
                    if (0 == engine.send(headers, requestBody)) {
                        responseStream = engine.receive();
                        // Set before notifying so the woken caller in open sees the result.
                        responseReady = true;
                        synchronized(this)
                        {
                            running = false;
                            notifyAll();
                        }
                        // Success returns early and skips rotation, so the same host is used for
                        // the next request.
                        return;
                    }
                }
            } catch (Exception e) {
            	BalanceBar.setColorIndex(2);
                responseStream = null;
            }
            // Cyclic rotation, e.g. with three hosts the index goes 0, 1, 2, 0. With more than one
            // host the next request goes to the new one; the byte counters carry over.
            if (hostIndex == hosts.length  - 1)
                hostIndex = 0;
            else hostIndex++;
            if (hosts.length > 1) {
                NetworkChannel next = new NetworkChannel(hosts[hostIndex], useSocket);
                next.bytesReceived = engine.bytesReceived;
                next.bytesWritten = engine.bytesWritten;
                engine = next;
            }
        }
        catch (Throwable t) { }
        // Reached on every failure, waking open so it can report the missing stream instead of
        // waiting for the timeout.
        synchronized(this)
        {   running = false; notifyAll(); }
    }

    
    /**
     Switches keeping of a raw socket connection to the current host.
     @param on should the socket be kept
    */
    public final void setEnabled(boolean on)
    {
    	enabled = on;
    }


    /**
     Rethrows any exception without declaring it.
    */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so any Throwable, checked or not, leaves the method
        // unchanged.
        throw (T) thrown;
    }
}
