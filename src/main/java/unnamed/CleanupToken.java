package unnamed;

/**
 * The final session minted when the service closes admission (destroy or revoke). stopping is
 * true when it took over the owner registry, so its cleanup speaks for the service.
 */
public final class CleanupToken {
    public final OwnerToken session;
    public final boolean stopping;

    public CleanupToken(OwnerToken session, boolean stopping) {
        this.session = session;
        this.stopping = stopping;
    }
}
