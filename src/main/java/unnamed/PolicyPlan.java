package unnamed;

/** A policy change planned under the core lock: the saved config with the new policy. */
public final class PolicyPlan {
    public final OwnerToken session;
    public final long generation;
    public final StartRecord config;

    public PolicyPlan(OwnerToken session, long generation, StartRecord config) {
        this.session = session;
        this.generation = generation;
        this.config = config;
    }
}
