/*
 * Handles the widget's toggle broadcast by choosing between stopping the tunnel, restoring it and
 * opening the app. The choice rests on three inputs: the VPN consent check, whether the service
 * status is connected, and whether a pending config exists. A failure in any branch ends in a log
 * entry or in opening the app.
 */
package st.nexoro.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import unnamed.ResultUtils.Result;

import unnamed.WidgetHelper;
import unnamed.NexoroVpnHelper;
import unnamed.ResultUtils;
import unnamed.SharedHelpers;
import unnamed.ConnectedState;
import unnamed.ThrowHelper;
import unnamed.WidgetAction;

public final class NexoroWidgetToggleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver returns early, with no widget refresh, for any action that bothNullOrEqual
        // does not match against the toggle action string.
        if (!SharedHelpers.bothNullOrEqual(intent.getAction(), "st.nexoro.vpn.WIDGET_TOGGLE")) return;
        Object consentResult;
        try {
            // VpnService.prepare returns null once consent is granted and an Intent while the user
            // must still agree, so a non-null value means consent is needed; a thrown error is
            // wrapped as a failure instead of escaping.
            consentResult = Result.constructor_impl(VpnService.prepare(context));
        } catch (Throwable inconsistent) {
            consentResult = ResultUtils.failure(inconsistent);
        }
        Throwable inconsistent = Result.exceptionOrNull_impl(consentResult);
        if (inconsistent != null) {
            android.util.Log.w("NexoroWidget", "VPN consent check failed", inconsistent);
            // A failed check is logged and then counts as needing no consent, because
            // consentResult becomes null.
            consentResult = null;
        }
        boolean needsConsent = consentResult != null;
        boolean active = NexoroVpnService.currentStatus instanceof ConnectedState;
        boolean pending = NexoroVpnHelper.hasPendingConfig(context);
        // Connected always gives STOP; otherwise a pending config with consent already granted
        // gives RESTORE; anything else, such as consent still needed, gives OPEN_APP.
        WidgetAction action = active ? WidgetAction.STOP : !needsConsent && pending ? WidgetAction.RESTORE : WidgetAction.OPEN_APP;
        switch (action) {
            case STOP:
                // With always-on VPN enabled, the system VPN settings open instead of a stop, with
                // FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an activity;
                // otherwise a false requestStop opens the app.
                if (NexoroVpnHelper.isAlwaysOnEnabled(context)) try {
                    context.startActivity(
                            new Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable failure) {
                    android.util.Log.e("NexoroWidget", "widget could not open VPN settings", failure);
                }
                else if (!NexoroVpnHelper.requestStop(context)) WidgetHelper.openApp(context);
                break;
            case RESTORE: {
                Intent service = new Intent(context, NexoroVpnService.class).setAction("st.nexoro.vpn.RESTORE");
                Object launchResult;
                try {
                    // Android O and later require startForegroundService for a service started
                    // from the background, while older versions use startService; if the start
                    // fails, the app opens instead.
                    launchResult = Result.constructor_impl(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? context.startForegroundService(service) : context.startService(service));
                } catch (Throwable failure) {
                    launchResult = ResultUtils.failure(failure);
                }
                Throwable launchError = Result.exceptionOrNull_impl(launchResult);
                if (launchError != null) {
                    android.util.Log.e("NexoroWidget", "widget could not start the tunnel", launchError);
                    WidgetHelper.openApp(context);
                }
                break;
            }
            case OPEN_APP:
                WidgetHelper.openApp(context);
                break;
            default:
                ThrowHelper.throwDefaultException();
                return;
        }
        // Runs after every handled action so the widgets show the new state.
        WidgetHelper.refreshWidgets(context);
    }
}
