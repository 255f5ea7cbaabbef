package unnamed;

/** The status snapshot current when a stop was requested; only a newer one settles the stop. */
public final class SnapshotHolder {
    public final Object baseline;

    public SnapshotHolder(Object baseline) {
        this.baseline = baseline;
    }
}
