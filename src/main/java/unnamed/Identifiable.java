/*
 * Exposes a long identifier; NewsRequest.parseRow returns rows as this type.
 */
package unnamed;

public interface Identifiable {
    long getId();
}
