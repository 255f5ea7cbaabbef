package unnamed;

import android.app.Activity;

/** What an activity-aware plugin gets: the attached activity and its lifecycle. */
public final class ActivityBinding {
    public final Activity activity;
    public final ActivityLifecycle lifecycle;

    public ActivityBinding(Activity activity, ActivityLifecycle lifecycle) {
        this.activity = activity;
        this.lifecycle = lifecycle;
    }
}
