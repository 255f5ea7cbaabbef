/*
 * Interface for objects that expose the Source they take their values from.
 */
package unnamed;

public interface ValueSource {
    Source getSource();
}
