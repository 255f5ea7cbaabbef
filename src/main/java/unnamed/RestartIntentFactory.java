/*
 * Wraps a restart broadcast aimed at VpnNotificationReceiver in an immutable PendingIntent that
 * carries the nonce and generation it was built for.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;

import st.nexoro.vpn.NexoroVpnService;
import st.nexoro.vpn.VpnNotificationReceiver;

/** Builds the notification's Restart action for one service instance and session generation. */
public final class RestartIntentFactory {
    public final NexoroVpnService service;
    public final int kind;

    public RestartIntentFactory(NexoroVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    public PendingIntent create(long nonce, long generation) {
        Intent intent = new Intent("st.nexoro.vpn.NOTIFICATION_RESTART")
                .setClass(service, VpnNotificationReceiver.class)
                .putExtra("notificationSessionToken", nonce)
                .putExtra("notificationRequestGeneration", generation);
        // The request code, action and component stay the same on every call. FLAG_UPDATE_CURRENT
        // therefore overwrites the extras of the existing PendingIntent, so every holder of it
        // sends the newest nonce and generation.
        return PendingIntent.getBroadcast(service, 2, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
