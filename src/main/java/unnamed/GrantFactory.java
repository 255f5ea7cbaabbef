package unnamed;

import st.nexoro.vpn.NexoroVpnService;

/**
 * Admits a new session for a start command: a fresh lifecycle generation, claimed in the owner
 * registry. Called under the start gate's lock.
 */
public final class GrantFactory {
    public final NexoroVpnService service;
    public final int startId;

    public GrantFactory(NexoroVpnService service, int startId) {
        this.service = service;
        this.startId = startId;
    }

    /** Null once admission closed or when a newer owner holds the registry. */
    public StartGrant create() {
        ScheduledTask admission = service.getSessionAdmission();
        if (admission.cancelled) {
            return null;
        }
        long generation = ((Number) admission.handler.compute()).longValue();
        admission.listener.invoke(generation);
        OwnerToken session = new OwnerToken(admission.timeMillis, generation);
        if (!(Boolean) admission.claimOwner.invoke(session)) {
            return null;
        }
        service.setCurrentSession(session);
        return new StartGrant(session, startId);
    }
}
