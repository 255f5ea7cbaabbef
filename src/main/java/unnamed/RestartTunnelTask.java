package unnamed;

import kotlin.Unit;

import st.nexoro.vpn.NexoroVpnService;

public final class RestartTunnelTask implements Action {
    public final NexoroVpnService service;
    public final OwnerToken session;
    public final long token;
    public final long generation;
    public final StartRecord request;

    public RestartTunnelTask(NexoroVpnService service, OwnerToken session, long token, long generation,
            StartRecord request) {
        this.service = service;
        this.session = session;
        this.token = token;
        this.generation = generation;
        this.request = request;
    }

    /**
     * Each check below ends the restart quietly with Unit instead of throwing.
     */
    @Override
    public final Object invoke() {
        // A session that is no longer current must not restart the tunnel.
        if (!service.ownsSession(session)) return Unit.INSTANCE;
        if (!SessionChecks.isFresh(token, service.getInstanceNonce(), generation, session, NexoroVpnService.currentStatus,
                service.getRevoked())) return Unit.INSTANCE;
        StartIdGate gate = NexoroVpnService.startGate;
        Integer fd;
        // The current start id is read under the gate's lock, the same object restart requests
        // are checked against.
        synchronized (gate) {
            fd = gate.currentStartId;
        }
        // Without a current start id there is nothing to restart.
        if (fd == null) return Unit.INSTANCE;
        service.startFromConfig(request.config, request.policy, request.route, request.routeIndex,
                fd, true, null, session, NetworkWait.BOUNDED);
        return Unit.INSTANCE;
    }
}
