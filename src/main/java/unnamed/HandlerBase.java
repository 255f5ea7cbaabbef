package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Two roles: with (looper, kind) a Handler on that looper; with no arguments a failure handler
 * (fail gets the cause; isOneShot says whether it wants at most one call), bound to the main looper.
 */
public abstract class HandlerBase extends Handler {
    public HandlerBase() {
        super(Looper.getMainLooper());
    }

    public HandlerBase(Looper looper, byte kind) {
        super(looper);
    }

    public boolean isOneShot() {
        return false;
    }

    public void fail(Throwable cause) {
    }
}
