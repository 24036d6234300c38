/*
 * Closes streams, readers and connections while swallowing their IOException, sorts a prefix of an
 * Object array with a ValueComparator, and turns bytes into standard padded Base64 text.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.microedition.io.Connection;

/** Stream helpers of the terminal program: closing without errors, sorting and Base64. */
public final class StreamUtil {
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private StreamUtil() {
    }

    /**
     * A null stream is skipped and a failing close is ignored, exactly as in closeQuietly.
     */
    public static void close(InputStream in) {
        closeQuietly(in);
    }

    public static void close(OutputStream out) {
        closeQuietly(out);
    }

    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeQuietly(Reader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    /** Sorts the first count items in place, ascending by the comparator; equal items keep their order. */
    public static void sort(Object[] items, int count, ValueComparator comparator) {
        // Insertion sort: each item is lifted out, and larger neighbours shift one slot right
        // until the gap fits it. Comparing with > 0 rather than >= 0 is what stops equal items
        // from passing each other. Counts of 0 or 1 change nothing, and slots from count on are
        // never read.
        for (int i = 1; i < count; i++) {
            Object item = items[i];
            int j = i - 1;
            while (j >= 0 && comparator.compare(items[j], item) > 0) {
                items[j + 1] = items[j];
                j--;
            }
            items[j + 1] = item;
        }
    }

    public static String encode(byte[] data) {
        return encodeBase64(data);
    }

    public static String encodeBase64(byte[] data) {
        // Four characters per started group of three bytes, so 4 bytes give (4+2)/3*4 = 8.
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            // Each group packs into 24 bits, with missing bytes as zero. Example: the single byte
            // 'M' (0x4D) gives 0x4D0000, whose top two 6-bit fields are 19 and 16, so 'T' and 'Q'.
            // Two '=' then stand for the absent bytes, giving "TQ==".
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            out.append(BASE64.charAt(n >> 18 & 63)).append(BASE64.charAt(n >> 12 & 63));
            out.append(i + 1 < data.length ? BASE64.charAt(n >> 6 & 63) : '=');
            out.append(i + 2 < data.length ? BASE64.charAt(n & 63) : '=');
        }
        return out.toString();
    }
}
