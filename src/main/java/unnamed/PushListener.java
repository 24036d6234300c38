/*
 * Runs a background thread that, once signalled, POSTs a fixed payload to url, optionally with
 * signature headers, and reads the response as a stream of {...} messages. Status messages go to
 * the PushCallback; an acknowledgement with a nonzero result drops the connection. After a normal
 * end of stream or such a drop the thread reconnects at once; after other failures it waits for
 * the next signal.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class PushListener implements Runnable {
    private String url;
    private byte[] payload;
    public final Object lock;
    private boolean running;
    private PushCallback listener;
    private Signer signer;
    private String login;
    private boolean pending;
    private HttpConnection connection;
    private InputStream input;

    /**
     * The thread starts before the constructor returns but stays idle until signal is called.
     */
    public PushListener(String url, byte[] payload, PushCallback listener, Signer signer, String login) {
        lock = new Object();
        pending = false;
        this.url = url;
        this.payload = payload;
        this.listener = listener;
        running = true;
        this.signer = signer;
        this.login = login;
        new Thread(this).start();
    }

    /**
     * A signal sent while a connection is active stays set, so the thread reconnects without
     * waiting once that connection ends.
     */
    public final void signal() {
        synchronized (lock) {
            pending = true;
            lock.notify();
        }
    }

    public final void run() {
        while (running) {
            if (!pending) {
                try {
                    synchronized (lock) {
                        while (!pending) {
                            lock.wait();
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Cleared before connecting, so only a later signal, a normal end of stream or a
            // rejected acknowledgement brings the thread back without waiting.
            pending = false;
            System.out.println("connect");

            try {
                connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                connection.setRequestMethod("POST");

                // With a signer, the payload's signature and the login travel as request headers.
                if (signer != null) {
                    String signature = signer.sign(payload);
                    connection.setRequestProperty("X-Digital-Sign", signature);
                    connection.setRequestProperty("X-Digital-Sign-Login", login);
                    connection.setRequestProperty("X-Digital-Sign-Alg", "MD5withRSA");
                }

                OutputStream os = connection.openOutputStream();

                System.out.println("checkpoint 1");
                os.write(payload);

                System.out.println("checkpoint 2");
                os.close();

                System.out.println("checkpoint 3");
                input = connection.openInputStream();

                // Bytes before '{' are dropped and a message runs from '{' to the first '}', so an
                // inner '}' ends it early; each byte is cast to a char.
                while (running) {
                    int b;
                    InputStream in = input;
                    StringBuffer line = new StringBuffer(64);
                    boolean started = false;
                    String msg = null;

                    // collect one {...} message from the stream
                    while (true) {
                        if ((b = in.read()) == -1) {
                            msg = null;
                            break;
                        }

                        if (b == 123) {
                            started = true;
                        }

                        if (started) {
                            line.append((char) b);
                        }

                        if (b == 125) {
                            msg = line.toString();
                            break;
                        }
                    }

                    // End of stream, even inside a message, ends the read loop.
                    if (msg == null) {
                        break;
                    }

                    handleMessage(msg);
                }

                // Reached only when the stream ended without an exception, so the outer loop
                // reconnects right away.
                pending = true;
            } catch (Exception ex) {
            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
            }

            input = null;

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
            }

            connection = null;

            System.out.println("disconnect");
        }
    }

    /**
     * Reads each field by finding its quoted key and taking the text up to the next ',' or '}'.
     * Example: {"type":1,"status":2,"result":0,"txn":77,"trm":5} passes status 2, result 0 and txn
     * 77 to onStatus. A non-numeric field throws NumberFormatException, ending the connection in
     * run without setting pending.
     */
    private void handleMessage(String msg) {
        int start;
        int end;
        int status;
        int result;
        long txn;
        int trm;
        System.out.println(msg);

        if (msg.indexOf("\"type\":1") >= 0) {
            start = msg.indexOf("status\":") + 8;

            if ((end = msg.indexOf(",", start)) == -1) {
                end = msg.indexOf("}", start);
            }

            status = Integer.parseInt(msg.substring(start, end));
            start = msg.indexOf("result\":") + 8;

            if ((end = msg.indexOf(",", start)) == -1) {
                end = msg.indexOf("}", start);
            }

            result = Integer.parseInt(msg.substring(start, end));
            start = msg.indexOf("txn\":") + 5;

            if ((end = msg.indexOf(",", start)) == -1) {
                end = msg.indexOf("}", start);
            }

            txn = Long.parseLong(msg.substring(start, end));
            start = msg.indexOf("trm\":") + 5;

            if ((end = msg.indexOf(",", start)) == -1) {
                end = msg.indexOf("}", start);
            }

            trm = Integer.parseInt(msg.substring(start, end));
            this.listener.onStatus(status, result, txn);
        } else if (msg.indexOf("\"type\":0") >= 0) {
            start = msg.indexOf("result\":") + 8;

            if ((end = msg.indexOf(",", start)) == -1) {
                end = msg.indexOf("}", start);
            }

            result = Integer.parseInt(msg.substring(start, end));
            // Every type 0 message advances the push counter, whatever its result.
            this.listener.nextPushId();

            if (result != 0) {
                // Set before the throw so run, whose cleanup then finds both fields null,
                // reconnects at once; the 5 second sleep spaces out those reconnects.
                this.pending = true;

                try {
                    input.close();
                } catch (Exception ex) {
                }

                input = null;

                try {
                    connection.close();
                } catch (Exception ex) {
                }

                connection = null;

                try {
                    Thread.sleep(5000L);
                } catch (Exception ex) {
                }

                throw new RuntimeException();
            }
        }
    }
}
