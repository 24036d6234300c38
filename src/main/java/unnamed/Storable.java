/*
 * One method writes a record and returns its byte count.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public interface Storable {
	public abstract int write(DataOutputStream dos) throws IOException;
}
