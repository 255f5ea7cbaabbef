/*
 * A RouteHook whose mode byte chooses one of three MainActivity callbacks. Mode 0 handles a start
 * timeout, mode 1 a stop timeout, and any other mode logs a rejected late command result. The two
 * timeout modes act only when the activity's pending request is still the exact sink passed in.
 */
package unnamed;

import android.util.Log;

import java.util.Map;

import kotlin.Unit;

import st.nexoro.vpn.MainActivity;
import st.nexoro.vpn.NexoroVpnService;

public final class VpnCommandCallback implements RouteHook {
    public final byte mode;
    public final MainActivity activity;

    public VpnCommandCallback(MainActivity activity, byte b) {
        this.mode = b;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        byte currentMode = this.mode;
        OwnerToken identity = null;
        MainActivity activity = this.activity;
        switch (currentMode) {
            case 0:
                ResultSink pending = (ResultSink) obj;
                boolean permissionRequested = MainActivity.notificationPermissionRequested;
                // The identity check makes a timer for an already settled or replaced start do
                // nothing.
                if (activity.pendingStartResult == pending) {
                    StageTracker stageTracker = NexoroVpnService.stageTracker;
                    OperationSnapshot operationSnapshot;
                    // The snapshot is read under the stage tracker's lock so the stage comes from one
                    // consistent state.
                    synchronized (stageTracker) {
                        operationSnapshot = stageTracker.current;
                    }
                    String status = NexoroVpnService.currentStatus.getKind();
                    CacheKey statusEntry = new CacheKey("status", status);
                    // When the tracker holds no snapshot, the stage is reported as "not-started".
                    CacheKey stageEntry = new CacheKey("stage", operationSnapshot != null ? operationSnapshot.stage.label : "not-started");
                    Map details = JsonUtils.mapOf(statusEntry, stageEntry);
                    String tag = activity.logTag;
                    StringBuilder sb = new StringBuilder("VPN start timeout: status=");
                    sb.append(details.get("status"));
                    sb.append(" stage=");
                    sb.append(details.get("stage"));
                    Log.e(tag, sb.toString());
                    ReplyTarget ticket = pending.replyTarget;
                    if (ticket != null) {
                        // The flags are set and the session is read under one lock on the ticket,
                        // so the captured session matches the cancelled state.
                        synchronized (ticket) {
                            ticket.timedOut = true;
                            ticket.cancelled = true;
                            identity = ticket.session;
                        }
                    }
                    // The pending start is failed before the service is touched, with the status
                    // and stage map passed along as details.
                    activity.failPendingStart("VPN_START_TIMEOUT", "VPN did not report connected in time", details);
                    if (identity != null) {
                        // Holding startGate keeps other code that locks on it from running between
                        // the ownership check and the task.
                        synchronized (NexoroVpnService.startGate) {
                            NexoroVpnService runningService = NexoroVpnHelper.getRunningService();
                            if (runningService != null) {
                                VpnServiceTask vpnServiceTask = new VpnServiceTask(runningService, (byte) 5);
                                // The task is built for any running service but runs only when
                                // that service owns the timed-out session.
                                if (runningService.ownsSession(identity)) {
                                    vpnServiceTask.invoke();
                                }
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            case 1:
                ResultSink stopPending = (ResultSink) obj;
                boolean stopPermissionRequested = MainActivity.notificationPermissionRequested;
                if (activity.pendingStopResult == stopPending) {
                    // Clearing the pending stop first means a repeated timeout for the same
                    // request finds no match and does not fail it twice.
                    activity.pendingStopResult = null;
                    stopPending.fail("VPN_STOP_TIMEOUT", "VPN did not report disconnected", null);
                }
                return Unit.INSTANCE;
            default:
                Throwable error = (Throwable) obj;
                boolean errorPermissionRequested = MainActivity.notificationPermissionRequested;
                Log.w(activity.logTag, "Late activity command result was rejected", error);
                return Unit.INSTANCE;
        }
    }
}
