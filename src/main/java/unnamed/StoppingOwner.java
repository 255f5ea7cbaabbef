/*
 * Starting marker recording that the owner of one generation is being stopped; equality and hash
 * use only the generation, so two markers for the same generation compare equal.
 */
package unnamed;

/**
 * The owner of this generation is being stopped.
 */
public final class StoppingOwner implements StartingMarker {
    public final long generation;

    public StoppingOwner(long generation) {
        this.generation = generation;
    }

    /**
     * Always boxes the stored primitive, so this marker never reports a null generation.
     */
    @Override
    public Long getGeneration() {
        return generation;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StoppingOwner other && generation == other.generation;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(generation);
    }

    @Override
    public String toString() {
        return "Stopping(generation=" + generation + ")";
    }
}
