package unnamed;

/** The stage a start has reached, as the service's stage tracker holds it for its session. */
public final class OperationSnapshot {
    public final OwnerToken session;
    public final StartStage stage;

    public OperationSnapshot(OwnerToken session, StartStage stage) {
        this.session = session;
        this.stage = stage;
    }
}
