/*
 * Checks for a newer build on a background thread. run downloads a JAD descriptor over HTTP into a
 * byte buffer. checkVersion then pulls its MIDlet-Version value out and compares it with the
 * running MIDlet's own property, setting updateAvailable when the download is higher. The running
 * flag keeps startCheck from launching a second thread while one is active, and run clears it at
 * the end whatever the outcome.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import ru.drametra.jtermit.JTermit;

public class JadVersionChecker implements Runnable {

    boolean running;
    boolean updateAvailable;

    private byte[] jadData;

    public void startCheck() {
        if (false == running) {
            running = true;
            Thread checkThread;
            // Cleared before the thread starts, so a result from an earlier check is not read as
            // current.
            updateAvailable = false;
            checkThread = new Thread(this);
            checkThread.start();
        }
    }

    public void run() {
        DataInputStream in = null;
        HttpConnection conn = null;
        try {

            String jadUrl = "http://downloads.example/files/mobile/CashierMobile.jad";
            int recieved = 0;
            byte[] tempBuf = new byte[2048];
            boolean completeRead;
            int sz = 0;

            conn = (HttpConnection) Connector.open(jadUrl, Connector.READ, true);
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {

                in = conn.openDataInputStream();
                completeRead = true;

                // A reported length sizes the buffer exactly. An unknown length, where getLength
                // gives -1, starts the buffer at 512 bytes and lets the loop grow it.
                sz = (int)conn.getLength();
                if (sz < 1) {
                    completeRead = false;
                    sz = 512;
                }
                jadData = new byte[sz];

                int readAmount;
                while (-1 != (readAmount = in.read(tempBuf))) {
                    int szNeeded = recieved + readAmount;
                    // Only the unknown-length buffer grows, in 16384-byte steps, and the bytes
                    // received so far are copied into the larger array.
                    if (false == completeRead &&
                            szNeeded > sz) {
                        byte[] tmpBlob = new byte[sz + 16384];
                        System.arraycopy(jadData, 0, tmpBlob, 0, recieved);
                        sz += 16384;
                        jadData = tmpBlob;
                        tmpBlob = null;
                    }
                    System.arraycopy(tempBuf, 0, jadData, recieved, readAmount);
                    recieved += readAmount;
                }
                tempBuf = null;

                checkVersion();

            }
        }
        catch (Exception e) {
            // Any I/O or number-format failure is printed and leaves updateAvailable false.
            e.printStackTrace();
        }
        finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
        running = false;
    }

    private void checkVersion() {
        if (null != jadData) {

            String sData = new String(jadData);

            String mvTag = "MIDlet-Version";

            int lookup = sData.indexOf(mvTag);
            if (-1 != lookup) {

                // Skips the tag name plus two characters, the colon and space of a
                // "MIDlet-Version: 1.2.3" line. The value runs up to the first control character,
                // such as CR or LF. If no such character comes before the end of the data, no
                // comparison is made.
                int tagPos = lookup + mvTag.length() + 2;
                int trailing = tagPos;

                for (; trailing < sData.length(); ++trailing) {
                    char ch = sData.charAt(trailing);
                    if (ch < ' ') {
                        String jadVersion = new String(sData.substring(tagPos, trailing));

                        MIDlet app = JTermit.instance;
                        String currentVersion = app.getAppProperty(mvTag);
                        if (0 < compareVersions(jadVersion, currentVersion)) {
                            updateAvailable = true;
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Compares dot-separated numeric versions field by field, with a missing field counting as 0.
     * "1.10" against "1.9" gives 1 because 10 > 9, and "1.2" against "1.2.0" gives 0.
     */
    private static int compareVersions(String a, String b) {
        int ia = 0;
        int ib = 0;
        while (ia < a.length() || ib < b.length()) {
            int ea = a.indexOf('.', ia);
            if (ea < 0) ea = a.length();
            int eb = b.indexOf('.', ib);
            if (eb < 0) eb = b.length();
            int na = ia < ea ? Integer.parseInt(a.substring(ia, ea).trim()) : 0;
            int nb = ib < eb ? Integer.parseInt(b.substring(ib, eb).trim()) : 0;
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
            ia = ea + 1;
            ib = eb + 1;
        }
        return 0;
    }

}
