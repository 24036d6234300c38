/*
 * Serves the characters of an array through the Reader API, copying from a moving position on each
 * read. close clears the inherited lock, after which read fails with an IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public class CharArrayReader extends Reader {

    /** The underlying characters */
    private char data[];

    /** Next read position on the data */
    private int position;


    public CharArrayReader(char data[]) {
        this.data = data;
        this.position = 0;
    }

    public int read(char[] cb, int off, int len)
         throws IOException {
        if (lock == null)
            throw new IOException("Stream error");
        synchronized (lock) {
            if (position >= data.length) {
                return -1;
            }
            if ((off < 0) || (off > cb.length) || (len < 0) ||
                ((off + len) > cb.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }

            // The copy is clamped to what remains: with 10 characters left and len 64, 10 are
            // copied and position advances by 10.
            len = Math.min(data.length - position, len);
            System.arraycopy(data, position, cb, off, len);
            position += len;
            return len;
        }
    }


    public void close() {
        this.lock = null;
    }
}
