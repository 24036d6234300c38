package unnamed;

/**
 * Third round of MD5 processing.
 */
class Md5RoundH extends Layout {
    private final Md5Digest digest;

    Md5RoundH(Md5Digest digest) {
        super(digest, null);
        this.digest = digest;
    }

    /**
     * Computes H(X,Y,Z) = X ^ Y ^ Z.
     */
    int computePosition(int x, int y, int z) {
        // Each result bit is the parity of the three input bits.
        return x ^ y ^ z;
    }
}
