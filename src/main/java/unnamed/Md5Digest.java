/*
 * Computes a 16-byte MD5 digest of a byte array and can render it as lowercase hex. The static
 * digest method creates a fresh instance and feeds all input through updateBytes, which stages
 * bytes in a 64-byte buffer and calls write for each full block. finish then pads the last block,
 * appends the bit count and emits the four state words little-endian. write and md5Step share the
 * state words, the buffer and the phase field, so each instance serves a single digest call.
 */
package unnamed;

public final class Md5Digest {
    /**
     * Holds the current 64-byte block; bytes that do not yet form a full block wait here between
     * updateBytes and finish.
     */
    private byte[] buffer;
    /**
     * Total input length in bits, not bytes: updateBytes adds length << 3, and finish both stores
     * it after the padding and derives the buffered byte count from it as (workCount >>> 3) & 63.
     */
    private long workCount;
    /**
     * Four chaining words, updated by write after each block and written out by finish as the
     * digest.
     */
    private int[] state;

    private static void zeroFill(byte[] buf, int start, int count) {
        for (int i = start; i < start + count; i++) {
            buf[i] = 0;
        }
    }

    /**
     * Stores value least significant byte first, so 0x04030201 becomes 01 02 03 04 at
     * out[pos..pos+3].
     */
    private static void writeIntLe(byte[] out, int pos, int value) {
        out[pos + 0] = (byte) (value);
        out[pos + 1] = (byte) (value >> 8);
        out[pos + 2] = (byte) (value >> 16);
        out[pos + 3] = (byte) (value >> 24);
    }

    /**
     * Round number 1 to 4, set by write before each group of sixteen steps; md5Step reads it to
     * pick its bitwise function, with any value other than 1 to 3 selecting the fourth.
     */
    private int phase = 0;

    /**
     * Adds a, the phase's bitwise function of b, c and d, and k (the message word and constant
     * already summed by the caller), rotates the 32-bit sum left by s and adds b; a sum of 1 with
     * s = 7 yields 128 + b, and >>> keeps sign bits out of the rotate.
     */
    private int md5Step(int k, int a, int b, int c, int d, int s) {
        int f = (phase == 1) ? (d ^ (b & (c ^ d))) :
            (phase == 2) ? (c ^ (d & (b ^ c))) :
            (phase == 3) ? (b ^ c ^ d) : (c ^ (b | ~d));
        int sum = a + f + k;
        return (sum << s | sum >>> (32 - s)) + b;
    }

    public Md5Digest() {
        // Starting chaining values shared by every digest.
        state = new int[] {1732584193, -271733879, -1732584194, 271733878};
        workCount = 0;
        buffer = new byte[64];
    }

    /**
     * Only the low 32 bits of the bit count feed the buffered-byte index, which needs bits 3 to 8
     * alone. With 10 bytes buffered and 60 arriving, leftOver is 54: those complete the block,
     * write compresses it, no full block follows, and the last 6 bytes go to buffer[0..5].
     */
    private void updateBytes(byte[] bytes, int start, int length) {
        int nInitialBytes = (int) workCount;
        workCount = workCount + (length << 3);
        int offset = start;
        int index;
        // index counts the bytes already waiting in buffer; zero means the next byte starts a
        // fresh block.
        if ((index = nInitialBytes >>> 3 & 63) != 0) {
            int leftOver = 64 - index;
            // Input too short to complete the block is appended and kept for a later call or
            // finish.
            if (length < leftOver) {
                System.arraycopy(bytes, start, buffer, index, length);
                return;
            }
            System.arraycopy(bytes, start, buffer, index, leftOver);
            write(this);
            offset += leftOver;
            length -= leftOver;
        }
        // Whole blocks are copied and compressed one at a time; the tail under 64 bytes stays
        // buffered from offset 0.
        while (length >= 64) {
            System.arraycopy(bytes, offset, buffer, 0, 64);
            write(this);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(bytes, offset, buffer, 0, length);
    }

    /**
     * Pads the data with a 0x80 byte (-128), then zeros, then the 64-bit bit count in bytes 56 to
     * 63, and compresses the result.
     */
    private byte[] finish() {
        byte[] result = new byte[16];
        int nInitialBytes = (int) (workCount >>> 3 & 63);
        buffer[nInitialBytes] = -128;
        int nRemainingBytes;
        // Fewer than eight bytes after the marker leave no room for the count, so this block is
        // zero-filled and compressed and a new block of 56 zeros begins; 56 buffered bytes give
        // nRemainingBytes 7 and force the extra block, while 55 give 8 and fit.
        if ((nRemainingBytes = 63 - nInitialBytes) < 8) {
            zeroFill(buffer, nInitialBytes + 1, nRemainingBytes);
            write(this);
            zeroFill(buffer, 0, 56);
        } else {
            zeroFill(buffer, nInitialBytes + 1, nRemainingBytes - 8);
        }
        // Low half at 56 and high half at 60, each little-endian, so bytes 56 to 63 hold the full
        // 64-bit count little-endian.
        int i1 = (int) workCount;
        int i2 = (int) (workCount >>> 32);
        writeIntLe(buffer, 56, i1);
        writeIntLe(buffer, 60, i2);
        write(this);
        writeIntLe(result, 0, state[0]);
        writeIntLe(result, 4, state[1]);
        writeIntLe(result, 8, state[2]);
        writeIntLe(result, 12, state[3]);
        return result;
    }

    /**
     * Compresses the 64-byte buffer into state; every call passes this, so md5.buffer and
     * md5.state belong to this instance.
     */
    private void write(Md5Digest md5) {
        int a;
        int b;
        int c;
        int d;
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            // Builds sixteen little-endian message words; & 255 stops negative bytes from
            // sign-extending into the higher bytes.
            x[i] = (md5.buffer[4 * i] & 255) | ((md5.buffer[4 * i + 1] & 255) << 8) 
                | ((md5.buffer[4 * i + 2] & 255) << 16) | ((md5.buffer[4 * i + 3] & 255) << 24);
        }
        a = md5.state[0];
        b = md5.state[1];
        c = md5.state[2];
        d = md5.state[3];
        phase = 1;
        // Register roles rotate each step (a, d, c, b updated in turn), and each round has its own
        // order of message words and shift amounts, so moving any call changes the digest.
        a = md5Step(x[0] - 680876936, a, b, c, d, 7);
        d = md5Step(x[1] - 389564586, d, a, b, c, 12);
        c = md5Step(x[2] + 606105819, c, d, a, b, 17);
        b = md5Step(x[3] - 1044525330, b, c, d, a, 22);
        a = md5Step(x[4] - 176418897, a, b, c, d, 7);
        d = md5Step(x[5] + 1200080426, d, a, b, c, 12);
        c = md5Step(x[6] - 1473231341, c, d, a, b, 17);
        b = md5Step(x[7] - 45705983, b, c, d, a, 22);
        a = md5Step(x[8] + 1770035416, a, b, c, d, 7);
        d = md5Step(x[9] - 1958414417, d, a, b, c, 12);
        c = md5Step(x[10] - 42063, c, d, a, b, 17);
        b = md5Step(x[11] - 1990404162, b, c, d, a, 22);
        a = md5Step(x[12] + 1804603682, a, b, c, d, 7);
        d = md5Step(x[13] - 40341101, d, a, b, c, 12);
        c = md5Step(x[14] - 1502002290, c, d, a, b, 17);
        b = md5Step(x[15] + 1236535329, b, c, d, a, 22);
        phase = 2;
        a = md5Step(x[1] - 165796510, a, b, c, d, 5);
        d = md5Step(x[6] - 1069501632, d, a, b, c, 9);
        c = md5Step(x[11] + 643717713, c, d, a, b, 14);
        b = md5Step(x[0] - 373897302, b, c, d, a, 20);
        a = md5Step(x[5] - 701558691, a, b, c, d, 5);
        d = md5Step(x[10] + 38016083, d, a, b, c, 9);
        c = md5Step(x[15] - 660478335, c, d, a, b, 14);
        b = md5Step(x[4] - 405537848, b, c, d, a, 20);
        a = md5Step(x[9] + 568446438, a, b, c, d, 5);
        d = md5Step(x[14] - 1019803690, d, a, b, c, 9);
        c = md5Step(x[3] - 187363961, c, d, a, b, 14);
        b = md5Step(x[8] + 1163531501, b, c, d, a, 20);
        a = md5Step(x[13] - 1444681467, a, b, c, d, 5);
        d = md5Step(x[2] - 51403784, d, a, b, c, 9);
        c = md5Step(x[7] + 1735328473, c, d, a, b, 14);
        b = md5Step(x[12] - 1926607734, b, c, d, a, 20);
        phase = 3;
        a = md5Step(x[5] - 378558, a, b, c, d, 4);
        d = md5Step(x[8] - 2022574463, d, a, b, c, 11);
        c = md5Step(x[11] + 1839030562, c, d, a, b, 16);
        b = md5Step(x[14] - 35309556, b, c, d, a, 23);
        a = md5Step(x[1] - 1530992060, a, b, c, d, 4);
        d = md5Step(x[4] + 1272893353, d, a, b, c, 11);
        c = md5Step(x[7] - 155497632, c, d, a, b, 16);
        b = md5Step(x[10] - 1094730640, b, c, d, a, 23);
        a = md5Step(x[13] + 681279174, a, b, c, d, 4);
        d = md5Step(x[0] - 358537222, d, a, b, c, 11);
        c = md5Step(x[3] - 722521979, c, d, a, b, 16);
        b = md5Step(x[6] + 76029189, b, c, d, a, 23);
        a = md5Step(x[9] - 640364487, a, b, c, d, 4);
        d = md5Step(x[12] - 421815835, d, a, b, c, 11);
        c = md5Step(x[15] + 530742520, c, d, a, b, 16);
        b = md5Step(x[2] - 995338651, b, c, d, a, 23);
        phase = 4;
        a = md5Step(x[0] - 198630844, a, b, c, d, 6);
        d = md5Step(x[7] + 1126891415, d, a, b, c, 10);
        c = md5Step(x[14] - 1416354905, c, d, a, b, 15);
        b = md5Step(x[5] - 57434055, b, c, d, a, 21);
        a = md5Step(x[12] + 1700485571, a, b, c, d, 6);
        d = md5Step(x[3] - 1894986606, d, a, b, c, 10);
        c = md5Step(x[10] - 1051523, c, d, a, b, 15);
        b = md5Step(x[1] - 2054922799, b, c, d, a, 21);
        a = md5Step(x[8] + 1873313359, a, b, c, d, 6);
        d = md5Step(x[15] - 30611744, d, a, b, c, 10);
        c = md5Step(x[6] - 1560198380, c, d, a, b, 15);
        b = md5Step(x[13] + 1309151649, b, c, d, a, 21);
        a = md5Step(x[4] - 145523070, a, b, c, d, 6);
        d = md5Step(x[11] - 1120210379, d, a, b, c, 10);
        c = md5Step(x[2] + 718787259, c, d, a, b, 15);
        b = md5Step(x[9] - 343485551, b, c, d, a, 21);
        // Adds the block's result to the previous chaining values instead of replacing them,
        // carrying each block into the next.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    static final byte[] digestInfoPrefix = new byte[] { 48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16 };

    /**
     * Uses a new instance per call, so calls share no state; bytes must not be null.
     */
    public static byte[] digest(byte[] bytes) {
        Md5Digest md5 = new Md5Digest();
        md5.updateBytes(bytes, 0, bytes.length);
        return md5.finish();
    }

    public static String toHexDigest(String data) {
        // getBytes uses the platform default charset, so non-ASCII text can hash differently where
        // defaults differ.
        byte[] bytes = data.getBytes();
        byte[] digest = digest(bytes);
        StringBuffer stringBuffer = new StringBuffer(digest.length << 1);
        for (int i = 0; i < digest.length; i++) {
            // Integer.toString drops leading zeros, so bytes below 16 get an explicit '0'; 0x0a
            // becomes "0a" and the result is 32 lowercase hex digits.
            if ((digest[i] & 0xff) < 16) {
                stringBuffer.append('0');
            }
            stringBuffer.append(Integer.toString(digest[i] & 0xff, 16));
        }

        return stringBuffer.toString();
    }

}
