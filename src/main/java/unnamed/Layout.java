package unnamed;

/** Abstract function of three int values, bound to an {@link Md5Digest}. */
abstract class Layout {
    private final Md5Digest context;

    /**
     * Private, so only classes nested in Layout can extend it.
     */
    private Layout(Md5Digest context) {
        this.context = context;
    }

    abstract int computePosition(int dragDistance, int panelSize, int index);

}
