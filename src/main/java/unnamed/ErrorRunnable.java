/*
 * Logs the failed method with its throwable under the activity's log tag, then finishes the
 * command with an error naming the exception's simple class.
 */
package unnamed;

import android.util.Log;

import st.nexoro.vpn.MainActivity;

/** Kind 0: answers a command whose work failed with VPN_COMMAND_FAILED, on the main thread. */
public final class ErrorRunnable implements Runnable {
    public final Throwable error;
    public final String method;
    public final MainActivity activity;
    public final VpnCommand command;
    public final byte kind;

    public ErrorRunnable(Throwable error, String method, MainActivity activity, VpnCommand command, byte kind) {
        this.error = error;
        this.method = method;
        this.activity = activity;
        this.command = command;
        this.kind = kind;
    }

    @Override
    public void run() {
        Log.w(activity.logTag, method + " failed", error);
        // Only the class name reaches the caller, e.g. "connect failed: IOException"; the
        // exception message stays in the log.
        activity.finishCommand(command, new CommandError("VPN_COMMAND_FAILED", method + " failed: " + error.getClass().getSimpleName(), null));
    }
}
