package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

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

            pending = false;
            PushListener self = this;
            System.out.println("connect");

            try {
                self.connection = (HttpConnection) Connector.open(self.url, 3, true);
                self.connection.setRequestMethod("POST");

                if (self.signer != null) {
                    String signature = self.signer.sign(self.payload);
                    self.connection.setRequestProperty("X-Digital-Sign", signature);
                    self.connection.setRequestProperty("X-Digital-Sign-Login", self.login);
                    self.connection.setRequestProperty("X-Digital-Sign-Alg", "MD5withRSA");
                }

                OutputStream os = ((OutputConnection) self.connection).openOutputStream();

                System.out.println("checkpoint 1");
                os.write(self.payload);

                System.out.println("checkpoint 2");
                os.close();

                System.out.println("checkpoint 3");
                self.input = ((InputConnection) self.connection).openInputStream();

                while (self.running) {
                    int b;
                    InputStream in = self.input;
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

                    if (msg == null) {
                        break;
                    }

                    self.handleMessage(msg);
                }

                self.pending = true;
            } catch (Exception ex) {
            }

            try {
                if (self.input != null) {
                    self.input.close();
                }
            } catch (Exception ex) {
            }

            self.input = null;

            try {
                if (self.connection != null) {
                    ((Connection) self.connection).close();
                }
            } catch (Exception ex) {
            }

            self.connection = null;

            System.out.println("disconnect");
        }
    }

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
            this.listener.nextPushId();

            if (result != 0) {
                this.pending = true;
                PushListener self = this;

                try {
                    self.input.close();
                } catch (Exception ex) {
                }

                self.input = null;

                try {
                    ((Connection) self.connection).close();
                } catch (Exception ex) {
                }

                self.connection = null;

                try {
                    Thread.sleep(5000L);
                } catch (Exception ex) {
                }

                throw new RuntimeException();
            }
        }
    }
}
