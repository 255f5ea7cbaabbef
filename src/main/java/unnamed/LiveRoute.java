/*
 * A value object of three fields: two routes are equal only when generation, epoch and authority
 * all match, and the hash mixes the same three.
 */
package unnamed;

/** The connected owner as every view of the service agrees on it. */
public final class LiveRoute {
    public final long generation;
    public final long epoch;
    public final AndroidRustSocketAuthorityKey authority;

    public LiveRoute(long generation, long epoch, AndroidRustSocketAuthorityKey authority) {
        this.generation = generation;
        this.epoch = epoch;
        this.authority = authority;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LiveRoute other && generation == other.generation && epoch == other.epoch
                && authority.equals(other.authority);
    }

    @Override
    public int hashCode() {
        // For generation 1, epoch 2 and an authority that hashes to 3, the result is (1*31+2)*31+3
        // = 1026; int overflow wraps silently.
        return (Long.hashCode(generation) * 31 + Long.hashCode(epoch)) * 31 + authority.hashCode();
    }

    @Override
    public String toString() {
        return "LiveRoute(generation=" + generation + ", epoch=" + epoch + ", authority=" + authority + ")";
    }
}
