package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import st.nexoro.vpn.NexoroVpnService;

/**
 * Connectivity changes (CONNECTIVITY_ACTION) wake the running service's connected owner, as the
 * system-resume receiver does for screen and power events.
 */
public final class ConnectivityWakeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NexoroVpnService service = NexoroVpnHelper.getRunningService();
        if (service != null) {
            service.postStatus(ScreenEvent.CONNECTIVITY_CHANGE);
        }
    }
}
