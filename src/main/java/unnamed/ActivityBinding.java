package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * What an activity-aware plugin gets: the attached activity, its lifecycle, and the activity
 * results the host hands on (Flutter's ActivityPluginBinding).
 */
public final class ActivityBinding {
    public final Activity activity;
    public final ActivityLifecycle lifecycle;
    public final List<ActivityResultHandler> resultListeners = new ArrayList<>();

    public ActivityBinding(Activity activity, ActivityLifecycle lifecycle) {
        this.activity = activity;
        this.lifecycle = lifecycle;
    }

    public void addActivityResultListener(ActivityResultHandler listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(ActivityResultHandler listener) {
        resultListeners.remove(listener);
    }

    /** True when a listener took the result. Every listener is asked, on a copy of the list. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultHandler listener : new ArrayList<>(resultListeners)) {
            handled = listener.handleActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }
}
