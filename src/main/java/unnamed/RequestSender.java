package unnamed;

import java.util.Vector;

/**
 * Sends queued requests to the server on its own thread. While the queue is
 * empty it resends stored payments and asks for the status of pending ones.
 */

public final class RequestSender extends VarStore implements Runnable {
    /** Connection to server. */
    private final Connection2 connection;

    /** Packet queue. */
    private final Vector queue = new Vector();

    /** Auth element sent with requests, built once and reset by {@link #clearCredentials()}. */
    private RequestBuilder authCredentials;

    /** Cleared by {@link #shutdown()} to end the sending loop. */
    private boolean running;

    public RequestSender(final Connection2 connection) {
        this.running = true;
        this.connection = connection;
    }

    /**
     * Starts the sending thread.
     */
    public final void start2() {
        new Thread(this).start();
    }

    public final void shutdown() {
        connection.wakeWaiters();
        SyncTask.requestStop();
        running = false;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Loop waiting for request objects to appear in the queue and sending
     * them. While the queue stays empty, stored payments are resent.
     */
    public final void run() {
        int limit = VarStore.getIntOr("s2037", 5) * 1000;
        queueLoop:
        while (running) {
            try {
                if (queue.size() == 0) {
                    synchronized (this) {
                        try { wait(limit == 0 ? 5000 : limit); } catch (Exception e) {}
                    }
                    if (queue.size() == 0) {
                        boolean periodic = limit != 0;
                        if (VarStore.getBoolean("*socketonline")) {
                            PaymentLog paymentLog = PaymentLog.getInstance();
                            Transaction outcoming = paymentLog.rotate();
                            if (outcoming != null) {
                                byte kind = (byte) (outcoming instanceof Payment
                                        ? ServerRequest.TYPE_ADD_OFFLINE_PAYMENT
                                        : ServerRequest.TYPE_TRANSFER_FUNDS);
                                ServerRequest request = ServerRequest.create(kind, outcoming, false);
                                Payment p;
                                if (VarStore.getBoolean("s2066") && outcoming instanceof Payment
                                        && (p = (Payment) outcoming).processing) {
                                    request.logErrors = false;
                                }
                                int attempts = 3;
                                while (attempts-- > 0) {
                                    if (outcoming.confirm()) {
                                        sendPacket(request);
                                    }
                                    if (!VarStore.getBoolean("s2066")) {
                                        continue queueLoop;
                                    }
                                    if (request.resultCode == 0 && request.secondaryResultCode == 0) {
                                        if (request.failed && outcoming instanceof Payment
                                                && (p = (Payment) outcoming).processing) {
                                            continue;
                                        }
                                        continue queueLoop;
                                    }
                                    if (outcoming instanceof Payment) {
                                        PaymentLog.getInstance().archive(outcoming);
                                    }
                                    continue queueLoop;
                                }
                                if ((outcoming instanceof Payment) && (p = (Payment) outcoming).processing) {
                                    p.processing = false;
                                }
                                TaskQueue.dispatch("b;");
                                MainScreen.showMessage("$s1075$");
                                System.out.println("ошибок уже много, отправляем в очередь и забиваем, потом проведем");
                                continue;
                            }
                            if (periodic) {
                                sendPacket(ServerRequest.create(ServerRequest.TYPE_GET_PAYMENT_STATUS, paymentLog.getDone(true), false));
                            }
                        }
                        continue;
                    }
                }
                SyncTask packet = (SyncTask) queue.firstElement();
                sendPacket(packet);
                queue.removeElementAt(0);
            } catch (Throwable t) {
                continue;
            }
        }
    }

    /**
     * Like {@link #shutdown()}, but keeps the sending loop running.
     */
    public final void closeConnection() {
        connection.wakeWaiters();
        SyncTask.requestStop();
    }

    /**
     * Wake up queue watching thread (thread of {@link #run()} method).
     */
    public final synchronized void wakeUp() {
        notify();
    }

    /**
     * Add a request to the queue and wake up the sending thread.
     */
    public final void enqueue(final SyncTask request) {
        // Skip the request if one for the same method (and, for payment
        // requests, the same payment) is already queued
        String keyValue = request.getKeyValue();
        synchronized (queue) {
        for (int i = queue.size() - 1; i >= 0; i--) {
            SyncTask previous = (SyncTask) queue.elementAt(i);
            if (!keyValue.equals(previous.getKeyValue())) {
                continue;
            }
            if (request.isRetryable()) {
                boolean repeats = previous.getTimeout()==request.getTimeout();
                if (repeats) return;
            } else return;
        }
        queue.addElement(request);
        }
        wakeUp();
    }

    /**
     * When provider credentials are relogged, this routine must be
     * called.
     */
    public final void clearCredentials() {
        authCredentials = null;
    }

    /**
     * Sends one request, reporting errors if the request asks for it, and
     * stores the traffic counters.
     */
    private void sendPacket(final SyncTask request) {
        try {
            boolean auth = VarStore.getBoolean("s2062");
            if (auth && authCredentials == null
                    && connection.signLogin!=null
                    && connection.signLogin.length() > 0
                    && connection.signature!=null
                    && connection.signature.length() > 0) {
                authCredentials = new RequestBuilder("auth")
                .put("login", connection.signLogin)
                .put("sign", connection.signature).put("signAlg", "MD5");
            }
            if (auth && authCredentials != null
            || !auth) request.sendRequest(connection, auth ? authCredentials : null,
                    VarStore.getBoolean("s2063"),
                    VarStore.getBoolean("s2065"));

        } catch (Throwable t) {
            if (request.logErrors) {
                MainScreen.instance
                .reportError(-1, "packet error: " + t.getMessage());
            }
        }
        VarStore.setLong("*netIN", connection.getStartTime()>>10);
        VarStore.setLong("*netOUT", connection.getEndTime()>>10);
        VarStore.setLong("netIN", connection.getEngineStart()>>10);
        VarStore.setLong("netOUT", connection.getEngineEnd()>>10);
    }
}
