package unnamed;

/**
 * The epochs a native socket is bound under: id is the reload epoch (the owner's lifecycle
 * generation), generation the network epoch, sequence the socket epoch. All are positive.
 */
public final class AndroidRustSocketEpoch {
    public final long id;
    public final long generation;
    public final long sequence;

    public AndroidRustSocketEpoch(long id, long generation, long sequence) {
        this.id = id;
        this.generation = generation;
        this.sequence = sequence;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AndroidRustSocketEpoch other && id == other.id && generation == other.generation
                && sequence == other.sequence;
    }

    @Override
    public int hashCode() {
        return (Long.hashCode(id) * 31 + Long.hashCode(generation)) * 31 + Long.hashCode(sequence);
    }

    @Override
    public String toString() {
        return "AndroidRustSocketEpoch(id=" + id + ", generation=" + generation + ", sequence=" + sequence + ")";
    }
}
