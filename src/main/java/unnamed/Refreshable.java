package unnamed;

/**
 * Told by ParserContext that its colour or counters changed.
 */
public interface Refreshable {

    void refresh();
}
