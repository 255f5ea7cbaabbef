/*
 * Events reach the registry by one of two paths: on API 29 and later, inject registers Callbacks,
 * which fire around each activity callback; on every level it also adds the headless fragment,
 * whose own callbacks forward only when dispatchMode is 0. Both paths end in the static dispatch,
 * which hands the event to the activity's lifecycle registry when the activity is a
 * LifecycleActivity and ignores any other activity.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

/**
 * Reports an activity's lifecycle to its lifecycle registry (AndroidX's ReportFragment): from API
 * 29 (dispatchMode 1) through activity lifecycle callbacks, before that (0) through this headless
 * fragment added to the activity.
 */
public final class LifecycleReporter extends Fragment {
    /**
     * Fixed once at class load; Q is API 29.
     */
    public static final int dispatchMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 1 : 0;
    private static final String TAG = "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag";

    public static void inject(Activity activity) {
        // Each inject call registers another Callbacks, so an activity must be injected only once,
        // or it receives every event twice.
        if (dispatchMode == 1) {
            activity.registerActivityLifecycleCallbacks(new Callbacks());
        }
        FragmentManager manager = activity.getFragmentManager();
        // The tag lookup keeps repeated inject calls from adding a second fragment; on API 29 and
        // later the fragment is still added, but its dispatch does nothing.
        if (manager.findFragmentByTag(TAG) == null) {
            manager.beginTransaction().add(new LifecycleReporter(), TAG).commit();
            // Runs the add immediately, so the fragment is attached before inject returns.
            manager.executePendingTransactions();
        }
    }

    static void dispatch(Activity activity, Lifecycle.Event event) {
        if (activity instanceof LifecycleActivity) {
            ((LifecycleActivity) activity).lifecycleRegistry.handleLifecycleEvent(event);
        }
    }

    private void dispatch(Lifecycle.Event event) {
        // With dispatchMode 1, Callbacks already delivers each event, so forwarding here as well
        // would send it twice.
        if (dispatchMode == 0) {
            dispatch(getActivity(), event);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment's onActivityCreated runs after the activity's onCreate has returned, so
        // ON_CREATE reaches the registry once creation has finished.
        dispatch(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        dispatch(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatch(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatch(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onStop() {
        super.onStop();
        dispatch(Lifecycle.Event.ON_STOP);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatch(Lifecycle.Event.ON_DESTROY);
    }

    /** API 29+: events after create, start and resume, and before pause, stop and destroy. */
    static final class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
            dispatch(activity, Lifecycle.Event.ON_CREATE);
        }

        @Override
        public void onActivityPostStarted(Activity activity) {
            dispatch(activity, Lifecycle.Event.ON_START);
        }

        @Override
        public void onActivityPostResumed(Activity activity) {
            dispatch(activity, Lifecycle.Event.ON_RESUME);
        }

        @Override
        public void onActivityPrePaused(Activity activity) {
            dispatch(activity, Lifecycle.Event.ON_PAUSE);
        }

        @Override
        public void onActivityPreStopped(Activity activity) {
            dispatch(activity, Lifecycle.Event.ON_STOP);
        }

        @Override
        public void onActivityPreDestroyed(Activity activity) {
            dispatch(activity, Lifecycle.Event.ON_DESTROY);
        }

        /**
         * The interface requires these plain callbacks and they are left empty; only the pre and
         * post hooks, which exist from API 29, carry events.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
