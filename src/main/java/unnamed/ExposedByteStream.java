/*
 * Subclass of ByteArrayOutputStream whose getBuffer returns the internal buffer array itself.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class ExposedByteStream extends ByteArrayOutputStream {
    public ExposedByteStream(final int n) {
        super(n);
    }

    public byte[] getBuffer() {
        return this.buf;
    }
}
