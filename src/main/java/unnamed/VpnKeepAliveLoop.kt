package unnamed

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import st.nexoro.vpn.NexoroVpnService

/**
 * Records [sessionRecord] if [startTime] still matches the service's current owner,
 * then asks the service to resume that owner up to four times with growing pauses.
 */
class VpnKeepAliveLoop(
    private val serviceRef: NexoroVpnService,
    private val startTime: Long,
    private val sessionRecord: ScreenEvent,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The checks and the record happen under ownerMutex, so a change of owner cannot slip in
        // between them.
        val currentlyActive = serviceRef.coreMutex.withLock {
            val ownerToken = serviceRef.ownerState.generation
            // Recording needs all of these: owner equal to startTime, current network generation,
            // no block on operationMutex, and ConnectedState.
            if (ownerToken == null ||
                ownerToken != startTime ||
                startTime != serviceRef.sessionGeneration.get() ||
                serviceRef.configMutex.isLocked ||
                NexoroVpnService.currentStatus !is ConnectedState
            ) {
                false
            } else {
                serviceRef.resumeThrottle.begin(startTime, sessionRecord, SystemClock.elapsedRealtime())
                true
            }
        }
        if (!currentlyActive) {
            return
        }
        // Pauses are 250 ms, then 50, 100 and 150 ms, with none after the fourth attempt; a false
        // from resumeOwner stops the loop.
        delay(250L)
        for (attempt in 0 until 4) {
            if (!serviceRef.resumeOwner(startTime)) {
                return
            }
            if (attempt + 1 < 4) {
                delay((attempt + 1L) * 50L)
            }
        }
    }
}
