package unnamed;

/** A route change planned under the core lock for the owner of generation. */
public final class RoutePlan {
    public final OwnerToken session;
    public final long generation;
    public final int routeIndex;
    public final byte[] policy;
    public final long revision;
    public final boolean routeChanged;

    public RoutePlan(OwnerToken session, long generation, int routeIndex, byte[] policy, long revision, boolean routeChanged) {
        this.session = session;
        this.generation = generation;
        this.routeIndex = routeIndex;
        this.policy = policy;
        this.revision = revision;
        this.routeChanged = routeChanged;
    }
}
