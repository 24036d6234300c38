/*
 * Signs s by building a block of keyBytes-1 bytes: 0x01, 0xFF padding, 0x00, the digest-info
 * prefix, then the digest of s in the given encoding. It signs that block with the key pair and
 * returns the encoded result.
 */
package unnamed;

public class PkcsSigner {

    public static String signPayload(String s, String encoding, RsaKeyPair keyPair) throws InterruptedException {
        byte[] digest = Md5.digestEncoded(s, encoding);
        byte[] expectedSignature = new byte[keyPair.keyBytes-1];
        int offset = 0;
        int padLen;

        expectedSignature[offset++] = 0x1;

        // The padding fills whatever the block leaves after the two marker bytes, the prefix and
        // the digest.
        padLen = expectedSignature.length - 2 - Md5.digestInfoPrefix.length - digest.length;
        int n = offset;
        for (int r = n; r< n + padLen; r++)
            expectedSignature[r] = (byte)0xff;

        offset += padLen;
        expectedSignature[offset++] = 0x00;

        n = offset;
        for (int r = n; r<n + Md5.digestInfoPrefix.length; r++)
            expectedSignature[r] = Md5.digestInfoPrefix[r - n];

        offset += Md5.digestInfoPrefix.length;

        n = offset;
        for (int r = n; r<n + digest.length; r++)
            expectedSignature[r] = digest[r - n];

        byte[] derivedSig = keyPair.sign(expectedSignature);
        return StreamUtil.encode(derivedSig);
    }
}
