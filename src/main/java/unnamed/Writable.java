package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Every implementation shown writes a one-byte tag first, and its readFrom starts after it.
 */
public interface Writable {
	public int writeTo(DataOutputStream dos) throws IOException;
	// returns the number of bytes written;
	// with a null stream nothing is written and only the size is returned
}
