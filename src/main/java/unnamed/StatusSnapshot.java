package unnamed;

/**
 * One published status: the service instance and session generation that published it and epoch,
 * the publication sequence (strictly increasing within the process).
 */
public final class StatusSnapshot {
    public final VpnState status;
    public final long instanceId;
    public final long generation;
    public final long epoch;

    public StatusSnapshot(VpnState status, long instanceId, long generation, long epoch) {
        this.status = status;
        this.instanceId = instanceId;
        this.generation = generation;
        this.epoch = epoch;
    }

    /** Whether the snapshot was published by this session. */
    public boolean matches(OwnerToken session) {
        return instanceId == session.epoch && generation == session.generation;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StatusSnapshot other && status.equals(other.status) && instanceId == other.instanceId
                && generation == other.generation && epoch == other.epoch;
    }

    @Override
    public int hashCode() {
        return ((status.hashCode() * 31 + Long.hashCode(instanceId)) * 31 + Long.hashCode(generation)) * 31 + Long.hashCode(epoch);
    }

    @Override
    public String toString() {
        return "StatusSnapshot(status=" + status + ", instanceId=" + instanceId + ", generation=" + generation
                + ", epoch=" + epoch + ")";
    }
}
