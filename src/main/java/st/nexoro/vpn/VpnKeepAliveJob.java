/*
 * Runs as a scheduled job that checks on the VPN service: nothing happens while a service instance
 * is running, and otherwise the keep-alive is cancelled or the service restored, depending on
 * shouldAutoReconnect.
 */
package st.nexoro.vpn;

import android.app.job.JobParameters;
import android.app.job.JobService;

import unnamed.CompatHelper;
import unnamed.KeepAliveAction;
import unnamed.NexoroVpnHelper;
import unnamed.ThrowHelper;

public final class VpnKeepAliveJob extends JobService {
    public static final int DEFAULT_ID = 0;

    @Override
    public boolean onStartJob(JobParameters params) {
        boolean shouldReconnect = NexoroVpnHelper.shouldAutoReconnect(this);
        KeepAliveAction action = NexoroVpnHelper.getRunningService() != null ? KeepAliveAction.NOTHING
                : !shouldReconnect ? KeepAliveAction.CANCEL : KeepAliveAction.RESTORE;
        // dispatched by the declaration order of KeepAliveAction
        switch (action.ordinal()) {
            case 0:
                CompatHelper.cancelKeepAlive(this);
                break;
            case 1:
                break;
            case 2:
                CompatHelper.restoreVpnService(this);
                break;
            default:
                ThrowHelper.throwDefaultException();
                return false;
        }
        // Returning false tells JobScheduler the work finished within this call, so no jobFinished
        // call follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the system not to reschedule the job when it stops it.
        return false;
    }
}
