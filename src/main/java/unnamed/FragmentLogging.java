package unnamed;

import android.util.Log;

/** Whether the fragment code logs at a level (Log tag "FragmentManager"). */
public final class FragmentLogging {
    private FragmentLogging() {
    }

    public static boolean isLoggable(int level) {
        return Log.isLoggable("FragmentManager", level);
    }
}
