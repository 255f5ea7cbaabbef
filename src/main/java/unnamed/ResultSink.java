package unnamed;

import android.util.Log;

import st.nexoro.vpn.MainActivity;

/**
 * A VPN start or stop from the app that waits for the service's status: it is answered once, by
 * complete, fail or its timeout (TaskRunnable kind 19 hands it to the timeout callback).
 */
public final class ResultSink {
    public final MainActivity activity;
    public final ReplyChannel reply;
    public final long timeoutMs;
    public final ReplyTarget replyTarget;
    public final SnapshotHolder handle;
    public final VpnCommandCallback timeouts;
    private final TaskRunnable timeoutTask;
    private boolean answered;

    /** mask is the Kotlin default-argument mask of the original constructor; it is not used. */
    public ResultSink(MainActivity activity, ReplyChannel reply, long timeoutMs, ReplyTarget replyTarget,
                      SnapshotHolder handle, VpnCommandCallback timeouts, int mask) {
        this.activity = activity;
        this.reply = reply;
        this.timeoutMs = timeoutMs;
        this.replyTarget = replyTarget;
        this.handle = handle;
        this.timeouts = timeouts;
        this.timeoutTask = new TaskRunnable(this, activity, (byte) 19);
    }

    /** Starts the timeout. */
    public void arm() {
        activity.mainHandler.postDelayed(timeoutTask, timeoutMs);
    }

    public void complete() {
        if (finish()) {
            try {
                reply.success(null);
            } catch (Throwable t) {
                Log.w(activity.logTag, "late VPN result was rejected", t);
            }
        }
    }

    public void fail(String code, String message, Object details) {
        if (finish()) {
            try {
                reply.error(code, message, details);
            } catch (Throwable t) {
                Log.w(activity.logTag, "late VPN error was rejected", t);
            }
        }
    }

    private boolean finish() {
        activity.mainHandler.removeCallbacks(timeoutTask);
        if (answered) {
            return false;
        }
        answered = true;
        return true;
    }
}
