/*
 * One receiver class serves three roles, chosen by kind, with host cast to the type each role
 * needs. Kind 0 turns package-installer status broadcasts into a single reply for the pending app
 * update held in the host's activityAwarePlugins, and clears that entry whenever it replies. Kind
 * 1 turns screen-on, idle-exit and power-save-exit broadcasts into an event, records it in the
 * service's tunnelWaiter under its lock and posts it. Any other kind finishes the host
 * WebViewActivity on the close action.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import io.flutter.plugins.urllauncher.WebViewActivity;

import st.nexoro.vpn.MainActivity;
import st.nexoro.vpn.NexoroVpnService;

public final class ActionReceiver extends BroadcastReceiver {
    /**
     * A value without its own case falls into the close-action handling; host must match the type
     * cast in the chosen branch, or a ClassCastException follows.
     */
    public final byte kind;
    public final Object host;

    public ActionReceiver(Object host, byte kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                EnginePluginRegistry updater = (EnginePluginRegistry) host;
                // A missing session extra reads as -1, and the broadcast is dropped unless it
                // matches the pending update's session id, so broadcasts arriving after a reply
                // has cleared the entry are ignored.
                int sessionId = intent.getIntExtra("st.nexoro.vpn.extra.APP_UPDATE_SESSION", -1);
                PendingUpdate pending = (PendingUpdate) updater.activityAwarePlugins;
                if (pending == null || pending.sessionId != sessionId) return;
                ReplyChannel result = (ReplyChannel) pending.reply;
                // A missing status defaults to STATUS_FAILURE and so takes the default branch.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                switch (status) {
                    case PackageInstaller.STATUS_SUCCESS:
                        updater.activityAwarePlugins = null;
                        try {
                            // Each reply is guarded: a rejection is logged as a late reply and
                            // does not stop the receiver.
                            result.success("installed");
                        } catch (Throwable e) {
                            Log.w("NexoroUpdate", "late update reply was rejected", e);
                        }
                        break;
                    case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                        Intent confirmation;
                        // The typed getParcelableExtra exists from Android 13 (TIRAMISU); older
                        // versions use the untyped form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                        } else {
                            confirmation = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        }
                        if (confirmation != null) {
                            try {
                                ((MainActivity) updater.host)
                                        .startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                // Returning here keeps the pending update, so a later status
                                // broadcast for the same session still finds it.
                                return;
                            } catch (Throwable ignored) {
                                // fall through and report the failed confirmation
                            }
                        }
                        // A missing confirmation intent or a failed launch ends the update: the
                        // entry is cleared, the session abandoned through abandonSession2, and the
                        // caller gets UPDATE_FAILED.
                        updater.activityAwarePlugins = null;
                        updater.abandonSession2(sessionId);
                        try {
                            result.error("UPDATE_FAILED", "confirmation", null);
                        } catch (Throwable e) {
                            Log.w("NexoroUpdate", "late update reply was rejected", e);
                        }
                        break;
                    }
                    case PackageInstaller.STATUS_FAILURE_ABORTED:
                        updater.activityAwarePlugins = null;
                        try {
                            result.error("UPDATE_ABORTED", "user cancelled", null);
                        } catch (Throwable e) {
                            Log.w("NexoroUpdate", "late update reply was rejected", e);
                        }
                        break;
                    default: {
                        updater.activityAwarePlugins = null;
                        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                        Log.w("NexoroUpdate", "update install failed: status=" + status + " " + statusMessage);
                        try {
                            // Other statuses are reported by number; STATUS_FAILURE (1), for
                            // example, yields status_1, with the installer's message as details.
                            result.error("UPDATE_FAILED", "status_" + status, statusMessage);
                        } catch (Throwable e) {
                            Log.w("NexoroUpdate", "late update reply was rejected", e);
                        }
                        break;
                    }
                }
                return;
            }
            case 1: {
                NexoroVpnService service = (NexoroVpnService) host;
                PowerManager power = service.getSystemService(PowerManager.class);
                if (power == null) return;
                // A null intent or action yields no event.
                String action = intent != null ? intent.getAction() : null;
                boolean idle = power.isDeviceIdleMode();
                boolean saving = power.isPowerSaveMode();
                ScreenEvent event = null;
                if (action != null) {
                    switch (action) {
                        case Intent.ACTION_SCREEN_ON:
                            event = ScreenEvent.SCREEN_ON;
                            break;
                        case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
                            // Only leaving idle or power-save mode counts; entering either
                            // produces no event.
                            if (!idle) event = ScreenEvent.DEVICE_IDLE_EXIT;
                            break;
                        case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                            if (!saving) event = ScreenEvent.POWER_SAVE_EXIT;
                            break;
                        default:
                            break;
                    }
                }
                if (event == null) return;
                CodecPayload waiter = service.tunnelWaiter;
                // The tunnelWaiter fields are written under its monitor, and postStatus runs only
                // after the lock is released.
                synchronized (waiter) {
                    // dispatched by the declaration order of ScreenEvent
                    switch (event.ordinal()) {
                        // Ordinal 0 records that the screen came on, ordinal 1 clears
                        // powerRestricted, and ordinals 2 and 3 change nothing here but are still
                        // posted below.
                        case 0:
                            waiter.screenOnSeen = Boolean.TRUE;
                            break;
                        case 1:
                            waiter.powerRestricted = Boolean.FALSE;
                            break;
                        case 2:
                        case 3:
                            break;
                        default:
                            throw new kotlin.NoWhenBranchMatchedException();
                    }
                }
                service.postStatus(event);
                return;
            }
            default:
                // Any action that bothNullOrEqual does not match against the close-action string
                // leaves the activity open.
                if (SharedHelpers.bothNullOrEqual(intent.getAction(), "close action")) {
                    ((WebViewActivity) host).finish();
                }
        }
    }
}
