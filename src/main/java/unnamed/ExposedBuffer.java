package unnamed;

import java.io.ByteArrayOutputStream;

public final class ExposedBuffer extends ByteArrayOutputStream {

	public ExposedBuffer(int size) {
		super(size);
	}

	// just expose buffer contents to avoid copying.
	// number of bytes to be saved returned by main stream's size()
	public final byte[] bufferContents() {
		return buf;
	}
}
