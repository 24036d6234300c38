package unnamed;

/**
 * Second round of MD5 processing.
 */
class Md5RoundG extends Layout {
    private final Md5Digest digest;

    Md5RoundG(Md5Digest digest) {
        super(digest, null);
        this.digest = digest;
    }

    /**
     * Computes G(X,Y,Z) = XZ v Y not(Z).
     */
    int computePosition(int x, int y, int z) {
        // Same as (x & z) | (y & ~z): bits of x where z is set, else bits of y.
        return y ^ (z & (x ^ y));
    }
    
}
