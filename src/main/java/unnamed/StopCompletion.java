/*
 * Runnable for an accepted stop request: it invalidates the service's restart intents, then logs
 * the request's start id, marking stops the user asked for.
 */
package unnamed;

import android.util.Log;

import st.nexoro.vpn.NexoroVpnService;

/** Runs once the service accepted to stop itself for a stop request. */
public final class StopCompletion implements Runnable {
    public final NexoroVpnService service;
    /**
     * True when the user asked for the stop; its only effect here is the " (user)" suffix on the
     * log line.
     */
    public final boolean userInitiated;
    public final ServiceTerminationLease request;

    public StopCompletion(NexoroVpnService service, boolean userInitiated, ServiceTerminationLease request) {
        this.service = service;
        this.userInitiated = userInitiated;
        this.request = request;
    }

    @Override
    public void run() {
        service.getRestartIntents().invalidate();
        Log.i("NexoroVpn", "service stop accepted for startId=" + request.startId + (userInitiated ? " (user)" : ""));
    }
}
