/*
 * Runs network requests one at a time on a worker thread. enqueue appends a request unless an
 * equivalent one is already waiting, then wakes the worker. run takes requests in order and sends
 * each through process, which adds authentication when needed and updates the traffic counters.
 * When the queue stays empty through the wait, the worker resends one stored operation or asks for
 * payment statuses. stop and reset abort the current exchange through the transport and the shared
 * stop flag in BaseRequest.
 */
package unnamed;

import java.util.Vector;

public class RequestQueue extends ScriptUtils implements Runnable {
    private final NetworkRequest transport;
    private final Object lock = new Object();
    private final Vector queue = new Vector();
    private boolean running = true;
    private final PaymentController host;
    private PaymentStore sessionManager;
    private XmlNode authRequest;

    public RequestQueue(PaymentController host, NetworkRequest transport) {
        this.transport = transport;
        this.host = host;
    }

    public void start2() {
        new Thread(this).start();
    }

    /**
     * Notifies the lock so run sees running as false without waiting out the timeout.
     */
    public void stop() {
        transport.cancel();
        BaseRequest.stopAll();
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void run() {
        // Idle wait from setting s2037 in seconds, 5 by default. A value of 0 still waits 5
        // seconds but turns off the status query in retry.
        int timeout = ScriptUtils.getIntOr("s2037", 5) * 1000;
        sessionManager = PaymentStore.getInstance();
        while (running) {
            try {
                if (queue.size() == 0) {
                    synchronized (lock) {
                        try {
                            lock.wait(timeout == 0 ? 5000 : timeout);
                        } catch (Exception e) {
                        }
                    }
                    if (queue.size() == 0) {
                        retry(timeout != 0);
                        continue;
                    }
                }
                // The request stays at the head while it is sent, so enqueue still counts it as
                // pending; it is removed only after process returns.
                process((BaseRequest) queue.firstElement());
                queue.removeElementAt(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Aborts the exchange in progress but leaves the worker running.
     */
    public void reset() {
        transport.cancel();
        BaseRequest.stopAll();
    }

    public void wake() {
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Drops the request when one with the same method is queued. For payment requests the payment
     * id must also match, so different payments sent through the same method are all kept.
     */
    public void enqueue(BaseRequest request) {
        String method = request.getMethodName();
        synchronized (queue) {
        for (int i = queue.size() - 1; i >= 0; i--) {
            BaseRequest existing = (BaseRequest) queue.elementAt(i);
            if (method.equals(existing.getMethodName())) {
                if (!request.isPayment() || (request.isPayment() && existing.getPaymentId() == request.getPaymentId())) {
                    return;
                }
            }
        }
        queue.addElement(request);
        }
        wake();
    }

    public void clearAuth() {
        authRequest = null;
    }

    /**
     * When setting s2062 requires auth, an auth element is built once from the transport login and
     * last signature and kept until clearAuth. Without both values the request is not sent.
     * Counters are stored in kilobytes, so 5000 bytes gives 4.
     */
    private void process(BaseRequest request) {
        try {
            boolean needAuth = ScriptUtils.getBoolean("s2062");
            if (needAuth && authRequest == null && transport.login != null && transport.login.length() > 0 && transport.lastSignature != null && transport.lastSignature.length() > 0) {
                authRequest = new XmlNode("auth").putAttribute("login", transport.login).putAttribute("sign", transport.lastSignature).putAttribute("signAlg", "MD5");
            }
            if (!needAuth || (needAuth && authRequest != null)) {
                request.send(transport, needAuth ? authRequest : null, ScriptUtils.getBoolean("s2063"), ScriptUtils.getBoolean("s2065"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (request.logErrors) {
                host.showResultCode(-1, new StringBuffer().append("packet error: ").append(e.getMessage()).toString());
            }
        }
        ScriptUtils.setLong("*netIN", transport.getTotalReceived() >> 10);
        ScriptUtils.setLong("*netOUT", transport.getTotalSent() >> 10);
        ScriptUtils.setLong("netIN", transport.getReceivedBytes() >> 10);
        ScriptUtils.setLong("netOUT", transport.getSentBytes() >> 10);
    }

    /**
     * Runs only while online. Sends the next stored operation as type 8 if it is a payment, or
     * type 16 otherwise, and only when canCancel allows it. With slot 2066 off there is a single
     * attempt. With it on, a server error archives a payment, and a confirmed payment that fails
     * without a server error gets up to 3 attempts before it is unconfirmed and a message is
     * shown.
     */
    private void retry(boolean hasTimer) {
        if (!host.onlineFlag.isSet()) {
            return;
        }
        Operation item = sessionManager.nextItem();
        if (item != null) {
            BaseRequest request = TypedRequest.create((byte) (item instanceof Payment ? 8 : 16), item, false);
            if (SlotSetting.isSlotEnabled(2066) && (item instanceof Payment) && ((Payment) item).isConfirmed()) {
                request.logErrors = false;
            }
            int attempts = 3;
            while (attempts-- > 0) {
                if (item.canCancel()) {
                    process(request);
                }
                if (!SlotSetting.isSlotEnabled(2066)) {
                    return;
                }
                // A nonzero code means the server answered with an error, so the item is not
                // retried.
                if (request.resultCode != 0 || request.subResultCode != 0) {
                    if (item instanceof Payment) {
                        PaymentStore.getInstance().archiveItem(item);
                    }
                    return;
                }
                // Retries only a confirmed payment whose attempt failed without a server error;
                // anything else ends here.
                if (!request.failed || !(item instanceof Payment) || !((Payment) item).isConfirmed()) {
                    return;
                }
            }
            if ((item instanceof Payment) && ((Payment) item).isConfirmed()) {
                ((Payment) item).setConfirmed(false);
            }
            EventQueue.post((Object) "b;");
            host.showMessage("$s1075$");
            System.out.println("\u043e\u0448\u0438\u0431\u043e\u043a \u0443\u0436\u0435 \u043c\u043d\u043e\u0433\u043e, \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c \u0432 \u043e\u0447\u0435\u0440\u0435\u0434\u044c \u0438 \u0437\u0430\u0431\u0438\u0432\u0430\u0435\u043c, \u043f\u043e\u0442\u043e\u043c \u043f\u0440\u043e\u0432\u0435\u0434\u0435\u043c");
        } else if (hasTimer) {
            // With nothing stored and a nonzero wait, asks for the status of the listed items.
            process(TypedRequest.create((byte) 9, sessionManager.listItems(true), false));
        }
    }
}
