package unnamed;

/** A session admitted for one start command; stopReason is how that start gives its startId back. */
public final class StartGrant {
    public final OwnerToken session;
    public final int startId;
    public final ServiceTerminationLease stopReason;

    public StartGrant(OwnerToken session, int startId) {
        this.session = session;
        this.startId = startId;
        this.stopReason = new ServiceTerminationLease(session, startId);
    }
}
