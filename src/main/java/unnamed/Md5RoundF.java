package unnamed;

/**
 * First round of MD5 processing.
 */
class Md5RoundF extends Layout {
    private final Md5Digest digest;

    Md5RoundF(Md5Digest digest) {
        super(digest, null);
        this.digest = digest;
    }

    /**
     * Computes F(X,Y,Z) = XY v not(X) Z
     */
    int computePosition(int x, int y, int z) {
        // Same as (x & y) | (~x & z): bits of y where x is set, else bits of z.
        return z ^ (x & (y ^ z));
    }
}
