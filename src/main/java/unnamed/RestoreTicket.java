package unnamed;

/** A sticky restore admitted at a recovery epoch; a revocation in between makes it stale. */
public final class RestoreTicket {
    public final long epoch;

    public RestoreTicket(long epoch) {
        this.epoch = epoch;
    }
}
