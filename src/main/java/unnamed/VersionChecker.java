/*
 * Fetches a descriptor over HTTP on its own thread, started by the constructor, and reports
 * through the controller's onUpdateCheck. The body is read in 512-byte chunks up to the declared
 * length, or to end of stream when none is given, and its MIDlet-Version value is compared with
 * the running app's own. The callback gets 0 when the remote version is higher, 1 when it is not
 * or no version is found, and 2 after a non-200 response or any failure.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.midlet.MIDlet;

import mob2.App;

public class VersionChecker implements Runnable {
    private PaymentController callback;
    String url;

    public VersionChecker(PaymentController callback, String url) {
        this.callback = callback;
        this.url = url;
        // The check starts as soon as the object exists, and the callback runs on this new thread.
        new Thread(this).start();
    }

    public void run() {
        HttpConnection http = null;
        DataInputStream inp = null;
        try {
            http = (HttpConnection) Connector.open(url, 1, true);
            if (http.getResponseCode() == 200) {
                inp = ((InputConnection) http).openDataInputStream();
                long left = ((ContentConnection) http).getLength();
                ByteArrayOutputStream collected = new ByteArrayOutputStream();
                byte[] chunk = new byte[512];
                long offset = 0;
                // A negative length means unknown, so reading runs to end of stream; with a known
                // length, an early end throws and ends in result 2.
                while (left < 0 || offset < left) {
                    // Example: with length 1300 the reads ask for 512, 512 and then 276 bytes.
                    int want = left < 0 ? chunk.length : (int) Math.min((long) chunk.length, left - offset);
                    int count = inp.read(chunk, 0, want);
                    if (count == -1) {
                        if (left < 0) break;
                        throw new Exception();
                    }
                    collected.write(chunk, 0, count);
                    offset += count;
                }
                String metadata = new String(collected.toByteArray());
                int idx = metadata.indexOf("MIDlet-Version");
                if (-1 != idx) {
                    // Skips the key and the two characters after it to reach the value.
                    idx += 2 + "MIDlet-Version".length();
                    int end = idx;
                    // Advance to the end of the version value
                    while (++end < metadata.length() && metadata.charAt(end) > ' ') {
                    }
                    // Versions are compared number by number, so "1.10" counts as higher than "1.9".
                    callback.onUpdateCheck(0 < UpdateChecker.compareVersions(metadata.substring(idx, end), ((MIDlet) App.instance).getAppProperty("MIDlet-Version")) ? 0 : 1);
                } else {
                    callback.onUpdateCheck(1);
                }
                // Returning here still runs the finally block but skips result 2 below.
                return;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (inp != null) inp.close();
            } catch (Exception e) {
            }
            try {
                if (http != null) http.close();
            } catch (Exception e) {
            }
        }
        callback.onUpdateCheck(2);
    }
}
