package unnamed;

/**
 * Identifies one admitted session: epoch is the service instance that admitted it, generation
 * the lifecycle generation handed to the native core. Ordered by epoch, then generation.
 */
public final class OwnerToken {
    public final long epoch;
    public final long generation;

    public OwnerToken(long epoch, long generation) {
        this.epoch = epoch;
        this.generation = generation;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OwnerToken other && epoch == other.epoch && generation == other.generation;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(epoch) * 31 + Long.hashCode(generation);
    }

    @Override
    public String toString() {
        return "OwnerToken(epoch=" + epoch + ", generation=" + generation + ")";
    }
}
