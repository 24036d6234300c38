/*
 * Builds the "setPublicKey" request body from a fixed key header, the modulus bytes and the public
 * exponent 65537 encoded as an ASN.1 INTEGER (tag 0x02, length byte, big-endian value bytes). The
 * three parts are joined, Base64-encoded and inserted into the localized template. The response
 * body is ignored apart from clearing the view.
 */
package unnamed;

public class PublicKeyRequest extends TableParser {
    /** Current key pair */
    private RsaKeyPair key;
    private String cachedBody;

    public PublicKeyRequest(RsaKeyPair keyPair) {
        key = keyPair;
    }

    public String getElementName() {
        // Built once per instance and reused, since the key pair never changes after construction.
        if (cachedBody == null) {
            byte[] header = RsaKeyPair.publicKeyHeader;
            byte[] modulus = key.getModulusBytes();
            int len = 1;
            int exp = 65537;
            // Counts value bytes: 65537 is 0x010001, so shifting by 8 and 16 leaves non-zero
            // values and shifting by 24 gives 0, so len ends at 3.
            while ((exp >> (len * 8)) != 0) {
                len++;
            }
            byte[] enc = new byte[len + 2];
            enc[0] = 0x02;
            enc[1] = (byte) len;
            for (int i = len - 1; i >= 0; i--) {
                // Writes the most significant byte first, so the result is {0x02, 3, 0x01, 0x00,
                // 0x01}.
                enc[2 + len - 1 - i] = (byte) ((exp >> (i * 8)) & 0xFF);
            }
            byte[] keyData = new byte[header.length + modulus.length
                    + enc.length];
            int offset = 0;
            System.arraycopy(header, 0, keyData, offset, header.length);
            offset += header.length;
            System.arraycopy(modulus, 0, keyData, offset, modulus.length);
            offset += modulus.length;
            System.arraycopy(enc, 0, keyData, offset, enc.length);
            String attr = StreamUtil.encodeBase64(keyData);
            String template = getLocalizedName();
            // The key text goes right after the first '>' that follows "pubkey", so it becomes the
            // content of that element.
            offset = template.indexOf('>', template.indexOf("pubkey")) + 1;
            cachedBody = TextUtils.insert(template, attr, offset);
        }
        return cachedBody;
    }

    protected void processBody(ResponseHandler target, XmlReader xml) {
        target.clearView();
    }

    protected String getCollectionTag() {
        return "setPublicKey";
    }

    protected String getLocalizedKey() {
        return "setPublicKey";
    }

    protected Identifiable parseRow(XmlReader xml) {
        return null;
    }
}
