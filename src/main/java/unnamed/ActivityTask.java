package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A job run once on a background thread (BinderFlushTask is its body); the result is handed to
 * onFinished on the main thread.
 */
public abstract class ActivityTask {
    public interface Job {
        void perform();
    }

    public final AtomicBoolean taskInvoked = new AtomicBoolean();
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final Job job;

    public ActivityTask(Job job) {
        this.job = job;
    }

    public final void postResult(Object result) {
        new Handler(Looper.getMainLooper()).post(() -> onFinished(result, cancelled.get()));
    }

    protected abstract void onFinished(Object result, boolean cancelled);
}
