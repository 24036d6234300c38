package unnamed;

/**
 * Receives the soft-key actions of a Widget.
 */
public interface Navigator {

    void navigate(Status action);
}
