package unnamed

import android.app.NotificationManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import st.nexoro.vpn.NexoroVpnService
import java.util.concurrent.CancellationException

/**
 * Runs one admitted start: native start preparation, the wait for a physical network, the TUN and
 * the native core, then the sticky config. A failure is published as an error status, journaled,
 * and the start is given back through StartAbort.
 */
class StartTask(
    private val service: NexoroVpnService,
    private val session: OwnerToken,
    private val networkWait: NetworkWait,
    private val config: ByteArray,
    private val route: String,
    private val policy: ByteArray,
    private val generation: Long,
    private val grant: StartGrant,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val start = service.coreMutex.withLock {
                if (!service.ownsSession(session)) {
                    throw CancellationException("Rust start superseded before native start")
                }
                service.beginNativeStart(grant)
            }
            val network = service.awaitPhysicalNetwork(start, networkWait)
            val operation = service.coreMutex.withLock {
                service.establishTunnel(start, config, policy, network)
            }
            val finished = service.awaitOperation(operation, 400, 25L)!!
            val connected = service.coreMutex.withLock {
                if (service.ownsSession(session) && service.ownerState.generation == generation) {
                    service.lastConfig = StartRecord(config, route, policy, service.routeIndex)
                    service.markConnected(session, finished.result, route)
                    true
                } else {
                    false
                }
            }
            if (!connected) {
                return
            }
            val gate = NexoroVpnService.recoveryGate
            synchronized(gate) {
                gate.ownerSession = session
            }
            if (service.persistConfig(session, StartRecord(config, route, policy, service.routeIndex)) != PersistResult.APPLIED) {
                Log.w("NexoroVpn", "sticky Rust config was not persisted")
            }
            if (!service.persistCatalogWatermark(generation, ErrorCodes.requiresWatermark(config))) {
                Log.w("NexoroVpn", "native catalog watermark was not persisted")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            fail(e)
        }
    }

    private fun fail(error: Throwable) {
        val status = when (error) {
            is CoreException -> error.status
            is StartFailure -> ErrorCode.PLATFORM_FAILED
            else -> ErrorCode.RUNTIME_FAILED
        }
        val reason = (error as? StartFailure)?.reason
        Log.e("NexoroVpn", "Rust start failed: " + status.name, error)
        service.recordStage(session, StartStage.FAILED)
        StatusBroadcaster.publishStatus(
            service,
            session,
            RendererError(FailureStage.CORE_STARTUP, reason?.wireName ?: ErrorCodes.categoryOf(status), status.name, 0),
        )
        EventJournal.record(
            generation,
            "rust-start code=" + status.name + (if (reason != null) " reason=" + reason.wireName else ""),
        )
        NexoroVpnService.staticScope.launch(block = StartAbort(service, grant, 2))
    }
}

/**
 * Gives back a start that will not run: kind 2 first stops whatever native owner the start left,
 * then the service stops itself if the start's session still owns it.
 */
class StartAbort(
    private val service: NexoroVpnService,
    private val grant: StartGrant,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 2) {
            service.stopCore(grant.session, true)
        }
        if (service.ownsSession(grant.session)) {
            service.requestServiceStop(grant.stopReason, false)
        }
    }
}

/**
 * Stops the native owner for a session and gives whether the stop was confirmed. Mode 1 also
 * cancels the stats loop; mode 2 (the health loop giving up) then stops the service; mode 3
 * (recovery) only stops the owner.
 */
class OwnerStopTask(
    private val service: NexoroVpnService,
    private val session: OwnerToken,
    private val mode: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val confirmed = service.stopCore(session, mode == 1)
        if (mode == 2 && service.ownsSession(session)) {
            val startId = synchronized(NexoroVpnService.startGate) { NexoroVpnService.startGate.currentStartId }
            if (startId != null) {
                service.requestServiceStop(ServiceTerminationLease(session, startId), false)
            }
        }
        return confirmed
    }
}

/**
 * Stops whatever native owner the service left when it was destroyed or revoked. An unconfirmed
 * cleanup is journaled; a cleanup that speaks for the service then publishes the disconnect, and
 * the instance leaves the owner registry.
 */
class OwnerCleanup(
    private val reason: CleanupReason,
    private val owner: CleanupToken,
    private val service: NexoroVpnService,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val confirmed = service.stopCore(null, true)
        if (!confirmed) {
            Log.w("NexoroVpn", "owner cleanup unconfirmed: " + reason.wireName)
            EventJournal.record(owner.session.generation, "vpn-lifecycle code=" + reason.wireName)
        }
        if (owner.stopping) {
            StatusBroadcaster.publishStatus(service, owner.session, DisconnectedState.INSTANCE)
        }
        // The instance leaves the owner registry, so it is no longer taken for the running
        // service; the registry keeps its newest token for ordering later claims.
        val registry = NexoroVpnService.ownerRegistry
        synchronized(registry) {
            if (registry.value?.service === service) {
                registry.value = null
            }
        }
    }
}

/** Runs an owner command if the owner of generation is still the service's owner. */
class OwnerCommandTask(
    private val service: NexoroVpnService,
    private val generation: Long,
    private val command: OwnerCommand,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.coreMutex.withLock {
            if (service.ownerState.generation == generation) {
                command.run(service.nativeCore(), generation)
            }
        }
    }
}

/** Re-posts the ongoing notification while the session owns the service. */
class NotificationRefresh(
    private val service: NexoroVpnService,
    private val session: OwnerToken,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!service.foregroundPosted || !service.ownsSession(session)) {
            return
        }
        val manager = service.getSystemService(NotificationManager::class.java) ?: return
        manager.notify(1001, service.buildNotification())
    }
}

/**
 * Moves the owner of generation to a new physical network: a pending authority swap is awaited
 * first, and if it does not apply, the owner is rebuilt with a new TUN through recovery.
 */
class NetworkRebuild(
    private val pending: OperationReceipt?,
    private val service: NexoroVpnService,
    private val generation: Long,
    private val network: PhysicalNetwork,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var status = ErrorCode.PLATFORM_FAILED
        if (pending != null) {
            val finished = service.awaitOperation(pending, 400, 25L)!!
            if (finished.result == ErrorCode.APPLIED) {
                service.coreMutex.withLock {
                    if (service.ownerState.generation == generation) {
                        service.networkAuthority = network.authority()
                        service.networkDegraded.set(false)
                        Log.i("NexoroVpn", "Rust physical network replaced after pending swap")
                    }
                }
                return
            }
            status = finished.result
        }
        val session = service.currentSession ?: return
        if (session.generation != generation) {
            return
        }
        if (!service.recoverOwner(session, status)) {
            Log.w("NexoroVpn", "Rust owner rebuild for the new network did not start: " + status.name)
        }
    }
}

/** Waits for the first physical network of a start. */
class NetworkAwait(
    private val start: NativeCorePreparation,
    private val kind: Int,
) : suspend (CoroutineScope) -> PhysicalNetwork {
    override suspend fun invoke(scope: CoroutineScope): PhysicalNetwork = start.waiter.await()
}

/** The retained error journal summary for dump, or null when it does not answer within 2000 ms. */
class ErrorJournalQuery(private val kind: Int) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? = withTimeoutOrNull(2000L) {
        withContext(Dispatchers.IO) { EventJournal.summary() }
    }
}
