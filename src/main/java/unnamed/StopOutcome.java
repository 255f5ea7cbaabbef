package unnamed;

/** What beginStop started: the owner generation (null without one), its stop, the monitor drain. */
public final class StopOutcome {
    public final Long generation;
    public final OperationReceipt operation;
    public final Handoff drain;

    public StopOutcome(Long generation, OperationReceipt operation, Handoff drain) {
        this.generation = generation;
        this.operation = operation;
        this.drain = drain;
    }
}
