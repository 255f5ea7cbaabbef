package unnamed;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.TileService;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import st.nexoro.vpn.NexoroTileService;
import st.nexoro.vpn.NexoroVpnService;

/**
 * Publishes the service status to the app (statusListener, statusFlow), the ongoing notification,
 * the quick settings tile and the home screen widgets. An instance is the surface refresher,
 * invoked with a Context after each publication.
 */
public final class StatusBroadcaster implements Function1<Object, Object> {
    private static volatile Long connectedSince;

    public final int kind;

    public StatusBroadcaster(int kind) {
        this.kind = kind;
    }

    /** Asks the tile to listen again and redraws the widgets; either may be unavailable. */
    @Override
    public Object invoke(Object context) {
        Context appContext = (Context) context;
        try {
            TileService.requestListeningState(appContext, new ComponentName(appContext, NexoroTileService.class));
        } catch (RuntimeException e) {
            Log.w("NexoroVpn", "tile refresh failed", e);
        }
        try {
            WidgetHelper.refreshWidgets(appContext);
        } catch (RuntimeException e) {
            Log.w("NexoroVpn", "widget refresh failed", e);
        }
        return Unit.INSTANCE;
    }

    /**
     * Publishes status for session. Only the session the owner registry holds for this service
     * may publish, so a superseded start never overwrites a newer one's status.
     */
    public static void publishStatus(NexoroVpnService service, OwnerToken session, VpnState status) {
        if (!NexoroVpnService.ownerRegistry.isOwner(service, session)) {
            return;
        }
        StatusSnapshot snapshot;
        synchronized (StatusBroadcaster.class) {
            snapshot = new StatusSnapshot(status, session.epoch, session.generation,
                    NexoroVpnService.statusSequence.incrementAndGet());
            if (!(status instanceof ConnectedState)) {
                connectedSince = null;
            } else if (!(NexoroVpnService.currentStatus instanceof ConnectedState) || connectedSince == null) {
                connectedSince = System.currentTimeMillis();
            }
            NexoroVpnService.statusSnapshot = snapshot;
            NexoroVpnService.currentStatus = status;
            NexoroVpnService.statusFlow.setValue(status);
        }
        if (status instanceof RendererError error) {
            EventJournal.record(session.generation, "vpn-state stage=" + error.stage.wireName
                    + (error.message != null ? " reason=" + error.message : "")
                    + (error.nativeCode != null ? " nativeCode=" + error.nativeCode : ""));
        }
        Function1 listener = NexoroVpnService.statusListener;
        if (listener != null) {
            try {
                listener.invoke(status);
            } catch (RuntimeException e) {
                Log.w("NexoroVpn", "status callback failed", e);
            }
        }
        if (service.getForegroundPosted()) {
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            try {
                if (manager != null) {
                    manager.notify(1001, service.buildNotification());
                }
            } catch (RuntimeException e) {
                Log.w("NexoroVpn", "notification refresh failed", e);
            }
        }
        NexoroVpnService.statusBroadcaster.invoke(service.getApplicationContext());
    }

    /** Wall-clock time the current connection was first published as connected, or null. */
    public static Long connectedSince() {
        return connectedSince;
    }

    /** In lockdown mode Disconnect would cut the device off, so the action is not offered. */
    public static boolean isDisconnectHidden(Context context) {
        return "on".equals(context.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE).getString("vpn_lockdown", null));
    }
}
