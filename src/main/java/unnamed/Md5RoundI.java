package unnamed;

/**
 * Fourth round of MD5 processing.
 */
class Md5RoundI extends Layout {
    private final Md5Digest digest;

    Md5RoundI(Md5Digest digest) {
        super(digest, null);
        this.digest = digest;
    }

    /**
     * Computes I(X,Y,Z) = Y ^ (X v not(Z)).
     */
    int computePosition(int x, int y, int z) {
        // x | ~z sets every bit where z is clear, whatever x holds.
        return y ^ (x | ~z);
    }
}
