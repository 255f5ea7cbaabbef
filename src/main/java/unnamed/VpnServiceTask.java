/*
 * Action whose mode byte picks which task on a VPN service invoke runs. Mode 0 bundles config
 * persistence hooks. Mode 2 admits a new session at most once. Mode 1 marks the service revoked,
 * runs mode 2 through the start gate, then under the recovery gate releases this instance's
 * stopping cleanup and records a revocation for its active owner. Modes 3 and 4 report whether an
 * owner is present; every other mode stops the owner.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import st.nexoro.vpn.NexoroVpnService;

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
        CleanupToken admittedCleanup;
        switch (this.mode) {
            case 0:
                // Only references are built here, not calls. The hooks later read the session
                // generation counter, persist a config, or clear the persisted one.
                return new ConfigPersistenceHooks(new ZeroArgFunctionRef(0, service.getSessionGeneration(), AtomicLong.class, "get", "get()J", 0, (byte) 4), new OneArgFunctionRef(1, service, NexoroVpnService.class, "persistConfig", "persistConfig(Lst/nexoro/vpn/PersistedVpnConfig;)Z", 0, (byte) 8), new ZeroArgFunctionRef(0, service, NexoroVpnService.class, "clearPersistedConfig", "clearPersistedConfig()Z", 0, (byte) 5));
            case 1:
                service.setRevoked(true);
                // Mode 2's admission runs through startGate.runLocked, and the result is cast to a
                // cleanup token. Mode 2 leaves that token null when admission had already started.
                CleanupToken cleanupToken = (CleanupToken) NexoroVpnService.startGate.runLocked(new VpnServiceTask(service, (byte) 2));
                ConfigRecoveryGate ownerCoordinator = NexoroVpnService.recoveryGate;
                long instanceId = service.getInstanceId();
                CleanupToken pendingCleanup = service.getPendingCleanup();
                synchronized (ownerCoordinator) {
                    // Releases a pending cleanup only if it is stopping and its session epoch
                    // equals this instance's id; any other cleanup stays.
                    if (pendingCleanup != null && pendingCleanup.stopping && pendingCleanup.session.epoch == instanceId) {
                        ownerCoordinator.release(pendingCleanup.session);
                    }
                    OwnerToken activeOwner = ownerCoordinator.ownerSession;
                    if (activeOwner != null && activeOwner.epoch == instanceId) {
                        Revocation ownerEntry = ownerCoordinator.pendingRevocation;
                        Object revocationOwner = ownerEntry != null ? ownerEntry.session : null;
                        // An existing revocation is reused when it already targets the active
                        // owner. Otherwise the gate epoch is bumped and a new revocation is
                        // stored; for example, epoch 7 becomes 8 and Revocation(owner, 8) replaces
                        // the old entry.
                        if (!Intrinsics.areEqual(revocationOwner, activeOwner)) {
                            long j = ownerCoordinator.epoch + 1;
                            ownerCoordinator.epoch = j;
                            Revocation freshEntry = new Revocation(activeOwner, j);
                            ownerCoordinator.pendingRevocation = freshEntry;
                            ownerEntry = freshEntry;
                        }
                        // The pair holds the revocation, or null when this instance owns nothing,
                        // together with the admission cleanup token.
                        pair = new CacheKey(ownerEntry, cleanupToken);
                    } else {
                        pair = new CacheKey(null, cleanupToken);
                    }
                }
                return pair;
            case 2:
                ScheduledTask scheduledTask = service.getSessionAdmission();
                synchronized (scheduledTask) {
                    // started makes admission happen at most once per task; a repeat call returns
                    // null and changes nothing.
                    if (scheduledTask.started) {
                        admittedCleanup = null;
                    } else {
                        // Both flags are set before the callbacks run. A re-entrant call from them
                        // on this thread then finds started true and returns null.
                        scheduledTask.cancelled = true;
                        scheduledTask.started = true;
                        // The computed number goes to the listener and then into the owner token
                        // alongside the task's timeMillis.
                        long longValue = ((Number) scheduledTask.handler.compute()).longValue();
                        scheduledTask.listener.invoke(longValue);
                        OwnerToken admittedOwner = new OwnerToken(scheduledTask.timeMillis, longValue);
                        boolean booleanValue = ((Boolean) scheduledTask.claimOwner.invoke(admittedOwner)).booleanValue();
                        // Only an owner that claimOwner accepts becomes currentSession. The token
                        // records the outcome either way.
                        if (booleanValue) {
                            service.setCurrentSession(admittedOwner);
                        }
                        admittedCleanup = new CleanupToken(admittedOwner, booleanValue);
                    }
                }
                // pendingCleanup is updated outside the lock and only after a fresh admission, so
                // a repeated call keeps the earlier token.
                if (admittedCleanup != null) {
                    service.setPendingCleanup(admittedCleanup);
                }
                return admittedCleanup;
            case 3:
                NetworkRecord networkRecord = (NetworkRecord) NexoroVpnService.ownerRegistry.value;
                // True when the static registry holds a record with a token or the owner state has
                // a generation. An empty registry with a null generation gives false.
                return Boolean.valueOf((networkRecord != null ? networkRecord.token : null) != null || service.getOwnerState().getGeneration() != null);
            case 4:
                NetworkRecord registryRecord = (NetworkRecord) NexoroVpnService.ownerRegistry.value;
                // Same check as mode 3.
                return Boolean.valueOf((registryRecord != null ? registryRecord.token : null) != null || service.getOwnerState().getGeneration() != null);
            default:
                // Any mode other than 0 to 4, such as 5, stops the owner with false and null.
                service.stopOwner(false, null);
                return Unit.INSTANCE;
        }
    }
}
