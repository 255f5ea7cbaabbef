/*
 * Runs a VPN service whose traffic is handled by a native core, binding each core owner to a
 * session generation so that stale work is refused wherever ownership is re-checked. Start
 * commands pass the shared startGate: startFromConfig goes foreground and launches StartTask, and
 * the StartContext that beginNativeStart returns is what awaitPhysicalNetwork and establishTunnel
 * take before markConnected. Route and policy changes take configMutex, then coreMutex, run the
 * native call outside coreMutex and commit only if ownership still holds. stopCore wraps the
 * native stop between beginStop and finishStop, and the companion keeps process-wide state such as
 * storeMutex, startGate and ownerRegistry.
 */
package st.nexoro.vpn

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.FileDescriptor
import java.io.PrintWriter
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.RunningState as ActiveOwner
import unnamed.CacheKey
import unnamed.CodecPayload
import unnamed.CleanupReason
import unnamed.CleanupShortfall
import unnamed.OperationOutcome as CommandResult
import unnamed.ConfigFiles
import unnamed.ConfigRecoveryGate
import unnamed.TunnelStore
import unnamed.ConfigHandoff as ConfigTickets
import unnamed.ConfigHandoffEntry
import unnamed.ConfigValidator
import unnamed.ConfigPersistenceHooks as ConfigWriter
import unnamed.ConnectedState as ConnectedStatus
import unnamed.ConnectingState as ConnectingStatus
import unnamed.ConnectivityWakeReceiver
import unnamed.ErrorCodes as CoreContract
import unnamed.CoreException
import unnamed.OperationReceipt as CoreOperation
import unnamed.ErrorCode as CoreResult
import unnamed.CoreStats
import unnamed.Descriptors
import unnamed.DiagnosticStatus as DiagnosticEvent
import unnamed.ErrorJournalQuery
import unnamed.FailureStage as ErrorKind
import unnamed.RendererError as ErrorStatus
import unnamed.EventJournal
import unnamed.ExcludedApps
import unnamed.ErrorDetail as FailurePoint
import unnamed.ForegroundCompat
import unnamed.GrantFactory
import unnamed.Handoff
import unnamed.LiveRoute
import unnamed.MarkerState
import unnamed.PriorityLevel as MemoryTier
import unnamed.ServiceAuthorityHook as MonitorCallback
import unnamed.MonitorSlot
import unnamed.MonitorStart
import unnamed.MonitorStartToken
import unnamed.MonitorStopCallback
import unnamed.AndroidRustSocketAuthorityKey as NetworkAuthority
import unnamed.NetworkAwait
import unnamed.NetworkRouteMonitor as NetworkMonitor
import unnamed.NetworkRebuild
import unnamed.RouteSnapshot as NetworkUpdate
import unnamed.NetworkWait
import unnamed.NoOwner
import unnamed.NotificationRefresh
import unnamed.NotificationStrings
import unnamed.OwnerCleanup
import unnamed.OwnerCommand
import unnamed.OwnerCommandTask
import unnamed.CleanupToken as OwnerHandle
import unnamed.OwnerRegistry
import unnamed.StartingMarker as OwnerState
import unnamed.OwnerStopTask
import unnamed.PendingAction
import unnamed.PersistResult
import unnamed.PhysicalNetwork
import unnamed.PolicyPlan
import unnamed.PublishResult
import unnamed.DebugLogger as RecentChanges
import unnamed.RestartIntentCache
import unnamed.RestartIntentFactory
import unnamed.RestoreAdmission
import unnamed.RestoreAdmit
import unnamed.RestoreTicket
import unnamed.SessionTracker as ResumeThrottle
import unnamed.RetainedFailure as RetainedOwner
import unnamed.Revocation
import unnamed.ScopedRelease as RevocationCleanup
import unnamed.RouteEvent
import unnamed.RoutePlan
import unnamed.RouteTables
import unnamed.SampleContext
import unnamed.ScreenEvent
import unnamed.VpnServiceTask as ServiceAction
import unnamed.StartRecord as ServiceConfig
import unnamed.CommandFailureHandler as ServiceExceptionHandler
import unnamed.PlatformTask as ServiceFactory
import unnamed.VpnServiceAction as ServiceHook
import unnamed.LiveRoute as ServiceSnapshot
import unnamed.ServiceSupport
import unnamed.ScheduledTask as SessionAdmission
import unnamed.OwnerToken as SessionToken
import unnamed.ShortfallEvent
import unnamed.ShortfallLabel
import unnamed.StageTracker
import unnamed.StartAbort
import unnamed.NativeCorePreparation as StartContext
import unnamed.StartFailure
import unnamed.StartFailureReason
import unnamed.StartGrant
import unnamed.StartIdGate
import unnamed.ReplyTarget as StartRequest
import unnamed.StartStage
import unnamed.StartTask
import unnamed.StartingState as StartingOwner
import unnamed.StaticExceptionHandler
import unnamed.HealthMonitorLoop as StatsLoop
import unnamed.StatsSampler
import unnamed.StatusBroadcaster
import unnamed.StatusSnapshot
import unnamed.StopCompletion
import unnamed.StopOutcome
import unnamed.ServiceTerminationLease as StopRequest
import unnamed.StopResultEvent
import unnamed.VpnStopCoroutine as StopTask
import unnamed.DisconnectedState as StoppedStatus
import unnamed.StoppingOwner
import unnamed.StoppingState as StoppingStatus
import unnamed.ActionReceiver as SystemResumeReceiver
import unnamed.TrafficStats
import unnamed.UsageLedgerLock
import unnamed.VpnState as VpnStatus
import unnamed.WaitingState as WaitingStatus
import unnamed.VpnKeepAliveLoop

class NexoroVpnService : VpnService() {

    /**
     * A SupervisorJob, so one failing child does not cancel its siblings. cleanupOwner cancels it,
     * which ends every coroutine launched through serviceScope; work that must outlive that goes
     * to staticScope instead.
     */
    val serviceJob: CompletableJob = SupervisorJob()
    val serviceScope = CoroutineScope(serviceJob + Dispatchers.IO + ServiceExceptionHandler(this))
    /**
     * Guards owner transitions: ownerState, pendingStop, statsJob, lastConfig and currentRoute are
     * read and changed under it by the start, stop, recovery, resume, sampling and network paths.
     * Native operations that may take long are awaited outside it, and the caller re-checks
     * ownership when it takes the lock again.
     */
    val coreMutex = Mutex()
    /**
     * Serializes applyRoute, applyPolicy and the config read in recoverOwner. Where both locks are
     * held it is taken before coreMutex or storeMutex. sampleStats returns early while it is held,
     * so no sample is recorded from a core whose configuration is being changed.
     */
    val configMutex = Mutex()
    /**
     * Taken from the shared instanceCounter, so each service instance in the process gets a
     * different id; liveRoute compares it against the instanceId in statusSnapshot.
     */
    val instanceId = instanceCounter.incrementAndGet()
    /**
     * Together with the session generation, keys the cached restart PendingIntent in
     * buildNotification; a new instance always builds a fresh intent.
     */
    val instanceNonce = randomNonZeroLong()
    /**
     * Set by promoteToForeground and cleared in onDestroy. stopSelfAfterForeground promotes first
     * while it is false, and maybeRefreshNotification does nothing while it is false.
     */
    var foregroundPosted = false
    val restartIntents = RestartIntentCache(RestartIntentFactory(this, 0))
    /**
     * Holds the generation of the latest admitted session; sessionAdmission writes it through the
     * setter it is given. ownsSession and onPhysicalNetwork compare generations against it, so
     * older sessions fail those checks.
     */
    val sessionGeneration = AtomicLong()
    /**
     * Receives this instance's id, the shared handle counter and the sessionGeneration setter. Its
     * cancelled flag is checked by ownsSession, onPhysicalNetwork, resumeOwner and liveRoute, so
     * once it is set none of them act for any session.
     */
    val sessionAdmission = SessionAdmission(
        instanceId,
        handleCounter::incrementAndGet,
        sessionGeneration::set,
        ServiceHook(this, 2)
    )
    /**
     * Created on first use; persistConfig reads its value as the ConfigWriter that performs the
     * write and reports the current generation.
     */
    val configWriter = lazy(ServiceAction(this, 0))
    /**
     * Created on first use; nativeCore() casts its value, so every native call goes through the
     * same AndroidNativeCore.
     */
    val nativeCoreHolder = lazy(ServiceFactory(6))
    /**
     * Publishes physical networks to the native side and retires them. establishTunnel,
     * onPhysicalNetwork, beginStop and finishStop each call it, and finishStop reads the retire
     * result to decide whether the network authority was released.
     */
    val socketBridge = AndroidRustSocketPlatformBridge(ServiceHook(this, 0), ServiceHook(this, 1))
    /**
     * Starts at 1, is reset to 1 by markConnected and grows by one for each route plan in
     * applyRoute. sampleStats reads it before and after reading native stats and drops the sample
     * if it changed in between.
     */
    val routeRevision = AtomicLong(1L)
    /**
     * Counts automatic rebuilds of the native owner. startFromConfig sets it to 0 unless
     * resetRecovery is false, and recoverOwner only rebuilds while it is below 2.
     */
    val recoveryAttempts = AtomicInteger()
    /**
     * Reset when a session connects and when a stop begins; resumeOwner asks it for the next
     * attempt slot and reports each result back to it.
     */
    val resumeThrottle = ResumeThrottle()
    val spareSlot = MonitorSlot(2, false)
    /**
     * True while the current physical network could not be published or adopted by the core.
     * sampleStats then replaces two stats fields, and liveRoute returns null.
     */
    val networkDegraded = AtomicBoolean()
    /**
     * Set with compareAndSet so the receiver is registered at most once, and reset on failed
     * registration so onDestroy only unregisters what was registered.
     */
    val resumeReceiverRegistered = AtomicBoolean()
    val connectivityReceiverRegistered = AtomicBoolean()
    val resumeReceiver = SystemResumeReceiver(this, 1)

    /** Screen and idle state last seen by the resume receiver and the health loop. */
    @JvmField
    val tunnelWaiter = CodecPayload()
    val connectivityReceiver = ConnectivityWakeReceiver()

    /**
     * The session that applyRoute, applyPolicy, buildNotification and refreshAlwaysOnState act
     * for; each still checks ownsSession before it acts.
     */
    @Volatile
    var currentSession: SessionToken? = null

    /** The final session minted when admission closed (destroy or revoke), once it was. */
    @Volatile
    var pendingCleanup: OwnerHandle? = null
    var owner: OwnerHandle? = null

    /**
     * Tracks the native owner as one of NoOwner, StartingOwner, ActiveOwner, StoppingOwner or
     * RetainedOwner, each compared through its generation. Most paths act only when this
     * generation equals the session's generation.
     */
    @Volatile
    var ownerState: OwnerState = NoOwner

    /**
     * The network authority handed to the native core at start or after a replacement;
     * onPhysicalNetwork compares new networks against it, and finishStop and establishTunnel set
     * it to null when no owner remains.
     */
    @Volatile
    var networkAuthority: NetworkAuthority? = null

    /**
     * The latest physical network seen. awaitPhysicalNetwork returns it at once when its epoch id
     * matches the start's generation; beginStop sets it to null.
     */
    @Volatile
    var physicalNetwork: PhysicalNetwork? = null
    /**
     * Single-slot mailbox for network updates. drainNetworkUpdates takes and clears its value and
     * clears active once the slot is empty.
     */
    val networkHandoff = Handoff()

    /**
     * Pairs the starting generation with the deferred that resolves to its physical network.
     * beginStop cancels that deferred, and establishTunnel clears the field once the matching
     * start has its network.
     */
    @Volatile
    var monitorStart: MonitorStart? = null

    /**
     * Read by recoverOwner, buildNotification, finishStop and dump; while true no recovery runs
     * and no restart action is offered.
     */
    @Volatile
    var revoked = false
    /**
     * Holds the active network monitor and a drain token. beginNativeStart only installs a monitor
     * into an empty slot, and finishStop only empties it when the token matches the stop's drain.
     */
    val monitorSlot = MonitorSlot(1, false)
    var statsJob: Job? = null
    var networkJob: Job? = null
    /**
     * A native stop still reporting ACCEPTED_PENDING. beginStop polls it again instead of issuing
     * a second stop, as long as it belongs to the same generation.
     */
    var pendingStop: CoreOperation? = null
    var routeIndex = 0
    /**
     * Last committed config, route, policy and route index. applyRoute and applyPolicy build their
     * plans from it and refuse when it is null; finishStop sets it to null once no owner remains.
     */
    var lastConfig: ServiceConfig? = null

    /**
     * Route the core is running. applyRoute compares against it to set routeChanged, and
     * sampleStats records it in the usage ledger.
     */
    @Volatile
    var currentRoute = ""
    /**
     * Text and elapsedRealtime of the last notification refresh that maybeRefreshNotification
     * launched, used to skip repeats and rapid updates.
     */
    var lastNotificationText: String? = null
    var lastNotificationAt = 0L

    /**
     * Returns false only when admitStart refuses the start id. Once admitted it returns true even
     * when foreground promotion fails, because that case is then ended by StartAbort rather than
     * by the caller.
     */
    fun startFromConfig(
        config: ByteArray,
        policy: ByteArray,
        route: String,
        routeIndex: Int,
        startId: Int,
        resetRecovery: Boolean = true,
        request: StartRequest? = null,
        session: SessionToken? = null,
        networkWait: NetworkWait = NetworkWait.BOUNDED
    ): Boolean {
        val tracker = stageTracker
        val grant = admitStart(startId, request, session) ?: return false
        // Recovery passes false so the attempt count survives the restart; other starts begin
        // again from zero attempts.
        if (resetRecovery) {
            recoveryAttempts.set(0)
        }
        val admitted = grant.session
        val generation = admitted.generation
        // A negative route index is stored as 0; for example -1 becomes 0, while 3 stays 3.
        this.routeIndex = if (routeIndex >= 0) routeIndex else 0
        tracker.begin(admitted)
        StatusBroadcaster.publishStatus(this, admitted, ConnectingStatus.INSTANCE)
        try {
            // Ownership is checked and the notification posted while holding the startGate lock,
            // the lock under which onStartCommand changes currentStartId, so no other start id is
            // recorded between the check and the promotion.
            synchronized(startGate) {
                if (ownsSession(admitted)) {
                    promoteToForeground()
                }
            }
        } catch (e: RuntimeException) {
            Log.e("NexoroVpn", "foreground promotion failed", e)
            tracker.advance(admitted, StartStage.FAILED)
            StatusBroadcaster.publishStatus(this, admitted, ErrorStatus(ErrorKind.FOREGROUND_SERVICE, null, null, 6))
            staticScope.launch(block = StartAbort(this, grant, 1))
            return true
        }
        // The rest of the start runs on serviceScope, so cancelling serviceJob in cleanupOwner
        // also ends an unfinished start.
        serviceScope.launch(
            block = StartTask(this, admitted, networkWait, config, route, policy, generation, grant)
        )
        return true
    }

    /**
     * Stores the native core's catalog watermark only when it moves forward. An empty candidate
     * succeeds only when none is required and none is stored. Any exception, including
     * loadCatalogWatermark refusing a malformed stored value, is logged and reported as false.
     */
    fun persistCatalogWatermark(generation: Long, requiresWatermark: Boolean): Boolean {
        val result = runCatching {
            val stored = loadCatalogWatermark()
            val next = nativeCore().catalogWatermark(generation)
            var persisted = true
            if (next.isEmpty()) {
                if (requiresWatermark || stored.isNotEmpty()) {
                    persisted = false
                }
            } else {
                // 0 advances, 1 keeps the stored watermark, 2 rejects the candidate
                var step = 0
                // A candidate failing isValidRecord is rejected. A valid candidate with nothing
                // stored keeps step 0 and is written. A stored value failing isValidRecord also
                // rejects.
                if (CoreContract.isValidRecord(next)) {
                    if (stored.isNotEmpty()) {
                        if (CoreContract.isValidRecord(stored)) {
                            step = 2
                            var index = 0
                            // Compares the first 8 bytes as unsigned numbers. Stored ending 05 and
                            // candidate ending 06 advances; candidate ending 04 stays rejected. If
                            // all 8 are equal, the candidate is kept only when the whole arrays
                            // match, and rejected otherwise.
                            while (true) {
                                if (index >= 8) {
                                    if (MessageDigest.isEqual(stored, next)) {
                                        step = 1
                                    }
                                    break
                                }
                                // Masking with 0xff reads bytes as 0..255, so 0x80 counts as 128
                                // rather than -128 and orders above 0x7f.
                                val previous = stored[index].toInt() and 0xff
                                val candidate = next[index].toInt() and 0xff
                                if (candidate < previous) {
                                    break
                                }
                                if (candidate > previous) {
                                    step = 0
                                    break
                                }
                                index++
                            }
                        } else {
                            step = 2
                        }
                    }
                } else {
                    step = 2
                }
                when (step) {
                    0 -> {
                        val hex: String? = if (!CoreContract.isValidRecord(next)) {
                            null
                        } else {
                            // Each byte becomes two lowercase hex digits, high nibble first; for
                            // example 0xa7 gives "a7". loadCatalogWatermark expects 80 characters,
                            // that is 40 bytes.
                            val builder = StringBuilder(80)
                            for (b in next) {
                                builder.append("0123456789abcdef"[(b.toInt() and 0xff) ushr 4])
                                builder.append("0123456789abcdef"[b.toInt() and 0xf])
                            }
                            builder.toString()
                        }
                        // commit() writes synchronously and returns whether the write succeeded,
                        // so the result reflects what reached storage.
                        persisted = if (hex != null) {
                            getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE).edit()
                                .putString("native_core_catalog_watermark_v1", hex).commit()
                        } else {
                            false
                        }
                    }
                    1 -> {}
                    2 -> persisted = false
                }
            }
            persisted
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            Log.e("NexoroVpn", "native catalog watermark persistence failed", error)
        }
        // Exceptions thrown inside runCatching are reported as false rather than rethrown.
        return result.getOrDefault(false)
    }

    /**
     * Refuses the start when the native core already reports an owner generation, recording it as
     * a RetainedOwner. Otherwise it creates the deferred that will carry the physical network,
     * installs a new network monitor into the empty monitorSlot and starts it under the monitor's
     * lock.
     */
    fun beginNativeStart(grant: StartGrant): StartContext {
        val session = grant.session
        val generation = session.generation
        recordStage(session, StartStage.NATIVE_CORE_START)
        val ownerGeneration = nativeCore().ownerGeneration()
        // A positive native generation is retained as reported; a negative one is recorded under
        // this start's generation; 0 means the native slot is free.
        if (ownerGeneration != 0L) {
            ownerState = if (ownerGeneration != 0L) {
                if (ownerGeneration > 0L) RetainedOwner(ownerGeneration) else RetainedOwner(generation)
            } else {
                NoOwner
            }
            throw StartFailure(StartFailureReason.OWNER_SLOT_OCCUPIED)
        }
        // No stop from an earlier owner may be reused by beginStop for this new owner.
        pendingStop = null
        val networkReady = CompletableDeferred<PhysicalNetwork>()
        monitorStart = MonitorStart(generation, networkReady)
        val monitor = NetworkMonitor(
            this,
            MonitorCallback(this, generation, 0),
            MonitorCallback(this, generation, 1)
        )
        val slot = monitorSlot
        if (slot.value == null) {
            // A fresh monitor clears the slot token; finishStop only empties the slot when its
            // token matches the drain it waited on.
            slot.token = null
            slot.value = MonitorSlot(monitor)
            try {
                val token = MonitorStartToken()
                val action = PendingAction(monitor, token, 0)
                synchronized(monitor.lock) {
                    action.run()
                }
            } catch (e: RuntimeException) {
                monitorStart = null
                throw StartFailure(StartFailureReason.NETWORK_MONITOR_FAILED, e)
            }
            return StartContext(session, generation, networkReady)
        }
        // Reached only when an earlier monitor is still in the slot, so a start cannot install a
        // second monitor before the stop path has released the first.
        error("previous native monitor has not drained")
    }

    /**
     * Reads native stats outside coreMutex, then commits them under the lock only if the session
     * still owns the core and the route revision, network authority and degraded flag all match
     * what was captured before the read. Otherwise the sample is dropped.
     */
    suspend fun sampleStats(session: SessionToken, sampler: StatsSampler) {
        if (configMutex.isLocked) {
            return
        }
        val authority = networkAuthority ?: return
        val context = SampleContext(routeRevision.get(), authority, networkDegraded.get())
        val sampledAt = SystemClock.elapsedRealtime()
        // A null result from the core means no sample this round.
        val stats = nativeCore().stats(session.generation) ?: return
        val blocked = nativeCore().blockedCounts(session.generation)
        coreMutex.withLock {
            if (ownsSession(session)) {
                val generation = ownerState.generation
                if (generation != null && generation == session.generation && !configMutex.isLocked &&
                    routeRevision.get() == context.revision && networkAuthority == context.authority &&
                    networkDegraded.get() == context.degraded
                ) {
                    val snapshot = statusSnapshot
                    if (snapshot.matches(session) && snapshot.status is ConnectedStatus) {
                        // While degraded, two of the fields are replaced with -1 and 0 before
                        // sampling; the usage ledger below still records the raw stats.
                        val sampled = if (context.degraded) {
                            CoreStats(
                                stats.receivedBytes,
                                stats.sentBytes,
                                stats.activeFlows,
                                -1L,
                                0L,
                                stats.routeCandidate,
                                stats.paths
                            )
                        } else {
                            stats
                        }
                        val traffic = sampler.sample(sampled, snapshot, currentRoute, context, sampledAt)
                        latestStats = traffic
                        val ledgerResult = runCatching {
                            val route = currentRoute
                            val now = System.currentTimeMillis()
                            // The ledger is loaded and recorded under UsageLedgerLock.lock, and
                            // flushed at most once every 30000 ms of elapsedRealtime; for example
                            // a sample 20000 ms after the last flush records without flushing.
                            synchronized(UsageLedgerLock.lock) {
                                val ledger = UsageLedgerLock.load(this)
                                ledger.record(session.generation, stats, route, now, blocked)
                                if (sampledAt - UsageLedgerLock.lastFlushAt >= 30000L) {
                                    UsageLedgerLock.flush(this, ledger, sampledAt)
                                }
                            }
                        }
                        val ledgerError = ledgerResult.exceptionOrNull()
                        if (ledgerError != null) {
                            Log.w("NexoroVpn", "usage ledger sample failed", ledgerError)
                        }
                        // A failing stats listener is logged and does not stop the notification
                        // refresh that follows.
                        val listenerResult = runCatching {
                            statsListener?.invoke(traffic)
                        }
                        val listenerError = listenerResult.exceptionOrNull()
                        if (listenerError != null) {
                            Log.w("NexoroVpn", "stats callback failed", listenerError)
                        }
                        maybeRefreshNotification(session, traffic)
                    }
                }
            }
        }
    }

    /**
     * Returns the stored tunnel config only if the session owns the core and recoveryGate is clear
     * both before and after the read, all under storeMutex. Read failures are logged and give
     * null.
     */
    suspend fun readRecoveryConfig(session: SessionToken): ServiceConfig? {
        val gate = recoveryGate
        storeMutex.withLock {
            if (ownsSession(session) && gate.isClear()) {
                val result = runCatching { ConfigFiles.store(this).loadTunnel() }
                val error = result.exceptionOrNull()
                if (error != null) {
                    Log.e("NexoroVpn", "sticky Rust config read for recovery failed", error)
                }
                val config = result.getOrNull()
                // Checked again because the file read can take time, during which ownership or the
                // gate may change.
                if (ownsSession(session) && gate.isClear()) {
                    return config
                }
            }
            return null
        }
    }

    /**
     * Polls the operation until it is no longer ACCEPTED_PENDING or attempts run out, then returns
     * the latest result, which may still be pending. The first poll runs without delay, so 400
     * attempts at 25 ms wait for 399 delays, about 9975 ms.
     */
    suspend fun awaitOperation(operation: CoreOperation, attempts: Int, delayMs: Long): CoreOperation? {
        var current: CoreOperation? = operation
        var attempt = 0
        while (true) {
            if (attempt >= attempts || current!!.result != CoreResult.ACCEPTED_PENDING) {
                return current
            }
            if (attempt > 0) {
                delay(delayMs)
            }
            current = nativeCore().operationResult(current)
            attempt++
        }
    }

    /**
     * Admits the start id only to report it: the stage goes straight to FAILED, a configuration
     * error status is published, and StartAbort ends the start on staticScope. If admission is
     * refused nothing is published.
     */
    fun rejectStart(startId: Int, request: StartRequest?) {
        val grant = admitStart(startId, request, null) ?: return
        val session = grant.session
        val tracker = stageTracker
        tracker.begin(session)
        tracker.advance(session, StartStage.FAILED)
        StatusBroadcaster.publishStatus(
            this,
            session,
            ErrorStatus(ErrorKind.CONFIGURATION, "invalid_argument_type", null, 4)
        )
        staticScope.launch(block = StartAbort(this, grant, 1))
    }

    /**
     * Changes the route of the running core. A plan is built under coreMutex from lastConfig, the
     * replaceRoutes call is made under the lock after re-checking ownership, its result is awaited
     * outside the lock, and on APPLIED the new state is committed, persisted and the catalog
     * watermark stored. Failures after APPLIED report RESOURCE_FAILED.
     */
    suspend fun applyRoute(config: ByteArray, route: String, policy: ByteArray?): CommandResult {
        configMutex.withLock {
            if (policy != null && ServiceSupport.policyError(policy) != null) {
                return CommandResult(CoreResult.CONFIGURATION_FAILED, FailurePoint.POLICY_ADMISSION)
            }
            val plan = coreMutex.withLock {
                var plan: RoutePlan? = null
                if (ConfigValidator.error(route, config) == null) {
                    val session = currentSession
                    if (session != null) {
                        val generation = ownerState.generation
                        if (generation != null) {
                            val saved = lastConfig
                            if (saved != null && ownsSession(session) && session.generation == generation) {
                                // Incrementing the revision here makes any stats sample read
                                // before this point fail its revision check in sampleStats.
                                val revision = routeRevision.incrementAndGet()
                                val index = routeIndex
                                // Only a change from a known route counts: "" to "b" gives false,
                                // "a" to "b" gives true, "a" to "a" gives false.
                                val routeChanged = currentRoute.isNotEmpty() && currentRoute != route
                                // A null policy keeps the saved one, so a route change alone
                                // carries the policy forward.
                                plan = RoutePlan(session, generation, index, policy ?: saved.policy, revision, routeChanged)
                            }
                        }
                    }
                }
                plan
            }
            // A valid config without a plan means there is no owned, connected session to change,
            // reported as STALE_AUTHORITY rather than as a config error.
            if (plan == null) {
                if (ConfigValidator.error(route, config) == null) {
                    return CommandResult(CoreResult.STALE_AUTHORITY, null)
                }
                return CommandResult(CoreResult.CONFIGURATION_FAILED, FailurePoint.CONFIG_ADMISSION)
            }
            // The marker is only needed when a policy is supplied; with policy null the marker
            // stays null and is never dropped.
            val marker = if (policy == null) null else ensureConfigMarker(plan.session)
            if (marker == MarkerState.FAILED) {
                return CommandResult(CoreResult.RESOURCE_FAILED, null)
            }
            val operation = coreMutex.withLock {
                if (ownsSession(plan.session) && ownerState.generation == plan.generation) {
                    nativeCore().replaceRoutes(
                        config,
                        policy,
                        plan.generation,
                        plan.revision,
                        randomNonZeroLong(),
                        plan.routeChanged
                    )
                } else {
                    null
                }
            } ?: return CommandResult(CoreResult.SUPERSEDED, null)
            // Waits up to about 10 s outside coreMutex, so sampling and other locked work can
            // proceed meanwhile.
            val result = awaitOperation(operation, 400, 25L)!!
            if (result.result == CoreResult.APPLIED) {
                // Commits only if the owner is unchanged since the native call; otherwise the
                // applied route belongs to an owner that was replaced and SUPERSEDED is returned.
                val committed = coreMutex.withLock {
                    if (ownsSession(plan.session) && ownerState.generation == plan.generation) {
                        currentRoute = route
                        lastConfig = ServiceConfig(config, route, plan.policy, plan.routeIndex)
                        // Clears stats sampled under the old route so the notification does not
                        // show them.
                        latestStats = null
                        true
                    } else {
                        false
                    }
                }
                if (!committed) {
                    return CommandResult(CoreResult.SUPERSEDED, null)
                }
                val persisted = persistConfig(
                    plan.session,
                    ServiceConfig(config, route, plan.policy, plan.routeIndex)
                )
                if (persisted != PersistResult.APPLIED) {
                    return CommandResult(CoreResult.RESOURCE_FAILED, null)
                }
                if (!persistCatalogWatermark(plan.generation, CoreContract.requiresWatermark(config))) {
                    return CommandResult(CoreResult.RESOURCE_FAILED, null)
                }
            }
            val status = result.result
            // A policy change that was not applied drops a marker only if this call created it;
            // dropFreshMarker also limits which statuses delete it.
            if (policy != null && status != CoreResult.APPLIED) {
                dropFreshMarker(plan.session, status, requireNotNull(marker))
            }
            return CommandResult(result.result, result.refusal)
        }
    }

    /**
     * Without a grant for the start id the stop request is ignored; otherwise Stopping is
     * published before StopTask runs on serviceScope.
     */
    fun stopOwner(userInitiated: Boolean, startId: Int?) {
        val grant = grantFor(startId, null) ?: return
        val session = grant.session
        StatusBroadcaster.publishStatus(this, session, StoppingStatus.INSTANCE)
        serviceScope.launch(block = StopTask(this, session, userInitiated, grant))
    }

    /**
     * Owner commands are only sent while an owner generation exists and the status is connected;
     * the task receives that generation.
     */
    fun runOwnerCommand(command: OwnerCommand) {
        val generation = ownerState.generation
        if (generation != null) {
            if (currentStatus is ConnectedStatus) {
                serviceScope.launch(block = OwnerCommandTask(this, generation, command))
            }
        }
    }

    /**
     * Creates the notification channel on Android O and later and starts foreground with the built
     * notification. Throws when NotificationManager is unavailable; callers catch
     * RuntimeException.
     */
    fun promoteToForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        if (manager != null) {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel("nexoro_vpn", "Nexoro VPN", NotificationManager.IMPORTANCE_LOW)
                )
            }
            val notification = buildNotification()
            // API 34 and later go through ForegroundCompat; earlier versions call startForeground
            // with id 1001.
            if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.start(this, notification)
            } else {
                startForeground(1001, notification)
            }
            foregroundPosted = true
            return
        }
        error("NotificationManager unavailable")
    }

    /**
     * Builds the TUN interface, publishes the physical network, hands the descriptor to the native
     * core and starts it. On a refused start it stops any owner the core kept and rethrows,
     * leaving ownerState as NoOwner or RetainedOwner.
     */
    fun establishTunnel(
        start: StartContext,
        config: ByteArray,
        policy: ByteArray,
        network: PhysicalNetwork
    ): CoreOperation {
        var cleared: OwnerState = NoOwner
        var tier = MemoryTier.LOW
        val noExclusions = emptyList<Pair<String, Int>>()
        val session = start.identity
        val generation = start.generation
        // The network must belong to this start's generation; otherwise the start is abandoned as
        // cancelled before any interface is built.
        if (!ownsSession(session) || network.epoch.id != generation) {
            throw CancellationException("Rust start superseded before TUN publication")
        }
        // Cleared only if monitorStart still refers to this start's deferred, so a newer start's
        // wait is left alone.
        if (monitorStart?.deferred == start.waiter) {
            monitorStart = null
        }
        val activityManager = getSystemService(ActivityManager::class.java)
        if (activityManager != null) {
            val lowRamDevice = activityManager.isLowRamDevice
            val memoryClass = activityManager.memoryClass
            // Tier by memory class: low-RAM or 192 or less gives LOW, 193 to 511 gives STANDARD,
            // 512 or more gives HIGH; for example 256 gives STANDARD.
            if (!lowRamDevice && memoryClass > 192) {
                tier = if (memoryClass >= 512) MemoryTier.HIGH else MemoryTier.STANDARD
            }
        }
        // Throws if the stored watermark is malformed, before any interface is built.
        val watermark = loadCatalogWatermark()
        val sdk = Build.VERSION.SDK_INT
        val canExclude = sdk >= Build.VERSION_CODES.TIRAMISU
        // Routes are only excluded on API 33 and later and only while lockdown is off.
        val exclusions = if (canExclude) {
            val lockdownEnabled = isLockdownEnabled
            if (sdk >= Build.VERSION_CODES.TIRAMISU && !lockdownEnabled) RouteTables.excludedRanges else noExclusions
        } else {
            noExclusions
        }
        var descriptor = buildTunnel(this, network, exclusions).establish()
            ?: error("VpnService.establish returned null")
        // Lockdown is read again after establish; if it is now on and ranges were excluded, a
        // tunnel without exclusions replaces the first one. If that rebuild fails the first
        // descriptor is kept.
        if (canExclude && exclusions.isNotEmpty() && isLockdownEnabled) {
            // lockdown blocks excluded ranges, so fall back to a tunnel without them
            val fallback = runCatching { buildTunnel(this, network, noExclusions).establish() }.getOrNull()
            if (fallback != null) {
                Descriptors.close(descriptor)
                descriptor = fallback
            }
        }
        val published = socketBridge.publish(network)
        // Only APPLIED_ONLINE or UNCHANGED let the start continue; on any other result the
        // descriptor is closed before throwing.
        if (published != PublishResult.APPLIED_ONLINE && published != PublishResult.UNCHANGED) {
            Descriptors.close(descriptor)
            error("physical network authority rejected: $published")
        }
        val fd = try {
            // After detachFd the ParcelFileDescriptor no longer owns the descriptor, so the raw
            // number passed to the core is the only handle left to it.
            descriptor.detachFd()
        } catch (e: Exception) {
            Descriptors.close(descriptor)
            socketBridge.retireCurrent()
            throw IllegalStateException("TUN ownership transfer failed", e)
        }
        // Set before the native start so a stop arriving during it sees a generation to stop.
        ownerState = StartingOwner(generation)
        networkAuthority = network.authority()
        applyTrustedClockOffset()
        val operation = nativeCore().start(
            socketBridge,
            config,
            policy,
            watermark,
            network.authority(),
            tier,
            fd,
            randomNonZeroLong()
        )
        val status = operation.result
        if (status != CoreResult.APPLIED && status != CoreResult.ACCEPTED_PENDING) {
            socketBridge.retireCurrent()
            val ownerGeneration = nativeCore().ownerGeneration()
            // Native generation 0 means the core kept nothing; positive is retained as reported;
            // negative is retained under this start's generation.
            ownerState = if (ownerGeneration == 0L) {
                cleared
            } else if (ownerGeneration > 0L) {
                RetainedOwner(ownerGeneration)
            } else {
                RetainedOwner(generation)
            }
            val stopGeneration = ownerState.generation
            // The kept owner is stopped at once: if the stop reports STOPPED, ownerState becomes
            // NoOwner, otherwise it stays RetainedOwner of that generation.
            if (stopGeneration != null) {
                val stopStatus = nativeCore().stop(stopGeneration).result
                val state = ownerState
                val remaining = state.generation
                if (remaining != null) {
                    if (stopStatus != CoreResult.STOPPED) {
                        cleared = RetainedOwner(remaining)
                    }
                }
                ownerState = cleared
            }
            if (ownerState is NoOwner) {
                networkAuthority = null
            }
            throw CoreException(status, operation.refusal)
        }
        return operation
    }

    /**
     * With a null session the stop is unconditional; with a session that no longer owns the core
     * it returns false without stopping. Returns true only when finishStop reports no shortfall.
     */
    suspend fun stopCore(session: SessionToken?, cancelStats: Boolean): Boolean {
        val mutex = coreMutex
        val startedAt = SystemClock.elapsedRealtime()
        val outcome = mutex.withLock {
            if (session != null && !ownsSession(session)) null else beginStop(cancelStats)
        } ?: return false
        val pending = outcome.operation
        // Waits for the native stop outside coreMutex; with no operation the stop counts as
        // STOPPED.
        val finished = if (pending == null) null else awaitOperation(pending, 400, 25L)
        val status = finished?.result ?: CoreResult.STOPPED
        // The monitor drain gets what is left of a 10000 ms budget counted from the start of the
        // call; for example after 9000 ms spent it gets 1000 ms, and after more than 10000 ms it
        // gets 0.
        var remaining = 10000L - (SystemClock.elapsedRealtime() - startedAt)
        if (remaining < 0L) {
            remaining = 0L
        }
        outcome.drain.await(remaining)
        val generation = outcome.generation
        if (generation != null) {
            // Reads native diagnostics for the stopped generation before finishStop decides the
            // owner's fate.
            drainDiagnostics(generation)
        }
        mutex.withLock {
            val shortfalls = finishStop(outcome, status)
            if (shortfalls.isNotEmpty()) {
                // Shortfalls without a generation are journaled under 0.
                val journalGeneration = outcome.generation ?: 0L
                EventJournal.record(journalGeneration, StopResultEvent(status))
                for (shortfall in shortfalls) {
                    EventJournal.record(journalGeneration, ShortfallEvent(shortfall))
                }
                Log.w(
                    "NexoroVpn",
                    "Rust cleanup unconfirmed: result=" + status.name + " shortfalls=" +
                        shortfalls.joinToString(",", transform = ShortfallLabel(13)) + " elapsedMs=" +
                        (SystemClock.elapsedRealtime() - startedAt)
                )
            }
            return shortfalls.isEmpty()
        }
    }

    /**
     * If foreground was never posted it is posted first; a refusal is only logged. stopSelfResult
     * returns true only when startId is the most recent one the service received.
     */
    fun stopSelfAfterForeground(startId: Int): Boolean {
        if (!foregroundPosted) {
            try {
                promoteToForeground()
            } catch (e: RuntimeException) {
                Log.w("NexoroVpn", "foreground promotion before stop refused", e)
            }
        }
        return stopSelfResult(startId)
    }

    /**
     * Returns "on" or "off" for always-on on Android Q and later, or null on older versions or
     * when reading fails. Lockdown and always-on are stored separately, each only when it changed,
     * and a changed always-on refreshes the notification for the current session.
     */
    fun refreshAlwaysOnState(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val alwaysOn = runCatching { if (isAlwaysOn) "on" else "off" }.getOrNull()
            if (alwaysOn != null) {
                val preferences = getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE)
                val lockdown = runCatching { if (isLockdownEnabled) "on" else "off" }.getOrNull()
                if (lockdown != null && preferences.getString("vpn_lockdown", null) != lockdown) {
                    val editor = preferences.edit()
                    editor.putString("vpn_lockdown", lockdown)
                    editor.apply()
                }
                if (preferences.getString("always_on_vpn", null) != alwaysOn) {
                    val editor = preferences.edit()
                    editor.putString("always_on_vpn", alwaysOn)
                    editor.apply()
                    val session = currentSession
                    if (session != null) {
                        serviceScope.launch(block = NotificationRefresh(this, session, 1))
                    }
                }
                return alwaysOn
            }
        }
        return null
    }

    /**
     * If the gate does not take the stop now and it has stored a deferred stop, onStartCommand
     * replays that stop once the start command being delivered has been handled.
     */
    fun requestServiceStop(request: StopRequest, userInitiated: Boolean) {
        val gate = startGate
        if (!gate.requestStop(
                request,
                PendingAction(this, request, 3),
                ::stopSelfAfterForeground,
                StopCompletion(this, userInitiated, request)
            )
        ) {
            val deferred = synchronized(gate) {
                gate.deferredStop != null
            }
            if (deferred) {
                Log.i("NexoroVpn", "service stop waits for the start command Android is delivering")
                return
            }
        }
    }

    /**
     * Rebuilds the native owner from the stored config at most twice per start, after a stop that
     * must leave no owner. The restart keeps the attempt count and the session and waits for a
     * network without limit.
     */
    suspend fun recoverOwner(session: SessionToken, result: CoreResult): Boolean {
        // core results that never warrant rebuilding the native owner
        when (result.ordinal) {
            0, 1, 2, 3, 5, 7, 8, 9, 16, 17, 25, 27, 49, 54 -> return false
        }
        if (revoked) {
            return false
        }
        val config = configMutex.withLock {
            readRecoveryConfig(session)
        } ?: return false
        // A stored config that fails validation is never used for recovery.
        if (ConfigValidator.error(config.route, config.config) != null) {
            return false
        }
        val gate = startGate
        val startId = synchronized(gate) {
            gate.currentStartId
        } ?: return false
        var attempt = 0
        // The attempt is counted under coreMutex together with the ownership check, so two
        // concurrent recoveries cannot both pass the limit; the third call finds the count at 2.
        val restarting = coreMutex.withLock {
            if (ownsSession(session) && ownerState.generation == session.generation &&
                recoveryAttempts.get() < 2
            ) {
                attempt = recoveryAttempts.incrementAndGet()
                Log.w("NexoroVpn", "Rust owner recovery " + attempt + "/2: " + result.name)
                // The field is set to null without cancelling the job it referred to.
                statsJob = null
                recordStage(session, StartStage.NATIVE_CORE_START)
                StatusBroadcaster.publishStatus(this, session, ConnectingStatus.INSTANCE)
                true
            } else {
                false
            }
        }
        if (!restarting) {
            return false
        }
        // NonCancellable lets the stop finish even if the calling coroutine is cancelled
        // meanwhile; any failure or a remaining owner generation ends recovery.
        val stopped = withContext(NonCancellable, OwnerStopTask(this, session, 3)) as Boolean
        if (!stopped || ownerState.generation != null) {
            return false
        }
        // First attempt waits 250 ms before restarting, the second 1000 ms.
        delay(if (attempt == 1) 250L else 1000L)
        return startFromConfig(
            config.config,
            config.policy,
            config.route,
            config.routeIndex,
            startId,
            resetRecovery = false,
            session = session,
            networkWait = NetworkWait.UNTIL_AVAILABLE
        )
    }

    /**
     * Without a request the grant comes from grantFor. With a request it is granted at most once:
     * only while the request is not cancelled and has no session yet, and the admitted session is
     * then bound to it.
     */
    fun admitStart(startId: Int, request: StartRequest?, session: SessionToken?): StartGrant? {
        var grant: StartGrant? = null
        if (request == null) {
            grant = grantFor(startId, session)
        } else {
            synchronized(request) {
                if (!request.cancelled && request.session == null) {
                    val admitted = grantFor(startId, session)
                    if (admitted != null) {
                        request.session = admitted.session
                        grant = admitted
                    }
                }
            }
        }
        // A cancelled request releases its start id through the gate, so the id does not stay open
        // without a start.
        if (grant == null && request != null) {
            val cancelled = synchronized(request) {
                request.cancelled
            }
            if (cancelled) {
                startGate.releaseStartId(startId, ServiceAction(this, 3), ::stopSelfAfterForeground)
                return grant
            }
        }
        return grant
    }

    /**
     * On Android R and later, for NATIVE_CORE_START, CONNECTED and FAILED only, and only when the
     * tracker actually advanced, the stage label is written as the process state summary. Failures
     * of that write are ignored.
     */
    fun recordStage(session: SessionToken, stage: StartStage) {
        if (stageTracker.advance(session, stage) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            (stage == StartStage.NATIVE_CORE_START || stage == StartStage.CONNECTED || stage == StartStage.FAILED)
        ) {
            val activityManager = getSystemService(ActivityManager::class.java)
            if (activityManager != null) {
                runCatching {
                    val bytes = "vpn-stage=".plus(stage.label).toByteArray(Charsets.UTF_8)
                    activityManager.setProcessStateSummary(bytes)
                }
                return
            }
        }
    }

    /**
     * Replaces only the policy of the running core. The plan copies lastConfig with the new
     * policy; the native change is made under coreMutex after re-checking ownership, awaited
     * outside it, then committed and persisted.
     */
    suspend fun applyPolicy(policy: ByteArray): CommandResult {
        configMutex.withLock {
            if (ServiceSupport.policyError(policy) != null) {
                return CommandResult(CoreResult.CONFIGURATION_FAILED, FailurePoint.POLICY_ADMISSION)
            }
            val plan = coreMutex.withLock {
                var plan: PolicyPlan? = null
                val session = currentSession
                if (session != null) {
                    val generation = ownerState.generation
                    if (generation != null) {
                        val saved = lastConfig
                        if (saved != null) {
                            if (ownsSession(session) && session.generation == generation) {
                                val config = ServiceConfig(saved.config, saved.route, policy, saved.routeIndex)
                                plan = PolicyPlan(session, generation, config)
                            }
                        }
                    }
                }
                plan
            } ?: return CommandResult(CoreResult.STALE_AUTHORITY, null)
            val marker = ensureConfigMarker(plan.session)
            if (marker == MarkerState.FAILED) {
                return CommandResult(CoreResult.RESOURCE_FAILED, null)
            }
            val operation = coreMutex.withLock {
                if (ownsSession(plan.session) && ownerState.generation == plan.generation) {
                    nativeCore().applyPolicy(policy, plan.generation)
                } else {
                    null
                }
            } ?: return CommandResult(CoreResult.SUPERSEDED, null)
            val result = awaitOperation(operation, 400, 25L)!!
            val status = result.result
            // On any status other than APPLIED the native result is returned unchanged, after
            // dropping a marker this call created.
            if (status != CoreResult.APPLIED) {
                dropFreshMarker(plan.session, status, marker)
                return CommandResult(result.result, result.refusal)
            }
            val committed = coreMutex.withLock {
                if (ownsSession(plan.session) && ownerState.generation == plan.generation) {
                    lastConfig = plan.config
                    true
                } else {
                    false
                }
            }
            if (!committed) {
                return CommandResult(CoreResult.SUPERSEDED, null)
            }
            val persisted = persistConfig(plan.session, plan.config)
            // 0 applied, 1 stale, anything else failed
            val outcome = when (persisted.ordinal) {
                0 -> CoreResult.APPLIED
                1 -> CoreResult.SUPERSEDED
                else -> CoreResult.RESOURCE_FAILED
            }
            return CommandResult(outcome, null)
        }
    }

    /**
     * Acts only for the current session's generation while admission is open. A lost network marks
     * the service degraded; a publication failure starts a rebuild; a different authority is first
     * offered to the core as a replacement, and only a refused replacement starts a rebuild.
     */
    fun onPhysicalNetwork(update: NetworkUpdate) {
        val generation = update.epoch.id
        if (!sessionAdmission.cancelled && generation == sessionGeneration.get()) {
            val ownerGeneration = ownerState.generation
            if (ownerGeneration != null && ownerGeneration == generation) {
                var pending: CoreOperation? = null
                // Stats sampled on the previous network are dropped from the notification.
                latestStats = null
                val published = socketBridge.publish(update)
                if (published == PublishResult.CONFLICT || published == PublishResult.PLATFORM_FAILED) {
                    Log.w("NexoroVpn", "physical network publication=$published")
                }
                val network = update as? PhysicalNetwork
                if (network == null) {
                    networkDegraded.set(true)
                    networkJob?.cancel()
                    networkJob = null
                    return
                }
                val authority = networkAuthority
                // Without an authority no owner has received a network yet, so the update is only
                // published.
                if (authority != null) {
                    if (published != PublishResult.APPLIED_ONLINE && published != PublishResult.UNCHANGED) {
                        networkDegraded.set(true)
                        networkJob?.cancel()
                        networkJob = serviceScope.launch(block = NetworkRebuild(null, this, generation, network))
                        return
                    }
                    // Same authority as the core already has: the service is healthy again and
                    // nothing more is needed.
                    if (authority == network.authority()) {
                        networkDegraded.set(false)
                        return
                    }
                    val replacement = nativeCore().replaceNetworkAuthority(socketBridge, network.authority())
                    val status = replacement.result
                    if (status == CoreResult.APPLIED) {
                        networkAuthority = network.authority()
                        networkDegraded.set(false)
                        Log.i("NexoroVpn", "Rust physical network replaced without rebuilding TUN")
                        return
                    }
                    networkDegraded.set(true)
                    Log.w("NexoroVpn", "Rust physical network replacement=" + status.name)
                    // A pending replacement is passed to the rebuild task instead of being
                    // discarded.
                    if (status == CoreResult.ACCEPTED_PENDING) {
                        pending = replacement
                    }
                    networkJob?.cancel()
                    networkJob = serviceScope.launch(block = NetworkRebuild(pending, this, generation, network))
                }
            }
        }
    }

    /**
     * Prints status, owner generation, route, foreground state, revocation and recent changes for
     * a dump request. The error journal is queried with runBlocking, so the dump thread waits for
     * it.
     */
    public override fun dump(fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) {
        writer.println("Nexoro VPN 1.4.4 (7140)")
        writer.println("  status: " + currentStatus.kind)
        val generation = ownerState.generation
        writer.println("  core generation: " + (generation ?: "none").toString())
        val route = currentRoute
        writer.println("  route: " + (if (route.isEmpty()) "none" else route))
        writer.println("  foreground notification: " + (if (foregroundPosted) "posted" else "not posted"))
        writer.println("  revoked by the system: $revoked")
        writer.println("  recent live changes (UTC, oldest first):")
        val entries = RecentChanges.recentLines
        // The entries are copied while holding their lock, then printed without it.
        val recent = synchronized(entries) {
            entries.toList()
        }
        if (recent.isEmpty()) {
            writer.println("    none")
        }
        for (line in recent) {
            writer.println("    $line")
        }
        val journal: String? = runBlocking(block = ErrorJournalQuery(1))
        writer.println(journal ?: "(VPN error journal did not answer in time)")
    }

    /**
     * The stored offset defaults to 0; a refusal by the core is only logged and the start
     * continues.
     */
    fun applyTrustedClockOffset() {
        val offset = getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE).getLong("trusted_clock_offset_seconds", 0L)
        if (!nativeCore().setTrustedClockOffset(offset)) {
            Log.w("NexoroVpn", "core kept the device clock; offset " + offset + "s refused")
        }
    }

    /**
     * Returns the known network at once if its epoch id matches the start's generation. Otherwise
     * ordinal 0 waits at most 10000 ms and then fails the start, and ordinal 1 waits on the
     * start's deferred without limit.
     */
    suspend fun awaitPhysicalNetwork(start: StartContext, wait: NetworkWait): PhysicalNetwork {
        var known = physicalNetwork
        if (known != null) {
            if (known.epoch.id != start.generation) {
                known = null
            }
            if (known != null) {
                return known
            }
        }
        val timeout: Long? = when (wait.ordinal) {
            0 -> 10000L
            1 -> null
            else -> throw NoWhenBranchMatchedException()
        }
        if (timeout == null) {
            // If beginStop cancels this deferred, await throws CancellationException and ends the
            // wait.
            return start.waiter.await()
        }
        return withTimeoutOrNull(timeout, NetworkAwait(start, 2))
            ?: throw StartFailure(StartFailureReason.PHYSICAL_NETWORK_UNAVAILABLE)
    }

    /**
     * A null startId means the gate's current one. A grant is created only when the id still
     * equals currentStartId and any given session is owned, checked under the gate lock together
     * with the creation.
     */
    fun grantFor(startId: Int?, session: SessionToken?): StartGrant? {
        var grant: StartGrant? = null
        val id: Int
        if (startId != null) {
            id = startId
        } else {
            val gate = startGate
            val current = synchronized(gate) {
                gate.currentStartId
            } ?: return null
            id = current
        }
        val gate = startGate
        val factory = GrantFactory(this, id)
        synchronized(gate) {
            val current = gate.currentStartId
            if (current != null && current == id && (session == null || ownsSession(session))) {
                grant = factory.create()
            }
        }
        return grant
    }

    /**
     * Returns RETAINED when the marker file already exists and FAILED when that path exists but is
     * not a file. Otherwise it creates the directory if needed, writes one byte atomically and
     * returns FRESH. Any exception or lost ownership gives FAILED.
     */
    suspend fun ensureConfigMarker(session: SessionToken): MarkerState {
        storeMutex.withLock {
            var state = MarkerState.FAILED
            if (ownsSession(session)) {
                val result = runCatching {
                    val store = ConfigFiles.store(this)
                    val directory = store.directory as java.io.File
                    val marker = store.pendingFile as java.io.File
                    if (marker.exists()) {
                        if (marker.isFile) MarkerState.RETAINED else MarkerState.FAILED
                    } else if ((directory.exists() || directory.mkdirs()) &&
                        TunnelStore.writeAtomically(marker, byteArrayOf(1))
                    ) {
                        MarkerState.FRESH
                    } else {
                        MarkerState.FAILED
                    }
                }
                if (!result.isFailure) {
                    state = result.getOrThrow()
                }
            }
            return state
        }
    }

    /**
     * Runs under coreMutex from stopCore. It resets throttling, cancels the network job and any
     * start waiting for a network, marks the owner as StoppingOwner, asks the monitor to stop,
     * retires the bridge and issues or reuses the native stop. The returned drain tells finishStop
     * whether the monitor can be released.
     */
    fun beginStop(cancelStats: Boolean): StopOutcome {
        resumeThrottle.reset()
        val none: CoreOperation? = null
        // When cancelStats is false the reference is dropped but the job keeps running.
        if (cancelStats) {
            statsJob?.cancel()
        }
        statsJob = null
        networkJob?.cancel()
        networkJob = null
        monitorStart?.deferred?.cancel()
        monitorStart = null
        val generation = ownerState.generation
        if (generation != null) {
            ownerState = StoppingOwner(generation)
        }
        val slot = monitorSlot
        val active = slot.value as MonitorSlot?
        val stopped = CompletableDeferred<Unit>()
        val stopRequested: Boolean
        // No monitor means nothing to drain, so the signal is completed at once.
        if (active == null) {
            stopped.complete(Unit)
            stopRequested = true
        } else {
            val result = runCatching {
                val monitor = active.value as NetworkMonitor
                val callback = MonitorStopCallback(stopped, 0)
                val idle = synchronized(monitor.lock) {
                    monitor.stop(callback)
                }
                // An idle monitor completes the signal here; otherwise the callback completes it
                // later.
                if (idle) {
                    stopped.complete(Unit)
                }
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                Log.e("NexoroVpn", "network monitor stop failed", error)
            }
            // A stop that threw leaves the drain inactive, and finishStop then reports
            // MONITOR_RETAINED.
            stopRequested = result.isSuccess
        }
        val token = active?.token
        val drain = Handoff()
        drain.value = token
        drain.signal = stopped
        drain.active = stopRequested
        physicalNetwork = null
        socketBridge.retireCurrent()
        val operation: CoreOperation? = if (generation != null) {
            var pending = pendingStop
            val core = nativeCore()
            // A pending stop is reused only when it belongs to this generation and is still
            // ACCEPTED_PENDING; if polling it returns null a new stop is issued.
            if (pending == null || pending.lifecycleGeneration != generation || pending.result != CoreResult.ACCEPTED_PENDING) {
                pending = null
            }
            if (pending != null) {
                core.operationResult(pending) ?: nativeCore().stop(generation)
            } else {
                nativeCore().stop(generation)
            }
        } else {
            null
        }
        val status = operation?.result ?: CoreResult.STOPPED
        // Only a stop still pending is kept, so the next beginStop polls it rather than issuing
        // another.
        pendingStop = if (operation != null && status == CoreResult.ACCEPTED_PENDING) operation else none
        return StopOutcome(generation, operation, drain)
    }

    /**
     * Builds the ongoing notification from current status and strings. Traffic text is shown only
     * when connected and when the latest sample was taken under the current status snapshot. The
     * restart action appears only for an owned, connected, not revoked session.
     */
    fun buildNotification(): Notification {
        val strings = notificationStrings()
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // The Disconnect action sends the STOP action back to this service, which onStartCommand
        // routes to stopOwner as user initiated.
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, NexoroVpnService::class.java).setAction("st.nexoro.vpn.STOP"),
            PendingIntent.FLAG_IMMUTABLE
        )
        val status = currentStatus
        val connected = status is ConnectedStatus
        var stats = latestStats
        // A sample taken under another status snapshot is stale and is not shown.
        if (stats == null || !connected || stats.snapshot != statusSnapshot) {
            stats = null
        }
        val connectedSince: Long? = if (connected) StatusBroadcaster.connectedSince() else null
        val builder = NotificationCompat.Builder(this, "nexoro_vpn")
        builder.setContentTitle(if (connected) strings.connected else strings.title)
        val text = if (stats != null) {
            val formatter = strings.speed
            "\u2193 " + formatter.format(stats.downloaded) + "  \u2191 " + formatter.format(stats.uploaded)
        } else if (connected) {
            strings.title
        } else {
            when (status) {
                is ConnectedStatus -> strings.connected
                is ConnectingStatus -> strings.connecting
                is StoppingStatus -> strings.stopping
                is WaitingStatus -> strings.waiting
                is ErrorStatus -> strings.error
                is StoppedStatus -> strings.disconnected
            }
        }
        builder.setContentText(text)
        // The chronometer runs from the connected time only while connected; otherwise the current
        // time is set without showing it.
        builder.setShowWhen(connectedSince != null)
        builder.setUsesChronometer(connectedSince != null)
        val whenMillis = connectedSince ?: System.currentTimeMillis()
        builder.setWhen(whenMillis)
        builder.setSmallIcon(android.R.drawable.ic_lock_lock)
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        builder.setOnlyAlertOnce(true)
        builder.setCategory("service")
        builder.setPriority(-1)
        builder.setAllowSystemGeneratedContextualActions(true)
        builder.setContentIntent(openIntent)
        if (!StatusBroadcaster.isDisconnectHidden(this)) {
            builder.addAction(android.R.drawable.ic_lock_power_off, strings.disconnect, stopIntent)
        }
        val session = currentSession
        if (session != null && ownsSession(session) && currentStatus is ConnectedStatus && !revoked) {
            val cache = restartIntents
            val nonce = instanceNonce
            val generation = session.generation
            val intent: Any?
            synchronized(cache) {
                var cached = cache.cachedIntent
                // The cached intent is reused while nonce and generation match; a new service
                // instance or a new generation invalidates it and builds a fresh one.
                if (cached == null || cache.nonce != nonce || cache.generation != generation) {
                    cache.invalidate()
                    cached = cache.factory.create(nonce, generation)
                    cache.cachedIntent = cached
                    cache.nonce = nonce
                    cache.generation = generation
                }
                intent = cached
            }
            builder.addAction(android.R.drawable.ic_popup_sync, strings.restart, intent as PendingIntent)
        } else {
            // Any status other than an owned connection drops the cached restart intent.
            restartIntents.invalidate()
        }
        return builder.build()
    }

    /**
     * Writes the sticky config as the config writer's persist step. Failures are logged and
     * reported as false, like clearPersistedConfig.
     */
    fun persistConfig(config: ServiceConfig): Boolean {
        val result = runCatching { ConfigFiles.store(this).saveTunnel(config) }
        val error = result.exceptionOrNull()
        if (error != null) {
            Log.e("NexoroVpn", "sticky Rust config write failed", error)
        }
        return result.getOrDefault(false)
    }

    /**
     * Reports false instead of throwing; onRevoke passes it to the revocation cleanup.
     */
    fun clearPersistedConfig(): Boolean {
        val result = runCatching { ConfigFiles.store(this).deleteStaleFiles() }
        val error = result.exceptionOrNull()
        if (error != null) {
            Log.e("NexoroVpn", "sticky Rust config removal failed", error)
        }
        return result.getOrDefault(false)
    }

    /**
     * A status other than APPLIED throws with no refusal. Otherwise the owner becomes active,
     * route revision, throttle and degraded state are reset, CONNECTED is recorded and published,
     * and a new stats loop replaces the old one.
     */
    fun markConnected(session: SessionToken, status: CoreResult, route: String) {
        if (status != CoreResult.APPLIED) {
            throw CoreException(status, null)
        }
        val generation = session.generation
        ownerState = ActiveOwner(generation)
        routeRevision.set(1L)
        resumeThrottle.reset()
        networkDegraded.set(false)
        currentRoute = route
        recordStage(session, StartStage.CONNECTED)
        StatusBroadcaster.publishStatus(this, session, ConnectedStatus.INSTANCE)
        statsJob?.cancel()
        statsJob = serviceScope.launch(block = StatsLoop(this, session))
        Log.i("NexoroVpn", "Rust native core connected generation=$generation")
    }

    /**
     * Runs under coreMutex after the native stop. It decides the owner's fate, keeps a still
     * pending stop, and releases the monitor slot and the network authority only when it can
     * confirm them, reporting each part it could not confirm as a shortfall.
     */
    fun finishStop(outcome: StopOutcome, status: CoreResult): List<CleanupShortfall> {
        var next: OwnerState? = NoOwner
        val state = ownerState
        val generation = outcome.generation
        val effective = if (outcome.operation == null) CoreResult.STOPPED else status
        var retired: PublishResult? = null
        // Owner unchanged since beginStop: it becomes NoOwner when the stop is confirmed or there
        // was no operation, otherwise RetainedOwner; for example generation 7 with
        // ACCEPTED_PENDING gives RetainedOwner(7).
        if (state.generation == generation) {
            val current = state.generation
            if (current != null) {
                if (effective != CoreResult.STOPPED) {
                    next = RetainedOwner(current)
                }
            }
        } else if (state !is NoOwner) {
            next = null
        }
        if (next == null) {
            return listOf(CleanupShortfall.GENERATION_MISMATCH)
        }
        ownerState = next
        val operation = outcome.operation
        var pending: CoreOperation? = null
        if (operation != null) {
            pending = CoreOperation(operation.operationId, operation.lifecycleGeneration, status, operation.refusal)
            // The stop is kept for reuse only while pending and while an owner remains.
            if (status != CoreResult.ACCEPTED_PENDING || next is NoOwner) {
                pending = null
            }
        }
        pendingStop = pending
        val cleared = ownerState is NoOwner
        var authorityReleased = false
        if (cleared) {
            lastConfig = null
            networkAuthority = null
            networkDegraded.set(false)
        }
        val slot = monitorSlot
        val drain = outcome.drain
        val token = drain.value
        var monitorReleased: Boolean
        // The monitor is released only if its stop was requested and has completed. An empty slot
        // counts as released when no token was waited on or the slot still carries this drain's
        // token; a different token means another monitor is installed.
        if (drain.active && (drain.signal as CompletableDeferred<*>).isCompleted) {
            val active = slot.value as MonitorSlot?
            if (active == null) {
                monitorReleased = token == null || slot.token == token
            } else if (active.token != token) {
                monitorReleased = false
            } else {
                slot.value = null
                // Keeping the token lets a repeated finishStop for the same drain still recognize
                // the release.
                slot.token = token
                monitorReleased = true
            }
        } else {
            monitorReleased = false
        }
        if (monitorReleased) {
            retired = socketBridge.retireCurrent()
        }
        val revokedNow = revoked
        // A retire result other than PLATFORM_FAILED releases the authority; PLATFORM_FAILED still
        // counts once revoked or once no owner remains.
        if (retired != null && (retired != PublishResult.PLATFORM_FAILED || revokedNow || cleared)) {
            authorityReleased = true
        }
        return buildList(10) {
            if (!cleared) {
                add(CleanupShortfall.CORE_RETAINED)
            }
            if (!monitorReleased) {
                add(CleanupShortfall.MONITOR_RETAINED)
            }
            if (!authorityReleased) {
                add(CleanupShortfall.AUTHORITY_RETAINED)
            }
        }
    }

    /**
     * With no owner handle nothing happens. Otherwise serviceJob is cancelled, ending this
     * instance's coroutines, and cleanup runs on staticScope, which outlives it.
     */
    fun cleanupOwner(owner: OwnerHandle?, reason: CleanupReason) {
        if (owner == null) {
            return
        }
        if (owner.stopping) {
            StatusBroadcaster.publishStatus(this, owner.session, StoppingStatus.INSTANCE)
        }
        serviceJob.cancel()
        staticScope.launch(block = OwnerCleanup(reason, owner, this, 3))
    }

    /**
     * Returns the live route only when this instance is the registered owner, admission is open,
     * the network is not degraded, the connected snapshot is this instance's, and the owner,
     * snapshot, session and authority all share one positive generation, with the current physical
     * network carrying the same authority.
     */
    fun liveRoute(): LiveRoute? {
        val entry = ownerRegistry.value
        val registered = entry?.service == this
        val closed = sessionAdmission.cancelled
        val snapshot = statusSnapshot
        val id = instanceId
        val current = sessionGeneration.get()
        val generation = ownerState.generation
        val authority = networkAuthority
        val physical = physicalNetwork
        val physicalAuthority = physical?.authority()
        val degraded = networkDegraded.get()
        if (registered && !closed && !degraded && snapshot.status is ConnectedStatus &&
            snapshot.instanceId == id && generation != null
        ) {
            if (generation > 0L && snapshot.generation == generation && current == generation &&
                authority != null && authority.epoch.id == generation && physicalAuthority == authority
            ) {
                return LiveRoute(generation, snapshot.epoch, authority)
            }
        }
        return null
    }

    override fun onCreate() {
        super.onCreate()
        EventJournal.attach(this)
        if (resumeReceiverRegistered.compareAndSet(false, true)) {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            // Registration failures are logged and the flag is set back, so onDestroy does not
            // unregister a receiver that was never registered.
            val result = runCatching {
                ContextCompat.registerReceiver(this, resumeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                Log.w("NexoroVpn", "system-resume receiver registration failed", error)
            }
            if (!result.isSuccess) {
                resumeReceiverRegistered.set(false)
            }
        }
        if (connectivityReceiverRegistered.compareAndSet(false, true)) {
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            val result = runCatching {
                ContextCompat.registerReceiver(
                    this,
                    connectivityReceiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                Log.w("NexoroVpn", "connectivity wake receiver registration failed", error)
            }
            if (!result.isSuccess) {
                connectivityReceiverRegistered.set(false)
            }
        }
    }

    override fun onDestroy() {
        // The foreground notification goes with the service, so no later status posts it again.
        foregroundPosted = false
        if (resumeReceiverRegistered.compareAndSet(true, false)) {
            val error = runCatching { unregisterReceiver(resumeReceiver) }.exceptionOrNull()
            if (error != null) {
                Log.w("NexoroVpn", "system-resume receiver removal failed", error)
            }
        }
        if (connectivityReceiverRegistered.compareAndSet(true, false)) {
            val error = runCatching { unregisterReceiver(connectivityReceiver) }.exceptionOrNull()
            if (error != null) {
                Log.w("NexoroVpn", "connectivity wake receiver removal failed", error)
            }
        }
        // The owner handle is taken while holding the gate lock, then cleaned up outside it.
        val taken = startGate.runLocked(ServiceAction(this, 2)) as OwnerHandle?
        cleanupOwner(taken, CleanupReason.DESTROY_CLEANUP_UNCONFIRMED)
        super.onDestroy()
    }

    /**
     * Takes the revocation and owner handle under the gate lock, cleans up the owner, and launches
     * stored-config removal at most once for each revocation the recovery gate admits.
     */
    override fun onRevoke() {
        val taken = startGate.runLocked(ServiceAction(this, 1)) as CacheKey
        val revocation = taken.first as Revocation?
        val handle = taken.second as OwnerHandle?
        val gate = recoveryGate
        val clear = ::clearPersistedConfig
        val onCleared = ServiceFactory(7)
        cleanupOwner(handle, CleanupReason.REVOKE_CLEANUP_UNCONFIRMED)
        if (revocation != null) {
            // Checking and recording cleanupRevocation under the gate lock keeps two revoke calls
            // from both launching removal for the same revocation.
            val launchCleanup = synchronized(gate) {
                if (!gate.admits(revocation) || gate.cleanupRevocation == revocation) {
                    false
                } else {
                    gate.cleanupRevocation = revocation
                    true
                }
            }
            if (launchCleanup) {
                gate.scope.launch(block = RevocationCleanup(gate, revocation, clear, onCleared))
            }
        }
        super.onRevoke()
    }

    /**
     * Records the start id, then routes by action: STOP stops the owner, START takes a one-use
     * config ticket, and null, the system VPN action and RESTORE try to restore the stored config.
     * Admitted starts return START_STICKY and schedule the keep-alive job; all others return
     * START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val gate = startGate
        synchronized(gate) {
            // Non-positive start ids throw before being recorded.
            if (startId <= 0) {
                throw IllegalArgumentException("Android service startId must be positive")
            }
            gate.currentStartId = startId
        }
        // Read first so the restore decision below sees the current always-on state.
        val alwaysOn = refreshAlwaysOnState()
        val action = intent?.action
        var stopCompleted = false
        var result = START_STICKY
        val admitted = run admission@{
            when (action) {
                null, "android.net.VpnService", "st.nexoro.vpn.RESTORE" -> {}
                "st.nexoro.vpn.STOP" -> {
                    stopOwner(true, startId)
                    return@admission false
                }
                "st.nexoro.vpn.START" -> {
                    val ticket = runCatching { intent!!.getLongExtra("configTicket", 0L) }.getOrNull()
                    if (ticket != null) {
                        // Removing the entry under its lock makes each ticket usable once; a
                        // repeated or unknown ticket is rejected.
                        val handoff = synchronized(ConfigTickets.lock) {
                            ConfigTickets.entries.remove(ticket) as ConfigHandoffEntry?
                        }
                        if (handoff == null) {
                            rejectStart(startId, null)
                            return@admission false
                        }
                        val config = handoff.config
                        if (ConfigValidator.error(handoff.route, config) == null &&
                            ServiceSupport.policyError(handoff.policy) == null
                        ) {
                            if (!startFromConfig(
                                    config,
                                    handoff.policy,
                                    handoff.route,
                                    handoff.routeIndex,
                                    startId,
                                    request = handoff.request
                                )
                            ) {
                                return@admission false
                            }
                            // A started tunnel clears user_stopped, so later system restores are
                            // no longer skipped.
                            val preferences = getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE)
                            val editor = preferences.edit()
                            editor.remove("user_stopped")
                            editor.apply()
                            return@admission true
                        }
                        rejectStart(startId, handoff.request)
                        return@admission false
                    }
                    rejectStart(startId, null)
                    return@admission false
                }
                else -> {
                    Log.w("NexoroVpn", "ignoring unknown service action: " + intent?.action)
                    return@admission false
                }
            }
            val restoreAction = intent?.action
            // A restore is explicit for RESTORE, or for the system VPN action unless always-on is
            // known to be off; a null state still counts as explicit.
            val explicitRestore = restoreAction == "st.nexoro.vpn.RESTORE" ||
                (restoreAction == "android.net.VpnService" && alwaysOn != "off")
            val recovery = recoveryGate
            val ticket = synchronized(recovery) {
                if (recovery.pendingRevocation == null) RestoreTicket(recovery.epoch) else null
            }
            val admission: RestoreAdmission
            if (ticket == null) {
                admission = RestoreAdmission.DEFERRED
            } else if (!recovery.storeMutex.tryLock()) {
                admission = RestoreAdmission.DEFERRED
            } else {
                var config: ServiceConfig? = null
                var proceed = false
                try {
                    if (recovery.isCurrent(ticket)) {
                        val userStopped = getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE)
                            .getBoolean("user_stopped", false)
                        // A user who stopped the VPN keeps it stopped on non-explicit restores, so
                        // RestoreAdmit receives no config.
                        if (!explicitRestore && userStopped) {
                            config = null
                        } else {
                            val read = runCatching { ConfigFiles.store(this).loadTunnel() }
                            val error = read.exceptionOrNull()
                            if (error != null) {
                                Log.e("NexoroVpn", "sticky Rust config read failed", error)
                            }
                            config = read.getOrNull()
                        }
                        proceed = true
                    }
                } finally {
                    // Unlocked in finally so a throwing read cannot leave storeMutex held.
                    recovery.storeMutex.unlock()
                }
                admission = if (!proceed) {
                    RestoreAdmission.DEFERRED
                } else if (!recovery.isCurrent(ticket)) {
                    RestoreAdmission.DEFERRED
                } else {
                    val restored = startGate.runLocked(RestoreAdmit(ticket, config, this, startId)) as Boolean
                    if (restored) RestoreAdmission.ADMITTED else RestoreAdmission.REJECTED
                }
            }
            if (admission == RestoreAdmission.ADMITTED) {
                if (explicitRestore) {
                    val preferences = getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE)
                    val editor = preferences.edit()
                    editor.remove("user_stopped")
                    editor.apply()
                }
                return@admission true
            }
            // A restore that was not admitted releases its start id so the service can stop.
            startGate.releaseStartId(startId, ServiceAction(this, 4), ::stopSelfAfterForeground)
            if (admission == RestoreAdmission.DEFERRED) {
                Log.i("NexoroVpn", "sticky restore deferred: store busy or revocation pending")
            }
            false
        }
        if (admitted) {
            val scheduler = getSystemService(JobScheduler::class.java)
            // Scheduled only when no job with this id is pending, as a persisted periodic job
            // every 900000 ms, that is 15 minutes.
            if (scheduler != null && scheduler.getPendingJob(1314390017) == null) {
                val info = JobInfo.Builder(1314390017, ComponentName(this, VpnKeepAliveJob::class.java))
                    .setPeriodic(900000L)
                    .setPersisted(true)
                    .build()
                val error = runCatching { scheduler.schedule(info) }.exceptionOrNull()
                if (error != null) {
                    Log.w("NexoroKeepAlive", "keep-alive job was not scheduled", error)
                }
            }
        } else {
            result = START_NOT_STICKY
        }
        synchronized(gate) {
            val current = gate.currentStartId
            // A stop waiting on this start id is replayed now that the start command has been
            // handled; the start id is first recorded as admitted.
            if (current != null && current == startId && gate.pendingStop != null) {
                gate.admittedStartId = startId
                val deferred = gate.deferredStop
                if (deferred != null) {
                    gate.deferredStop = null
                    stopCompleted = gate.requestStop(
                        deferred.request,
                        deferred.onForeground,
                        deferred.stopSelf,
                        deferred.onStopped
                    )
                }
            }
        }
        if (stopCompleted) {
            Log.i("NexoroVpn", "owner stop completed with a later unadmitted startId")
        }
        return result
    }

    /**
     * Reads at most 64 diagnostics for the generation, stopping early at NONE, STALE_AUTHORITY or
     * UNAVAILABLE. Progress events are logged; route events are logged and journaled with their
     * candidate.
     */
    fun drainDiagnostics(generation: Long) {
        for (i in 0 until 64) {
            val diagnostic = nativeCore().diagnostic(generation)
            val event = diagnostic.diagnostic
            val candidate = diagnostic.candidate
            if (event == DiagnosticEvent.NONE || event == DiagnosticEvent.STALE_AUTHORITY ||
                event == DiagnosticEvent.UNAVAILABLE
            ) {
                break
            }
            // progress events are informational, the rest are route events worth journaling
            when (event.ordinal) {
                0, 1, 2, 3, 11, 12, 22, 27, 28, 29 -> {
                    Log.i("NexoroVpn", "Rust progress: " + event.name)
                }
                in 4..10, in 13..21, in 23..26, in 30..43 -> {
                    val suffix = if (candidate != null) " candidate=$candidate" else ""
                    Log.w("NexoroVpn", "Rust route event: " + event.name + suffix)
                    EventJournal.record(generation, RouteEvent(event, candidate))
                }
            }
        }
    }

    /**
     * Applies queued network updates one at a time under coreMutex until the handoff is empty.
     * active is cleared in the same synchronized block that finds the slot empty, so that check
     * and that clear are not separated by a value stored under the same lock.
     */
    suspend fun drainNetworkUpdates() {
        while (true) {
            coreMutex.withLock {
                val handoff = networkHandoff
                val update = synchronized(handoff) {
                    val pending = handoff.value as NetworkUpdate?
                    handoff.value = null
                    pending
                }
                if (update != null) {
                    onPhysicalNetwork(update)
                }
            }
            val handoff = networkHandoff
            val more = synchronized(handoff) {
                if (handoff.value == null) {
                    handoff.active = false
                    false
                } else {
                    true
                }
            }
            if (!more) {
                return
            }
        }
    }

    /**
     * A wake-up of the device (screen on, idle or power-save exit, connectivity) is handed to a
     * keep-alive loop that asks the connected owner to resume.
     */
    fun postStatus(event: ScreenEvent) {
        // Events are ignored while no owner generation exists; each event launches its own loop
        // bound to that generation.
        val generation = ownerState.generation ?: return
        serviceScope.launch { VpnKeepAliveLoop(this@NexoroVpnService, generation, event)(this) }
    }

    /**
     * Asks the connected owner to resume under coreMutex, at the pace resumeThrottle allows. A
     * still pending resume of the same generation is polled before a new one is issued. Returns
     * true only for results of ordinal 1 or 54; refused throttling, stale ownership and every
     * other result return false.
     */
    suspend fun resumeOwner(generation: Long): Boolean {
        coreMutex.withLock {
            var result = true
            val ownerGeneration = ownerState.generation
            if (ownerGeneration != null && ownerGeneration == generation && !sessionAdmission.cancelled) {
                val current = sessionGeneration.get()
                if (ownerGeneration == current && currentStatus is ConnectedStatus) {
                    val slot = resumeThrottle.nextAttempt(SystemClock.elapsedRealtime())
                    if (slot != null && slot.request.generation == ownerGeneration) {
                        var pending = slot.pending
                        val core = nativeCore()
                        if (pending == null || pending.lifecycleGeneration != ownerGeneration ||
                            pending.result != CoreResult.ACCEPTED_PENDING
                        ) {
                            pending = null
                        }
                        val operation = (if (pending == null) null else core.operationResult(pending))
                            ?: nativeCore().resume(ownerGeneration)
                        resumeThrottle.applyResult(slot, operation, SystemClock.elapsedRealtime())
                        when (operation.result.ordinal) {
                            0 -> {
                                Log.i(
                                    "NexoroVpn",
                                    "Rust owner refreshed after " + slot.request.reason.label +
                                        "; TUN and active flows preserved"
                                )
                                result = false
                            }
                            1, 54 -> {}
                            else -> {
                                Log.w(
                                    "NexoroVpn",
                                    "Rust owner resume=" + operation.result.name +
                                        "; owner health remains authoritative"
                                )
                                result = false
                            }
                        }
                    } else {
                        result = false
                    }
                } else {
                    result = false
                }
            } else {
                result = false
            }
            return result
        }
    }

    /**
     * Deletes the marker only if this call created it and only after CONFIGURATION_FAILED,
     * STALE_AUTHORITY or SUPERSEDED, under storeMutex and while the session still owns the core. A
     * failed delete is ignored.
     */
    suspend fun dropFreshMarker(session: SessionToken, status: CoreResult, marker: MarkerState) {
        if (marker != MarkerState.FRESH) {
            return
        }
        if (status != CoreResult.CONFIGURATION_FAILED && status != CoreResult.STALE_AUTHORITY &&
            status != CoreResult.SUPERSEDED
        ) {
            return
        }
        storeMutex.withLock {
            if (ownsSession(session)) {
                runCatching {
                    val file = (ConfigFiles.store(this).pendingFile as java.io.File)
                    !(file.exists() && !file.delete())
                }
            }
        }
    }

    fun nativeCore(): AndroidNativeCore = nativeCoreHolder.value as AndroidNativeCore

    /**
     * True only while admission is open, the session's generation is the current one and
     * ownerRegistry names this service as its owner.
     */
    fun ownsSession(session: SessionToken): Boolean =
        !sessionAdmission.cancelled && session.generation == sessionGeneration.get() &&
            ownerRegistry.isOwner(this, session)

    /**
     * Returns an empty array when nothing is stored. A stored value must be exactly 80 hex digits,
     * in either case, that decode to 40 bytes passing isValidRecord, as "a7" decodes to 0xa7;
     * anything else throws CoreException with CONFIGURATION_FAILED.
     */
    fun loadCatalogWatermark(): ByteArray {
        val stored = getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE)
            .getString("native_core_catalog_watermark_v1", null) ?: return ByteArray(0)
        var bytes: ByteArray? = null
        if (stored.length == 80) {
            val decoded = ByteArray(40)
            var valid = true
            for (i in 0 until 40) {
                val high = stored[i * 2].digitToIntOrNull(16)
                if (high == null) {
                    valid = false
                    break
                }
                val low = stored[i * 2 + 1].digitToIntOrNull(16)
                if (low == null) {
                    valid = false
                    break
                }
                decoded[i] = (low or (high shl 4)).toByte()
            }
            if (valid && CoreContract.isValidRecord(decoded)) {
                bytes = decoded
            }
        }
        if (bytes == null) {
            throw CoreException(CoreResult.CONFIGURATION_FAILED, null)
        }
        return bytes
    }

    /**
     * Launches a refresh only while foreground is posted, the screen is interactive, the text
     * changed and 2000 ms have passed since the last refresh; last at 10000 ms and now 11500 ms is
     * skipped. No PowerManager counts as not interactive.
     */
    fun maybeRefreshNotification(session: SessionToken, stats: TrafficStats) {
        if (foregroundPosted) {
            val formatter = notificationStrings().speed
            val text = "\u2193 " + formatter.format(stats.downloaded) + "  \u2191 " + formatter.format(stats.uploaded)
            val now = SystemClock.elapsedRealtime()
            val powerManager = getSystemService(PowerManager::class.java)
            val interactive = powerManager?.isInteractive ?: false
            val previousText = lastNotificationText
            val previousAt = lastNotificationAt
            if (interactive && previousText != text && now - previousAt >= 2000L) {
                lastNotificationText = text
                lastNotificationAt = now
                serviceScope.launch(block = NotificationRefresh(this, session, 1))
            }
        }
    }

    /**
     * Each label comes from preferences; a missing or blank value falls back to the default text.
     */
    fun notificationStrings(): NotificationStrings {
        val preferences = getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE)
        val title = preferences.getString("notification_title", null)
            ?.takeUnless { it.isBlank() } ?: "Nexoro VPN"
        val connected = preferences.getString("notification_connected", null)
            ?.takeUnless { it.isBlank() } ?: "Protection active"
        val disconnect = preferences.getString("notification_disconnect", null)
            ?.takeUnless { it.isBlank() } ?: "Disconnect"
        val restart = preferences.getString("notification_restart", null)
            ?.takeUnless { it.isBlank() } ?: "Restart"
        val connecting = preferences.getString("notification_connecting", null)
            ?.takeUnless { it.isBlank() } ?: "Connecting..."
        val stopping = preferences.getString("notification_stopping", null)
            ?.takeUnless { it.isBlank() } ?: "Disconnecting..."
        val waiting = preferences.getString("notification_waiting", null)
            ?.takeUnless { it.isBlank() } ?: "No network"
        val error = preferences.getString("notification_error", null)
            ?.takeUnless { it.isBlank() } ?: "Needs attention"
        val disconnected = preferences.getString("notification_disconnected", null)
            ?.takeUnless { it.isBlank() } ?: "VPN off"
        val speed = ServiceSupport.speedFormatter(
            preferences.getString("notification_speed_kilo", null),
            preferences.getString("notification_speed_mega", null),
            preferences.getString("notification_decimal_mark", null)
        )
        return NotificationStrings(
            title,
            connected,
            disconnect,
            restart,
            connecting,
            stopping,
            waiting,
            error,
            disconnected,
            speed
        )
    }

    /**
     * Writes the config under storeMutex only when the session owns the core and the writer's
     * generation equals the session's both before and after the write; otherwise STALE. An applied
     * write by the gate's owner session clears a pending revocation from an older session.
     */
    suspend fun persistConfig(session: SessionToken, config: ServiceConfig): PersistResult {
        storeMutex.withLock {
            var result: PersistResult
            if (!ownsSession(session)) {
                result = PersistResult.STALE
            } else {
                val gate = recoveryGate
                val writer = configWriter.value as ConfigWriter
                val generation = session.generation
                result = PersistResult.STALE
                val currentGeneration = writer.currentGeneration
                if (currentGeneration() == generation) {
                    val written = writer.write(config)
                    if (currentGeneration() == generation) {
                        result = if (written) PersistResult.APPLIED else PersistResult.FAILED
                    }
                }
                synchronized(gate) {
                    val pending = gate.pendingRevocation
                    val pendingSession = pending?.session
                    if (result == PersistResult.APPLIED && gate.ownerSession == session && pendingSession != null) {
                        val epoch = session.epoch
                        val pendingEpoch = pendingSession.epoch
                        // Newer means a higher epoch, or the same epoch with a higher generation:
                        // epoch 3 generation 9 clears a pending 3/8, but not a pending 4/1.
                        if (epoch > pendingEpoch || epoch == pendingEpoch && session.generation > pendingSession.generation) {
                            gate.pendingRevocation = null
                        }
                    }
                }
            }
            return result
        }
    }

    companion object {
        @Volatile
        @JvmField
        var statusListener: ((VpnStatus) -> Unit)? = null

        @Volatile
        @JvmField
        var statsListener: ((TrafficStats) -> Unit)? = null

        /**
         * Set by sampleStats and cleared on route commits and network updates; buildNotification
         * shows it only when its snapshot equals statusSnapshot.
         */
        @Volatile
        @JvmField
        var latestStats: TrafficStats? = null

        @Volatile
        @JvmField
        var serviceSnapshot: ServiceSnapshot? = null

        @JvmField
        val statusBroadcaster = StatusBroadcaster(11)

        @Volatile
        @JvmField
        var currentStatus: VpnStatus = StoppedStatus.INSTANCE

        @JvmField
        val statusSequence = AtomicLong()

        @Volatile
        @JvmField
        var statusSnapshot = StatusSnapshot(StoppedStatus.INSTANCE, 0L, 0L, 0L)

        @JvmField
        val statusFlow = MutableStateFlow<VpnStatus>(StoppedStatus.INSTANCE)

        /**
         * Process-wide, so ownsSession and liveRoute see the same registration from every service
         * instance.
         */
        @JvmField
        val ownerRegistry = OwnerRegistry()

        /**
         * Process-wide lock for the stored config files, shared with recoveryGate; onStartCommand
         * only tries it, the suspend paths wait for it.
         */
        @JvmField
        val storeMutex = Mutex()

        @JvmField
        val instanceCounter = AtomicLong()

        @JvmField
        val handleCounter = AtomicLong()

        /**
         * Process-wide holder of the current start id and of stops that must wait for a start
         * command; read and changed under its own lock.
         */
        @JvmField
        val startGate = StartIdGate()

        @JvmField
        val stageTracker = StageTracker(21, false)

        /**
         * Not tied to any service instance, so aborts and owner cleanup launched here keep running
         * after serviceJob is cancelled.
         */
        @JvmField
        val staticScope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO + StaticExceptionHandler(CoroutineExceptionHandler)
        )

        @JvmField
        val recoveryGate = ConfigRecoveryGate(storeMutex, staticScope)

        /**
         * Builds the tunnel: this app is disallowed so its own sockets bypass the tunnel, default
         * routes cover IPv4 and IPv6, and the given physical network is set as underlying.
         * Excluded ranges are only applied on API 33 and later, together with compensating routes;
         * packages from ExcludedApps that are not installed are skipped.
         */
        @JvmStatic
        fun buildTunnel(
            service: NexoroVpnService,
            network: PhysicalNetwork,
            excludedRanges: List<Pair<String, Int>>
        ): VpnService.Builder {
            val builder = service.Builder()
                .setSession("Nexoro VPN")
                .setMtu(1500)
                .addDisallowedApplication(service.packageName)
                .addAddress("172.31.255.1", 30)
                .addAddress("fd69:323a:fcd::1", 126)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDnsServer("172.31.255.2")
                .addDnsServer("fd69:323a:fcd::2")
                .setUnderlyingNetworks(arrayOf(network.network))
                .setBlocking(false)
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                for ((address, prefixLength) in excludedRanges) {
                    val byName = InetAddress.getByName(address)
                    builder.excludeRoute(IpPrefix(byName, prefixLength))
                }
                if (excludedRanges.isNotEmpty()) {
                    for ((address, prefixLength) in RouteTables.compensatingRoutes) {
                        builder.addRoute(address, prefixLength)
                    }
                }
            }
            for (packageName in ExcludedApps.packages(service)) {
                try {
                    builder.addDisallowedApplication(packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    // packages that are not installed are skipped
                }
            }
            return builder
        }

        @JvmStatic
        fun randomNonZeroLong(): Long {
            var value: Long
            do {
                // Masking the sign bit keeps the value in 1..Long.MAX_VALUE, and the loop retries
                // the rare zero.
                value = SecureRandom().nextLong() and Long.MAX_VALUE
            } while (value == 0L)
            return value
        }
    }
}
