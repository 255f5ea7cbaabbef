package unnamed;

/**
 * What the activity's network tracker reports for one registration generation: whether a usable
 * network is present, and the tracker's change count (timestamp). A stale or unchanged update
 * has changed false and is not delivered.
 */
public final class NetworkUpdate {
    public final long generation;
    public final boolean changed;
    public final boolean online;
    public final long timestamp;

    public NetworkUpdate(long generation, boolean changed, boolean online, long timestamp) {
        this.generation = generation;
        this.changed = changed;
        this.online = online;
        this.timestamp = timestamp;
    }
}
