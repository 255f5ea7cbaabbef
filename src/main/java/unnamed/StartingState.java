/*
 * Marks a starting phase for one lifecycle generation, with equality, hash and text all taken from
 * that number.
 */
package unnamed;

public final class StartingState implements StartingMarker {
    public final long generation;

    public StartingState(long generation) {
        this.generation = generation;
    }

    @Override
    public final Long getGeneration() {
        // Boxes the primitive field to fit the interface, so the value returned is never null.
        return this.generation;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof StartingState)) {
                return false;
            } else {
                StartingState state = (StartingState)o;
                return this.generation == state.generation;
            }
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.generation);
    }

    @Override
    public final String toString() {
        String prefix = "Starting(generation=";
        // Generation 5 gives "Starting(generation=5)".
        return prefix + this.generation + ')';
    }
}
