package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** MD5 that both programs use for password hashes: RFC 1321 test vectors, across the 64-byte block edge. */
public class Md5Test {
    @Test
    public void knownVectors() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5.md5Hex(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.md5Hex("abc"));
        assertEquals("f96b697d7cb7938d525a2f31aaf161d0", Md5.md5Hex("message digest"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                Md5.md5Hex("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }
}
