package unnamed;

public final class SessionChecks {
    private SessionChecks() {
    }

    /**
     * A restart request is fresh when it was built by this service instance (token) for this
     * session's generation, and the session is connected and not revoked.
     */
    public static boolean isFresh(long token, long instanceNonce, long generation, OwnerToken session, VpnState state,
            boolean revoked) {
        return token == instanceNonce && generation == session.generation && state instanceof ConnectedState && !revoked;
    }
}
