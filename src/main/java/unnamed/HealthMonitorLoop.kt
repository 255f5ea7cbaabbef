/*
 * Polls the native core every two seconds for as long as the session passed in still holds the
 * service's current owner generation. Each tick refreshes the power tracker, drains diagnostics,
 * reads core status, resumes the owner and writes up to four pending panic reports. A healthy
 * status samples stats and may reset recovery attempts, while three failed ticks in a row go to
 * recovery. If recovery declines, the failure is published only while this session still owns the
 * core under coreMutex, and the owner is then stopped in a non-cancellable context.
 */
package unnamed

import android.os.PowerManager
import android.os.Process
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import st.nexoro.vpn.NexoroVpnService

class HealthMonitorLoop(
    val service: NexoroVpnService,
    val session: OwnerToken,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {

        // A fresh sampler with a zeroed sample and both timestamps at -1 keeps numbers from an
        // earlier run out of sampleStats.
        val stats = StatsSampler()
        stats.sample = CoreStats(0L, 0L, 0L, -1L, 0L, -1, null)
        stats.firstAt = -1L
        stats.lastAt = -1L
        val tracker = service.tunnelWaiter
        // Both remembered power flags are cleared under the tracker's own lock before the first
        // tick.
        synchronized(tracker) {
            tracker.powerRestricted = null
            tracker.screenOnSeen = null
        }

        var failures = 0
        var idleTicks = 0
        while (true) {

            // Only the session this loop was started for is watched.
            if (service.sessionAdmission.cancelled) return
            val current =
                service.ownerState.generation
            // This is checked before the delay, so a loop whose session has been replaced returns
            // without waiting another two seconds.
            if (current == null || current != session.generation) return
            delay(2000L)

            val power = service.getSystemService(PowerManager::class.java)
            val entered =
                power?.let {
                    // If the power manager or update throws, entered stays null and the tick
                    // carries on without posting a status.
                    runCatching {
                        service.tunnelWaiter.update(it.isInteractive, it.isDeviceIdleMode)
                    }.getOrNull()
                }
            if (entered != null) {
                Log.i("ExampleVpn", "${entered.label} seen on the health tick, no broadcast")
                service.postStatus(entered)
            }
            // Diagnostics are drained before the status is read, and resumeOwner runs before that
            // status is acted on.
            service.drainDiagnostics(session.generation)
            val status =
                service.nativeCore().status(session.generation)
            service.resumeOwner(session.generation)
            // At most four panic reports are handled per tick, and the loop stops at the first
            // null; any further reports wait for the next tick.
            for (i in 0 until 4) {
                val report =
                    service.nativeCore().takePanicReport() ?: break
                Log.e("ExampleVpn", "Rust panic caught by the core: ${report.lineSequence().first()}")
                // A report that cannot be built or written is only logged, so a panic never ends
                // the health loop.
                runCatching {
                    val identity = CrashReporter.getAppVersion(service)
                    val built = CrashReporter.buildRustPanicReport(
                        report,
                        System.currentTimeMillis(),
                        identity.first as String,
                        identity.second as String,
                    )
                    CrashReporter.INSTANCE.writeReport(
                        service,
                        CrashPayload(
                            built.kind, built.timestampMs, built.thread, built.exception, built.message,
                            built.stack, built.fingerprint, built.appVersion, built.appBuild, Process.myPid(),
                        ),
                    )
                }.onFailure {
                    Log.w("ExampleCrash", "panic report was not written", it)
                }
            }
            // Any healthy tick sets failures back to 0, so the count of three below only builds up
            // from consecutive failures.
            if (status == ErrorCode.APPLIED) {
                service.sampleStats(session, stats)
                failures = 0
                // Counts healthy ticks on a network that is not degraded, capped at 15; after 15
                // such ticks the owner counts as stable and its recovery attempts start over.
                if (service.networkDegraded.get()) {
                    idleTicks = 0
                } else if (++idleTicks >= 15) {
                    service.recoveryAttempts.set(0)
                    // Pinned at 15 so the counter cannot overflow, and the attempts are reset again
                    // on every stable tick.
                    idleTicks = 15
                }
                continue
            }
            failures++
            Log.w("ExampleVpn", "Rust health $failures/3: ${status.name}")
            EventJournal.record(session.generation, HealthFailure(status))
            // For example, failures of 1 and 2 only log and clear the stable-tick count, and a
            // third failure falls through to recovery.
            if (failures < 3) {
                idleTicks = 0
                continue
            }
            // Three failed ticks in a row hand over to recovery.
            if (service.recoverOwner(session, status)) return
            // Ownership and generation are checked again under coreMutex, so a session replaced
            // while recovery ran returns quietly without publishing a failure.
            val stopped =
                service.coreMutex.withLock {
                    if (service.ownsSession(session)) {
                        val owner = service.ownerState.generation
                        if (owner != null && owner == session.generation) {
                            Log.e("ExampleVpn", "Rust core stopped unexpectedly: ${status.name}")
                            service.recordStage(session, StartStage.FAILED)
                            StatusBroadcaster.publishStatus(
                                service,
                                session,
                                RendererError(FailureStage.CORE_STARTUP, ErrorCodes.categoryOf(status), status.name, 0),
                            )
                            service.statsJob = null
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                }
            if (stopped) {
                // NonCancellable lets the owner stop run to completion even if this loop's scope
                // is being cancelled.
                withContext(NonCancellable, OwnerStopTask(service, session, 2))
            }
            return
        }
    }
}
