/*
 * Logs coroutine failures that are not cancellations, with kind choosing the branch. Kinds 0 and 1
 * log with distinct messages under the activity's log tag. Any other kind casts context to the VPN
 * service, logs, and journals the failure. Cancellations produce nothing in every branch.
 */
package unnamed;

import android.content.ContextWrapper;
import android.util.Log;

import java.util.concurrent.CancellationException;

import st.nexoro.vpn.MainActivity;
import st.nexoro.vpn.NexoroVpnService;

public final class CommandFailureHandler extends ContextElementBase implements ServiceFactory {
    public final byte kind;
    public final ContextWrapper context;

    /**
     * Callers pass kind 0 or 1, because any other value reaches the branch that casts context to
     * the service.
     */
    public CommandFailureHandler(MainActivity mainActivity, byte b) {
        super(kotlinx.coroutines.CoroutineExceptionHandler.Key);
        this.kind = b;
        this.context = mainActivity;
    }

    @Override
    public final void onFailure(Throwable th) {
        switch (this.kind) {
            case 0:
                // A CancellationException is normal coroutine shutdown, so it is dropped without
                // logging.
                if (!(th instanceof CancellationException)) {
                    Log.e(((MainActivity) this.context).logTag, "Unhandled activity command failure", th);
                    return;
                }
                return;
            case 1:
                if (!(th instanceof CancellationException)) {
                    Log.e(((MainActivity) this.context).logTag, "Unhandled passkey command failure", th);
                    return;
                }
                return;
            default:
                if (!(th instanceof CancellationException)) {
                    Log.e("QuillonVpn", "Rust VPN lifecycle failed", th);
                    // Besides logging, journals the failure under the service's current session
                    // generation.
                    EventJournal.record(((NexoroVpnService) this.context).getSessionGeneration().get(), "vpn-coroutine code=UNEXPECTED_FAILURE");
                    return;
                }
                return;
        }
    }

    /**
     * Kind 2 routes failures to the default branch, where context is this service.
     */
    public CommandFailureHandler(NexoroVpnService nexoroVpnService) {
        super(kotlinx.coroutines.CoroutineExceptionHandler.Key);
        this.kind = (byte) 2;
        this.context = nexoroVpnService;
    }
}
