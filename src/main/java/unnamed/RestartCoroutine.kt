package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import st.nexoro.vpn.NexoroVpnService

/**
 * The notification's Restart, run in the service scope for a session that RestartRequest let
 * through: reads the kept config the way recovery does (after any route or policy change), stops
 * the running owner, then restarts the core with it. No kept config, or a session that lost
 * ownership, ends it quietly.
 */
class RestartCoroutine(
    private val service: NexoroVpnService,
    private val session: OwnerToken,
    private val sessionToken: Long,
    private val requestGeneration: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val config = service.configMutex.withLock { service.readRecoveryConfig(session) } ?: return
        // The running owner must be gone before the core starts again; a failed stop ends here.
        if (!service.stopCore(session, true)) return
        RestartTunnelTask(service, session, sessionToken, requestGeneration, config).invoke()
    }
}
