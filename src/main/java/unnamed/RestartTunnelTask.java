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
    public final Object restart() {
        // A session that is no longer current must not restart the tunnel.
        if (!service.isCurrent(session)) return Unit.INSTANCE;
        if (!SessionChecks.isFresh(token, service.instanceNonce, generation, session, NexoroVpnService.vpnState,
                service.revokedBySystem)) return Unit.INSTANCE;
        GuardedState gate = NexoroVpnService.startStopGate;
        Integer fd;
        // The tunnel descriptor is read under the gate's lock, the same object restart requests
        // are checked against.
        synchronized (gate) {
            fd = (Integer) gate.tunFd;
        }
        // Without an open tunnel descriptor there is nothing to restart.
        if (fd == null) return Unit.INSTANCE;
        NexoroVpnService.startNativeCore(service, request.profile, request.origin, request.settings, request.options,
                fd, null, session, 352);
        return Unit.INSTANCE;
    }
}
