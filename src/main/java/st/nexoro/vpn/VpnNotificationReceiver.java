/*
 * Handles the notification's restart broadcast: it reads the session token and request generation,
 * lets the start gate decide under its lock which session, if any, may restart, and launches the
 * restart coroutine in the running service's scope.
 */
package st.nexoro.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.Coroutines;
import unnamed.NexoroVpnHelper;
import unnamed.OwnerToken;
import unnamed.RestartCoroutine;
import unnamed.RestartRequest;
import unnamed.SharedHelpers;

public final class VpnNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SharedHelpers.bothNullOrEqual(intent.getAction(), "st.nexoro.vpn.NOTIFICATION_RESTART"))
            return;
        // Missing extras read as 0 and are passed on unchanged.
        long sessionToken = intent.getLongExtra("notificationSessionToken", 0L);
        long requestGeneration = intent.getLongExtra(
                "notificationRequestGeneration", 0L);
        NexoroVpnService service = NexoroVpnHelper.getRunningService();
        if (service == null) return;
        OwnerToken session = (OwnerToken) NexoroVpnService.startGate.runLocked(
                new RestartRequest(service, sessionToken, requestGeneration));
        // A null result from runLocked ends the broadcast without a restart.
        if (session == null) return;
        Coroutines.launch(service.getServiceScope(),
                new RestartCoroutine(service, session, sessionToken, requestGeneration));
    }
}
