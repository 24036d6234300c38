package unnamed;

/**
 * The device's RSA key for MD5withRSA request signatures. With no stored key it generates a
 * 512-bit one in the background, then hands it to its owner to store and upload.
 */
public final class Signer implements Runnable {
    private static final byte[] publicExponentTail = new byte[] {2, 3, 1, 0, 1};

    private final MainScreen owner;
    private RsaKeyPair keyPair;

    public Signer(MainScreen owner, byte[] encodedKey) throws java.io.IOException {
        this.owner = owner;
        if (encodedKey != null) {
            keyPair = RsaKeyPair.fromBytes(encodedKey, 0, encodedKey.length);
        } else {
            BigNumber.running = true;
            new Thread(this).start();
        }
    }

    public void run() {
        try {
            keyPair = RsaKeyPair.generate(512);
            owner.saveRsaKey(true);
        } catch (InterruptedException e) {
            // stopped by clearState
        }
    }

    /** Lets other threads run during key generation; throws once clearState has stopped it. */
    public static void pause() throws InterruptedException {
        if (!BigNumber.running) {
            throw new InterruptedException();
        }
        Thread.yield();
    }

    public static void clearState() {
        BigNumber.running = false;
    }

    public String sign(byte[] body) throws Exception {
        return PkcsSigner.signPayload(new String(body, "UTF-8"), "UTF-8", keyPair);
    }

    public byte[] getEncodedKey() {
        return keyPair.toBytes();
    }

    /** Base64 of the DER public key: header, 64-byte modulus, exponent 65537. */
    public String getPublicKeyBlob() {
        byte[] header = RsaKeyPair.publicKeyHeader;
        byte[] blob = new byte[header.length + 64 + publicExponentTail.length];
        System.arraycopy(header, 0, blob, 0, header.length);
        System.arraycopy(keyPair.getModulusBytes(), 0, blob, header.length, 64);
        System.arraycopy(publicExponentTail, 0, blob, header.length + 64, publicExponentTail.length);
        return StreamUtil.encodeBase64(blob);
    }
}
