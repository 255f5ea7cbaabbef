/*
 * run starts the connection with this object as listener, and the source answers through
 * onSetupFinished or onServiceDisconnected. Each outcome stores the lookup state in preferences,
 * then delivers it. The source saved by run is reused in the callbacks, so run must come first.
 * Stored attempts always build on state.attempts, the count loaded before this query began.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One install-referrer lookup for the installReferrer call. A referrer, or an answer that the
 * service will never give one, is stored as done; an unavailable service is retried on later
 * calls until three attempts were made. The first outcome is answered through TaskRunnable kind
 * 15 on the handler, once.
 */
public final class ReferrerQuery implements ReferrerSource.Listener {
    /**
     * Shared with the caller; compareAndSet lets only the first outcome post, so a later
     * disconnect still stores its state but sends nothing.
     */
    public final AtomicBoolean finished;
    public final ReferrerState state;
    public final SharedPreferences preferences;
    public final Handler handler;
    public final ReplyAdapter reply;
    private ReferrerSource source;

    public ReferrerQuery(AtomicBoolean finished, ReferrerState state, SharedPreferences preferences, Handler handler,
                         ReplyAdapter reply) {
        this.finished = finished;
        this.state = state;
        this.preferences = preferences;
        this.handler = handler;
        this.reply = reply;
    }

    public void run(ReferrerSource source) {
        this.source = source;
        try {
            // A throwing connect counts as one unavailable attempt, the same as a disconnect.
            source.startConnection(this);
        } catch (Throwable t) {
            Log.w("NexoroReferrer", "install referrer unavailable", t);
            unavailable();
        }
    }

    @Override
    public void onSetupFinished(int responseCode) {
        switch (responseCode) {
            case ReferrerSource.OK: {
                ReferrerSource.Details details;
                try {
                    details = source.getInstallReferrer();
                } catch (Throwable t) {
                    Log.w("NexoroReferrer", "install referrer read failed", t);
                    unavailable();
                    return;
                } finally {
                    // Runs after the catch's unavailable call, so the connection is ended on both
                    // success and a failed read.
                    source.endConnection();
                }
                String referrer = details.installReferrer;
                // An empty referrer counts as none.
                if (referrer != null && referrer.isEmpty()) {
                    referrer = null;
                }
                // The successful attempt is counted too: with state.attempts 1, the stored count
                // is 2.
                store(true, referrer, details.clickSeconds, state.attempts + 1);
                deliver(referrer, true, details.clickSeconds);
                return;
            }
            case ReferrerSource.FEATURE_NOT_SUPPORTED:
            case ReferrerSource.DEVELOPER_ERROR:
            case ReferrerSource.PERMISSION_ERROR:
                // The service will never have a referrer for this install.
                source.endConnection();
                store(true, null, 0L, state.attempts + 1);
                deliver(null, true, 0L);
                return;
            default:
                source.endConnection();
                unavailable();
        }
    }

    @Override
    public void onServiceDisconnected() {
        unavailable();
    }

    private void unavailable() {
        int attempts = state.attempts + 1;
        // With state.attempts 0 the stored count is 1 and not done; with 2 it is 3, so the lookup
        // is stored as done with no referrer.
        boolean done = attempts >= 3;
        store(done, null, 0L, attempts);
        deliver(null, done, 0L);
    }

    private void store(boolean done, String referrer, long clickSeconds, int attempts) {
        // apply saves asynchronously; a null referrer goes through putString, which
        // SharedPreferences treats as removing the key.
        preferences.edit().putBoolean("done", done).putString("referrer", referrer)
                .putLong("click_seconds", clickSeconds).putInt("attempts", attempts).apply();
    }

    private void deliver(String referrer, boolean done, long clickSeconds) {
        if (finished.compareAndSet(false, true)) {
            handler.post(new TaskRunnable(reply, new ReferrerResult(referrer, done, clickSeconds), (byte) 15));
        }
    }
}
