package unnamed

import st.nexoro.vpn.NexoroVpnService

class VpnStopCoroutine(
    private val service: NexoroVpnService,
    private val request: OwnerToken,
    private val forceStop: Boolean,
    private val config: ResourceLease,
) {
    suspend operator fun invoke() {
        // A request that is no longer current is dropped before any diagnostics or confirmation
        // run.
        if (!service.isCurrent(request)) return
        if (forceStop) {
            VpnServiceHelper.logDiagnostic(service)
        }
        val confirmed = tu.e0(m40.e, StopConfirmationTask(service, request, null, 1)) as Boolean
        // the request may have been replaced while waiting for confirmation
        if (!service.isCurrent(request)) return
        // Only a confirmed stop calls requestStop. Otherwise the request is marked with a
        // lifecycle error.
        if (confirmed) {
            service.requestStop(config.stopReason, true)
        } else {
            VpnServiceHelper.markStopUnconfirmed(
                service,
                request,
                RendererError(ErrorKind.LIFECYCLE, "stop-unconfirmed"),
            )
        }
    }
}
