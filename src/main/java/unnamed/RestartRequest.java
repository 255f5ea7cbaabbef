package unnamed;

import st.nexoro.vpn.NexoroVpnService;

/**
 * A notification Restart tap, checked under startStopGate: yields the running session only when
 * the notification was built for it (same instance nonce and session generation), else null.
 */
public final class RestartRequest implements Action {
    public final NexoroVpnService service;
    public final long sessionToken;
    public final long requestGeneration;

    public RestartRequest(NexoroVpnService service, long sessionToken, long requestGeneration) {
        this.service = service;
        this.sessionToken = sessionToken;
        this.requestGeneration = requestGeneration;
    }

    @Override
    public final Object invoke() {
        OwnerToken session = service.getCurrentSession();
        if (session == null || !service.ownsSession(session)) return null;
        return SessionChecks.isFresh(sessionToken, service.getInstanceNonce(), requestGeneration, session,
                NexoroVpnService.currentStatus, service.getRevoked()) ? session : null;
    }
}
