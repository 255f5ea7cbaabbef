/*
 * Tracks one activity's lifecycle state. handleLifecycleEvent first throws unless it runs on the
 * main looper's thread, then moves the state to the event's target state through setState.
 */
package unnamed;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;

/** The lifecycle state of one activity, changed on the main thread only. */
public final class ActivityLifecycle implements Source {
    public final Object owner;
    private Lifecycle.State state = Lifecycle.State.INITIALIZED;

    public ActivityLifecycle(Object owner) {
        this.owner = owner;
    }

    public void checkMainThread(String methodName) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Method " + methodName + " must be called on the main thread");
        }
    }

    public void setState(Lifecycle.State next) {
        // A component that was never started has no down event, so going from INITIALIZED straight
        // to DESTROYED throws; any other move, including to the same state, is taken.
        if (state == Lifecycle.State.INITIALIZED && next == Lifecycle.State.DESTROYED) {
            throw new IllegalStateException("no event down from " + state + " in component " + owner);
        }
        state = next;
    }

    public void handleLifecycleEvent(Lifecycle.Event event) {
        checkMainThread("handleLifecycleEvent");
        setState(event.getTargetState());
    }
}
