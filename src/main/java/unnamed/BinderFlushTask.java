/*
 * Runs an ActivityTask's job as a Callable on a background-priority thread, flushing pending
 * Binder commands afterwards. postResult(null) runs once on both paths, and a failure first sets
 * the cancelled flag.
 */
package unnamed;

import android.os.Binder;
import android.os.Process;

import java.util.concurrent.Callable;

public final class BinderFlushTask implements Callable {
    public final ActivityTask owner;

    public BinderFlushTask(ActivityTask activityTask) {
        this.owner = activityTask;
    }

    @Override
    public final Object call() {
        ActivityTask activityTask = this.owner;
        // The invoked flag is set before any work, so it is true even when the job throws.
        activityTask.taskInvoked.set(true);
        try {
            // Background thread priority
            Process.setThreadPriority(10);
            activityTask.job.perform();
            Binder.flushPendingCommands();
        } catch (Throwable error) {
            try {
                activityTask.cancelled.set(true);
                throw error;
            } finally {
                // The finally posts the result after the error is rethrown, so waiters are
                // released on failure too.
                activityTask.postResult(null);
            }
        }
        activityTask.postResult(null);
        return null;
    }
}
