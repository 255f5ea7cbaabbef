/*
 * Immutable marker for the running state, tagged with one generation number that both accessors
 * return boxed. Two instances are equal exactly when their generations match, and the hash is that
 * generation's hash.
 */
package unnamed;

public final class RunningState implements StartingMarker {
    public final long generation;

    public RunningState(long generation) {
        this.generation = generation;
    }

    public final Long generation() {
        return generation;
    }

    @Override
    public final Long getGeneration() {
        return generation;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof RunningState running)) {
            return false;
        } else {
            return generation == running.generation;
        }
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(generation);
    }

    @Override
    public final String toString() {
        return "Running(generation=" + generation + ")";
    }
}
