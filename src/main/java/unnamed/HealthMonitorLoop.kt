package unnamed

import android.os.PowerManager
import android.os.Process
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import st.nexoro.vpn.NexoroVpnService

class HealthMonitorLoop(
    val service: NexoroVpnService,
    val session: OwnerToken,
) {
    suspend operator fun invoke(scope: CoroutineScope) {

        val stats = HealthStats()
        // Each loop starts from an empty sample, with -1 marking unset times.
        stats.sample = TrafficSample(0L, 0L, 0L, -1L, 0L, -1, null)
        stats.firstAt = -1L
        stats.lastAt = -1L
        val tracker = service.powerTracker
        // Earlier power states are cleared so they do not carry over into this session.
        synchronized(tracker) {
            tracker.lastIdle = null
            tracker.lastInteractive = null
        }

        var failures = 0
        var idleTicks = 0
        while (true) {

            // Only the session this loop was started for is watched.
            if (service.lifecycle.stopping) return
            val current =
                service.activeSession.id()
            if (current == null || current != session.id) return
            // The session check comes before the wait, so a stale loop exits without sleeping.
            delay(2000L)

            // A missing PowerManager or a failing update only skips the power check for this tick.
            val power = service.getSystemService(PowerManager::class.java)
            val entered =
                power?.let {
                    runCatching {
                        service.powerTracker.update(it.isInteractive, it.isDeviceIdleMode)
                    }.getOrNull()
                }
            if (entered != null) {
                Log.i("ExampleVpn", "${entered.label} seen on the health tick, no broadcast")
                service.applyPowerTransition(entered)
            }
            service.refreshSession(session.id)
            val status =
                service.core().status(session.id)
            service.pollCore(session.id)
            // At most four panic reports are drained per tick; a failed write is logged and the
            // loop goes on.
            for (i in 0 until 4) {
                val report =
                    service.core().takePanicReport() ?: break
                Log.e("ExampleVpn", "Rust panic caught by the core: ${report.lineSequence().first()}")
                runCatching {
                    val (version, build) = CrashStore.identity(service)
                    CrashStore.write(
                        service,
                        CrashStore.build(
                            report,
                            System.currentTimeMillis(),
                            version,
                            build,
                        ).copy(pid = Process.myPid()),
                    )
                }.onFailure {
                    Log.w("ExampleCrash", "panic report was not written", it)
                }
            }
            if (status == CoreStatus.APPLIED) {
                service.onHealthy(session, stats)
                // Only consecutive failures count; one healthy tick starts the count over.
                failures = 0
                // Counts healthy ticks without traffic, capped at 15.
                if (service.trafficSeen.get()) {
                    idleTicks = 0
                } else if (++idleTicks >= 15) {
                    service.idleBackoff.set(0)
                    // Pinned at 15 so the counter cannot overflow, and the backoff is reset again
                    // on every idle tick.
                    idleTicks = 15
                }
                continue
            }
            failures++
            Log.w("ExampleVpn", "Rust health $failures/3: ${status.name}")
            SessionEvents.post(session.id, HealthFailure(status))
            // The first two failures only log and post an event, then polling continues.
            if (failures < 3) {
                idleTicks = 0
                continue
            }
            // Three failed ticks in a row hand over to recovery.
            if (service.recover(session, status)) return
            val stopped =
                service.sessionMutex.withLock {
                    if (service.owns(session)) {
                        val owner = service.activeSession.id()
                        if (owner != null && owner == session.id) {
                            Log.e("ExampleVpn", "Rust core stopped unexpectedly: ${status.name}")
                            service.setSessionState(session, SessionState.FAILED)
                            NexoroVpnService.reportError(
                                service,
                                session,
                                SessionError(ErrorCategory.CORE_STARTUP, errorCode(status), status.name),
                            )
                            service.coreSession = null
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                }
            if (stopped) {
                // The stop task runs only when this loop marked the session failed.
                withContext(m40.e) { SessionTask(service, session, 2)(this) }
            }
            // After the third failure the loop always ends, whatever the outcome.
            return
        }
    }
}
