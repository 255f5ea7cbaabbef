package unnamed

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import st.nexoro.vpn.AndroidNativeCore
import st.nexoro.vpn.NexoroVpnService

/** No native core owner. */
object NoOwner : StartingMarker {
    override fun getGeneration(): Long? = null

    override fun toString() = "NoOwner"
}

/** A network monitor start waiting for its first physical network. */
class MonitorStart(val generation: Long, val deferred: CompletableDeferred<PhysicalNetwork>)

/**
 * A one-slot handoff between a producer and a drain, read and written under its monitor: value is
 * the pending item, active says a drain runs, signal (a Deferred) completes when the drain ends.
 */
class Handoff {
    @JvmField
    var value: Any? = null

    @JvmField
    var signal: Any? = null

    @JvmField
    var active: Boolean = false

    /** Waits at most timeoutMs for the signal; true when it completed (or there is none). */
    suspend fun await(timeoutMs: Long): Boolean {
        val deferred = signal as? Deferred<*> ?: return true
        if (deferred.isCompleted) {
            return true
        }
        return withTimeoutOrNull(timeoutMs) {
            deferred.await()
            true
        } ?: false
    }
}

/**
 * Fences the sticky config across revocations. ownerSession is the session whose config is
 * stored; a revocation of it stays pending until the stored config is cleared or a newer session
 * stores its own; epoch advances with each revocation, so restore tickets taken before it are
 * stale. Fields are read and written under this object's monitor.
 */
class ConfigRecoveryGate(
    @JvmField val storeMutex: Mutex,
    @JvmField val scope: CoroutineScope,
) {
    @JvmField
    var ownerSession: OwnerToken? = null

    @JvmField
    var pendingRevocation: Revocation? = null

    @JvmField
    var cleanupRevocation: Revocation? = null

    @JvmField
    var epoch: Long = 0L

    @Synchronized
    fun isClear(): Boolean = pendingRevocation == null

    @Synchronized
    fun isCurrent(ticket: RestoreTicket): Boolean = pendingRevocation == null && ticket.epoch == epoch

    @Synchronized
    fun admits(revocation: Revocation): Boolean = pendingRevocation === revocation

    /** The session no longer speaks for the stored config. */
    @Synchronized
    fun release(session: OwnerToken) {
        if (ownerSession == session) {
            ownerSession = null
        }
    }
}

/** How the service's config writer reads the current generation, writes and clears the store. */
class ConfigPersistenceHooks(
    @JvmField val currentGeneration: () -> Any?,
    @JvmField val persist: (Any?) -> Any?,
    @JvmField val clear: () -> Any?,
) {
    fun write(config: StartRecord): Boolean = persist(config) as Boolean
}

/**
 * Orders the start commands Android delivers: currentStartId is the newest, admittedStartId the
 * one a deferred stop was replayed for. A stop requested for an older start command than the
 * newest is deferred until onStartCommand has handled the newest.
 */
class StartIdGate {
    class DeferredStop(
        @JvmField val request: ServiceTerminationLease,
        @JvmField val onForeground: Runnable,
        @JvmField val stopSelf: (Int) -> Boolean,
        @JvmField val onStopped: Runnable,
    )

    @JvmField
    var currentStartId: Int? = null

    @JvmField
    var admittedStartId: Int? = null

    @JvmField
    var pendingStop: ServiceTerminationLease? = null

    @JvmField
    var deferredStop: DeferredStop? = null

    fun runLocked(block: () -> Any?): Any? = synchronized(this) { block() }

    /**
     * Stops the service for request: onForeground runs, then stopSelf with the newest startId,
     * then onStopped if the service accepted. Returns false when the stop was deferred or refused.
     */
    fun requestStop(
        request: ServiceTerminationLease,
        onForeground: Runnable,
        stopSelf: (Int) -> Boolean,
        onStopped: Runnable,
    ): Boolean {
        val startId: Int
        synchronized(this) {
            val current = currentStartId
            if (current == null || (request.startId != current && admittedStartId != current)) {
                deferredStop = DeferredStop(request, onForeground, stopSelf, onStopped)
                pendingStop = request
                return false
            }
            pendingStop = null
            deferredStop = null
            startId = current
        }
        onForeground.run()
        if (!stopSelf(startId)) {
            return false
        }
        onStopped.run()
        return true
    }

    /** Gives back a start command that started nothing: the service stops if it owns nothing. */
    fun releaseStartId(startId: Int, hasOwner: () -> Any?, stopSelf: (Int) -> Boolean) {
        synchronized(this) {
            if (currentStartId != startId || hasOwner() == true) {
                return
            }
        }
        stopSelf(startId)
    }
}

/** Starts a restored sticky config under the start gate, if the restore ticket is still current. */
class RestoreAdmit(
    private val ticket: RestoreTicket,
    private val config: StartRecord?,
    private val service: NexoroVpnService,
    private val startId: Int,
) : Action {
    override fun invoke(): Any? {
        if (config == null || !NexoroVpnService.recoveryGate.isCurrent(ticket) || !ConfigValidator.isValid(config)) {
            return false
        }
        return service.startFromConfig(config.config, config.policy, config.route, config.routeIndex, startId)
    }
}

/**
 * The network monitor's hooks for one owner generation. Kind 0 receives the physical network
 * updates and hands them to the service; kind 1 is the route sink, told the interface of each
 * published route.
 */
class ServiceAuthorityHook(
    private val service: NexoroVpnService,
    private val generation: Long,
    private val kind: Int,
) : AuthorityHook, RouteSink {
    override fun accept(value: Any?) {
        if (kind != 0) {
            publish(value as String?)
            return
        }
        // Updates of a monitor whose generation was superseded are dropped.
        if (service.sessionGeneration.get() != generation) {
            return
        }
        val snapshot = RouteSnapshot.of(generation, value as RouteUpdate)
        val network = snapshot as? PhysicalNetwork
        service.physicalNetwork = network
        val start = service.monitorStart
        if (network != null && start != null && start.generation == generation) {
            start.deferred.complete(network)
        }
        val handoff = service.networkHandoff
        val launch = synchronized(handoff) {
            handoff.value = snapshot
            if (handoff.active) {
                false
            } else {
                handoff.active = true
                true
            }
        }
        if (launch) {
            service.serviceScope.launch { service.drainNetworkUpdates() }
        }
    }

    override fun publish(interfaceName: String?) {
        Log.i("NexoroVpn", "physical interface=" + (interfaceName ?: "none"))
        // A new interface for the current owner: the platform is told the latest route again
        // if it is not active.
        if (interfaceName != null && service.sessionGeneration.get() == generation) {
            service.socketBridge.retryLatest()
        }
    }
}

/** Completes a monitor stop's drain signal. */
class MonitorStopCallback(
    private val stopped: CompletableDeferred<Unit>,
    private val kind: Int,
) : Action {
    override fun invoke(): Any? {
        stopped.complete(Unit)
        return Unit
    }
}

/** A command run against the native core of the connected owner. */
fun interface OwnerCommand {
    fun run(core: AndroidNativeCore, generation: Long)
}

/** What the tile, widget and restore notification show for the current status. */
class NotificationContent(
    @JvmField val title: String,
    @JvmField val status: String,
    @JvmField val state: SignalState,
)

/** Readiness of a network binding, following a job: Detached while it runs, ready once it ended. */
class Connectivity(private val job: kotlinx.coroutines.Job) {
    fun state(): Any = if (job.isActive) Detached else job

    /** Suspends the continuation until the job ended. */
    fun awaitReady(continuation: kotlin.coroutines.Continuation<Any?>): Any? =
        (suspend { job.join() }).startCoroutineUninterceptedOrReturn(continuation)
}

/** The state of a Connectivity whose job still runs. */
object Detached

/** Holds the Connectivity a suspend lambda (mode 2 of BooleanSuspendLambda) waits on. */
class ServiceScopeHolder(@JvmField val connectivity: Connectivity)

/** A callback queued on a NetworkIdentityTracker and run by its drain. */
fun interface PendingCallback {
    fun dispatch(context: DispatchContext)
}

/** What a drain hands to each queued callback. */
interface DispatchContext
