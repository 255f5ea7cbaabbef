package unnamed;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import st.nexoro.vpn.NexoroVpnService;

/**
 * One Action class covers several service jobs. mode selects the job, and any mode outside 0 to 4
 * stops the VPN.
 */
public final class VpnServiceTask implements Action {
    public final byte mode;
    public final NexoroVpnService service;

    public VpnServiceTask(NexoroVpnService nexoroVpnService, byte b) {
        this.mode = b;
        this.service = nexoroVpnService;
    }

    @Override // unnamed.Action
    public final Object invoke() {
        CacheKey pair;
        CleanupToken f;
        switch (this.mode) {
            case 0:
                NexoroVpnService nexoroVpnService = this.service;
                // These are method references to the network generation counter's get, to
                // persistConfig and to clearPersistedConfig.
                return new ConfigPersistenceHooks(new ZeroArgFunctionRef(0, nexoroVpnService.getSessionGeneration(), AtomicLong.class, "get", "get()J", 0, (byte) 4), new OneArgFunctionRef(1, nexoroVpnService, NexoroVpnService.class, "persistConfig", "persistConfig(Lst/nexoro/vpn/PersistedVpnConfig;)Z", 0, (byte) 8), new ZeroArgFunctionRef(0, nexoroVpnService, NexoroVpnService.class, "clearPersistedConfig", "clearPersistedConfig()Z", 0, (byte) 5));
            case 1:
                NexoroVpnService nexoroVpnService2 = this.service;
                nexoroVpnService2.setRevoked(true);
                // Runs mode 2 under startStopGate. The token is null when the slot had already
                // started.
                CleanupToken cleanupToken = (CleanupToken) NexoroVpnService.startGate.runLocked(new VpnServiceTask(nexoroVpnService2, (byte) 2));
                ConfigRecoveryGate ownerCoordinator = NexoroVpnService.recoveryGate;
                long instanceId = nexoroVpnService2.getInstanceId();
                CleanupToken pendingCleanup = nexoroVpnService2.getPendingCleanup();
                synchronized (ownerCoordinator) {
                    // Releases a token only if it is persisted and its owner is this instance.
                    if (pendingCleanup != null && pendingCleanup.stopping && pendingCleanup.session.epoch == instanceId) {
                        ownerCoordinator.release(pendingCleanup.session);
                    }
                    OwnerToken activeOwner = ownerCoordinator.ownerSession;
                    if (activeOwner != null && activeOwner.epoch == instanceId) {
                        Revocation ownerEntry = ownerCoordinator.pendingRevocation;
                        Object activeOwner2 = ownerEntry != null ? ownerEntry.session : null;
                        // Reuses currentEntry when it already wraps this owner. Otherwise a new
                        // entry takes counter + 1 (counter 5 gives entry 6) and becomes both head
                        // and currentEntry.
                        if (!Intrinsics.areEqual(activeOwner2, activeOwner)) {
                            long j = ownerCoordinator.epoch + 1;
                            ownerCoordinator.epoch = j;
                            Revocation ownerEntry2 = new Revocation(activeOwner, j);
                            ownerCoordinator.pendingRevocation = ownerEntry2;
                            ownerEntry = ownerEntry2;
                        }
                        pair = new CacheKey(ownerEntry, cleanupToken);
                    } else {
                        // This instance is not the current owner, so there is no entry, but the
                        // token is still returned.
                        pair = new CacheKey(null, cleanupToken);
                    }
                }
                return pair;
            case 2:
                NexoroVpnService nexoroVpnService3 = this.service;
                ScheduledTask scheduledTask = nexoroVpnService3.getSessionAdmission();
                synchronized (scheduledTask) {
                    // The slot fires at most once. Later calls return null and change nothing.
                    if (scheduledTask.started) {
                        f = null;
                    } else {
                        // Both flags are set before the handler and listener run. A reentrant call
                        // from inside them therefore returns null.
                        scheduledTask.cancelled = true;
                        scheduledTask.started = true;
                        long longValue = ((Number) scheduledTask.handler.compute()).longValue();
                        scheduledTask.listener.invoke(longValue);
                        OwnerToken activeOwner3 = new OwnerToken(scheduledTask.timeMillis, longValue);
                        boolean booleanValue = ((Boolean) scheduledTask.config.invoke(activeOwner3)).booleanValue();
                        // Only an owner that config accepts becomes currentSession. The token
                        // records the outcome either way.
                        if (booleanValue) {
                            nexoroVpnService3.setCurrentSession(activeOwner3);
                            Unit unit = Unit.INSTANCE;
                        }
                        f = new CleanupToken(activeOwner3, booleanValue);
                    }
                }
                // Assigned outside the lock and only when non-null, so a repeat call never clears
                // an earlier token.
                if (f != null) {
                    nexoroVpnService3.setPendingCleanup(f);
                }
                return f;
            case 3:
                NexoroVpnService nexoroVpnService4 = this.service;
                NetworkRecord networkRecord = (NetworkRecord) NexoroVpnService.ownerRegistry.value;
                // True when either the shared registry or this service's ownerState holds an
                // owner. Mode 4 computes the same.
                return Boolean.valueOf((networkRecord != null ? networkRecord.token : null) != null || nexoroVpnService4.getOwnerState().getGeneration() != null);
            case 4:
                NexoroVpnService nexoroVpnService5 = this.service;
                NetworkRecord networkRecord2 = (NetworkRecord) NexoroVpnService.ownerRegistry.value;
                return Boolean.valueOf((networkRecord2 != null ? networkRecord2.token : null) != null || nexoroVpnService5.getOwnerState().getGeneration() != null);
            default:
                NexoroVpnService nexoroVpnService6 = this.service;
                nexoroVpnService6.stopOwner(false, null);
                return Unit.INSTANCE;
        }
    }
}
