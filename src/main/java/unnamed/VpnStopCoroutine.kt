/*
 * Stops the VPN for an owner only while that owner still holds the session, checked before and
 * after a non-cancellable stop confirmation; a confirmed stop asks the service to stop, and an
 * unconfirmed one publishes a lifecycle error status.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import st.nexoro.vpn.NexoroVpnService

class VpnStopCoroutine(
    private val service: NexoroVpnService,
    private val request: OwnerToken,
    private val forceStop: Boolean,
    private val config: StartGrant,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (!service.ownsSession(request)) return
        // The user stop is recorded before confirmation is awaited.
        if (forceStop) {
            NexoroVpnHelper.markUserStopped(service)
        }
        val confirmed = withContext(NonCancellable, OwnerStopTask(service, request, 1)) as Boolean
        // the request may have been replaced while waiting for confirmation
        if (!service.ownsSession(request)) return
        if (confirmed) {
            service.requestServiceStop(config.stopReason, true)
        } else {
            StatusBroadcaster.publishStatus(
                service,
                request,
                RendererError(FailureStage.LIFECYCLE, "stop-unconfirmed", null, 4),
            )
        }
    }
}
