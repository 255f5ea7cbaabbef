package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment manager (AndroidX's FragmentManager): its store (a PlatformViewHost in the fragment
 * store role) keeps the added fragments, which are found again by tag.
 */
public final class FragmentManagerCore {
    public final PlatformViewHost store = new PlatformViewHost();

    public FragmentManagerCore() {
        store.first = new ArrayList<>();
        store.second = new HashMap<>();
    }

    public static boolean isLoggingEnabled(int level) {
        return Log.isLoggable("FragmentManager", level);
    }

    public void add(FragmentItem fragment, String tag) {
        fragment.tag = tag;
        store.addFragment(fragment);
    }

    /** The most recently added fragment with this tag, else an active one; null when none. */
    public FragmentItem findFragmentByTag(String tag) {
        List<?> added = store.fragments();
        for (int i = added.size() - 1; i >= 0; i--) {
            FragmentItem fragment = (FragmentItem) added.get(i);
            if (fragment != null && tag.equals(fragment.tag)) {
                return fragment;
            }
        }
        for (Object item : store.activeFragments()) {
            FragmentItem fragment = (FragmentItem) item;
            if (fragment != null && tag.equals(fragment.tag)) {
                return fragment;
            }
        }
        return null;
    }
}
