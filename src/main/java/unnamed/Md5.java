/*
 * Computes MD5 digests of byte arrays and strings and renders them as lowercase hex. Every static
 * helper ends in md5(byte[]), which makes a fresh instance, feeds all the data through one update
 * call, then calls finish to write the 16-byte digest. An instance keeps four chaining words, a
 * 64-byte block buffer and a running bit count. update fills the buffer and runs transform on each
 * full block, and finish adds the padding and length and runs the last transform. finish changes
 * the state and resets nothing, so an instance serves one message only.
 */
package unnamed;

/**
 * A small self-contained implementation of MD5.
 */

public class Md5 {
    /**
     DER DigestInfo prefix for an MD5 digest
     */
    static final byte[]
	digestInfoPrefix = new byte[]{
	    0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte)0x86, 0x48,
	        (byte)0x86, (byte)0xF7, 0x0D, 0x02, 0x05, 0x05, 0x00,
		0x04, 0x10
	};

    /**
     * An unsupported encoding name is rethrown as IllegalArgumentException whose message is that
     * name.
     */
    public static byte[] digestEncoded(String string, String encoding) {
	try {
	    return md5(string.getBytes(encoding));
	} catch (java.io.UnsupportedEncodingException e) {
	    throw new IllegalArgumentException(encoding);
	}
    }

    /** MD5 of the text's MD5: a stored check value that differs from the key digestEncoded gives. */
    public static byte[] digestEncodedFilled(String string, String encoding) {
	// The inner 16-byte digest is hashed again, so the result is MD5 applied twice to the encoded
	// text.
	return md5(digestEncoded(string, encoding));
    }

    /**
     * String.getBytes() uses the platform default charset, so the digest of non-ASCII text can
     * differ between machines.
     */
    public static byte[] md5Bytes(String string) {
	return md5(string.getBytes());
    }

    public static String md5Hex(String string) {
	return toHex(md5Bytes(string));
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, so a 16-byte digest gives 32 characters.
     */
    public static String toHex(byte[] data) {
	StringBuffer result = new StringBuffer(2 * data.length);
	for (int i = 0; i < data.length; i++) {
	    // Integer.toString drops leading zeros, so a value below 16 gets a '0' first: 0x0A gives
	    // "0a", and -1 masked to 255 gives "ff".
	    if ((data[i] & 0xFF) < 16) {
		result.append('0');
	    }
	    result.append(Integer.toString(data[i] & 0xFF, 16));
	}
	return result.toString();
    }

    /**
     * A new instance per call means no state is shared between calls.
     */
    public static byte[] md5(byte[] data) {
	byte[] result = new byte[16];
	Md5 md5 = new Md5();
	md5.update(data);
	md5.finish(result);
	return result;
    }

    /**

	State
    */
    int[] state;

    /**
	Number of bits, modulo 2^64 (lsb first)
    */
    long bitCount;

    /**
	Input buffer
    */
    byte[] buffer;

    /**
	Word buffer; transform() uses its own local array
    */
    int[] words;

    /**
	Constructs a new <code>Md5</code> instance.
    */
    public Md5() {
	// These are the fixed starting chaining words; finish on an empty message transforms only the
	// padding block from them.
	state = new int[4];
	state[0] = 0x67452301;
	state[1] = 0xefcdab89;
	state[2] = 0x98badcfe;
	state[3] = 0x10325476;
	bitCount = 0;
	buffer = new byte[64];
	words = new int[16];
    }

    /**
     * Bytes can be added in any number of calls before finish; the buffered tail carries over
     * between calls.
     */
    void update(byte b[]) {
	int bufferIndex;
	int bufferSpace;

	int offset = 0;
	int inputLen = b.length;

	// The buffered byte count is taken from the bit count before this input is added. For example,
	// 80 bits gives 10 buffered bytes.
	bufferIndex = (int) bitCount;
	bitCount += inputLen << 3;
	bufferIndex = (bufferIndex >>> 3) & 0x3F;

	// Input that does not fill the partial block is only appended. Otherwise the block is topped
	// up and hashed first: with 10 bytes buffered and 60 new bytes, 54 complete the block and 6
	// are left.
	if (bufferIndex != 0) {
	    bufferSpace = 64 - bufferIndex;
	    if (inputLen < bufferSpace) {
		System.arraycopy(b, offset, buffer, bufferIndex, inputLen);
		return;
	    }
	    System.arraycopy(b, offset, buffer, bufferIndex, bufferSpace);
	    transform();
	    offset += bufferSpace;
	    inputLen -= bufferSpace;

	}

	// Whole 64-byte blocks go straight through the buffer to transform.
	while (inputLen >= 64) {
	    System.arraycopy(b, offset, buffer, 0, 64);
	    transform();
	    offset += 64;
	    inputLen -= 64;
	}
	// The remainder, 0 to 63 bytes, stays at the buffer start for the next update or for finish.
	System.arraycopy(b, offset, buffer, 0, inputLen);
    }

    /**
	Pads the input and writes the final digest value.

	@param output array of at least 16 bytes receiving the digest
    */
    void finish(byte[] output) {
	int bufferIndex = (int) ((bitCount >>> 3) & 0x3F);
	// The 0x80 marker always fits, because at most 63 bytes are buffered.
	buffer[bufferIndex++] = (byte) 0x80;

	int bufferSpace = 64 - bufferIndex;
	// The last 8 bytes of a block hold the length. With 55 bytes buffered the marker leaves
	// exactly 8 bytes free. With 56 bytes buffered only 7 are free, so an extra all-padding block
	// is needed.
	if (bufferSpace < 8) {
	    // not enough space - pad remaining, transform, and prepare for padding
	    fillZero(buffer, bufferIndex, bufferSpace);
	    transform();
	    fillZero(buffer, 0, 56);

	} else {
	    // pad remaining buffer
	    fillZero(buffer, bufferIndex, bufferSpace - 8);

	}
	
	// count bits
	int loBits = (int) bitCount;
	// Both halves of the bit count are written little-endian at bytes 56 and 60.
	int hiBits = (int) (bitCount >>> 32);
	writeWord(buffer, 56, loBits);
	writeWord(buffer, 60, hiBits);
	transform();

	// The digest is the four state words in little-endian byte order.
	writeWord(output, 0, state[0]);
	writeWord(output, 4, state[1]);
	writeWord(output, 8, state[2]);
	writeWord(output, 12, state[3]);
    }

    private void fillZero(byte[] buffer, int from, int length) {
	for (int i = from, n = from + length; i < n; i++) {
	    buffer[i] = (byte) 0;
	}
    }

    /**
     * Shared between transform and roundFunction; transform sets it before each group of 16 steps.
     */
    int round = 0;

    /**
     * Round 1 picks y or z bit by bit according to x, and round 2 picks x or y according to z. Any
     * value other than 1, 2 or 3 uses the fourth function.
     */
    int roundFunction(int x, int y, int z) {
	if (round == 1) {
	    // 1
	    return z ^ (x & (y ^ z));
	} else if (round == 2) {
	    // 2
	    return y ^ (z & (x ^ y));
	} else if (round == 3) {
	    // 3
	    return x ^ y ^ z;
	} else {
	    // 4
	    return y ^ (x | ~z);
	}
    }

    /**
     * Adds a and the round function of b, c and d to n (the message word plus constant). It then
     * rotates left by k bits and adds b; the caller stores the result in a's variable.
     */
    private int step(int a, int b, int c, int d, int n, int k) {
        n += a + roundFunction(b, c, d);
        a = (n << k) | (n >>> (32 - k));
        return a + b;
    }

    /**
     * Each call consumes the current 64-byte buffer as 16 little-endian words.
     */
    private void transform() {
	int[] x = new int[16];
	for (int i = 0; i < 16; i++) {
	    x[i] = readWord(buffer, 4*i);
	}

	int a, b, c, d;
        a = state[0];
        b = state[1];
        c = state[2];
        d = state[3];

	round = 1;
        a = step(a, b, c, d, x[ 0] - 0x28955B88,  7);
        d = step(d, a, b, c, x[ 1] - 0x173848AA, 12);
        c = step(c, d, a, b, x[ 2] + 0x242070DB, 17);
        b = step(b, c, d, a, x[ 3] - 0x3E423112, 22);
        a = step(a, b, c, d, x[ 4] - 0x0A83F051,  7);
        d = step(d, a, b, c, x[ 5] + 0x4787C62A, 12);
        c = step(c, d, a, b, x[ 6] - 0x57CFB9ED, 17);
        b = step(b, c, d, a, x[ 7] - 0x02B96AFF, 22);
        a = step(a, b, c, d, x[ 8] + 0x698098D8,  7);
        d = step(d, a, b, c, x[ 9] - 0x74BB0851, 12);
        c = step(c, d, a, b, x[10] - 0x0000A44F, 17);
        b = step(b, c, d, a, x[11] - 0x76A32842, 22);
        a = step(a, b, c, d, x[12] + 0x6B901122,  7);
        d = step(d, a, b, c, x[13] - 0x02678E6D, 12);
        c = step(c, d, a, b, x[14] - 0x5986BC72, 17);
        b = step(b, c, d, a, x[15] + 0x49B40821, 22);

	round = 2;
        a = step(a, b, c, d, x[ 1] - 0x09E1DA9E,  5);
        d = step(d, a, b, c, x[ 6] - 0x3FBF4CC0,  9);
        c = step(c, d, a, b, x[11] + 0x265E5A51, 14);
        b = step(b, c, d, a, x[ 0] - 0x16493856, 20);
        a = step(a, b, c, d, x[ 5] - 0x29D0EFA3,  5);
        d = step(d, a, b, c, x[10] + 0x02441453,  9);
        c = step(c, d, a, b, x[15] - 0x275E197F, 14);
        b = step(b, c, d, a, x[ 4] - 0x182C0438, 20);
        a = step(a, b, c, d, x[ 9] + 0x21E1CDE6,  5);
        d = step(d, a, b, c, x[14] - 0x3CC8F82A,  9);
        c = step(c, d, a, b, x[ 3] - 0x0B2AF279, 14);
        b = step(b, c, d, a, x[ 8] + 0x455A14ED, 20);
        a = step(a, b, c, d, x[13] - 0x561C16FB,  5);
        d = step(d, a, b, c, x[ 2] - 0x03105C08,  9);
        c = step(c, d, a, b, x[ 7] + 0x676F02D9, 14);
        b = step(b, c, d, a, x[12] - 0x72D5B376, 20);
	
	round = 3;
        a = step(a, b, c, d, x[ 5] - 0x0005C6BE,  4);
        d = step(d, a, b, c, x[ 8] - 0x788E097F, 11);
        c = step(c, d, a, b, x[11] + 0x6D9D6122, 16);
        b = step(b, c, d, a, x[14] - 0x021AC7F4, 23);
        a = step(a, b, c, d, x[ 1] - 0x5B4115BC,  4);
        d = step(d, a, b, c, x[ 4] + 0x4BDECFA9, 11);
        c = step(c, d, a, b, x[ 7] - 0x0944B4A0, 16);
        b = step(b, c, d, a, x[10] - 0x41404390, 23);
        a = step(a, b, c, d, x[13] + 0x289B7EC6,  4);
        d = step(d, a, b, c, x[ 0] - 0x155ED806, 11);
        c = step(c, d, a, b, x[ 3] - 0x2B10CF7B, 16);
        b = step(b, c, d, a, x[ 6] + 0x04881D05, 23);
        a = step(a, b, c, d, x[ 9] - 0x262B2FC7,  4);
        d = step(d, a, b, c, x[12] - 0x1924661B, 11);
        c = step(c, d, a, b, x[15] + 0x1FA27CF8, 16);
        b = step(b, c, d, a, x[ 2] - 0x3B53A99B, 23);
	
	round = 4;
        a = step(a, b, c, d, x[ 0] - 0x0BD6DDBC,  6);
        d = step(d, a, b, c, x[ 7] + 0x432AFF97, 10);
        c = step(c, d, a, b, x[14] - 0x546BDC59, 15);
        b = step(b, c, d, a, x[ 5] - 0x036C5FC7, 21);
        a = step(a, b, c, d, x[12] + 0x655B59C3,  6);
        d = step(d, a, b, c, x[ 3] - 0x70F3336E, 10);
        c = step(c, d, a, b, x[10] - 0x00100B83, 15);
        b = step(b, c, d, a, x[ 1] - 0x7A7BA22F, 21);
        a = step(a, b, c, d, x[ 8] + 0x6FA87E4F,  6);
        d = step(d, a, b, c, x[15] - 0x01D31920, 10);
        c = step(c, d, a, b, x[ 6] - 0x5CFEBCEC, 15);
        b = step(b, c, d, a, x[13] + 0x4E0811A1, 21);
        a = step(a, b, c, d, x[ 4] - 0x08AC817E,  6);
        d = step(d, a, b, c, x[11] - 0x42C50DCB, 10);
        c = step(c, d, a, b, x[ 2] + 0x2AD7D2BB, 15);
        b = step(b, c, d, a, x[ 9] - 0x14792C6F, 21);

	// Adding the block result to the previous state chains each block to the ones before it.
	state[0] += a;
	state[1] += b;
	state[2] += c;
	state[3] += d;
    }

    private int readWord(byte[] buf, int offset) {
	// Little-endian: bytes 01 02 03 04 give 0x04030201. Masking with 0xff stops sign extension of
	// negative bytes.
	return ((buf[offset] & 0xff) |
                (buf[offset + 1] & 0xff) << 8 |
                (buf[offset + 2] & 0xff) << 16 |
                (buf[offset + 3] & 0xff) << 24);
    }

    private void writeWord(byte[] buf, int offset, int word) {
	// The casts keep the low byte of each shift, which stores the word in little-endian order.
	buf[offset] = (byte) word;
	buf[offset + 1] = (byte)(word >> 8);
	buf[offset + 2] = (byte)(word >> 16);
	buf[offset + 3] = (byte)(word >> 24);
    }
}
